/*
 * Keeps a single card-reader instance that forwards connect and disconnect to a native reader
 * interface when the platform supports it. fireRead stores the three tracks on that instance and
 * turns them into a card event. The event goes only to the top exclusive listener if one exists,
 * and otherwise to every regular listener.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.util.EventObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;

public class IDTechReader extends MagneticReaderAdapter {
    
    private static final com.selnoto.one.device.IDTechReader readerInterface = NativeLookup.create(com.selnoto.one.device.IDTechReader.class);
    private static IDTechReader reader = null;
    
    private IDTechReader(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }

    /**
     * The first call fixes the track 3 start and separator; later arguments are ignored and the
     * same instance is returned.
     */
    public synchronized static IDTechReader getInstance(char track3Start, char trackSeparator) {
        if(reader == null) {
            reader = new IDTechReader(track3Start, trackSeparator);
        }
        return reader;
    }

    /**
     * Does nothing; track data is set only through fireRead.
     */
    @Override
    public void load(InputStream in) throws IOException {
    }

    @Override
    public void connect(String serialPort) throws IOException {
        if(readerInterface.isSupported()) {
            // The native connect gets the track3 start and separator set in the constructor.
            // On unsupported platforms this does nothing.
            readerInterface.connect(track3Start, trackSeparator, serialPort);
        }
    }

    @Override
    public void disconnect() {
        if(readerInterface.isSupported()) {
            readerInterface.disconnect();
        }
    }
    
    public void fireCardEvent(EventObject cardEvent) {
        try {
            // peek throws EmptyStackException on an empty stack, which sends the event instead to
            // all regular listeners while holding the readListeners lock.
            CardReadListener listener = (CardReadListener)exclusiveReadListeners.peek();
            listener.read(cardEvent);
        } catch(EmptyStackException ex) {
            synchronized(readListeners) {
                for (CardReadListener listener : readListeners) {
                    listener.read(cardEvent);
                }
            }
        }
    }
    
    public static void fireRead(String track1, String track2, String track3, String exceptionMessage) {
        // Requires getInstance to have run first; otherwise reader is null and this line throws
        // NullPointerException.
        reader.track1Data = track1;
        reader.track2Data = track2;
        reader.track3Data = track3;
        // A null or empty message yields an event with no exception attached.
        EventObject cardEvent = new EventObject(reader, exceptionMessage != null && !exceptionMessage.isEmpty() ? new Exception(exceptionMessage) :null);
        reader.fireCardEvent(cardEvent);
    }
    
}
