/*
 * Single shared entry point for an RFID reader reached through a native interface created once by
 * NativeLookup. connect and disconnect forward to that native side only when it reports support,
 * otherwise doing nothing. Reads come back through the static fireRead, which stores the content
 * on the singleton and dispatches an event: the most recently pushed exclusive listener receives
 * it alone, otherwise every regular listener does in registration order. getInstance must have run
 * before fireRead, which uses the singleton directly.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.util.EventObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public class RFIDReader {
    private final static com.selnoto.one.device.RFIDReader readerInterface =  NativeLookup.create(com.selnoto.one.device.RFIDReader.class);

    private static RFIDReader reader = null;
    private ArrayList<RFIDReadListener> readListeners = new ArrayList<RFIDReadListener>();
    /**
     * Used as a LIFO; only the top entry is notified, so pushing a listener shadows earlier
     * exclusive ones and all regular listeners until it is removed.
     */
    private Stack exclusiveReadListeners = new Stack();
    private String content;

    public static synchronized RFIDReader getInstance() {
        if (reader == null) {
            reader = new RFIDReader();
        }
        return reader;
    }

    public void addRFIDReadListener(RFIDReadListener listener) {
        synchronized (readListeners) {
            // The contains check keeps each regular listener registered once, so repeated add
            // calls cause no duplicate notifications.
            if (!readListeners.contains(listener)) {
                readListeners.add(listener);
            }
        }
    }

    public void removeRFIDReadListener(RFIDReadListener listener) {
        synchronized (readListeners) {
            readListeners.remove(listener);
        }
    }

    public void removeFRIDReadListeners() {
        synchronized (readListeners) {
            readListeners.clear();
        }
    }

    public void addExclusiveRFIDReadListener(RFIDReadListener listener) {
        synchronized (exclusiveReadListeners) {
            exclusiveReadListeners.push(listener);
        }
    }

    public void removeExclusiveRFIDReadListener(RFIDReadListener listener) {
        synchronized (exclusiveReadListeners) {
            // Vector.remove takes the first occurrence from the bottom of the stack; if one
            // listener was pushed twice, the upper copy stays and keeps receiving events.
            exclusiveReadListeners.remove(listener);
        }
    }

    public void removeExclusiveRFIDReadListeners() {
        synchronized (exclusiveReadListeners) {
            exclusiveReadListeners.clear();
        }
    }

    public void connect(String connectString) throws IOException {
        if (readerInterface.isSupported()) {
            readerInterface.connect(connectString);
        }
    }

    public void disconnect() {
        if (readerInterface.isSupported()) {
            readerInterface.disconnect();
        }
    }    
    
    public void fireEvent(final EventObject rfidEvent) {
        try {
            // peek throws EmptyStackException when no exclusive listener exists; that exception,
            // not a size test, selects the fallback to the regular listeners.
            Object listener = exclusiveReadListeners.peek();
            ((RFIDReadListener) listener).read(rfidEvent);
        }
        catch ( EmptyStackException ex ) {
            synchronized (readListeners) {
                for (Object listener : readListeners) {
                    ((RFIDReadListener) listener).read(rfidEvent);
                }
            }
        }
    }
    
    public static void fireRead(String content, String exceptionMessage) {
        reader.content = content;
        // A non-empty message becomes a new Exception carried by the event; null or empty means no
        // error. Content is stored first so listeners can read it through getContent.
        EventObject event = new EventObject(reader, exceptionMessage != null && !exceptionMessage.isEmpty() ? new Exception(exceptionMessage) : null);
        reader.fireEvent(event);
    }

    public String getContent() {
        return content;
    }
}
