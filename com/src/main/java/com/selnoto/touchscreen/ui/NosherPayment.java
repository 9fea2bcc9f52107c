package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A payment made through Nosher for an order ("RID-" + the order's remote id), with its reference
 * and amount in cents. The payment's own id is set by the caller after read: the map holds no
 * "id", because the mapping factory takes an "id" entry for a number.
 */
public class NosherPayment extends MappableAdapter {
    protected String id;
    protected String orderId;
    protected String reference;
    protected long amount;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setOrderId(factory.getString(map, "orderId"));
        setReference(factory.getString(map, "reference"));
        setAmount(factory.getLong(map, "amount"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "orderId", getOrderId());
        factory.put(map, "reference", getReference());
        factory.put(map, "amount", getAmount());
        return map;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
