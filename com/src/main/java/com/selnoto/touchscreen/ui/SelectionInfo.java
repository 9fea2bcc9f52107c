/*
 * Snapshots one order selection for display, copying its name, quantity, charge, server name,
 * creation and update times, and its order's id and name. The constructor is the only way to build
 * one here and reads everything from the MainSelection. read and write then move the first seven
 * fields to and from a map.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.MainSelection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class SelectionInfo  extends MappableAdapter {
    protected String remoteId;
    protected String name;
    protected int quantity;
    protected long charge;
    protected String server;
    protected Date localCreated;
    protected Date lastUpdated;
    /**
     * orderRemoteId and orderName are set only by the constructor and setters; read and write
     * leave them out of the map.
     */
    protected String orderRemoteId;
    protected String orderName;
    
    /**
     * getOrder() and getOrderedBy() must return non-null, or the constructor throws
     * NullPointerException.
     */
    public SelectionInfo(MainSelection selection) {
        // The id joins the order's and the selection's remote ids with a hyphen. For example,
        // order "A7" and selection "3" give "A7-3", which makes it distinct across orders.
        remoteId = selection.getOrder().getRemoteId() + "-" + selection.getRemoteId();
        name = selection.getNameIncludingMultiplierAndPrefix();
        quantity = selection.getQuantity();
        charge = selection.getCharge();
        server = selection.getOrderedBy().getName();
        // Both dates are built from the selection's long timestamps, which Date treats as
        // milliseconds since the epoch.
        localCreated = new Date(selection.getLocalCreated());
        lastUpdated = new Date(selection.getLastUpdated());
        orderRemoteId = selection.getOrder().getRemoteId();
        orderName = selection.getOrder().getName();
    }

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setRemoteId(factory.getString(o, "remoteId"));        
        setName(factory.getString(o, "name"));
        setQuantity(factory.getInteger(o, "quantity"));
        setCharge(factory.getLong(o, "charge"));
        setServer(factory.getString(o, "server"));
        // Only the seven mapped fields are refreshed; the order id and name keep their constructor
        // values.
        setLocalCreated(factory.getDate(o, "localCreated"));
        setLastUpdated(factory.getDate(o, "lastUpdated"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map o = super.write(factory, forStorage);
        factory.put(o, "remoteId", getRemoteId());
        factory.put(o, "name",  getName());
        factory.put(o, "quantity", getQuantity());
        factory.put(o, "charge", getCharge());
        factory.put(o, "server", getServer());
        factory.put(o, "localCreated", getLocalCreated());
        factory.put(o, "lastUpdated", getLastUpdated());
        return o;
    }
    
    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public long getCharge() {
        return charge;
    }

    public void setCharge(long charge) {
        this.charge = charge;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Date getLocalCreated() {
        return localCreated;
    }

    public void setLocalCreated(Date localCreated) {
        this.localCreated = localCreated;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getOrderRemoteId() {
        return orderRemoteId;
    }

    public void setOrderRemoteId(String orderRemoteId) {
        this.orderRemoteId = orderRemoteId;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }
    
    
}
