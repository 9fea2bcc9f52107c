/*
 * Wraps a List, writing it to a fresh map under "root" and reading it back from that key.
 */
package com.selnoto.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappableList extends MappableAdapter {
    
    protected List list;
    
    public MappableList(List list) {
        this.list = list;
    }

    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        // No "@class" check; a map without "root" sets the list to null, and a non-List value
        // makes the cast throw ClassCastException.
        list = (List)map.get("root");
    }

    @Override
    public Map write(MappingFactory mf, boolean flag) {
        Map map = new HashMap();
        // The written map holds the same list instance rather than a copy, and carries no "@class"
        // entry.
        map.put("root", list);
        return map;
    }
    
    public List getList() {
        return list;
    }
    
    public void setList(List list) {
        this.list = list;
    }

}
