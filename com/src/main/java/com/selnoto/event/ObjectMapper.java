/*
 * Converts between Mappable objects, plain maps and JSON text. Serialising writes a Mappable to a
 * map with forStorage false and renders it as text through Codename One's Result. Deserialising
 * parses JSON into a map and has a MappingFactoryAdapter, built with three null arguments, create
 * the target type. The read methods log failures and return null instead of throwing. The static
 * helpers write collections of Mappables to maps, or build Mappables from a list of maps.
 */
package com.selnoto.event;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectMapper {
    
    public String writeValueAsString(Object value) {
        Map map = null;
        if(value instanceof Mappable) {
            // Any value that is not a Mappable, including null, makes the method return null.
            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(null, null, null);
            map = ((Mappable)value).write(mappingFactory, false);
        }
        return map == null ? null : Result.fromContent(map).toString();
    }
    
    public <T> T readValue(String content, Class<T> valueType) {
        T result = null;
        JSONParser jsonParser = new JSONParser();
        // These JSONParser switches are static, so they also affect every later parse in the
        // process: true/false arrive as Boolean and whole numbers as Long instead of Double.
        JSONParser.setUseBoolean(true);
        JSONParser.setUseLongs(true);
        // Asking for Map.class returns the parsed structure itself, without passing it through the
        // factory.
        if(valueType == Map.class) {
            try {
                result = (T)jsonParser.parseJSON(new StringReader(content));
            } catch (Exception e) {
                Log.e(e);
            }            
        } else {
            try {
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(null, null, null);
                // The parsed map is handed to the factory, which builds an instance of the
                // requested type from it. Any parse or build exception is logged and null is
                // returned.
                result = mappingFactory.create(valueType, jsonParser.parseJSON(new StringReader(content)));
            } catch (Exception e) {
                Log.e(e);
            }
        }          
        return result;
    }
    
    /**
     * Same as the String variant's non-Map path but skips parsing. A failure is logged and null is
     * returned.
     */
    public <T> T readValue(Map content, Class<T> valueType) {
        T result = null;
        try {
            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(null, null, null);
            result = mappingFactory.create(valueType, content);
        } catch (Exception e) {
            Log.e(e);
        }
        return result;
    }  
    
    /**
     * Keys are kept and each value is written with forStorage false. The input must not be null,
     * and a null value throws when write is called on it.
     */
    public static <T extends Mappable> Map<String, Map> generate(MappingFactory mappingFactory, Map<String, T> input) {
        Map<String, Map> map = new HashMap<>();
        
        for(Map.Entry<String, T> entry : input.entrySet()) {
            map.put(entry.getKey(), entry.getValue().write(mappingFactory, false));
        }
        
        return map;
    }
  
    public static <T extends Mappable> List<Map> generate(MappingFactory mappingFactory, List<T> input) {
        List<Map> list = new ArrayList<>();
        
        for(T entry : input) {
            list.add(entry.write(mappingFactory, false));
        }
        
        return list;
    }    
   
    /**
     * Each map is built independently. Entries that throw are logged and skipped, so the result
     * can be shorter than the input, and later entries shift positions.
     */
    public static List<Mappable> generateMappables(MappingFactory mappingFactory, List<Map>input) {
        ArrayList<Mappable> mappables = new ArrayList<>();
        
        for(Map m : input) {
            try {
                mappables.add(mappingFactory.create(Mappable.class, m));
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
        return mappables;
    }
}
