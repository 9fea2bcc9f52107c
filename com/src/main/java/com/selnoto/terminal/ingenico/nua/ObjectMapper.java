/*
 * Converts between JSON text, maps and this package's mappable objects. Writing turns a Mappable
 * or a Map into JSON text through codename1's Result. Reading parses text with the provider's
 * parser and, unless Map is requested, builds an Event through MappingFactoryAdapter. Errors are
 * logged and give null. The static helpers pass a fresh adapter to the base class versions.
 */
package com.selnoto.terminal.ingenico.nua;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;

import java.util.List;
import java.util.Map;

public class ObjectMapper extends com.selnoto.event.ObjectMapper {
    @Override
    public String writeValueAsString(Object object) {
        String string = null;
        Map map = null;
        if(object instanceof Mappable) {
            MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter();
            // Writing goes through a new adapter each time, so no factory state carries over
            // between calls.
            map = ((Mappable) object).write(mappingFactoryAdapter, false);
            if (string == null) {
                string = Result.fromContent(map).toString();
            }
        } else if (object instanceof Map) {
            map = (Map) object;
            string = Result.fromContent(map).toString();
        }
        return string;
    }

    @Override
    public <T> T readValue(String s, Class<T> clazz) {
        T t = null;
        JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
        // Only the exact Map class returns the raw parse. Any other class, HashMap included, goes
        // through create and so gets an Event.
        if (clazz == Map.class) {
            try {
                t = (T) jsonParser.parseJSON(new StringReader(s));
            } catch (Exception e) {
                Log.e(e);
            }
        } else {
            try {
                MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter();
                // Parse failures and read failures share one catch, so both end in a logged error
                // and a null return.
                t = mappingFactoryAdapter.create(clazz, jsonParser.parseJSON(new StringReader(s)));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return t;
    }

    @Override
    public <T> T readValue(Map map, Class<T> clazz) {
        T t = null;
        try {
            MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter();
            t = mappingFactoryAdapter.create(clazz, map);
        } catch (Exception e) {
            Log.e(e);
        }
        return t;
    }

    public static <T extends Mappable> Map<String, Map> generate(Map<String, T> objects) {
        MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter();
        return com.selnoto.event.ObjectMapper.generate(mappingFactoryAdapter, objects);
    }

    public static <T extends Mappable> List<Map> generate(List<T> objects) {
        MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter();
        return com.selnoto.event.ObjectMapper.generate(mappingFactoryAdapter, objects);
    }

    public static List<Mappable> generateMappables(List<Map> objects) {
        MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter();
        return com.selnoto.event.ObjectMapper.generateMappables(mappingFactoryAdapter, objects);
    }
}
