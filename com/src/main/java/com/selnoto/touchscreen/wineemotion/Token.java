/*
 * Adds a single token string to the request fields, read from and written to the map under the
 * "token" key after the superclass has handled its own fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Token extends WineRestRequest {
    protected String token;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
	super.read(factory, map);
        setToken(factory.getString(map, "token"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "token", getToken());
        return map;
        
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
         
}
