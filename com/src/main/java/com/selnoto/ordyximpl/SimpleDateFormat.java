/*
 * Wraps the Codename One SimpleDateFormat with a fixed pattern and rewrites input before parsing:
 * a trailing "Z" becomes the offset "-0000", and text starting with 9999 or 9998 maps directly to
 * a millisecond constant. Other text goes to the wrapped parser, whose ParseException is rethrown
 * as java.text.ParseException with the same message and offset.
 */
package com.selnoto.ordyximpl;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class SimpleDateFormat {

    com.codename1.l10n.SimpleDateFormat cn1sdft;
    public static final long YEAR_9999 = 253400000000000L;
    public static final long YEAR_9998 = 253350000000000L;

    public SimpleDateFormat(String  pattern) {
        cn1sdft = new com.codename1.l10n.SimpleDateFormat(pattern);
    }

    public Date parse(String source) throws ParseException {
        Date date = null;
        if (source.endsWith("Z")) {
            source = source.substring(0, source.length() - 1) + "-0000";
        }
        // Only the first four characters are checked, after the Z rewrite, so whatever follows
        // them is ignored.
        if (source.startsWith("9999")) {
            date = new Date(YEAR_9999);
        } else {
            if (source.startsWith("9998")) {
                date = new Date(YEAR_9998);
            } else {
                try {
                    date = cn1sdft.parse(source);
                } catch (com.codename1.l10n.ParseException e) {
                    throw new ParseException(e.getMessage(), e.getErrorOffset());
                }
            }
        }
        return date;
    }

    public String format(Date date) {
        return cn1sdft.format(date);
    }

    public void setTimeZone(TimeZone timeZone) {

    }

}
