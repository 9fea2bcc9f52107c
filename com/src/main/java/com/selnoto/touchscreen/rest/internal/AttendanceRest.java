/*
 * Answers GET requests for attendance in four forms: by remote id, by user id, by attendance id,
 * or, with no further segment, as a list of every attendance whose user is not disabled. Any other
 * method, or a form missing its final segment, returns null.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class AttendanceRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage requestEventMessage, StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;

        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            // For remoteId, the next segment is passed to the store unparsed as a string; for
            // userId, it is parsed as a long, the user is looked up, and that user's attendance is
            // returned.
            if (token.equals("remoteId")) {
                if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                    String remoteId = urlTokenizer.nextToken();
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getAttendance(remoteId));
                }
            } else if (token.equals("userId")) {
                if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                    String userId = urlTokenizer.nextToken();
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getAttendance(store.getUser(Long.parseLong(userId))));
                }
            } else {
                // Any other first segment is taken as the attendance id itself, so "attendance/12"
                // loads record 12 and a non-numeric word throws NumberFormatException.
                if (requestEventMessage.isGet()) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getAttendance(Long.parseLong(token)));
                }
            }
        } else if (requestEventMessage.isGet()) {
            // The store's attendance lock is held while the enumeration is walked and filtered, so
            // the walk does not interleave with other code synchronising on that lock.
            synchronized(store.getAttendanceLock()) {
                ArrayList<Mappable> list = new ArrayList<Mappable>();
                Enumeration e = store.getAttendance();
                while (e.hasMoreElements()) {
                    Attendance attendance = (Attendance) e.nextElement();
                    if (!attendance.getUser().isDisabled()) {
                        list.add(attendance);
                    }
                }
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
            }
        }

        return responseEventMessage;
    }
}
