/*
 * Parses the track strings of a MagneticReader into track objects and answers card fields from
 * them. A bit mask picks which tracks read parses, and account number and expiration date come
 * from the first parsed track in the order 1, 2, 3. The separator settings must be made before
 * read to affect the parsers it creates.
 */
package com.selnoto.device;

public class MagneticCard {
    
    /**
     * Bit flags combined with | or +; for example PARSE_TRACK_1 | PARSE_TRACK_2 is 3.
     */
    public static final int PARSE_TRACK_1 = 0x1;
    public static final int PARSE_TRACK_2 = 0x2;
    public static final int PARSE_TRACK_3 = 0x4;

    protected TrackOne trackOne = null;
    protected TrackTwo trackTwo = null;
    protected TrackThree trackThree = null;

    /**
     * Defaults to 7, all three tracks.
     */
    protected int parseTracks = PARSE_TRACK_1 + PARSE_TRACK_2 + PARSE_TRACK_3;

    /**
     * Passed to each new track parser, so a change takes effect on the next read.
     */
    private boolean trackOneSeparatorRequired = true;
    private boolean trackTwoSeparatorRequired = true;

    public MagneticCard() {

    }

    /**
     * Uses the default mask of all three tracks; throws whatever read throws.
     */
    public MagneticCard(MagneticReader reader) throws Exception {
        this();
        read(reader, parseTracks);
    }

    public MagneticCard(MagneticReader reader, int parseTracks) throws Exception {
        this();
        read(reader, parseTracks);
    }

    public void setTrackOneSeparatorRequired(boolean required) {
        trackOneSeparatorRequired = required;
    }

    public void setTrackTwoSeparatorRequired(boolean required) {
        trackTwoSeparatorRequired = required;
    }

    /**
     * Each track object is assigned before its parse runs, so when a parse throws, that object and
     * any earlier ones stay in the fields.
     */
    public void read(MagneticReader reader, int parseTracks) throws Exception {
        trackOne = null;
        trackTwo = null;
        trackThree = null;
        // Kept so the field getters below apply the same mask.
        this.parseTracks = parseTracks;

        if (reader.isTrack1Available() && (parseTracks & PARSE_TRACK_1) > 0) {
            trackOne = new TrackOne();
            // getBytes uses the platform default charset.
            byte[] data = reader.getTrack1().getBytes();
            trackOne.setSeparatorRequired(trackOneSeparatorRequired);
            trackOne.parse(data, 0, data.length);
        }

        if (reader.isTrack2Available() && (parseTracks & PARSE_TRACK_2) > 0) {
            trackTwo = new TrackTwo();
            byte[] data = reader.getTrack2().getBytes();
            trackTwo.setSeparatorRequired(trackTwoSeparatorRequired);
            trackTwo.parse(data, 0, data.length);
        }

        if (reader.isTrack3Available() && (parseTracks & PARSE_TRACK_3) > 0) {
            trackThree = new TrackThree();
            byte[] data = reader.getTrack3().getBytes();
            trackThree.parse(data, 0, data.length);
        }

        // The check uses the reader's tracks, not the mask: a reader holding only track 3 read
        // with mask 3 leaves all fields null and throws nothing.
        if (!reader.isTrack1Available() && !reader.isTrack2Available() && !reader.isTrack3Available()) {
            throw new Exception("Bad swipe");
        }
    }

    public boolean isTrackOneAvailable() {
        return trackOne != null;
    }

    public TrackOne getTrackOne() {
        return trackOne;
    }

    public String getTrackOneData (){
        return trackOne == null ? null : trackOne.getTrack();
    }

    public boolean isTrackTwoAvailable() {
        return trackTwo != null;
    }

    public TrackTwo getTrackTwo() {
        return trackTwo;
    }

    public String getTrackTwoData (){
        return trackTwo == null ? null : trackTwo.getTrack();
    }

    public boolean isTrackThreeAvailable() {
        return trackThree != null;
    }

    public TrackThree getTrackThree() {
        return trackThree;
    }

    public String getTrackThreeData (){
        return trackThree == null ? null : trackThree.getTrack();
    }

    /**
     * The name comes only from track 1; "" when it is missing or null.
     */
    public String getFormattedName() {
        String name = "";

        if (isTrackOneAvailable() && (parseTracks & PARSE_TRACK_1) > 0) {
            name = trackOne.getFormattedName();
        }
        return name == null ? "" : name;
    }

    public String getAccountNumber() {
        String number = "";

        if (isTrackOneAvailable() && (parseTracks & PARSE_TRACK_1) > 0) {
            number = trackOne.getAccountNumber();
        } else if (isTrackTwoAvailable() && (parseTracks & PARSE_TRACK_2) > 0) {
            number = trackTwo.getAccountNumber();
        } else if (isTrackThreeAvailable() && (parseTracks & PARSE_TRACK_3) > 0) {
            number = trackThree.getAccountNumber();
        }
        // A null from the track parser is returned as "".
        return number == null ? "" : number;
    }

    public String getExpirationDate() {
        String expDate = "";

        if (isTrackOneAvailable() && (parseTracks & PARSE_TRACK_1) > 0) {
            expDate = trackOne.getExpirationDate();
        } else if (isTrackTwoAvailable() && (parseTracks & PARSE_TRACK_2) > 0) {
            expDate = trackTwo.getExpirationDate();
        } else if (isTrackThreeAvailable() && (parseTracks & PARSE_TRACK_3) > 0) {
            expDate = trackThree.getExpirationDate();
        }
        return expDate == null ? "" : expDate;
    }

    /**
     * Return expiration Date in format MMYY.  Track data is normally in format YYMM.
     */
    public String getExpirationDateMMYY() {
        String expDate = getExpirationDate();
        if (expDate.length() == 4) {
            // For example "2512" becomes "1225"; any other length, including "", is returned
            // unchanged.
            expDate = expDate.substring(2) + expDate.substring(0, 2);
        }
        return expDate;
    }
}
