/*
 * Returns the area shape whose id is the next path segment, looked up in the store; with no
 * segment it returns null, which Application answers with an error status.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class AreaShapeRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) {
        ResponseEventMessage responseEventMessage = null;

        if (urlTokenizer.hasMoreElements()) {
            String id = urlTokenizer.nextToken();
            // Any request method is served; a non-numeric id makes Long.parseLong throw.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getAreaShape(Long.parseLong(id)));
        }

        return responseEventMessage;
    }
}
