/*
 * Answers section requests from the UI. When a further URL token remains and the request is a GET,
 * that token is parsed as a section id, the section is fetched from the store and wrapped in a UI
 * Section view for the response; otherwise null is returned.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Section;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.StringTokenizer;

public class SectionRest { 
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
            responseEventMessage = getSection(requestEventMessage, store, urlTokenizer.nextToken());
        }
        
        return responseEventMessage;
    }
    
    private static UIResponseEventMessage getSection(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        // A non-numeric id makes Long.parseLong throw NumberFormatException, which reaches the
        // caller.
        Section section = store.getSection(Long.parseLong(id));
        return Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.Section(store, section, true));
    }
}
