/*
 * Provides one shared factory, registered with FactoryManager when it is first created. Both
 * getSerializer methods return a SerializerAdapter that wraps the child, and the parent argument
 * is ignored.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.FactoryManager;
import com.selnoto.db.Serializable;
import com.selnoto.db.Serializer;
import com.selnoto.db.SerializerAdapter;

public class Factory implements com.selnoto.db.Factory {
    private static Factory factory = null;

    public static synchronized Factory getInstance() {
        // Creation and registration happen together under the class lock, so registration runs
        // only once.
        if (factory == null) {
            factory = new Factory();
            FactoryManager.register(factory, factory);
        }
        return factory;
    }

    @Override
    public Serializer getSerializer(Serializable child) {
        return new SerializerAdapter(child);
    }

    @Override
    public Serializer getSerializer(Serializable parent, Serializable child) {
        return new SerializerAdapter(child);
    }
}
