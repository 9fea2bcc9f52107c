/*
 * Returns the manager's current calls as a list, but only when the URL has no segment after
 * callerId; any further segment yields null, and the request method is not checked.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CallerIdRest {
    
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;

        if (!urlTokenizer.hasMoreElements()) {
            responseEventMessage = getCurrentLines(requestEventMessage);
        } 

        return responseEventMessage;
    }

    public static ResponseEventMessage getCurrentLines(RequestEventMessage requestEventMessage) throws Exception {
        // The calls are copied into a new ArrayList of Mappable, which fits the List overload of
        // generateResponseMessage and holds the elements present at this moment.
        ArrayList<Mappable> list = new ArrayList<>(Selnoto.getManager().getCurrentCallsList());
        return Application.generateResponseMessage(requestEventMessage, list);
    }

}
