/*
 * A reply to a RequestEventMessage. It adds a free-text message and an optional pre-serialised
 * payload string to the request fields. Each constructor copies the request's id, timeout, method,
 * url and host address, so a reply can be matched to its request, and attaches the payload as one
 * Mappable, a list, or raw text. Both extra fields go through read and write under their own keys,
 * after the inherited ones.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.List;
import java.util.Map;

public class ResponseEventMessage extends RequestEventMessage {

    protected String message;
    protected String rawMappables;

    public ResponseEventMessage() {
    }

    /**
     * The message field is not set by any constructor and stays null until setMessage is called.
     */
    public ResponseEventMessage(final RequestEventMessage requestEventMessage, final Mappable mappable) {
        super(requestEventMessage.getId(), requestEventMessage.getTimeout(),
                requestEventMessage.getMethod(), requestEventMessage.getUrl(), mappable);
        setHostAddress(requestEventMessage.getHostAddress());
    }
    
    public ResponseEventMessage(final RequestEventMessage requestEventMessage, final List<Mappable> mappables) {
        super(requestEventMessage.getId(), requestEventMessage.getTimeout(),
                requestEventMessage.getMethod(), requestEventMessage.getUrl(), mappables);
        setHostAddress(requestEventMessage.getHostAddress());
    }
    
    public ResponseEventMessage(final RequestEventMessage requestEventMessage, final String rawMappables) {
        super(requestEventMessage.getId(), requestEventMessage.getTimeout(),
                requestEventMessage.getMethod(), requestEventMessage.getUrl(), (Mappable)null);
        setHostAddress(requestEventMessage.getHostAddress());
        setRawMappables(rawMappables);
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // Both values go through the factory's getString rather than a cast, unlike hostAddress in
        // EventMessage.
        setMessage(mappingFactory.getString(map, "message"));
        setRawMappables(mappingFactory.getString(map, "rawMappables"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        mappingFactory.put(map, "message", getMessage());
        mappingFactory.put(map, "rawMappables", getRawMappables());
        return map;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRawMappables() {
        return rawMappables;
    }

    public void setRawMappables(final String rawMappables) {
        this.rawMappables = rawMappables;
    }
}
