/*
 * Envelope for a server reply that holds a list of raw record maps plus two timestamps, a message,
 * a minimum version string and a partial flag. It is converted to and from a map through a
 * MappingFactory. The record maps in data are passed through untouched, leaving their decoding to
 * whoever calls getData.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DataResponse extends MappableAdapter {
    /**
     * Both dates start at the epoch (0 ms) and data starts empty, so the getters return no null
     * until a setter or read replaces these values.
     */
    protected Date dateUpdated = new Date(0L);
    protected Date currentTime = new Date(0L);
    protected List<Map> data = new ArrayList<>();
    protected String message;
    protected String minimumVersion;
    /**
     * partial starts false and is overwritten by whatever getBoolean yields for "partial" in read.
     */
    protected boolean partial = false;
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);        
        setDateUpdated(factory.getDate(map, "dateUpdated"));
        setCurrentTime(factory.getDate(map, "currentTime"));
        // data is taken straight from the map without the factory, so a missing "data" key
        // replaces the empty default with null.
        setData((List)map.get("data"));      
        setMessage(factory.getString(map, "message"));
        setMinimumVersion(factory.getString(map, "minimumVersion"));
        setPartial(factory.getBoolean(map, "partial"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);        
        factory.put(map, "dateUpdated", getDateUpdated());
        factory.put(map, "currentTime", getCurrentTime());
        // The list is written with a plain put, so the same list of maps goes out unconverted.
        map.put("data", getData());
        factory.put(map, "message", getMessage());
        factory.put(map, "minimumVersion", getMinimumVersion());
        factory.put(map, "partial", isPartial());
        return map;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    public List<Map> getData() {
        return data;
    }

    public void setData(List<Map> data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }
}
