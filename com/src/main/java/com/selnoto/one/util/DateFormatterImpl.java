package com.selnoto.one.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Desktop implementation on java.text.SimpleDateFormat. Each NativeLookup.create gives a new
 * instance with its own pattern; format and parse are synchronized because one instance may be
 * shared by several threads (SimpleDateFormat is not thread-safe).
 */
public class DateFormatterImpl implements DateFormatter {
    private SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_PATTERN);

    @Override
    public synchronized void setPattern(String pattern) {
        TimeZone timeZone = formatter.getTimeZone();
        formatter = new SimpleDateFormat(pattern);
        // A time zone set earlier is kept across a pattern change.
        formatter.setTimeZone(timeZone);
    }

    @Override
    public synchronized void setTimeZone(String timeZone) {
        // A null id leaves the time zone as it is.
        if (timeZone != null) {
            formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
    }

    @Override
    public synchronized String format(long date) {
        return formatter.format(new Date(date));
    }

    @Override
    public synchronized long parse(String date) {
        try {
            return formatter.parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: \"" + date + "\"", e);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
