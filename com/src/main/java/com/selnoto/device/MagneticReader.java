/*
 * Defines the contract for magnetic card readers: connect, parse input with load, read each track
 * with its availability test, and register listeners. It also holds the sentinel characters that
 * track strings start and end with.
 */
package com.selnoto.device;

import java.io.IOException;
import java.io.InputStream;

public interface MagneticReader {

    static final int TRACK_ONE_SIZE = 79;
    static final int TRACK_TWO_SIZE = 40;
    static final int TRACK_THREE_SIZE = 107;

    static final char START_SENTINEL_TRACK_1  = '%';
    static final char START_SENTINEL_TRACK_2  = ';';

    /**
     * Possible start characters for track 3; KeyboardWedgeReader takes its track 3 start from its
     * constructor instead.
     */
    static final char SS_TRACK_3_ISO    = '+';  // ISO
    static final char SS_TRACK_3_AAMVA  = '#';  // AAMVA
    static final char SS_TRACK_3_CDL    = '!';  // Commercial drivers license

    /**
     * A track read as start character, 'E', '?' is treated by KeyboardWedgeReader as unreadable.
     */
    static final char END_SENTINEL     = '?';
    static final char TRACK_ERROR      = 'E';

    /**
     * Replaces the track strings with those parsed from in.
     */
    public void load(InputStream in) throws IOException;

    public void connect(String serialPort) throws IOException;

    public void disconnect();

    public String getTrack1();

    public String getTrack2();

    public String getTrack3();

    public boolean isTrack1Available();

    public boolean isTrack2Available();

    public boolean isTrack3Available();

    public void addCardReadListener(CardReadListener listener);

    public void removeCardReadListener(CardReadListener listener);

    public void removeCardReadListeners();

    /**
     * In the shown implementations, the most recently added exclusive listener receives events
     * instead of all regular listeners.
     */
    public void addExclusiveCardReadListener(CardReadListener listener);

    public void removeExclusiveCardReadListener(CardReadListener listener);
}
