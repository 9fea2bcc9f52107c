/*
 * Supplies a mapping factory for the agora package. Lookups by id or uid and getMainMappable
 * return null, and delete does nothing. getDate pads a 19-character timestamp before the
 * superclass parses it.
 */
package com.selnoto.host.agora;

import com.selnoto.db.Mappable;

import java.util.Date;
import java.util.Map;

public class MappingFactoryAdapter extends com.selnoto.db.MappingFactoryAdapter {

    public <T> T get(Class<T> mappableClass, long id, String rootConstraint) throws Exception {
        return null;
    }

    public <T> T get(Class<T> mappableClass, String uid, String rootConstraint) throws Exception {
        return null;
    }

    public <T> T create(Class<T> mappableClass, Map map) throws Exception {
        T mappable = (T)new Status();
        ((Mappable) mappable).read(this, map);
        return mappable;
    }

    @Override
    public void delete(Mappable mappable) throws Exception {
    }

    public Mappable getMainMappable() {
        return null;
    }

    @Override
    public Date getDate(Map map, String attribute) throws Exception {
        Object obj = map.get(attribute);
        // 19-character timestamps lack milliseconds and zone; complete them before parsing
        if(obj != null && obj instanceof String && (!((String)obj).isEmpty() && ((String)obj).length() == 19)) {
            // Writes the padded value back into the caller's map, so the 24-character form stays
            // for any later read of that attribute.
            map.put(attribute, obj + ".000Z");
        }
        // Parsing is left to the superclass, which receives the padded string when padding was
        // applied.
        return super.getDate(map, attribute);
    }
    
}
