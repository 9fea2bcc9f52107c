/*
 * Carries one string of track data and moves it to and from a map under the key trackData, after
 * the superclass has read or written its own entries.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class TrackData extends MappableAdapter {

    protected String trackData;

    /**
     * The field is assigned on every read, whatever getString yields for the key, so an earlier
     * value is never kept.
     */
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setTrackData(mappingFactory.getString(map, "trackData"));
    }

    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        mappingFactory.put(map, "trackData", getTrackData());
        return map;
    }

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }
}
