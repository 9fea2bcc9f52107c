/*
 * A ResponseEventMessage subtype whose constructors each pass their arguments unchanged to the
 * matching parent constructor.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;

import java.util.List;

public class UIResponseEventMessage extends ResponseEventMessage {
    public UIResponseEventMessage() {
    }

    /**
     * Like the parent, it takes id, timeout, method, url and host address from the given request.
     */
    public UIResponseEventMessage(final RequestEventMessage requestEventMessage, final Mappable mappable) {
        super(requestEventMessage, mappable);        
    }
    
    public UIResponseEventMessage(final RequestEventMessage requestEventMessage, final List<Mappable> mappables) {
        super(requestEventMessage, mappables);        
    }
    
    public UIResponseEventMessage(final RequestEventMessage requestEventMessage, final String rawMappables) {
        super(requestEventMessage, rawMappables);        
    }
}
