/*
 * Turns characters typed by a keyboard-wedge card reader into track strings and card-read events.
 * After connect, each key character is appended to a shared buffer and restarts a one-shot timer;
 * processTrackData instead replaces the buffer with a whole string. When the timer fires with no
 * further input, Task parses the buffer with load, hands an event to the newest exclusive listener
 * or else to every regular listener, then drops the buffer and the timer. The buffer and timer are
 * guarded by this reader's monitor, which the key handler, processTrackData and Task all take.
 */
package com.selnoto.device;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.util.EventObject;
import com.selnoto.util.KeyEventDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class KeyboardWedgeReader extends MagneticReaderAdapter implements KeyEventListener {

    /**
     * One-shot countdown that setDelay replaces on every call; null when no read is pending.
     */
    private Timer timer = null;

    /**
     * Quiet period in milliseconds after the last input before the buffer is parsed.
     */
    private int delay = 200;

    private byte lrc = 0;

    private boolean lrcAvailable = false;

    /**
     * Characters received since the last parse; created lazily, set to null by Task after each
     * parse, and only touched under this object's lock.
     */
    private ByteArrayOutputStream out = null;

    /**
     * track3Start is the character load treats as the start of track 3; trackSeparator is a
     * character load skips between tracks.
     */
    public KeyboardWedgeReader(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Each call cancels any pending countdown and schedules a fresh Task delay ms ahead, so a
     * steady stream of keys keeps postponing the parse; the field is updated only if scheduling
     * succeeds, and exceptions such as a negative delay are logged, not thrown.
     */
    public void setDelay(int delay) {
        try {
        if (timer != null) {
            timer.cancel();
        }
        // A new Timer is required because a cancelled Timer rejects any further schedule call.
        timer = new Timer();
        timer.schedule(new Task(), delay);
        this.delay = delay;
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Treats trackData as if it had all been typed at once; its bytes use the platform default
     * charset.
     */
    public void processTrackData(String trackData) throws IOException {
        synchronized(this) {
            if (out == null) {
                out = new ByteArrayOutputStream(256);
            }

            // Discards keys typed so far, so only trackData is parsed.
            out.reset();
            out.write(trackData.getBytes());
            setDelay(delay);
        }
    }

    @Override
    public void connect(String blank) throws IOException {
        // The argument is ignored; input arrives as key events.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    public void disconnect() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
    }

    @Override
    public void load(InputStream in) throws IOException {
        try {
            // This local buffer shadows the field, so the input that Task is parsing is not
            // altered.
            ByteArrayOutputStream out = new ByteArrayOutputStream(150);
            byte byteRead;

            // Tracks missing from this input stay null, not holding a previous swipe.
            clear();
            // The loop ends when available() reports 0, which is exact for the
            // ByteArrayInputStream that Task passes.
            while(in.available() > 0) {

                byteRead = (byte)in.read();
                out.write(byteRead);

                switch(byteRead) {

                    case START_SENTINEL_TRACK_1: // start sentinel of track 1 (%)

                        do {
                            byteRead = (byte)in.read();
                            out.write(byteRead);

                        } while((byteRead != (byte)'?') && (in.available() > 0));
                        track1Data = new String(out.toByteArray());
                        // The reader's error form for track 1 is treated as an absent track.
                        if(track1Data.equals("%E?")) {
                            track1Data = null;
                        }
                        break;

                    case START_SENTINEL_TRACK_2: // start sentinel for track 2 (;)

                        do {
                            byteRead = (byte)in.read();
                            out.write(byteRead);

                        } while((byteRead != (byte)'?') && (in.available() > 0));

                        track2Data = new String(out.toByteArray());
                        if(track2Data.equals(";E?")) {
                            track2Data = null;
                        }
                        break;

                    case 13: // carriage return - ignore
                    case 10: // Line feed -- ignore
                    // (byte)-1 matches both end of stream and a 0xFF byte.
                    case -1: // EOF -- ignore

                        break;

                    default:

                        // byteRead is a sign-extended byte, so only a track3Start between 0 and
                        // 127 can match.
                        if(byteRead == track3Start) {

                            do {
                                byteRead = (byte)in.read();
                                out.write(byteRead);

                            } while((byteRead != (byte)'?') && (in.available() > 0));

                            track3Data = new String(out.toByteArray());
                            // The error form is built from the configured start character; for '+'
                            // it is "+E?".
                            if(track3Data.equals(track3Start + "" + 'E' + '?')) {
                                track3Data = null;
                            }
                        } else if (byteRead == trackSeparator) {
                            // Exits the switch only; the separator is dropped by the reset below.
                            break;
                        } else {
                            throw new UnexpectedDataException("Unexpected data:" + byteRead);
                        }
                }
                // Clears the bytes of the finished track so the next track string starts empty.
                out.reset();
            }
        } finally {
            // Leaves the stream empty after both a normal and a failed parse.
            in.skip(in.available());
        }
    }

    /**
     * Runs on the timer thread once the quiet period ends; holding the outer lock makes keys that
     * arrive meanwhile wait until the buffer is cleared.
     */
    class Task extends TimerTask {

        @Override
        public void run() {
            synchronized(KeyboardWedgeReader.this) {
                if (out != null) {
                    Exception exception = null;
                    try {
                        load(new ByteArrayInputStream(out.toByteArray()));
                    } catch (IOException e) {
                        Log.e(e);
                        exception = e;
                    }

                    // UnexpectedDataException means the input was not card data, so no event is
                    // sent; any other IOException travels inside the event, and a clean parse
                    // sends a null exception.
                    if (!(exception instanceof UnexpectedDataException)) {
                        EventObject cardEvent = new EventObject(KeyboardWedgeReader.this, exception);

                        CardReadListener listener;
                        try {
                            synchronized(exclusiveReadListeners) {
                                // peek throws EmptyStackException when no exclusive listener
                                // exists, which switches delivery to every regular listener.
                                listener = (CardReadListener)exclusiveReadListeners.peek();
                            }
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
                    // The next key starts a new buffer and a new read.
                    out = null;
                }
                if (timer != null) {
                    // Ends the timer's background thread; calling cancel from inside its own task
                    // is allowed.
                    timer.cancel();
                    timer = null;
                }
            }
        }
    }

    @Override
    public void keyCharPressed(char key) {
        synchronized(this) {
            if (out == null) {
                out = new ByteArrayOutputStream(256);
            }

            setDelay(delay);
            out.write(key);
        }
    }

    @Override
    public void keyCodePressed(int keyCode) {
    }

    /**
     * Lets Task tell input that is not card data apart from a failed read.
     */
    private class UnexpectedDataException extends IOException
    {
        public UnexpectedDataException(String msg)
        {
            super(msg);
        }
    }

}
