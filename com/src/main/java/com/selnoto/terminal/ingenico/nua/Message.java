/*
 * Pairs a Header and a Resource as the body of a request or event. Read builds each part only when
 * its key is in the map, and write nests each part's own map under the same keys.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Message extends MappableAdapter {

    protected Header header;
    protected Resource resource;

    public void read(MappingFactory mappingFactory, Map content) throws Exception {
        // A missing key leaves that part as it was, so a map with neither key reads without error.
        if (content.get("header") != null) {
            Header localHeader = new Header();
            localHeader.read(mappingFactory, (Map)content.get("header"));
            setHeader(localHeader);
        }
        if (content.get("resource") != null) {
            Resource localResource = new Resource();
            localResource.read(mappingFactory, (Map)content.get("resource"));
            setResource(localResource);
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean storeToDevice) {
        Map content = new HashMap();
        // Both parts are written without a null check, so header and resource must be set before
        // write is called.
        content.put("header", header.write(mappingFactory, storeToDevice));
        content.put("resource", resource.write(mappingFactory, storeToDevice));
        return content;
    }    
    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }
}
