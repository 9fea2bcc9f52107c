/*
 * Base for the wine classes, giving Mappable no-op defaults: every map class is accepted, read
 * changes nothing, and write starts from an empty HashMap that subclasses fill.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class MappableAdapter implements Mappable {
    public boolean validateMapClass(Map map) {
        return true;
    }

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        return new HashMap();
    }
}
