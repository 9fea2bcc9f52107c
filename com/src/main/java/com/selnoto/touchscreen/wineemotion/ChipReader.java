/*
 * Polls the wine REST service for a card each time its task runs, and hands each card it finds to
 * listeners. A run first connects through RestClient if no connection is marked, then asks for a
 * card and wraps it in an EventObject. The most recently added exclusive listener, if there is
 * one, gets the event alone; otherwise every ordinary listener gets it. The connected flag is the
 * only state carried from one run to the next.
 */
package com.selnoto.touchscreen.wineemotion;

import com.codename1.io.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.EventObject;
import com.selnoto.util.TaskManager;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

public class ChipReader extends TaskManager {
    /**
     * Ordinary listeners, called in the order they were added, and only while no exclusive
     * listener is registered.
     */
    private final Vector<ChipReadListener> readListeners = new Vector<ChipReadListener>();
    /**
     * Kept as a stack so the most recently added exclusive listener takes each event, and removing
     * it hands events back to the one added before it.
     */
    private final Stack<ChipReadListener> exclusiveReadListeners = new Stack<ChipReadListener>();
    /**
     * Set after a successful connect and cleared by any failure later in a run.
     */
    private boolean connected = false;

    public ChipReader() {
    }

    public void addChipReadListener(ChipReadListener listener) {
        readListeners.addElement(listener);
    }

    public void removeChipReadListener(ChipReadListener listener) {
        readListeners.remove(listener);
    }

    public void removeChipReadListeners() {
        readListeners.clear();
    }

    public void addExclusiveChipReadListener(ChipReadListener listener) {
        exclusiveReadListeners.push(listener);
    }

    public void removeExclusiveChipReadListener(ChipReadListener listener) {
        exclusiveReadListeners.remove(listener);
    }

    public void removeExclusiveChipReadListeners() {
        exclusiveReadListeners.clear();
    }

    /**
     * Timeouts and the password are read from Configuration on every run, so changes to them apply
     * without recreating the reader.
     */
    public void doTask() throws Exception {
        Card card = null;
        // Every exception raised inside, including any thrown by a listener, is caught and logged
        // here, so doTask never throws.
        try {
            // connected is cleared when a run fails, so connecting is retried on each run until it
            // succeeds again.
            if(!connected) {
                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");
                try {
                    RestClient.connect(connectTimeout, readTimeout, RestClient.getUrl(), password);
                    connected = true;
                } catch(Exception e) {
                    Log.e(e);
                }
            }
            if(connected) {
                // When getCard returns null, no listener is called on this run.
                card = RestClient.getCard(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"));

                if (card != null) {
                    EventObject cardEvent = new EventObject(card);
                    try {
                        // peek throws EmptyStackException when no exclusive listener is
                        // registered, and that exception is what switches delivery to the ordinary
                        // listeners.
                        ChipReadListener listener = exclusiveReadListeners.peek();
                        listener.read(cardEvent);
                    } catch (EmptyStackException e) {
                        // The Vector iterator fails fast, so a listener must not add or remove
                        // ordinary listeners while it is being called. Such a change raises an
                        // exception that the outer catch logs, and it marks the reader as
                        // disconnected.
                        for (ChipReadListener listener : readListeners) {
                            listener.read(cardEvent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
            connected = false;
        }
    }
}
