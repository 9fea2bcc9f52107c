/*
 * Keeps one shared ObjectMapper, created when the class loads, and supplies JSON parsers
 * configured for this package's reading.
 */
package com.selnoto.terminal.ingenico.nua;

import com.codename1.io.JSONParser;

public class ObjectMapperProvider extends com.selnoto.event.ObjectMapperProvider {
    private static ObjectMapper defaultObjectMapperLocal;

    static {
        defaultObjectMapperLocal = new ObjectMapper();
    }

    public synchronized static ObjectMapper getDefaultMapper() {
        return defaultObjectMapperLocal;
    }

    /**
     * A fresh parser is built on each call, with Boolean and Long results turned off, and
     * ObjectMapper takes one parser per read.
     */
    public static JSONParser getJSONParser() {
        JSONParser jsonParser = new JSONParser();
        jsonParser.setUseBoolean(false);
        jsonParser.setUseLongs(false);
        return jsonParser;
    }

}
