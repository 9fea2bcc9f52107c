/*
 * Magnetic reader that holds three fixed track strings given to its constructor, stored in fields
 * inherited from MagneticReaderAdapter. Loading from a stream and both key-input callbacks throw
 * UnsupportedOperationException, so the constructor is its only source of track data.
 */
package com.selnoto.device;

import com.selnoto.ordyximpl.KeyEventListener;

import java.io.IOException;
import java.io.InputStream;

public class SimpleTrackReader extends MagneticReaderAdapter implements KeyEventListener {

    public SimpleTrackReader(String track1, String track2, String track3) {
        track1Data = track1;
        track2Data = track2;
        track3Data = track3;
    }

    @Override
    public void load(InputStream in) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void keyCharPressed(char key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void keyCodePressed(int code) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
