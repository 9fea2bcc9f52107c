package com.selnoto.device;

/**
 * Track size limits and status codes for card track reads, plus an account-number helper.
 */
public class CardTracks
{

    public static final int TRACKONE_SIZE = 76;
    public static final int TRACKTWO_SIZE = 37;
    public static final int TRACKTHREE_SIZE = 104;
    static final char TRACK_ERROR = 'E';
    public static final int MAX_PAN_SIZE = 19;
    public static final int MAX_NAME_SIZE = 26;
    public static final int EXPDATE_SIZE = 4;
    public static final int SVCCODE_SIZE = 3;
    /* return codes for get track information */
    /**
     * no error
     */
    public static final int OK = 0;
    /**
     * track is blank
     */
    public static final int NO_DATA = 1;
    /**
     * no start sentinel found
     */
    public static final int NO_STX = 2;
    /**
     * no end sentinel found
     */
    public static final int NO_ETX = 3;
    /**
     * lrc check error
     */
    public static final int BAD_LRC = 4;
    /**
     * parity error detected
     */
    public static final int PARITY_ERROR = 5;
    /**
     * reversed data
     */
    public static final int REV_ETX = 6;
    /**
     * jis check; track two/three not jis data
     */
    public static final int BAD_JIS = 7;
    /**
     * bad requested track
     */
    public static final int BAD_TRK = 8;

    /*
     * Return only the digits of the trimmed account string.
     */
    public static String parseAccountNumber(String account)
    {
        // Keeps only the digits, so " 4111-1111 1111 1111 " becomes "4111111111111111". Input with
        // no digits yields "", and account must be non-null.
        StringBuffer parsedAcct = new StringBuffer();
        int length = 0;
        account = account.trim();
        length = account.length();
        for (int i = 0; i < length; i++) {
            char c = account.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                parsedAcct.append(c);
            }
        }

        return parsedAcct.toString();
    }
}
