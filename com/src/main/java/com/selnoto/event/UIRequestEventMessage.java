/*
 * A request that also carries a numeric forcedBy id and a forcedByEmployeeNumber string. Both are
 * read and written under keys of the same names after the inherited request fields.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class UIRequestEventMessage extends RequestEventMessage {

    protected Long forcedBy;
    protected String forcedByEmployeeNumber;

    public UIRequestEventMessage() {
    }

    /**
     * Passes every argument straight to the superclass. The two forced fields start as null.
     */
    public UIRequestEventMessage(long id, int timeout, String method, String url, Mappable mappable) {
        super(id, timeout, method, url, mappable);
    }
    
    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // The fields are set from the factory's getLong and getString, so the map value is
        // converted rather than cast.
        setForcedBy(mappingFactory.getLong(map, "forcedBy"));
        setForcedByEmployeeNumber(mappingFactory.getString(map, "forcedByEmployeeNumber"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        mappingFactory.put(map, "forcedBy", getForcedBy());
        mappingFactory.put(map, "forcedByEmployeeNumber", getForcedByEmployeeNumber());
        return map;
    }

    public Long getForcedBy() {
        return forcedBy;
    }

    public void setForcedBy(Long forcedBy) {
        this.forcedBy = forcedBy;
    }

    public String getForcedByEmployeeNumber() {
        return forcedByEmployeeNumber;
    }

    public void setForcedByEmployeeNumber(String forcedByEmployeeNumber) {
        this.forcedByEmployeeNumber = forcedByEmployeeNumber;
    }
}
