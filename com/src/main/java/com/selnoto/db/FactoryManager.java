/*
 * Registry of Factory instances keyed by arbitrary objects, held in one static Hashtable shared by
 * every caller in the process.
 */
package com.selnoto.db;

import java.util.Hashtable;

public class FactoryManager {
    private static Hashtable factories = new Hashtable();
    
    /**
     * Registering again under the same key replaces the earlier factory; Hashtable throws
     * NullPointerException on a null key or factory.
     */
    public static void register(Object key, Factory factory){
        factories.put(key, factory);
    }

    public static void deregister(Object key) {
        factories.remove(key);
    }
    
    public static boolean isRegistered(Object key){
        return factories.containsKey(key);
    }
    
    public static Factory getFactory(Object key){
        Factory f = null;
        // A null key returns null without touching the table, because Hashtable rejects null keys;
        // an unknown key also yields null.
        if(key != null){
            f = (Factory)factories.get(key);
        }
        return f;
    }
}
