/*
 * Touchscreen ingredient that can be created with a given id and prints as its name. After the
 * base read, it fills in a missing reconciledBy from the map's "reconciledBy" id as a User of the
 * current store.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Ingredient extends com.selnoto.Ingredient {
    
    public Ingredient() {
        super();
    }
        
    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        if (getReconciledBy() == null && map.get("reconciledBy") != null) {
            setReconciledBy(new User(Manager.getStore(), mappingFactory.getLong(map, "reconciledBy")));
        }
    }
    
    protected Ingredient(long id) {
        super();
        this.id = id;
    }
    
    @Override
    public String toString() {
        return name;
    }

}
