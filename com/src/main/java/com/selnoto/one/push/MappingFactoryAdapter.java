/*
 * Subclasses the touchscreen mapping factory with null constructor arguments, and its create
 * always returns null, so no nested objects are built.
 */
package com.selnoto.one.push;

import java.util.Map;

public class MappingFactoryAdapter extends com.selnoto.touchscreen.MappingFactoryAdapter {

    public MappingFactoryAdapter() {
        super(null, null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> type, Map map) throws Exception {
        return null;
    }

}
