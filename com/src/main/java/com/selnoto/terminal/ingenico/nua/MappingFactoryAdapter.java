/*
 * Mapping factory for this package in which only create does real work, building an Event from a
 * parsed map. Lookups by id or name return null, delete does nothing and there is no main
 * mappable.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.Mappable;

import java.util.Map;

public class MappingFactoryAdapter extends com.selnoto.db.MappingFactoryAdapter {

    @Override
    public <T> T get(Class<T> clazz, long mappable, String sheetName) throws Exception {
        return null;
    }

    @Override
    public <T> T get(Class<T> clazz, String mappable, String sheetName) throws Exception {
        return null;
    }

    @Override
    public void delete(Mappable mappable) throws Exception {

    }
    
    // Every incoming message is read as an Event, whatever type is requested
    public <T> T create(Class<T> clazz, Map map) throws Exception {
        // The cast is unchecked, so a requested class that Event cannot be assigned to fails only
        // where the caller uses the result.
        T t = (T) new Event();
        ((Mappable)t).read(this, map);
        return t;
    }

    @Override
    public Mappable getMainMappable() {

        return null;
    }
}
