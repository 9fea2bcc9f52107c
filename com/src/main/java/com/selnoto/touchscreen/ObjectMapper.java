/*
 * Converts between JSON text, maps and Mappable objects for the touchscreen side, building a
 * MappingFactoryAdapter over the current store on each call. writeValueAsString serializes a
 * Mappable through its own write method, or a plain Map directly, and can splice pre-serialized
 * JSON into a ResponseEventMessage. readValue parses text with the provider's parser and either
 * returns the raw map or passes it to the factory. Failures are logged and give null. The static
 * generate helpers hand lists and maps to the base class with the same adapter.
 */
package com.selnoto.touchscreen;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;

import java.util.List;
import java.util.Map;

public class ObjectMapper extends com.selnoto.event.ObjectMapper {

    @Override
    public String writeValueAsString(Object value) {
        String result = null;
        Map map = null;
        if(value instanceof Mappable) {
            // The store fills all three factory roles.
            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            map = ((Mappable) value).write(mappingFactory, false);
            // rawMappables holds pre-serialized JSON text, spliced in as a "mappables" field only
            // when none exists. Example: {"a":1} becomes {"a":1,"mappables": [...]}.
            if(value instanceof ResponseEventMessage && !map.containsKey("mappables") && map.containsKey("rawMappables")){
                // Removing the key before serializing keeps the raw text out of the generated
                // JSON, so it appears only once, where it is inserted below.
                String rawMappables = (String)map.remove("rawMappables");
                result = Result.fromContent(map).toString();
                // The last brace closes the outer object, so the field lands inside it.
                int index = result.lastIndexOf("}");
                StringBuilder sb = new StringBuilder(result);
                sb.insert(index, rawMappables);
                // Both inserts use the same index, so this label lands ahead of the raw text
                // inserted just before it. With index 7 in {"a":1}, the label goes in first and
                // the text follows it.
                sb.insert(index, ",\"mappables\": ");
                result = sb.toString();
            }
            // Reached for non-response Mappables, and for responses that already have "mappables"
            // or have no "rawMappables".
            if(result == null) {
                result = Result.fromContent(map).toString();
            }
        } else if(value instanceof Map){
            map = (Map)value;
            result = Result.fromContent(map).toString();
        }
        // Null for values that are neither Mappable nor Map.
        return result;
    }

    @Override
    public <T> T readValue(String content, Class<T> valueType) {
        T result = null;
        com.codename1.io.JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
        // Map.class gets the raw parsed map. Other types are built by the mapping factory. Parse
        // errors are logged and give null.
        if(valueType == Map.class){
            try {
                result = (T)jsonParser.parseJSON(new StringReader(content));
            } catch(Exception e){
                Log.e(e);
            }
        } else {
            try {
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                result = mappingFactory.create(valueType, jsonParser.parseJSON(new StringReader(content)));
            } catch(Exception e){
                Log.e(e);
            }
        }
        return result;
    }

    @Override
    public <T> T readValue(Map content, Class<T> valueType) {
        // There is no parse step here. The map goes straight to the factory, and a creation
        // failure is logged and yields null.
        T result = null;
        try {
            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
            result = mappingFactory.create(valueType, content);
        } catch(Exception e){
            Log.e(e);
        }
        return result;
    }

    /**
     * Each static helper builds the same store-backed adapter and delegates to the base class
     * overload of the same name.
     */
    public static <T extends Mappable> Map<String, Map> generate(Map<String, T> input){
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        return com.selnoto.event.ObjectMapper.generate(mappingFactory, input);
    }

    public static <T extends Mappable> List<Map> generate(List<T> input){
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        return com.selnoto.event.ObjectMapper.generate(mappingFactory, input);
    }

    public static List<Mappable> generateMappables(List<Map> input) {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        return com.selnoto.event.ObjectMapper.generateMappables(mappingFactory, input);
    }

}
