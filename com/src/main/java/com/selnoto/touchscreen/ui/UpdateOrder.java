/*
 * Carries a partial order update between JSON-style maps and typed fields. read fills each field
 * from the map key of the same name, and write puts every field back under that key, so a request
 * that is read and then written keeps its shape. Scalars go through the factory's typed getters
 * and put, while the nested customer is built and written as its own mapped object. The two reset
 * flags, and the updateRequested and requested pair, let a request carry what a single nullable
 * field cannot. Both methods call the superclass first, so its keys are handled before these.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Customer;

import java.util.Date;
import java.util.Map;

/**
 * A partial change to an order's properties, sent with PUT /ui/order/{id}. Only the fields that
 * are set (non-null, or a true flag) are applied; the rest leave the order as it is. Users, areas
 * and area locations travel as ids.
 */
public class UpdateOrder extends MappableAdapter {
    protected String name;
    protected Long server;
    protected Long driver;
    /**
     * A primitive, so unlike the nullable fields it always has a value, false on a new object, and
     * write always hands it to the factory.
     */
    protected boolean resetDriver;
    /**
     * Passed through unchanged as an Integer; no range or meaning is checked here.
     */
    protected Integer type;
    /**
     * Held as a Long, as are gratuityAmount and gratuityMinAmount; read and write do no conversion
     * or rounding on any of them.
     */
    protected Long deliveryCharge;
    protected String deliveryZone;
    protected Integer seats;
    protected String phoneNumber;
    protected String address;
    protected String city;
    protected String state;
    protected String postalCode;
    protected Integer gratuityPercentage;
    protected Integer gratuityMinSeats;
    protected Long gratuityAmount;
    protected Long gratuityMinAmount;
    /**
     * area and areaLocation travel as ids, while floatingLocationX and floatingLocationY are plain
     * Integer coordinates; nothing here ties the two forms together or checks that the coordinates
     * are set as a pair.
     */
    protected Long area;
    protected Long areaLocation;
    protected Integer floatingLocationX;
    protected Integer floatingLocationY;
    /**
     * Read independently of customer, so a request may carry this flag, a customer, both or
     * neither.
     */
    protected boolean resetCustomer;
    /**
     * Stays null unless the map holds a non-null customer entry; when one is present it is a
     * Customer built by the factory from that nested map.
     */
    protected Customer customer;
    /**
     * requested is only looked at when this is true, so a null requested time can still be sent
     * on purpose (the order is then processed as of now).
     */
    protected boolean updateRequested;
    /**
     * Read and written on every call whatever updateRequested says; only the flag tells an
     * intended null from an absent value.
     */
    protected Date requested;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Each call below sets its field from the factory's typed getter for that key, so reading
        // into a reused object replaces earlier values, except customer, which is set only when
        // the map holds one.
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setServer(factory.getLong(map, "server"));
        setDriver(factory.getLong(map, "driver"));
        setResetDriver(factory.getBoolean(map, "resetDriver"));
        setType(factory.getInteger(map, "type"));
        setDeliveryCharge(factory.getLong(map, "deliveryCharge"));
        setDeliveryZone(factory.getString(map, "deliveryZone"));
        setSeats(factory.getInteger(map, "seats"));
        setPhoneNumber(factory.getString(map, "phoneNumber"));
        setAddress(factory.getString(map, "address"));
        setCity(factory.getString(map, "city"));
        setState(factory.getString(map, "state"));
        setPostalCode(factory.getString(map, "postalCode"));
        setGratuityPercentage(factory.getInteger(map, "gratuityPercentage"));
        setGratuityMinSeats(factory.getInteger(map, "gratuityMinSeats"));
        setGratuityAmount(factory.getLong(map, "gratuityAmount"));
        setGratuityMinAmount(factory.getLong(map, "gratuityMinAmount"));
        setArea(factory.getLong(map, "area"));
        setAreaLocation(factory.getLong(map, "areaLocation"));
        setFloatingLocationX(factory.getInteger(map, "floatingLocationX"));
        setFloatingLocationY(factory.getInteger(map, "floatingLocationY"));
        setResetCustomer(factory.getBoolean(map, "resetCustomer"));
        // The nested value is cast to a Map and built into a Customer only when present; an absent
        // or null entry leaves customer untouched, so on a reused object the previous customer
        // survives.
        if (map.get("customer") != null) {
            setCustomer(factory.create(Customer.class, (Map)map.get("customer")));
        }
        // Both keys of this pair are always read, so the pair round-trips even when the flag is
        // false.
        setUpdateRequested(factory.getBoolean(map, "updateRequested"));
        setRequested(factory.getDate(map, "requested"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // Starts from the superclass map so its keys and these share one map; forStorage is passed
        // on to the superclass and to the nested customer, and the scalar puts ignore it.
        Map map = super.write(factory, forStorage);
        factory.put(map, "name", getName());
        factory.put(map, "server", getServer());
        factory.put(map, "driver", getDriver());
        // Booleans are boxed and always handed to the factory, whereas the nullable fields may be
        // null when put.
        factory.put(map, "resetDriver", isResetDriver());
        factory.put(map, "type", getType());
        factory.put(map, "deliveryCharge", getDeliveryCharge());
        factory.put(map, "deliveryZone", getDeliveryZone());
        factory.put(map, "seats", getSeats());
        factory.put(map, "phoneNumber", getPhoneNumber());
        factory.put(map, "address", getAddress());
        factory.put(map, "city", getCity());
        factory.put(map, "state", getState());
        factory.put(map, "postalCode", getPostalCode());
        factory.put(map, "gratuityPercentage", getGratuityPercentage());
        factory.put(map, "gratuityMinSeats", getGratuityMinSeats());
        factory.put(map, "gratuityAmount", getGratuityAmount());
        factory.put(map, "gratuityMinAmount", getGratuityMinAmount());
        factory.put(map, "area", getArea());
        factory.put(map, "areaLocation", getAreaLocation());
        factory.put(map, "floatingLocationX", getFloatingLocationX());
        factory.put(map, "floatingLocationY", getFloatingLocationY());
        factory.put(map, "resetCustomer", isResetCustomer());
        // The customer is written as its own nested map with map.put directly, not through
        // factory.put, and is left out when null, so the key exists only when a customer is set.
        if (customer != null) {
            map.put("customer", customer.write(factory, forStorage));
        }
        // Written together with requested, so a reader sees both values and can tell an intended
        // null time from no change.
        factory.put(map, "updateRequested", isUpdateRequested());
        factory.put(map, "requested", getRequested());
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getServer() {
        return server;
    }

    public void setServer(Long server) {
        this.server = server;
    }

    public Long getDriver() {
        return driver;
    }

    public void setDriver(Long driver) {
        this.driver = driver;
    }

    public boolean isResetDriver() {
        return resetDriver;
    }

    public void setResetDriver(boolean resetDriver) {
        this.resetDriver = resetDriver;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getDeliveryCharge() {
        return deliveryCharge;
    }

    public void setDeliveryCharge(Long deliveryCharge) {
        this.deliveryCharge = deliveryCharge;
    }

    public String getDeliveryZone() {
        return deliveryZone;
    }

    public void setDeliveryZone(String deliveryZone) {
        this.deliveryZone = deliveryZone;
    }

    public Integer getSeats() {
        return seats;
    }

    public void setSeats(Integer seats) {
        this.seats = seats;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public Integer getGratuityPercentage() {
        return gratuityPercentage;
    }

    public void setGratuityPercentage(Integer gratuityPercentage) {
        this.gratuityPercentage = gratuityPercentage;
    }

    public Integer getGratuityMinSeats() {
        return gratuityMinSeats;
    }

    public void setGratuityMinSeats(Integer gratuityMinSeats) {
        this.gratuityMinSeats = gratuityMinSeats;
    }

    public Long getGratuityAmount() {
        return gratuityAmount;
    }

    public void setGratuityAmount(Long gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public Long getGratuityMinAmount() {
        return gratuityMinAmount;
    }

    public void setGratuityMinAmount(Long gratuityMinAmount) {
        this.gratuityMinAmount = gratuityMinAmount;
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

    public boolean isResetCustomer() {
        return resetCustomer;
    }

    public void setResetCustomer(boolean resetCustomer) {
        this.resetCustomer = resetCustomer;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isUpdateRequested() {
        return updateRequested;
    }

    public void setUpdateRequested(boolean updateRequested) {
        this.updateRequested = updateRequested;
    }

    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }
}
