/*
 * Parses one card swipe from a serial magnetic stripe reader into up to three track strings. load
 * scans the buffered bytes and hands each start sentinel to readData, which collects bytes through
 * the end sentinel. Framing and separator bytes are skipped. A bad track is logged and scanning
 * continues, so a swipe fails only when no track at all was read. Port handling and event firing
 * come from MagneticReaderAdapter.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MagTekReaderAdapter extends MagneticReaderAdapter {
    private byte lrc = 0;
    private boolean lrcAvailable = false;

    public MagTekReaderAdapter(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }

    public void load(InputStream in) throws IOException {
        try {
            // readError marks that some byte or track failed; readSomething marks that at least
            // one track was read.
            boolean readError = false;
            boolean readSomething = false;
            byte byteRead;
            clear();

            while(in.available() > 0) {
                byteRead = (byte)in.read();
                try {
                    switch (byteRead) {
                        case MagneticReader.START_SENTINEL_TRACK_1:
                            track1Data = readData(MagneticReader.START_SENTINEL_TRACK_1, in);
                            readSomething = true;
                            break;
                        case MagneticReader.START_SENTINEL_TRACK_2:
                            track2Data = readData(MagneticReader.START_SENTINEL_TRACK_2, in);
                            readSomething = true;
                            break;
                        // These bytes around the tracks are skipped.
                        case 0x02:
                        case 0x03:
                        case 0x0D:
                        case 0x1B:
                        case 0x45:
                            break;
                        default:
                            if (byteRead == track3Start) {
                                track3Data = readData(track3Start, in);
                                readSomething = true;
                            } else if (byteRead == trackSeparator) {
                                // separator between tracks is skipped
                            } else {
                                // Caught just below, so an unexpected byte only sets readError,
                                // and scanning goes on.
                                throw new IOException("Unexpected data:" + byteRead);
                            }
                    }
                } catch(IOException ioe) {
                    readError = true;
                    Log.p(ioe.getMessage());
                }
            }
            // Example: a bad track 1 followed by a good track 2 returns normally, with track1Data
            // left null.
            if(readError && !readSomething) {
                throw new IOException("Unable to read magnetic card");
            }
        } catch(IOException e) {
            try {
                // The pause before rethrowing lets bytes still arriving from the failed swipe
                // reach the buffer, where the finally block discards them.
                Thread.sleep(200);
            } catch (InterruptedException ex) {
            }
            throw e;
        } finally {
            in.skip(in.available());
        }
    }

    /**
     * Waits 100 ms whenever the buffer is empty, so slowly arriving bytes are not taken for the
     * end of data.
     */
    private String readData(char start, InputStream in) throws IOException {
        byte byteRead = 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream(150);
        // load already consumed the start byte, so it is written back to keep it in the result.
        out.write((byte)start);
        if(in.available() == 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        // byteRead starts at 0, so the loop runs whenever data is available; it ends at the end
        // sentinel or when the buffer stays empty after a pause.
        while((byteRead != MagneticReader.END_SENTINEL) && in.available() > 0) {
            byteRead = (byte)in.read();
            out.write(byteRead);
            if(in.available() == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
            }
        }
        if(byteRead == MagneticReader.END_SENTINEL) {
            // Example: "%E?" has size 3 with 'E' at index 1, so an error the reader reports throws
            // instead of returning a track.
            if(out.size() == 3 && out.toByteArray()[1] == MagneticReader.TRACK_ERROR) {
                throw new IOException("Error reading track data: " + out.toString());
            }
        } else {
            // Running out of bytes before the end sentinel rejects the track.
            throw new IOException("Unexpected data:" + byteRead);
        }
        // Decoded with the platform default charset.
        return out.toString();
    }
}
