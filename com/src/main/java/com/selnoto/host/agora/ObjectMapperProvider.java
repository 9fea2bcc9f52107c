/*
 * Holds one shared ObjectMapper and builds a new JSON parser on each call.
 */
package com.selnoto.host.agora;

import com.codename1.io.JSONParser;

public class ObjectMapperProvider extends com.selnoto.event.ObjectMapperProvider {
    /**
     * Created once when the class loads and returned by every getDefaultMapper call.
     */
    private static ObjectMapper defaultObjectMapperLocal = new ObjectMapper();

    public static synchronized ObjectMapper getDefaultMapper() {
        return defaultObjectMapperLocal;
    }
    
    public static JSONParser getJSONParser() {
        // A fresh parser each time means callers never share parser settings or state.
        JSONParser jsonParser = new JSONParser();
        jsonParser.setUseBoolean(false);
        jsonParser.setUseLongs(false);
        return jsonParser;
    }   

}
