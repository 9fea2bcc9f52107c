/*
 * Answers GET requests for the area resource that have no further path segments. The reply lists
 * all store areas and carries a hostessGuide flag; any other request gets null back.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class AreaRest {

    public static UIResponseEventMessage handleRequest(
            UIRequestEventMessage requestEventMessage, 
            Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // A trailing segment such as "area/5", or any method other than GET, returns null.
        if (!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
            responseEventMessage = getAreas(requestEventMessage, store);
            
        }
        
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage getAreas(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        // The store is passed for all three factory parameters.
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        Map areas = new HashMap();
        ArrayList<Map> list = new ArrayList();
        areas.put("areas", list);
        // True only when MODULE_TIME_ATTENDANCE parses as true and the request is granted
        // VIEW_HOSTESS_GUIDE. Because of &&, the permission check is skipped while the module is
        // off. The new Status only collects any denial detail, which is then discarded.
        areas.put("hostessGuide", 
                (Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && 
                        requestEventMessage.isGranted(store, "VIEW_HOSTESS_GUIDE", new Status())));
        for (Enumeration i = store.getAreas(); i.hasMoreElements();) {
            // Each Area is written as a Map through the factory, with true as the second argument.
            list.add(((Area)i.nextElement()).write(factory, true));
        }

        return Application.generateResponseMessage(
            requestEventMessage, 
            new MappableMap(areas));
    }
}
