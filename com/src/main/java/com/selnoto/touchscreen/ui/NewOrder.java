/*
 * Collects the choices for opening an order: name, type, seat count, quick-sale flag, server,
 * customer and a position in an area. Each one is copied to and from a map under a key equal to
 * its field name. Every field except quickSale is a boxed type, so null can stand for a value that
 * was not chosen. read sets all ten fields from the map, and write always puts all ten keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class NewOrder extends MappableAdapter {
    protected String name;
    protected Integer type;
    protected Integer seats;
    /**
     * Primitive, so it is false on construction and can never hold null the way the other fields
     * can.
     */
    protected boolean quickSale = false;

    // Server (User)
    protected Long server;

    // Customer
    protected Long customer;

    // Area Location
    protected Long area;
    /**
     * areaLocation and the floating X/Y pair are stored side by side with no check between them;
     * whichever values the caller sets are passed on as they are.
     */
    protected Long areaLocation;
    protected Integer floatingLocationX;
    protected Integer floatingLocationY;

    /**
     * Every key is read unconditionally after the base fields. A map lacking a key still
     * overwrites that field with whatever the factory returns for an absent key, rather than
     * keeping the old value.
     */
    public void read(MappingFactory factory, Map mapped) throws Exception {
        super.read(factory, mapped);
        setName(factory.getString(mapped, "name"));
        setType(factory.getInteger(mapped, "type"));
        setSeats(factory.getInteger(mapped, "seats"));
        setQuickSale(factory.getBoolean(mapped, "quickSale"));
        setServer(factory.getLong(mapped, "server"));
        setCustomer(factory.getLong(mapped, "customer"));
        setArea(factory.getLong(mapped, "area"));
        setAreaLocation(factory.getLong(mapped, "areaLocation"));
        setFloatingLocationX(factory.getInteger(mapped, "floatingLocationX"));
        setFloatingLocationY(factory.getInteger(mapped, "floatingLocationY"));
    }

    /**
     * Keys are put even when their values are null, matching read key for key, so both sides
     * always see the same ten entries.
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        Map mapped = super.write(factory, forStorage);
        factory.put(mapped, "name", getName());
        factory.put(mapped, "type", getType());
        factory.put(mapped, "seats", getSeats());
        factory.put(mapped, "quickSale", isQuickSale());
        factory.put(mapped, "server", getServer());
        factory.put(mapped, "customer", getCustomer());
        factory.put(mapped, "area", getArea());
        factory.put(mapped, "areaLocation", getAreaLocation());
        factory.put(mapped, "floatingLocationX", getFloatingLocationX());
        factory.put(mapped, "floatingLocationY", getFloatingLocationY());
        return mapped;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSeats() {
        return seats;
    }

    public void setSeats(Integer seats) {
        this.seats = seats;
    }

    public boolean isQuickSale() {
        return quickSale;
    }

    public void setQuickSale(boolean quickSale) {
        this.quickSale = quickSale;
    }

    public Long getServer() {
        return server;
    }

    public void setServer(Long server) {
        this.server = server;
    }

    public Long getCustomer() {
        return customer;
    }

    public void setCustomer(Long customer) {
        this.customer = customer;
    }

    public Long getArea() {
        return area;
    }

    public void setArea(Long area) {
        this.area = area;
    }

    public Long getAreaLocation() {
        return areaLocation;
    }

    public void setAreaLocation(Long areaLocation) {
        this.areaLocation = areaLocation;
    }

    public Integer getFloatingLocationX() {
        return floatingLocationX;
    }

    public void setFloatingLocationX(Integer floatingLocationX) {
        this.floatingLocationX = floatingLocationX;
    }

    public Integer getFloatingLocationY() {
        return floatingLocationY;
    }

    public void setFloatingLocationY(Integer floatingLocationY) {
        this.floatingLocationY = floatingLocationY;
    }
}
