/*
 * Native RFID interface backed by one RFIDReaderAdapter at a time. connect disconnects any
 * previous adapter, opens a new one and reports success as a boolean, logging any failure.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;

public class RFIDReaderImpl implements RFIDReader {
    
    public RFIDReaderAdapter reader;
    
    @Override
    public boolean connect(String connectString) {
        boolean connected = false;
        disconnect();
        reader = new RFIDReaderAdapter();
        try {
            reader.connect(connectString);
            connected = true;
        } catch(Exception e) {
            Log.e(e);
        }
        return connected;
    }

    @Override
    public void disconnect() {
        if (reader != null) {
            reader.disconnect();
            reader = null;
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
