/*
 * Carries print options for one order through maps, with the order's remote id kept in a field
 * inherited from Print. The constructors set that id and turn on directions for a flagged Order or
 * for a delivery CustomerOrder whose customer has driving directions. Payments, split guide and
 * seats are set only through setters or read. read and write move the three flags and the seat
 * list on top of the superclass keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

public class OrderPrint extends Print {
    protected boolean directions;
    protected boolean payments;
    protected boolean splitGuide;
    protected ArrayList<String> seats;

    public OrderPrint() {
    }

    public OrderPrint(Store store, Terminal terminal, String remoteId) {
        super(store, terminal);
        this.remoteId = remoteId;
    }

    public OrderPrint(Store store, Terminal terminal, Order order) {
        super(store, terminal);
        if (order.isDirections()) {
            this.directions = true;
        }
        remoteId = order.getRemoteId();
    }

    public OrderPrint(Store store, Terminal terminal, CustomerOrder order) {
        super(store, terminal);
        // Directions are set only when there is a customer, the order is a delivery and the
        // directions text from getNonNullValue is non-empty.
        if ((order.getCustomer() != null) && (order.getType() == CustomerOrder.TYPE_DELIVERY) &&
                !StringUtils.getNonNullValue(order.getCustomer().getDrivingDirections(store)).isEmpty()) {
            this.directions = true;
        }
        this.remoteId = order.getRemoteId();
    }

    @Override
    public void read(MappingFactory mappingFactory, Map o) throws Exception {
        super.read(mappingFactory, o);
        setDirections(mappingFactory.getBoolean(o, "directions"));
        setPayments(mappingFactory.getBoolean(o, "payments"));
        setSplitGuide(mappingFactory.getBoolean(o, "splitGuide"));
        // The seat list is cast straight from the map, so it becomes null when the key is absent.
        setSeats((ArrayList<String>)o.get("seats"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean isStorage) {
        Map o = super.write(mappingFactory, isStorage);
        mappingFactory.put(o, "directions", isDirections());
        mappingFactory.put(o, "payments", isPayments());
        mappingFactory.put(o, "splitGuide", isSplitGuide());
        // A null or empty seat list writes no key, so reading it back gives null rather than an
        // empty list.
        if ((seats != null) && (!seats.isEmpty())) {
            o.put("seats", seats);
        }
        return o;
    }

    public boolean isDirections() {
        return directions;
    }

    public void setDirections(boolean directions) {
        this.directions = directions;
    }

    public boolean isPayments() {
        return payments;
    }

    public void setPayments(boolean payments) {
        this.payments = payments;
    }

    public boolean isSplitGuide() {
        return splitGuide;
    }

    public void setSplitGuide(boolean splitGuide) {
        this.splitGuide = splitGuide;
    }

    public ArrayList<String> getSeats() {
        return seats;
    }

    public void setSeats(ArrayList<String> seats) {
        this.seats = seats;
    }
}
