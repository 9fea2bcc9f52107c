/*
 * Holds one push notification's id and details strings and converts it to and from a map through a
 * MappingFactory. read fills both fields from the "id" and "details" keys, and write starts from
 * the superclass map and adds the same two keys, so the two directions match.
 */
package com.selnoto.one.push;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Notification extends MappableAdapter {
        
    // PROPERTIES ..........................................................

    private String id;
    /**
     * JSON text that NotificationHandler parses into an Event.
     */
    private String details;
    
    // METHODS .............................................................
    
    public Notification() {
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        setId(mappingFactory.getString(map, "id"));
        setDetails(mappingFactory.getString(map, "details"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        mappingFactory.put(map, "id", getId());
        mappingFactory.put(map, "details", getDetails());
        return map;
    }
    
    // PROPERTIES' GETTERS/SETTERS .........................................
    
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
    
}
