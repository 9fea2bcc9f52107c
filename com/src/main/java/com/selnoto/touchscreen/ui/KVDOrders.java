/*
 * Bundles a list of orders with the same three kitchen statistics KVDOrderStats carries, and maps
 * them to and from a map. The constructor takes the list as given, so the pending count is simply
 * its size, while the bumped count and average time come from the KVD manager. read rebuilds each
 * order from its nested map, and write emits one nested map per order.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KVDOrders extends MappableAdapter {

    protected int pendingOrdersCount;
    protected int bumpedOrdersCount;
    protected long averageTimePerOrder;

    protected List<Order> orders;

    public KVDOrders(List<Order> orders) {
        KVDManager kvdManager = Manager.getKVDManager();
        // Unlike KVDOrderStats, orders here are counted without checking their selections, so an
        // order with none still adds one.
        pendingOrdersCount = orders.size();
        bumpedOrdersCount = kvdManager.getBumpedOrdersCount();
        averageTimePerOrder = kvdManager.getAverageTimePerOrder();
        this.orders = orders;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setPendingOrdersCount(factory.getInteger(map, "pendingOrdersCount"));
        setBumpedOrdersCount(factory.getInteger(map, "bumpedOrdersCount"));
        setAverageTimePerOrder(factory.getLong(map, "averageTimePerOrder"));
        if(map.get("orders") != null) {
            orders = new ArrayList();
            for(Map m : (List<Map>)map.get("orders")) {
                // Each order is built with its no-argument constructor and filled by its own read,
                // rather than created by the factory as KVDOrderChange does.
                Order order = new Order();
                order.read(factory, m);
                orders.add(order);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "pendingOrdersCount", getPendingOrdersCount());
        factory.put(map, "bumpedOrdersCount", getBumpedOrdersCount());
        factory.put(map, "averageTimePerOrder", getAverageTimePerOrder());
        // A null or empty list writes no orders key; read then leaves its current list as it was.
        if(getOrders() != null && !getOrders().isEmpty()){
            List l = new ArrayList();
            map.put("orders", l);
            for(Order order : getOrders()) {
                l.add(order.write(factory, forStorage));
            }
        }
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

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}
