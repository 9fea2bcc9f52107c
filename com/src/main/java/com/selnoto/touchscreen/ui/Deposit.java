/*
 * Moves a deposit between a map and its fields. read fills the fields from the map after the
 * superclass reads its own part, and write adds the same four keys to the map the superclass
 * builds, so a map written by write reads back into the same values.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A customer deposit (house-account balance) to add, or the source side of a balance transfer:
 * the customer, the amount in cents and a free reference.
 */
public class Deposit extends MappableAdapter {
    /**
     * Boxed, so it can hold null, while amount is a primitive and cannot.
     */
    protected Long customerId;
    protected String customerName;
    protected long amount;
    protected String reference;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The superclass reads first, then each key here must match the one write puts.
        super.read(factory, map);
        setCustomerId(factory.getLong(map, "customerId"));
        setCustomerName(factory.getString(map, "customerName"));
        setAmount(factory.getLong(map, "amount"));
        setReference(factory.getString(map, "reference"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // Starts from the superclass's map, passing forStorage through unchanged, and adds this
        // class's keys to it.
        Map map = super.write(factory, forStorage);
        factory.put(map, "customerId", getCustomerId());
        factory.put(map, "customerName", getCustomerName());
        factory.put(map, "amount", getAmount());
        factory.put(map, "reference", getReference());
        return map;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
