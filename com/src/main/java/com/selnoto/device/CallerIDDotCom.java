/*
 * Parses fixed-width caller-ID records into CallData and broadcasts events to a static list of
 * listeners. The add and remove methods lock on the class. fireEvent copies the list under the
 * same lock and then calls each listener outside it, so a listener may add or remove listeners
 * while being notified.
 */
package com.selnoto.device;

import com.codename1.io.Log;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;

public class CallerIDDotCom {
    protected static final ArrayList<CallerIDReadListener> readListeners = new ArrayList();

    public static synchronized void addReadListener(CallerIDReadListener listener) {
        // A listener already in the list is not added a second time.
        if(readListeners.contains(listener) == false) {
            readListeners.add(listener);
        }
    }

    public static synchronized void removeReadListener(CallerIDReadListener listener) {
        readListeners.remove(listener);
    }

    public static synchronized void removeReadListeners() {
        readListeners.clear();
    }

    public static CallData parseCallData(String buf) {
        CallData callData = new CallData();
        // nameMatch starts true and is cleared only for records containing PRIVATE or OUT-OF-AREA.
        callData.nameMatch = true;
        Log.p("Call data: " + buf);
        if(buf.indexOf("PRIVATE") != -1 || buf.indexOf("OUT-OF-AREA") != -1) {
            // The width 62 passed to Formatter.rpad matches the deepest offset from the end that
            // is read below.
            buf = Formatter.rpad(buf, ' ', 62);
            callData.nameMatch = false;
        }
        int strlen = buf.length();
        try {
            // Fields are read at fixed offsets from the end of the record.
            callData.setName(buf.substring(strlen - 15));
            callData.setPhone(buf.substring(strlen - 30, strlen - 16));
            buf.substring(strlen - 39, strlen - 17);
            buf.substring(strlen - 45, strlen - 40);
            callData.setRingType(buf.substring(strlen - 48, strlen - 46));
            // Spaces or other non-digits in the duration or line number fields raise
            // NumberFormatException, which is handled below.
            callData.setDuration(Integer.parseInt(buf.substring(strlen - 55, strlen - 51)));
            callData.setStartEnd(buf.substring(strlen - 57, strlen - 56));
            callData.setInboundOutbound(buf.substring(strlen - 59, strlen - 58));
            callData.setLineNum(Integer.parseInt(buf.substring(strlen - 62, strlen - 60)));
            if(callData.getLineNum() > 4) {
            }
            // The call date is the time of parsing, not a value taken from the record.
            callData.setCallDate(new Date());
        } catch(StringIndexOutOfBoundsException ex) {
            // A record too short for the offsets ends up here. The method then returns null, so
            // callers must check for it.
            callData = null;
            Log.p("Error parsing data: (" + (buf == null ? 0 : buf.length()) + ", " + buf + ")" + ex.toString());
        } catch(NumberFormatException ex) {
            callData = null;
            Log.p("Error parsing data: (" + (buf == null ? 0 : buf.length()) + ", " + buf + ")" + ex.toString());
        }
        return callData;
    }
    
    /**
     * Listeners run on the caller's thread, in the order they were added.
     */
    public static void fireEvent(final EventObject eventObject) {
        final ArrayList<CallerIDReadListener> list = new ArrayList();
        synchronized(CallerIDDotCom.class) {
            list.addAll(readListeners);
        }
        for(CallerIDReadListener listener : list) {
            listener.read(eventObject);
        }
    }
}
