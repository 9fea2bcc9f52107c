/*
 * Contract for a serial magnetic stripe reader. connect opens a port, load fills the three track
 * strings from one swipe's bytes, and the getters and availability checks read them until the next
 * load. The sentinel constants mark where tracks begin and end.
 */
package com.selnoto.one.device;

import java.io.IOException;
import java.io.InputStream;

public interface MagneticReader {
    public static final int TRACK_ONE_SIZE      = 79;
    public static final int TRACK_TWO_SIZE      = 40;
    public static final int TRACK_THREE_SIZE    = 107;

    public static final char START_SENTINEL_TRACK_1 = '%';
    public static final char START_SENTINEL_TRACK_2 = ';';
    /**
     * Candidate values for the track3Start character the adapters compare against.
     */
    public static final char SS_TRACK_3_ISO         = '+';
	public static final char SS_TRACK_3_AAMVA       = '#';
	public static final char SS_TRACK_3_CDL         = '!';
    /**
     * Every track read ends at this byte.
     */
    public static final char END_SENTINEL           = '?';
    /**
     * A track made of only a start sentinel, this byte and the end sentinel is treated by
     * MagTekReaderAdapter as a failed read.
     */
    public static final char TRACK_ERROR            = 'E';
    
    public String getTrack1();
    public String getTrack2();
    public String getTrack3();

    public boolean isTrack1Available();
    public boolean isTrack2Available();
    public boolean isTrack3Available();

    /**
     * Both shown adapters reset all three tracks before parsing, so tracks from an earlier swipe
     * never linger.
     */
    public void load(InputStream in) throws IOException;
   	public void disconnect();
    public void connect(String serialPort) throws IOException;
}
