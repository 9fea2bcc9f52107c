/*
 * Sacoa selection that keeps extra data in a JSON string. Each read or write of one key parses the
 * whole string into a map.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.processing.Result;

import java.util.HashMap;
import java.util.Map;

public class SacoaSelection extends com.selnoto.SacoaSelection implements SettableId {

    protected static final com.selnoto.event.ObjectMapper mapper = com.selnoto.event.ObjectMapperProvider.getDefaultMapper();
    
    public SacoaSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }    
    
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }
    
    public boolean isFinalized() {
        // Finalized when there is no JSON data or no string "command" value in it.
        return getJsonData() == null || getJsonValue("command") == null;
    }
    
    public String getJsonValue(String key) {
        String value = null;
        try {
            // Null or empty data reads as null. A parse error or a non-string value is logged and
            // also yields null.
            if (jsonData != null && !jsonData.isEmpty()) {
                Map map = mapper.readValue(jsonData, Map.class);
                value = (String)map.get(key);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return value;
    }

    public void setJsonValue(String key, String value) {
        try {
            // Existing keys are kept. If parsing fails the error is logged and jsonData stays as
            // it was.
            Map map = jsonData != null && !jsonData.isEmpty() ? mapper.readValue(jsonData, Map.class) : new HashMap();
            map.put(key, value);
            setJsonData(Result.fromContent(map).toString());
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    public boolean cancel(Store store, User user) {
        return true;
    }
        
    public boolean equals(Object o) {
        return this == o;
    }    

    public void release() {
        MainSelection.release(this);
    }    
    
}
