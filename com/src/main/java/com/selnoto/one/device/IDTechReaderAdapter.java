/*
 * Splits the buffered bytes of one swipe from a serial card reader into track strings, stored in
 * the MagneticReaderAdapter fields that the read event reports. A track begins at its start
 * sentinel: '%' for track 1, ';' for track 2, or the configured track3Start. It is copied,
 * starting sentinel included, through the end sentinel. Line feeds and carriage returns between
 * tracks are skipped. Any other byte outside a track ends the scan with an IOException.
 */
package com.selnoto.one.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IDTechReaderAdapter extends MagneticReaderAdapter {
    public IDTechReaderAdapter(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }

    public void load(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(150);
            byte byteRead;
            // Clears the previous swipe so a track missing from this one reads as null.
            clear();
            while(in.available() > 0) {
                byteRead = (byte)in.read();
                out.write(byteRead);
                // Example: "%B1?\r;22?" yields track1 "%B1?" and track2 ";22?", with the carriage
                // return skipped by its own case.
                switch (byteRead) {
                    case MagneticReader.START_SENTINEL_TRACK_1:
                        do {
                            byteRead = (byte)in.read();
                            out.write(byteRead);
                        } while((byteRead != MagneticReader.END_SENTINEL) && in.available() > 0);
                        track1Data = new String(out.toByteArray());
                        break;
                    case MagneticReader.START_SENTINEL_TRACK_2:
                        do {
                            byteRead = (byte)in.read();
                            out.write(byteRead);
                        } while((byteRead != MagneticReader.END_SENTINEL) && in.available() > 0);
                        track2Data = new String(out.toByteArray());
                        break;
                    case 0x0a:
                    case 0x0d:
                        break;
                    default:
                        if(byteRead == track3Start) {
                            do {
                                byteRead = (byte)in.read();
                                out.write(byteRead);
                                // the byte tested for the end sentinel is stored before the test
                            } while((byteRead != MagneticReader.END_SENTINEL) && in.available() > 0);
                            track3Data = new String(out.toByteArray());
                        } else {
                            // Tracks stored before the bad byte stay set.
                            throw new IOException("Unexpected data:" + byteRead);
                        }
                }
                // Empties the buffer so each track string starts at its own sentinel.
                out.reset();
            }
        } finally {
            // Discards leftover input, including after an error, so the next data event starts
            // fresh.
            in.skip(in.available());
        }
    }
}
