/*
 * Turns objects into JSON text and JSON text or maps back into objects, using this package's
 * MappingFactoryAdapter. writeValueAsString accepts a Mappable, whose write output becomes JSON,
 * or a Map used as it is. The readValue methods parse content with ObjectMapperProvider's parser
 * and build the result through the adapter. They log any failure and return null.
 */
package com.selnoto.host.agora;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;

import java.util.List;
import java.util.Map;

public class ObjectMapper extends com.selnoto.event.ObjectMapper {
    
    /**
     * Returns null for a value that is neither a Mappable nor a Map.
     */
    public String writeValueAsString(Object value) {
        String result = null;
        Map map = null;
        if (value instanceof com.selnoto.db.Mappable) {
            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
            // Passes false for forStorage, asking for the non-storage form of the object's
            // attributes.
            map = ((Mappable) value).write(mappingFactory, false);
            if (result == null) {
                result = Result.fromContent(map).toString();
            }
        } else if (value instanceof Map) {
            map = (Map) value;
            result = Result.fromContent(map).toString();
        }
        return result;
    }

    public <T> T readValue(String content, Class<T> valueType) {
        T result = null;
        JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
        // Only an exact Map.class request returns the raw parsed map; any other type, including a
        // Map subclass, goes through the adapter's create.
        if (valueType == Map.class) {
            try {
                result = (T) jsonParser.parseJSON(new StringReader(content));
            } catch (Exception e) {
                // Parse errors are logged and not rethrown, so a caller sees null instead of an
                // exception.
                Log.e(e);
            }
        } else {
            try {
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
                result = mappingFactory.create(valueType, jsonParser.parseJSON(new StringReader(content)));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        return result;
    }

    /**
     * Skips parsing and hands the given map straight to the adapter's create.
     */
    public <T> T readValue(Map content, Class<T> valueType) {
        T result = null;
        try {
            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
            result = mappingFactory.create(valueType, content);
        } catch (Exception e) {
            Log.e(e);
        }
        return result;
    }

    /**
     * Delegates to the shared generate with this package's adapter, so each Mappable is written
     * through it.
     */
    public static <T extends Mappable> Map<String, Map> generate(Map<String, T> input) {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
        return com.selnoto.event.ObjectMapper.generate(mappingFactory, input);
    }

    public static <T extends Mappable> List<Map> generate(List<T> input) {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
        return com.selnoto.event.ObjectMapper.generate(mappingFactory, input);
    }

    /**
     * Rebuilds Mappables from maps through this package's adapter.
     */
    public static List<Mappable> generateMappables(List<Map> input) {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
        return com.selnoto.event.ObjectMapper.generateMappables(mappingFactory, input);
    }

}
