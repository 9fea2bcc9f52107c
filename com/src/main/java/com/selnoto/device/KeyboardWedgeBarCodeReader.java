/*
 * Treats a burst of keystrokes from a keyboard-emulating scanner as one bar code. Each key appends
 * to a buffer and restarts a timer. Once no key arrives for delay milliseconds, Task takes the
 * buffer, drops input starting with '%' or ';', and delivers an event to the top exclusive
 * listener or, if there is none, to every regular listener. Keys arrive only between connect and
 * disconnect.
 */
package com.selnoto.device;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.util.EventObject;
import com.selnoto.util.KeyEventDispatcher;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class KeyboardWedgeBarCodeReader implements KeyEventListener {
    
    private Timer timer = null;
    /**
     * Quiet period in milliseconds that ends a scan.
     */
    private int delay = 200;
    /**
     * Holds the scan in progress and is null when nothing is pending; it is read and replaced only
     * under this object's lock.
     */
    private ByteArrayOutputStream out = null;
    private String barCode = null;

    private final ArrayList<BarCodeReadListener> readListeners = new ArrayList();
    /**
     * True while Task is delivering a scan, so that a second Task run does not deliver at the same
     * time.
     */
    private boolean insideActionPerformed = false;
    private final Stack<BarCodeReadListener> exclusiveReadListeners = new Stack();
    
    public KeyboardWedgeBarCodeReader() {
        timer = new Timer();
    }

    public void connect() {
        KeyEventDispatcher.getInstance().addKeyEventListener(this);            
    }

    public void disconnect() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
    }    

    public int getDelay() {
        return delay;
    }

    /**
     * Each call cancels the current timer, starts a new one and schedules Task, so any call also
     * arms a scan check; a Task that finds no buffer does nothing.
     */
    public void setDelay(int delay) {
        try {
            if(timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new Task(), delay);
            this.delay = delay;
        } catch(Exception e) {
            Log.e(e);
        }
    }

    public String getBarCode() {
        return barCode;
    }
    
    public void addBarCodeReadListener(BarCodeReadListener listener) {
        readListeners.add(listener);
    }

    public void removeBarCodeReadListener(BarCodeReadListener listener) {
        readListeners.remove(listener);
    }

    public void removeBarCodeReadListeners() {
        readListeners.clear();
    }    
    
    public void addExclusiveBarCodeReadListener(BarCodeReadListener listener) {
        exclusiveReadListeners.push(listener);
    }

    public void removeExclusiveBarCodeReadListener(BarCodeReadListener listener) {
        exclusiveReadListeners.remove(listener);
    }

    public void removeExclusiveBarCodeReadListeners() {
        exclusiveReadListeners.clear();
    }

    class Task extends TimerTask {
        @Override
        public void run() {
            ByteArrayOutputStream scanned;
            Timer finished;
            synchronized(KeyboardWedgeBarCodeReader.this) {
                // Takes the buffer under the lock, so keys arriving during delivery start a fresh
                // buffer.
                scanned = insideActionPerformed ? null : out;
                if(scanned != null) {
                    insideActionPerformed = true;
                    out = null;
                }
                finished = timer;
            }
            if(scanned != null) {
                // The buffer kept only the low byte of each char, and toString decodes those bytes
                // with the platform default charset.
                barCode = scanned.toString();
                if(barCode.startsWith("%") || barCode.startsWith(";")) {
                    // Input that looks like magnetic stripe data is ignored
                    barCode = null;
                } else {
                    EventObject cardEvent = new EventObject(KeyboardWedgeBarCodeReader.this);
                    try {
                        // peek throws EmptyStackException when no exclusive listener is
                        // registered, which sends the event to all regular listeners.
                        BarCodeReadListener listener = exclusiveReadListeners.peek();
                        listener.read(cardEvent);
                    } catch(EmptyStackException ex) {
                        for (BarCodeReadListener listener : readListeners) {
                            listener.read(cardEvent);
                        }
                    }
                }
                synchronized(KeyboardWedgeBarCodeReader.this) {
                    insideActionPerformed = false;
                    finished.cancel();
                    // Keys typed during delivery left a new buffer, so another check is scheduled;
                    // otherwise timer is cleared only if no other call has replaced it.
                    if(out != null) {
                        setDelay(delay);
                    } else if(timer == finished) {
                        timer = null;
                    }
                }
            }
        }
    }

    @Override
    public synchronized void keyCharPressed(char keyChar) {
        if(out == null) {
            out = new ByteArrayOutputStream(32);
        }
        // Restarting the timer on every key means the scan ends delay milliseconds after the last
        // key, not the first.
        setDelay(delay);
        out.write(keyChar);
    }

    @Override
    public void keyCodePressed(int keyCode) {
    }
    
}
