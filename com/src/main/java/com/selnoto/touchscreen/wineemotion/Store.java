/*
 * Carries a store's name and id, reading both strings from a map and writing them back, each time
 * after the superclass fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Store extends MappableAdapter {
    protected String name, id;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
	super.read(factory, map);
	setName(factory.getString(map, "name"));	
	setId(factory.getString(map, "id"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // The superclass map is extended in place, so its keys sit alongside "name" and "id".
        Map map = super.write(factory, forStorage);
	factory.put(map, "name", getName());
	factory.put(map, "id", getId());
	return map;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
}
