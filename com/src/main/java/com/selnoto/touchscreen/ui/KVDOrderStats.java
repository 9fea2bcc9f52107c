/*
 * Snapshot of kitchen order statistics with no order list attached: a pending count, a bumped
 * count and an average time per order. The constructor computes them from the KVD manager, and
 * read and write move the three numbers through the mapping factory under keys named after the
 * fields.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;

import java.util.Map;
import java.util.Vector;

public class KVDOrderStats extends MappableAdapter {

    protected int pendingOrdersCount;
    protected int bumpedOrdersCount;
    protected long averageTimePerOrder;

    public KVDOrderStats(Store store) {
        KVDManager kvdManager = Manager.getKVDManager();
        pendingOrdersCount = 0;
        // With no KVD manager all three values stay at zero.
        if(kvdManager != null) {
            // The managed-order vector is walked while holding the manager's lock object; the
            // bumped count and average are read after the lock is released.
            synchronized(kvdManager.getLockObject()) {
                Vector<KVDManager.ManagedOrder> pendingOrders = kvdManager.getManagedOrders();
                for (KVDManager.ManagedOrder managedOrder : pendingOrders) {
                    Order order = new Order(store, managedOrder);
                    // Only orders that, once converted for this store, have at least one selection
                    // are counted; e.g. three managed orders where one has no selections give a
                    // count of 2.
                    if(order.getSelections() != null && !order.getSelections().isEmpty()) {
                        pendingOrdersCount++;
                    }
                }
            }
            bumpedOrdersCount = kvdManager.getBumpedOrdersCount();
            averageTimePerOrder = kvdManager.getAverageTimePerOrder();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setPendingOrdersCount(factory.getInteger(map, "pendingOrdersCount"));
        setBumpedOrdersCount(factory.getInteger(map, "bumpedOrdersCount"));
        setAverageTimePerOrder(factory.getLong(map, "averageTimePerOrder"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "pendingOrdersCount", getPendingOrdersCount());
        factory.put(map, "bumpedOrdersCount", getBumpedOrdersCount());
        factory.put(map, "averageTimePerOrder", getAverageTimePerOrder());
        return map;
    }

    public int getPendingOrdersCount() {
        return pendingOrdersCount;
    }

    public void setPendingOrdersCount(int pendingOrdersCount) {
        this.pendingOrdersCount = pendingOrdersCount;
    }

    public int getBumpedOrdersCount() {
        return bumpedOrdersCount;
    }

    public void setBumpedOrdersCount(int bumpedOrdersCount) {
        this.bumpedOrdersCount = bumpedOrdersCount;
    }

    public long getAverageTimePerOrder() {
        return averageTimePerOrder;
    }

    public void setAverageTimePerOrder(long averageTimePerOrder) {
        this.averageTimePerOrder = averageTimePerOrder;
    }
}
