/*
 * Answers a request whose next token is an id by returning the store's preparation with that id.
 * With no id token it returns null, and a non-numeric id makes Long.parseLong throw.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class PreparationRest {

    public static ResponseEventMessage handleRequest(
            Store store,
            Terminal terminal,
            RequestEventMessage requestEventMessage,
            StringTokenizer urlTokenizer) {
        
        ResponseEventMessage responseEventMessage = null;
        
        if (urlTokenizer.hasMoreElements()) {
            
            String id = urlTokenizer.nextToken();
            // Neither the calling terminal nor the request verb is checked; any request carrying
            // an id gets the lookup.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getPreparation(Long.parseLong(id)));
            
        }
        
        return responseEventMessage;
        
    }

}
