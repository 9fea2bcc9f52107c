/*
 * Contract for objects that convert themselves to and from plain Maps, using a MappingFactory for
 * typed access.
 */
package com.selnoto.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface Mappable {

    public boolean validateMapClass(Map map);    
    public void read(MappingFactory factory, Map map) throws Exception;
    public Map write(MappingFactory factory, boolean forStorage);
    
    /**
     * Writes each element in order with forStorage false, giving one map per element; an empty
     * input list gives an empty result.
     */
    public static List<Map> write(MappingFactory factory, List<? extends Mappable> mappables) {
        ArrayList<Map> list = new ArrayList<Map>();
        for(Mappable m : mappables) {
            list.add(m.write(factory, false));
        }
        return list;
    }
    
}
