/*
 * Holds one confirmation flag for an order check-in. write stores it under
 * "duplicateOrderNameConfirmed" after the superclass's entries, and read sets it from that same
 * key.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CheckInOrder extends MappableAdapter {

    /**
     * A primitive boolean, so it is false on a new object.
     */
    protected boolean duplicateOrderNameConfirmed;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setDuplicateOrderNameConfirmed(factory.getBoolean(map, "duplicateOrderNameConfirmed"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "duplicateOrderNameConfirmed", isDuplicateOrderNameConfirmed());
        return map;
    }

    public boolean isDuplicateOrderNameConfirmed() {
        return duplicateOrderNameConfirmed;
    }

    public void setDuplicateOrderNameConfirmed(boolean duplicateOrderNameConfirmed) {
        this.duplicateOrderNameConfirmed = duplicateOrderNameConfirmed;
    }
}
