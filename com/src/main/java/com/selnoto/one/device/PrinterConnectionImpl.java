/*
 * Exposes a PrinterConnectionAdapter through the native printer interface, turning its exceptions
 * into logged false or -1 results. Each connect closes the previous adapter and builds a fresh
 * one. write, read and available then go straight to that adapter's streams.
 */
package com.selnoto.one.device;

import com.selnoto.one.Log;

public class PrinterConnectionImpl implements PrinterConnection {

    private PrinterConnectionAdapter printerConnection;
    
    public PrinterConnectionImpl() {
    }

    public boolean connect(String connType, String params) {
        boolean connected = false;
        // Closing first releases the previous adapter's lock and resources before a new adapter
        // replaces the field.
        close();
        printerConnection = new PrinterConnectionAdapter();
        try {
            printerConnection.connect(connType, params);
            connected = true;
        } catch(Exception e) {
            Log.e(e);
        }
        return connected;
    }

    public void close() {
        if (printerConnection != null) {
            try {
                printerConnection.close();
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    public boolean write(int b) {
        boolean written = false;
        if (printerConnection != null) {
            try {
                // For USB this only appends to the memory buffer. Nothing reaches the printer
                // until close.
                printerConnection.getOutputStream().write(b);
                written = true;
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return written;
    }

    public int read() {
        int read = -1;
        if (printerConnection != null) {
            try {
                // A result of -1 means end of stream, no connection, or a failure such as the null
                // input stream of an LPT or USB connection.
                read = printerConnection.getInputStream().read();
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return read;
    }

    public int available() {
        int available = -1;
        if (printerConnection != null) {
            try {
                available = printerConnection.getInputStream().available();
            } catch(Exception e) {
                Log.e(e);
            }
        }
        return available;
    }
    
    @Override
    public boolean isSupported() {
        return true;
    }
}
