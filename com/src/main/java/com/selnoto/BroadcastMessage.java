/*
 * Stores an integer message type, defaulting to TYPE_KVD, and carries it under the "type" key when
 * read from or written to a raw map through a MappingFactory.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class BroadcastMessage extends SerializableAdapter {
    protected int type = TYPE_KVD;

    public static final int TYPE_KVD = 0;
    public static final int TYPE_KVD_ORDER = 1;
    public static final int TYPE_TS = 2;
    
    @Override
    public void read(MappingFactory mf, Map rawData) throws Exception {
        super.read(mf, rawData);
        setType(mf.getInteger(rawData, "type"));
    }

    @Override
    public Map write(MappingFactory mf, boolean fullObject) {
        Map rawData = super.write(mf, fullObject);
        mf.put(rawData, "type", getType());
        return rawData;
    }
    
    /**
     * Only a different value sets updated, so rereading the same type leaves the object unchanged.
     */
    public void setType(int type) {
        if(this.type != type) {
            this.type = type;
            updated = true;
        }
    }

    public int getType() {
        return type;
    }
}
