/*
 * Maps one order line to and from a map. read sets name, quantity and price from the keys of the
 * same names after the superclass reads its part, and write puts them into the map the superclass
 * returns.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * One line of a NosherOrder: a name, a quantity and a unit price (negative for a discount).
 */
public class NosherItem extends MappableAdapter {
    protected String name;
    /**
     * An int, so read takes it with getInteger, unlike price, which uses getLong.
     */
    protected int quantity;
    protected long price;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setQuantity(factory.getInteger(map, "quantity"));
        setPrice(factory.getLong(map, "price"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // Uses the same keys that read takes, so a written map reads back into the same name,
        // quantity and price.
        Map map = super.write(factory, forStorage);
        factory.put(map, "name", getName());
        factory.put(map, "quantity", getQuantity());
        factory.put(map, "price", getPrice());
        return map;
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

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }
}
