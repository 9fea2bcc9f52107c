/*
 * Holds two strings, flow_id and endpoint, and maps them to and from a two-key map through the
 * mapping factory. Message builds one from its 'header' entry.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Header extends MappableAdapter {

    protected String flow_id;
    protected String endpoint;

    /**
     * An absent key is resolved by the factory's getString, so the result depends on that getter.
     */
    public void read(MappingFactory mappingFactory, Map content) throws Exception {
        setFlow_id(mappingFactory.getString(content, "flow_id"));
        setEndpoint(mappingFactory.getString(content, "endpoint"));
    }

    public Map write(MappingFactory mappingFactory, boolean storeToDevice) {
        Map content = new HashMap();
        mappingFactory.put(content, "flow_id", getFlow_id());
        mappingFactory.put(content, "endpoint", getEndpoint());
        return content;
    }

    public String getFlow_id() {
        return flow_id;
    }

    public void setFlow_id(String flow_id) {
        this.flow_id = flow_id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
