/*
 * A connection event that adds a source host address to the fields of EventMessage. The address is
 * read from and written to the map under the key "sourceHostAddress", after the superclass fields.
 */
package com.selnoto.event;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class ConnectEvent extends EventMessage {

    protected String sourceHostAddress;

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // Takes the value as a plain String cast, with no factory conversion, so a non-string
        // value under this key throws ClassCastException.
        setSourceHostAddress((String)map.get("sourceHostAddress"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        mappingFactory.put(map, "sourceHostAddress", getSourceHostAddress());
        return map;
    }

    public String getSourceHostAddress() {
        return sourceHostAddress;
    }

    public void setSourceHostAddress(String sourceHostAddress) {
        this.sourceHostAddress = sourceHostAddress;
    }
}
