/*
 * Announces a change to an order by its remote id, optionally with the full order attached. Both
 * are copied to and from a map under remoteId and order.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class OrderChange extends MappableAdapter {
    protected String remoteId;
    protected Order order;

    public OrderChange() {}

    public OrderChange(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * Takes the remote id from the order itself, so order must not be null here.
     */
    public OrderChange(Order order) {
        this.remoteId = order.getRemoteId();
        this.order = order;
    }

    public void read(MappingFactory factory, Map mapped) throws Exception {
        super.read(factory, mapped);
        setRemoteId(factory.getString(mapped, "remoteId"));
        // The nested order is rebuilt only when present; otherwise the held order is left as it
        // was. remoteId, by contrast, is always overwritten by the read.
        if(mapped.get("order") != null) {
            order = factory.create(Order.class, (Map)mapped.get("order"));
        }
    }

    public Map write(MappingFactory factory, boolean forStorage) {
        Map mapped = super.write(factory, forStorage);
        factory.put(mapped, "remoteId", getRemoteId());
        // Without an order only remoteId is written, so the id-only form reads into a fresh object
        // with no order.
        if(getOrder() != null) {
            mapped.put("order", getOrder().write(factory, forStorage));
        }
        return mapped;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
