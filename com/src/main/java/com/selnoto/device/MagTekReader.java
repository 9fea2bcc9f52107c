/*
 * Exposes a native card reader as a single shared MagneticReader whose tracks are pushed in by the
 * static fireRead. connect and disconnect are forwarded to the native interface only when it
 * reports support. fireRead stores the three track strings on the shared instance and dispatches
 * one event, so getInstance must have been called before it.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.util.EventObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Iterator;

public class MagTekReader extends MagneticReaderAdapter {

    /**
     * The native implementation is looked up once for the class.
     */
    private static final com.selnoto.one.device.MagTekReader readerInterface = NativeLookup.create(com.selnoto.one.device.MagTekReader.class);

    private static MagTekReader reader = null;

    private MagTekReader(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }

    /**
     * The arguments take effect only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static synchronized MagTekReader getInstance(char track3Start, char trackSeparator) {
        if (reader == null) {
            reader = new MagTekReader(track3Start, trackSeparator);
        }
        return reader;
    }

    /**
     * Does nothing, since tracks arrive through fireRead.
     */
    @Override
    public void load(InputStream in) throws IOException {
    }

    @Override
    public void connect(String serialPort) throws IOException {
        if (readerInterface.isSupported()) {
            // The fixed ';' and '\r' are passed, not this object's track3Start or trackSeparator.
            readerInterface.connect(';', '\r', serialPort);
        }
    }

    @Override
    public void disconnect() {
        if (readerInterface.isSupported()) {
            readerInterface.disconnect();
        }
    }

    /**
     * Only the newest exclusive listener gets the event; when the stack is empty, peek throws and
     * every regular listener gets it in order.
     */
    public void fireCardEvent(EventObject cardEvent) {
        CardReadListener listener;
        try {
            listener = (CardReadListener)exclusiveReadListeners.peek();
            listener.read(cardEvent);
        } catch (EmptyStackException ex) {
            synchronized(readListeners) {
                for(Iterator i = readListeners.iterator(); i.hasNext(); ) {
                    listener = (CardReadListener)i.next();
                    listener.read(cardEvent);
                }
            }
        }        
    }

    public static void fireRead(String t1, String t2, String t3, String e) {
        reader.track1Data = t1;
        reader.track2Data = t2;
        reader.track3Data = t3;
        
        // A null or empty error text gives an event with no exception; otherwise the text is
        // wrapped in a new Exception.
        EventObject cardEvent = new EventObject(reader, e != null && !e.isEmpty() ? new Exception(e) :null);
        reader.fireCardEvent(cardEvent);
    }
}
