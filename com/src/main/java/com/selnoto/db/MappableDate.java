/*
 * Wraps a Date under "value" in a map that serves as both internal state and write output.
 */
package com.selnoto.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MappableDate extends MappableAdapter {
    
    protected Map<String,Date> map = new HashMap<>();
    
    public MappableDate(Date date) {
        map.put("value", date);
    }

    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        // Takes the given map with no "@class" check; if "value" holds something other than a
        // Date, getValue throws ClassCastException.
        this.map = map;
    }

    @Override
    public Map write(MappingFactory mf, boolean flag) {
        // Returns the internal map itself, so later setValue calls change what was written.
        return map;
    }
        
    public Date getValue(){
        return map.get("value");
    }

    public void setValue(Date d){
        map.put("value", d);
    }
}
