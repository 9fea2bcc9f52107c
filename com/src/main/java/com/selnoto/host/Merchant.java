/*
 * Holds a merchant id plus last batch and last reference numbers, and maps them to and from a Map
 * through a MappingFactory after the superclass's own part. Host reads and writes lists of these
 * objects through these same two methods.
 */
package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Merchant extends MappableAdapter {

    protected String mid;
    /**
     * Boxed, so both counters can be null, as they are before anything sets them.
     */
    protected Integer lastBatch;
    protected Integer lastReference;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map); 
        setMid(factory.getString(map, "mid")); 
        // Keys here must match the ones in write for a round trip to restore the same values.
        setLastBatch(factory.getInteger(map, "lastBatch")); 
        setLastReference(factory.getInteger(map, "lastReference")); 
    }
    
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "mid", getMid());
        factory.put(map, "lastBatch", getLastBatch());
        factory.put(map, "lastReference", getLastReference());
        return map;
    }


    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public Integer getLastBatch() {
        return lastBatch;
    }

    public void setLastBatch(Integer lastBatch) {
        this.lastBatch = lastBatch;
    }

    public Integer getLastReference() {
        return lastReference;
    }

    public void setLastReference(Integer lastReference) {
        this.lastReference = lastReference;
    }
    
    
    
}
