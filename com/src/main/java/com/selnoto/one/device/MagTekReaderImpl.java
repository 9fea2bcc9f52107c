package com.selnoto.one.device;

import com.codename1.io.Log;

/**
 * Holds one MagTekReaderAdapter and opens it on the requested serial port.
 */
public class MagTekReaderImpl implements MagTekReader {
    public MagTekReaderAdapter reader;

    public MagTekReaderImpl() {
    }

    public boolean connect(char track3Start, char trackSeparator, String serialPort) {
        boolean connected = false;
        // Closes any adapter from an earlier connect first. On failure the error is logged, false
        // is returned, and the new, unopened adapter stays in reader.
        disconnect();
        reader = new MagTekReaderAdapter(track3Start, trackSeparator);
        try {
            reader.connect(serialPort);
            connected = true;
        } catch (Exception e) {
            Log.e(e);
        }
        return connected;
    }

    public void disconnect() {
        if(reader != null) {
            reader.disconnect();
            reader = null;
        }
    }

    public boolean isSupported() {
        return true;
    }
}
