/*
 * Converts the stores list of a response between map form and Store objects, after the superclass
 * has read or written the shared response fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class StoresResponse extends WineRestResponse {
    protected ArrayList<Store> stores;
    
    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
	super.read(factory, map);
	if (map.get("stores") != null) {
	    ArrayList<Store> list = new ArrayList<Store>();
	    // The value must be a list of maps; any other type fails the cast and the exception leaves
	    // read.
	    for (Map object : (ArrayList<Map>)map.get("stores")) {
		list.add(factory.create(Store.class, object));
	    }
	    setStores(list);
	}
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
	if (stores != null && !stores.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            // Added before filling; the map holds the same list object, so later entries appear in
            // it.
            map.put("stores", list);
	    for (Store obj : stores) {
                list.add(obj.write(factory, forStorage));
	    }
	}
	return map;
    }  

    public ArrayList<Store> getStores() {
        return stores;
    }

    public void setStores(ArrayList<Store> stores) {
        this.stores = stores;
    }

}
