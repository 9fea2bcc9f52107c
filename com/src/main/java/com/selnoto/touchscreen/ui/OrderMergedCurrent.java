/*
 * Holds a remote id and a message as a mappable value. read fills both fields from a map after the
 * superclass reads its own keys, and write adds them under the keys remoteId and message to the
 * map the superclass builds, so those key names must match on both sides.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class OrderMergedCurrent extends MappableAdapter {

    protected String remoteId;
    protected String message;

    public OrderMergedCurrent() {
    }

    public OrderMergedCurrent(String message) {
        this.message = message;
    }

    /**
     * Delegates to the message constructor first, then sets the id, so both fields end up filled.
     */
    public OrderMergedCurrent(String remoteId, String message) {
        this(message);
        this.remoteId = remoteId;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map o) throws Exception {
        super.read(mappingFactory, o);
        setRemoteId(mappingFactory.getString(o, "remoteId"));
        setMessage(mappingFactory.getString(o, "message"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean isStorage) {
        Map o = super.write(mappingFactory, isStorage);
        mappingFactory.put(o, "remoteId", getRemoteId());
        mappingFactory.put(o, "message", getMessage());
        return o;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
