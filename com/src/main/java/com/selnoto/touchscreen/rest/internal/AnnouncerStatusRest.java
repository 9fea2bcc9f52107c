/*
 * Serves GET requests whose next path segment is a number, returning the announcer status list
 * that getAnnouncerStatusList builds from the store and that number.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class AnnouncerStatusRest extends com.selnoto.rest.internal.AnnouncerStatusRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;

        if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
            String fromDateCreated = urlTokenizer.nextToken();
            AnnouncerStatusRest announcerStatusRest = new AnnouncerStatusRest();
            // A non-numeric segment makes Long.parseLong throw, and Application then sends the
            // exception message back; a missing segment or a non-GET request returns null.
            ArrayList<Mappable> status = announcerStatusRest.getAnnouncerStatusList(store, Long.parseLong(fromDateCreated));
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }

        return responseEventMessage;
    }

}
