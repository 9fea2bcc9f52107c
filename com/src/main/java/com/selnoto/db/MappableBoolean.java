/*
 * Wraps a boolean, stored as the string "true" or "false" under "value", in a map that is both its
 * state and its write output.
 */
package com.selnoto.db;

import java.util.HashMap;
import java.util.Map;

public class MappableBoolean extends MappableAdapter {
    
    protected Map<String,String> map = new HashMap<>();
    
    public MappableBoolean(boolean value) {
        map.put("value", Boolean.valueOf(value).toString());
    }

    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        // Adopts the incoming map as-is with no "@class" check; later setValue calls write into
        // that same map.
        this.map = map;
    }

    @Override
    public Map write(MappingFactory mf, boolean flag) {
        // Returns the internal map itself, not a copy, so a caller's changes show up in getValue.
        return map;
    }
        
    public boolean getValue(){
        // A missing value, or any string other than "true" ignoring case, parses as false.
        return Boolean.parseBoolean(map.get("value"));
    }

    public void setValue(boolean b){
        map.put("value", Boolean.valueOf(b).toString());
    }
}
