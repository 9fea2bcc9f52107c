/*
 * Base Mappable that tags written maps with the concrete class name under "@class" and checks that
 * tag on read. The adapter's read only validates and its write only tags the map, so subclasses
 * supply the real fields.
 */
package com.selnoto.db;

import com.codename1.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MappableAdapter implements Mappable {

    @Override
    public boolean validateMapClass(Map map) {
            // The "@class" entry is cast to String, so a non-String value throws
            // ClassCastException.
            String c = (String)map.get("@class");
        // Tags naming the other two package prefixes are rewritten to selnoto first, so maps
        // tagged with those names still validate.
        c = StringUtil.replaceAll(c, "d2asystems", "selnoto");
        c = StringUtil.replaceAll(c, "restoware", "selnoto");
        // Accepts an exact name match, a match after turning every '$' into '.' on both sides, or
        // a MappableMap tag, which any subclass accepts.
        return c != null && (
            c.equals(this.getClass().getName()) ||
            StringUtil.replaceAll(c, "$", ".").equals(StringUtil.replaceAll(this.getClass().getName(), "$", ".")) ||
            c.equals(MappableMap.class.getName()) );
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Only validates; nothing is copied from the map here.
        if(!validateMapClass(map)) {
            throw new Exception("Invalid map. Expected: " + this.getClass().getName() + ". Provided: " + map.get("@class"));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage){
        Map map = new HashMap();
        // Goes through the factory's String put, so the factory decides how the tag is stored.
        factory.put(map, "@class", this.getClass().getName());
        return map;
    }

    public void removeNullValues(Map map){
        // Removing through the iterator avoids ConcurrentModificationException while the map is
        // walked.
        Iterator iter = map.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry entry = (Map.Entry)iter.next();
            if(entry.getValue() == null){
                iter.remove();
            }
        }
    }    
    
}
