/*
 * Drives a two-row customer display by writing control bytes to one OutputStream. Most methods
 * send a fixed sequence and flush at once, and init resets the display, sets its clock and clears
 * the screen. Text is sent with write, writeUp or writeDown, while scroll starts or updates a
 * ScrollDisplay thread that redraws a moving window of text from the home position. The text
 * methods and the thread share the out stream and the scrolling flag. Both lock this EscPos object
 * before writing, and any direct text write clears scrolling so the thread stops drawing over it.
 */
package com.selnoto.device;

import com.codename1.io.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Customer display driven by ESC @ and US (0x1f) control sequences. A single background thread
 * handles scrolling text.
 */
public class EscPos implements Display {

    /**
     * Set only in the constructor, and used both by the caller's thread and by the scroll thread.
     */
    private OutputStream out;
    /**
     * Set by scroll and cleared by init and every text write. The scroll thread checks it twice,
     * once before building a frame and again under the EscPos lock, so a write that comes between
     * the two checks drops that frame.
     */
    protected boolean scrolling = false;

    public EscPos(OutputStream out) {
        this.out = out;
    }

    @Override
    public void init() throws IOException {
        Calendar now = Calendar.getInstance();
        // The scroll thread, if any, stays alive but idles until the next scroll call.
        scrolling = false;
        out.write(0x1b);
        out.write('@');
        out.flush();
        // Calendar.HOUR_OF_DAY is the 24-hour field (0 to 23). The clock is set before the clear so the
        // display starts empty.
        time(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        clearDisplay();
    }

    @Override
    public void cursorRight() throws IOException {
        out.write(0x09);
        out.flush();
    }

    @Override
    public void cursorLeft() throws IOException {
        out.write(0x08);
        out.flush();
    }

    @Override
    public void cursorUp() throws IOException {
        out.write(0x1f);
        out.write(0x0a);
        out.flush();
    }

    @Override
    public void cursorDown() throws IOException {
        out.write(0x0a);
        out.flush();
    }

    @Override
    public void cursorHome() throws IOException {
        out.write(0x0b);
        out.flush();
    }

    @Override
    public void cursorLeftMost() throws IOException {
        out.write(0x0d);
        out.flush();
    }

    @Override
    public void cursorRightMost() throws IOException {
        out.write(0x1f);
        out.write(0x0d);
        out.flush();
    }

    @Override
    public void cursorBottom() throws IOException {
        out.write(0x1f);
        out.write(0x42);
        out.flush();
    }

    @Override
    public void cursor(boolean on) throws IOException {
    }

    /**
     * Not synchronized itself, but writeUp and writeDown call it while they hold the instance
     * lock.
     */
    @Override
    public void cursor(int x, int y) throws IOException {
        out.write(0x1f);
        out.write(0x24);
        // Positions are 1-based: writeUp uses row 1 and writeDown uses row 2.
        out.write(x);
        out.write(y);
        out.flush();
    }

    @Override
    public void scrollVertical() throws IOException {
        out.write(0x1f);
        out.write(0x02);
        out.flush();
    }

    @Override
    public void scrollHorizontal() throws IOException {
        out.write(0x1f);
        out.write(0x03);
        out.flush();
    }

    @Override
    public void overwrite() throws IOException {
        out.write(0x1f);
        out.write(0x01);
        out.flush();
    }

    @Override
    public void clearDisplay() throws IOException {
        out.write(0x0c);
        out.flush();
    }

    @Override
    public void clearCursor() throws IOException {
        out.write(0x18);
        out.flush();
    }

    @Override
    public void brightness(int value) throws IOException {
        out.write(0x1f);
        out.write(0x58);
        // Only the low 8 bits of value are sent.
        out.write(value);
        out.flush();
    }

    @Override
    public void setIntCharSet(int set) throws IOException {
        out.write(0x1b);
        out.write(0x52);
        out.write(set);
        out.flush();
    }

    /**
     * The lock here is the same one the scroll thread takes before drawing, so a scroll frame and
     * this text never interleave on the stream.
     */
    @Override
    public synchronized void write(String data) throws IOException {
        // Clearing scrolling stops the scroll thread from overwriting this text. The thread keeps
        // running and only idles.
        scrolling = false;
        out.write(data.getBytes());
        out.flush();
    }

    @Override
    public synchronized void writeUp(String data) throws IOException {
        scrolling = false;
        cursor(1, 1);
        out.write(data.getBytes());
        out.flush();
    }

    @Override
    public synchronized void writeDown(String data) throws IOException {
        scrolling = false;
        cursor(1, 2);
        out.write(data.getBytes());
        out.flush();
    }

    @Override
    public void scroll(String data) throws IOException {
        // Only one thread is ever started, fixed at 20 columns and 500 ms. Later calls only
        // replace its text.
        if (scrollDisplay == null) {
            // The constructor arguments are size, text and interval, in that order.
            scrollDisplay = new ScrollDisplay(20, data, 500);
            new Thread(scrollDisplay).start();
        } else {
            scrollDisplay.setText(data);
        }
        // Set after the thread starts, so the thread's first pass may still see false and wait one
        // interval before its first frame.
        scrolling = true;
    }

    /**
     * Sends US U with no parameters, unlike the private overload, which sends US T with hour and
     * minute.
     */
    @Override
    public void time() throws IOException {
        out.write(0x1f);
        out.write(0x55);
        out.flush();
    }

    /**
     * Hour and minute are sent as raw byte values, not ASCII digits. For example, 14:05 sends 14
     * and then 5.
     */
    private void time(int hour, int minute) throws IOException {
        out.write(0x1f);
        out.write('T');
        out.write(hour);
        out.write(minute);
        out.flush();
    }

    /**
     * Inner class that reads the enclosing display's out stream and scrolling flag. The field
     * defaults of 20 and 750 are replaced by the constructor.
     */
    class ScrollDisplay implements Runnable {

        protected int size = 20;
        protected int interval = 750;
        protected String text = null;
        protected boolean running = true;

        public ScrollDisplay(int size, String text, int interval) {
            this.size = size;
            this.text = text;
            this.interval = interval;
        }

        /**
         * The loop notices this only after its current wait ends, so it can take up to one
         * interval.
         */
        public void stop() {
            running = false;
        }

        /**
         * The offset is kept, so the next frame starts at the current offset within the new text.
         */
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            int offset = 0;
            String data;
            while (running) {
                // The lock is required by wait(interval), which releases it while sleeping.
                synchronized (this) {
                    if (scrolling) {
                        try {
                            data = text.substring(offset);
                            // Pads by wrapping the text around with a space. Example: "ABC" at
                            // offset 1 with size 5 gives "BC ABC", trimmed to "BC AB".
                            while (data.length() < size) {
                                data += " " + text;
                            }
                            if (data.length() > size) {
                                data = data.substring(0, size);
                            }
                            // Locks are taken in the order ScrollDisplay then EscPos. The second
                            // check skips the frame if a text write cleared scrolling while the
                            // frame was built.
                            synchronized (EscPos.this) {
                                if (scrolling) {
                                    cursorHome();
                                    out.write(data.getBytes());
                                    out.flush();
                                }
                            }
                            // Moves one character per interval and wraps at the end of the text.
                            // For example, "ABC" runs through offsets 0, 1, 2, 0.
                            offset++;
                            if (offset >= text.length()) {
                                offset = 0;
                            }
                        } catch (IOException e) {
                            Log.e(e);
                            // After one write failure the thread exits for good. A later scroll()
                            // only sets the text on the stopped instance.
                            running = false;
                        }
                    }
                    try {
                        wait(interval);
                    } catch (InterruptedException e) {
                        Log.e(e);
                    }
                }
            }
        }
    }

    /**
     * Ends the scroll loop, if a thread was started, when the runtime finalizes this display.
     */
    @Override
    protected void finalize() throws Throwable {
        if (scrollDisplay != null) {
            scrollDisplay.stop();
        }
    }
    /**
     * Stays null until the first scroll call, and after that it always refers to the same
     * instance.
     */
    protected ScrollDisplay scrollDisplay = null;
}
