/*
 * Replies with the caller-ID lines currently held by the manager's caller-ID handler, wrapped in a
 * MappableList. The reply is built only when the tokenizer has no further tokens; otherwise the
 * response is null.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CallerIdRest  {

    public static UIResponseEventMessage handleRequest(Store store, Terminal terminal, UIRequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception{
        UIResponseEventMessage responseEventMessage = null;

        if(!urlTokenizer.hasMoreElements()){
            responseEventMessage = getCurrentLines(requestEventMessage);
        }
        
        return responseEventMessage;
    }
    
    public static UIResponseEventMessage getCurrentLines(UIRequestEventMessage requestEventMessage)throws Exception {
        Selnoto.getManager();
        
        // The lines are copied into a new ArrayList typed as Mappable, the element type
        // MappableList is built from here.
        ArrayList<Mappable> callerIDs = new ArrayList<>(Manager.getCallerIDHandler().getCurrentLines());

        return Application.generateResponseMessage(requestEventMessage, new MappableList(callerIDs));
    }    

  
}
