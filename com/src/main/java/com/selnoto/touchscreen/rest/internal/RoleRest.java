/*
 * Looks up a role by the numeric id in the next URL token and wraps the store's result in a
 * response, whatever the request method. With no token left, null is returned.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class RoleRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal currentTerminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) {
        ResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements()) {
            String subUrl = urlTokenizer.nextToken();
            // A non-numeric token throws NumberFormatException from Long.parseLong.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getRole(Long.parseLong(subUrl)));
        }
        return responseEventMessage;
    }
    
    
}
