/*
 * Wraps one nested mappable object so it can travel inside a map under the key mappable: read
 * rebuilds it through the factory and write nests the object's own output.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class MenuChange extends MappableAdapter {
    protected Mappable mappable;

    public void read(MappingFactory factory, Map mapped) throws Exception {
        super.read(factory, mapped);
        // A missing or null entry leaves the current mappable as it was. The concrete class is
        // whatever factory.create returns for Mappable.
        if(mapped.get("mappable") != null) {
            mappable = factory.create(Mappable.class, (Map)mapped.get("mappable"));
        }
    }

    public Map write(MappingFactory factory, boolean forStorage) {
        Map mapped = super.write(factory, forStorage);
        if(mappable != null) {
            mapped.put("mappable", mappable.write(factory, forStorage));
        }
        return mapped;
    }

    public Mappable getMappable() {
        return mappable;
    }

    public void setMappable(Mappable mappable) {
        this.mappable = mappable;
    }
}
