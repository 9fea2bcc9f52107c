package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

/**
 * Native date formatter. Dates cross the interface as epoch milliseconds. Until setPattern is
 * called, the pattern is DEFAULT_PATTERN, the form in which the store server and the client
 * exchange dates (for example 2025-01-02T03:04:05.678+0000).
 */
public interface DateFormatter extends NativeInterface {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Sets the pattern (java.text.SimpleDateFormat letters) used by format and parse.
     */
    void setPattern(String pattern);

    /**
     * Sets the time zone by id (for example "America/New_York"). Without it the default time zone
     * of the device is used.
     */
    void setTimeZone(String timeZone);

    String format(long date);

    /**
     * @return the epoch milliseconds of the text; text that does not match the pattern throws
     *         IllegalArgumentException
     */
    long parse(String date);
}
