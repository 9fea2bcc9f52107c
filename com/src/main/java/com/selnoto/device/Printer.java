/*
 * Stateless helpers that write printer data and command sequences to a stream the caller passes on
 * every call. The text and line methods flush after writing, as do the integer-parameter escape
 * and escapeRequest; the other escape overloads and paperFeed leave bytes buffered, so a caller
 * composing a sequence with them must flush, for example through a later line write. escapeRequest
 * is the only method that reads, blocking on the input stream for one reply byte.
 */
package com.selnoto.device;

import com.codename1.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer {
    
    /**
     * The byte is widened to int, but write(int) still sends only its low 8 bits, so negative
     * bytes go out unchanged.
     */
    public void write(OutputStream out, byte data) throws IOException {
        out.write(data);
        out.flush();
    }
    
    public void write(OutputStream out, String data) throws IOException {
        out.write(data.getBytes());
        out.flush();
    }
    
    public void writeLine(OutputStream out) throws IOException {
        out.write(10);
        out.flush();
    }
    
    public void writeLine(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.write(10);
        out.flush();
    }
    
    public void writeLine(OutputStream out, String data) throws IOException {
        // An empty string skips the data write, so only the byte 10 is sent; a null string throws
        // NullPointerException here.
        if ( !(data.isEmpty()) ) {
            out.write(data.getBytes());
        }
        out.write(10);
        out.flush();
    }
    
    public void escape(OutputStream out, char code) throws IOException {
        out.write(27);
        out.write(code);
        
    }
    
    public void escape(OutputStream out, char code, int param) throws IOException {
        out.write(27);
        out.write(code);
        // The parameter is sent as decimal ASCII digits followed by ';', so 12 becomes '1', '2',
        // ';'.
        out.write(Integer.toString(param).getBytes());
        out.write(';');
        out.flush();
    }
    
    public void escape(OutputStream out, char code, String param) throws IOException {
        out.write(27);
        out.write(code);
        out.write(param.getBytes());
    }
    
    public void escape(OutputStream out, char code, byte[] params) throws IOException {
        out.write(27);
        out.write(code);
        out.write(params);
    }    
    
    public int escapeRequest(OutputStream out, InputStream in, char code) throws IOException {
        out.write(27);
        out.write(code);
        out.flush();
        // Returns the first reply byte as 0 to 255, or -1 at end of stream; any further reply
        // bytes stay unread in the stream.
        return in.read();
    }

    public void paperFeed(OutputStream out) throws IOException {
        out.write(10);
    }
    
    public void printCode128BarCode(OutputStream out, String data, int height) throws IOException {
        
    }
    
    public void printCode128BarCode(OutputStream out, String data, int height, int width) throws IOException {
        
    }
    
    public void printImage(OutputStream out, byte[] image, String format) throws IOException {
        
    }
    
    public void printImage(OutputStream out, File file) throws IOException {
        
    }
    
    public void printReversed(OutputStream out, boolean enabled) throws IOException {
        
    }
    
    public void setMonospace(boolean enabled) {
        
    }
}
