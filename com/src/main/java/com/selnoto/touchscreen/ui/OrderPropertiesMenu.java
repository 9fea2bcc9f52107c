/*
 * Holds a set of order-related values (five feature flags, an order id, created and requested
 * dates, a seat count, gratuity values, a message and a list of Button entries) and converts them
 * to and from a Map through a MappingFactory. read pulls each value by key through the factory's
 * typed getters and hands it to the matching setter. write starts from the map the superclass
 * produces and adds the same keys back. Both methods share one key set, so a key renamed in one
 * must be renamed in the other or that value is lost on the round trip.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class OrderPropertiesMenu extends MappableAdapter {
    /**
     * Starts as an empty list rather than null, so write can call isEmpty and read can leave it
     * alone when the map has no menu entry, until setMenu replaces it.
     */
    protected ArrayList<Button> menu = new ArrayList<Button>();
    /**
     * The five boolean flags below are copied one-for-one by read and write under keys spelled
     * like the field names.
     */
    protected boolean customerAccounts = false;
    protected boolean fireHold = false;
    protected boolean futureOrders = false;
    protected boolean gratuityModule = false;
    protected boolean newOrder = false;
    protected long id;
    protected Date created;
    protected Date requested;
    protected int seats;
    /**
     * Kept separately from the gratuity amount below; this class stores both but never combines
     * them.
     */
    protected boolean gratuityPercentage;
    protected long gratuity;
    protected long currentGratuityPercentage;
    protected String message;

    /**
     * Reads every scalar value first and the menu last; each setter receives whatever the
     * factory's getter returns for its key.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        setCustomerAccounts(factory.getBoolean(map, "customerAccounts"));
        setFireHold(factory.getBoolean(map, "fireHold"));
        setFutureOrders(factory.getBoolean(map, "futureOrders"));
        setGratuityModule(factory.getBoolean(map, "gratuityModule"));
        setNewOrder(factory.getBoolean(map, "newOrder"));
        setId(factory.getLong(map, "id"));
        setCreated(factory.getDate(map, "created"));
        setRequested(factory.getDate(map, "requested"));
        setSeats(factory.getInteger(map, "seats"));
        setGratuityPercentage(factory.getBoolean(map, "gratuityPercentage"));
        setGratuity(factory.getLong(map, "gratuity"));
        setCurrentGratuityPercentage(factory.getLong(map, "currentGratuityPercentage"));
        setMessage(factory.getString(map, "message"));
        // A missing or null menu entry leaves the current list as it is, so reading into a fresh
        // object keeps the empty list; a present entry replaces the list outright rather than
        // merging into it.
        if(map.get("menu") != null) {
            ArrayList<Button> b = new ArrayList<Button>();
            // The value must be an ArrayList of maps; each map becomes one Button via
            // factory.create, in the same order, e.g. two maps give a two-button list.
            for(Map m : (ArrayList<Map>)map.get("menu")) {
                b.add(factory.create(Button.class, m));
            }
            setMenu(b);
        }
    }

    /**
     * Builds on the superclass map so its entries are present before this class adds its own keys.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // An empty menu writes no menu key at all; read then leaves the target's list unchanged,
        // which on a new object is the same empty list, so the round trip still matches.
        if(!menu.isEmpty()) {
            // Conversion of the Button list is left to Mappable.write; read expects the result to
            // come back as an ArrayList of maps.
            map.put("menu", Mappable.write(factory, getMenu()));
        }
        factory.put(map, "customerAccounts", isCustomerAccounts());
        factory.put(map, "fireHold", isFireHold());
        factory.put(map, "futureOrders", isFutureOrders());
        factory.put(map, "gratuityModule", isGratuityModule());
        factory.put(map, "newOrder", isNewOrder());
        // Primitive fields such as id and seats are always written, so a zero id is stored as zero
        // rather than omitted.
        factory.put(map, "id", getId());
        // Dates go to the factory as Date objects and come back through getDate, so their stored
        // form is up to the factory.
        factory.put(map, "created", getCreated());
        factory.put(map, "requested", getRequested());
        factory.put(map, "seats", getSeats());
        factory.put(map, "gratuityPercentage", isGratuityPercentage());
        factory.put(map, "gratuity", getGratuity());
        factory.put(map, "currentGratuityPercentage", getCurrentGratuityPercentage());
        factory.put(map, "message", getMessage());
        return map;
    }

    public ArrayList<Button> getMenu() {
        return menu;
    }

    public void setMenu(ArrayList<Button> menu) {
        this.menu = menu;
    }

    public boolean isCustomerAccounts() {
        return customerAccounts;
    }

    public void setCustomerAccounts(boolean customerAccounts) {
        this.customerAccounts = customerAccounts;
    }

    public boolean isFireHold() {
        return fireHold;
    }

    public void setFireHold(boolean fireHold) {
        this.fireHold = fireHold;
    }

    public boolean isFutureOrders() {
        return futureOrders;
    }

    public void setFutureOrders(boolean futureOrders) {
        this.futureOrders = futureOrders;
    }

    public boolean isGratuityModule() {
        return gratuityModule;
    }

    public void setGratuityModule(boolean gratuityModule) {
        this.gratuityModule = gratuityModule;
    }

    public boolean isNewOrder() {
        return newOrder;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public boolean isGratuityPercentage() {
        return gratuityPercentage;
    }

    public void setGratuityPercentage(boolean gratuityPercentage) {
        this.gratuityPercentage = gratuityPercentage;
    }

    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public long getCurrentGratuityPercentage() {
        return currentGratuityPercentage;
    }

    public void setCurrentGratuityPercentage(long currentGratuityPercentage) {
        this.currentGratuityPercentage = currentGratuityPercentage;
    }
}
