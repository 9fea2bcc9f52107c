/*
 * Returns the store's kitchen display whose id is the next URL segment, for any request method;
 * with no segment the response is null.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class KitchenDisplayRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) {
        ResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements()) {
            String id = urlTokenizer.nextToken();
            // A non-numeric segment makes Long.parseLong throw NumberFormatException, which
            // propagates to the caller.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getKitchenDisplay(Long.parseLong(id)));
        }
        return responseEventMessage;
    }    

}
