/*
 * Shares one ObjectMapper and builds Codename One JSON parsers. Each getJSONParser call also sets
 * JSONParser's static flags so booleans and longs are not used, for every parser.
 */
package com.selnoto.touchscreen;

import com.codename1.io.JSONParser;

public class ObjectMapperProvider extends com.selnoto.event.ObjectMapperProvider {

    private static ObjectMapper defaultObjectMapperLocal = new ObjectMapper();

    public synchronized static ObjectMapper getDefaultMapper() {
        return defaultObjectMapperLocal;
    }
    
    public static JSONParser getJSONParser(){
        com.codename1.io.JSONParser jsonParser = new com.codename1.io.JSONParser();
        com.codename1.io.JSONParser.setUseBoolean(false);
        com.codename1.io.JSONParser.setUseLongs(false);
        return jsonParser;
    }

}
