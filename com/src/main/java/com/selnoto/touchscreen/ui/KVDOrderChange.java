/*
 * Wraps a single Order so it can be sent through the mapping layer as its own object; the
 * no-argument constructor gives read an empty instance to fill, and read and write nest the
 * order's map under the key "order".
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class KVDOrderChange extends MappableAdapter {

    protected Order order;

    public KVDOrderChange() {
    }

    public KVDOrderChange(Order order) {
        this.order = order;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        if(map.get("order") != null) {
            // The factory creates the Order and fills it from its nested map.
            order = factory.create(Order.class, (Map)map.get("order"));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        if(getOrder() != null){
            map.put("order", getOrder().write(factory, forStorage));
        }
        return map;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
