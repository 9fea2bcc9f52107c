/*
 * Holds the state shared by magnetic readers: track strings, track delimiter characters and two
 * sets of listeners. A track counts as available only when its string is non-null and non-empty.
 * Regular listeners form a list without duplicates; exclusive listeners form a stack whose top
 * receives events in place of the list, as the subclasses dispatch them. Each collection is
 * guarded by its own lock, and connect and disconnect do nothing unless overridden.
 */
package com.selnoto.device;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

public abstract class MagneticReaderAdapter implements MagneticReader {

    protected int readDelay = 250;

    /**
     * Both default to '\0' until a subclass constructor sets them.
     */
    protected char track3Start = '\0';
    protected char trackSeparator = '\0';

    protected String track1Data = null;
    protected String track2Data = null;
    protected String track3Data = null;

    protected InputStream in = null;
    protected Object port = null;
    protected Object identifier = null;

    /**
     * add skips a listener already present by equals, so each one is notified once per event.
     */
    protected ArrayList<CardReadListener> readListeners = new ArrayList<CardReadListener>();
    /**
     * Stack.remove(Object) drops the first matching entry anywhere in the stack, so a listener
     * pushed twice must be removed twice.
     */
    protected Stack exclusiveReadListeners = new Stack();

    /**
     * Called at the start of a load so tracks absent from new input read as null.
     */
    protected void clear() {
        track1Data = null;
        track2Data = null;
        track3Data = null;
    }

    @Override
    public void addCardReadListener(CardReadListener listener) {
        synchronized(readListeners) {
            if (!readListeners.contains(listener)) {
                readListeners.add(listener);
            }
        }
    }

    @Override
    public void removeCardReadListener(CardReadListener listener) {
        synchronized(readListeners) {
            readListeners.remove(listener);
        }
    }

    @Override
    public void removeCardReadListeners() {
        synchronized(readListeners) {
            readListeners.clear();
        }
    }

    @Override
    public void addExclusiveCardReadListener(CardReadListener listener) {
        synchronized(exclusiveReadListeners) {
            exclusiveReadListeners.push(listener);
        }
    }

    @Override
    public void removeExclusiveCardReadListener(CardReadListener listener) {
        synchronized(exclusiveReadListeners) {
            exclusiveReadListeners.remove(listener);
        }
    }

    public void removeExclusiveCardReadListeners() {
        synchronized(exclusiveReadListeners) {
            exclusiveReadListeners.clear();
        }
    }

    public int getReadDelay() {
        return readDelay;
    }

    public void setReadDelay(int readDelay) {
        this.readDelay = readDelay;
    }

    @Override
    public String getTrack1() {
        return track1Data;
    }

    @Override
    public String getTrack2() {
        return track2Data;
    }

    @Override
    public String getTrack3() {
        return track3Data;
    }

    @Override
    public boolean isTrack1Available() {
        // An empty string counts as unavailable, the same as null.
        return track1Data != null && !track1Data.isEmpty();
    }

    @Override
    public boolean isTrack2Available() {
        return track2Data != null && !track2Data.isEmpty();
    }

    @Override
    public boolean isTrack3Available() {
        return track3Data != null && !track3Data.isEmpty();
    }

    /**
     * Default no-op for readers that need no connection.
     */
    @Override
    public void disconnect() {

    }

    @Override
    public void connect(String serialPort) throws IOException {
    }

}
