/*
 * Drives a display attached to an output stream by turning each Display operation into a short
 * byte sequence, mostly a 27 byte, a command character and optional parameter bytes. Every method
 * writes its sequence and flushes at once, so each command reaches the device before the call
 * returns and commands arrive in call order. The class keeps no state beyond the stream, which it
 * never opens or closes; the caller owns it.
 */
package com.selnoto.device;

import java.io.IOException;
import java.io.OutputStream;

public class PTC implements Display {
    private OutputStream out;
    
    public PTC(OutputStream out) {
        this.out = out;
    }
    
    @Override
    public void init() throws IOException {
        out.write(27);
        out.write('@');
        out.flush();
    }

    @Override
    public void cursorRight() throws IOException {
        out.write(9);
        out.flush();
    }
    
    @Override
    public void cursorLeft() throws IOException {
        out.write(8);
        out.flush();
    }
    
    @Override
    public void cursorUp() throws IOException {
        out.write(27);
        // String.getBytes() uses the platform default charset; for these ASCII command letters the
        // bytes are the same in ASCII-compatible charsets.
        out.write("[A".getBytes());
        out.flush();
    }
    
    @Override
    public void cursorDown() throws IOException {
        out.write(10);
        out.flush();
    }
    
    @Override
    public void cursorHome() throws IOException {
        out.write(27);
        out.write("[H".getBytes());
        out.flush();
    }
    
    @Override
    public void cursorLeftMost() throws IOException {
        out.write(13);
        out.flush();
    }
    
    @Override
    public void cursorRightMost() throws IOException {
        out.write(27);
        out.write("[R".getBytes());
        out.flush();
    }
    
    @Override
    public void cursorBottom() throws IOException {
        out.write(27);
        out.write("[K".getBytes());
        out.flush();
    }
    
    @Override
    public void cursor(boolean on) throws IOException {
        out.write(27);
        out.write('_');
        out.write(on ? '1' : '0');
        out.flush();
    }

    @Override
    public void cursor(int x, int y) throws IOException {
        out.write(27);
        out.write('1');
        // OutputStream.write(int) sends only the low 8 bits, so x and y go out as single raw
        // bytes, not digits; a value of 300 would be sent as 44.
        out.write(x);
        out.write(y);
        out.flush();
    }

    @Override
    public void scrollVertical() throws IOException {
        out.write(27);
        out.write(18);
        out.flush();
    }

    @Override
    public void scrollHorizontal() throws IOException {
        out.write(27);
        out.write(19);
        out.flush();
    }

    @Override
    public void overwrite() throws IOException {
        out.write(27);
        out.write(17);
        out.flush();
    }

    @Override
    public void clearDisplay() throws IOException {
        // Unlike most commands here, clearDisplay and clearCursor send no 27 prefix: one control
        // byte followed by 18.
        out.write(12);
        out.write(18);
        out.flush();
    }

    @Override
    public void clearCursor() throws IOException {
        out.write(24);
        out.write(18);
        out.flush();
    }

    @Override
    public void brightness(int value) throws IOException {
        out.write(27);
        out.write('*');
        // The brightness value is sent as one raw byte, keeping only its low 8 bits, as in
        // cursor(x, y) and setIntCharSet.
        out.write(value);
        out.flush();
    }

    @Override
    public void setIntCharSet(int set) throws IOException {
        out.write(27);
        out.write('f');
        out.write(set);
        out.flush();
    }

    @Override
    public void write(String data) throws IOException {
        // Text bytes come from the default charset, so non-ASCII characters depend on the platform
        // encoding.
        out.write(data.getBytes());
        out.flush();
    }

    @Override
    public void writeUp(String data) throws IOException {
        // writeUp, writeDown and scroll share one frame: 27, a two-letter selector, the text, then
        // a closing byte 13.
        out.write(27);
        out.write("QA".getBytes());
        out.write(data.getBytes());
        out.write(13);
        out.flush();
    }

    @Override
    public void writeDown(String data) throws IOException {
        out.write(27);
        out.write("QB".getBytes());
        out.write(data.getBytes());
        out.write(13);
        out.flush();
    }

    @Override
    public void scroll(String data) throws IOException {
        out.write(27);
        out.write("QD".getBytes());
        out.write(data.getBytes());
        out.write(13);
        out.flush();
    }

    @Override
    public void time() throws IOException {
    }
}
