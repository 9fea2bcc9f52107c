/*
 * Wraps an arbitrary Map, writing its entries next to the "@class" tag and removing that tag on
 * read.
 */
package com.selnoto.db;

import java.util.HashMap;
import java.util.Map;

public class MappableMap extends MappableAdapter {
    
    protected Map map;
    
    public MappableMap(Map map) {
        this.map = map;
    }

    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        // Copies the input before removing "@class", so the caller's map is left unchanged.
        this.map = new HashMap(map);
        this.map.remove("@class");
    }

    @Override
    public Map write(MappingFactory mf, boolean flag) {
        Map m = super.write(mf, flag);
        // Entries go in after the tag, so a "@class" key inside the wrapped map overwrites the
        // class name.
        m.putAll(map);
        return m;
    }
    
    public Map getMap() {
        return map;
    }
    
    public void setMap(Map map) {
        this.map = map;
    }

}
