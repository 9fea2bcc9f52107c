/*
 * Holds one ObjectMapper, created when the class loads, and hands that same instance to every
 * caller.
 */
package com.selnoto.event;

public class ObjectMapperProvider {
    private static ObjectMapper defaultObjectMapper= new ObjectMapper();

    public synchronized static ObjectMapper getDefaultMapper() {
        return defaultObjectMapper;
    }
}
