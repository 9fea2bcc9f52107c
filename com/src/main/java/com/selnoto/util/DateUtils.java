/*
 * Static helpers for time arithmetic and formatting: they trim milliseconds, measure and format
 * elapsed time, find week boundaries and compare dates by calendar field. The Date-and-TimeZone
 * overloads each build two fresh Calendars in the given zone and then call the matching Calendar
 * overload, so the result depends on the zone given. Elapsed-time text is padded through
 * Formatter.lpad. formatHours passes any format other than "HH:MM" to Formatter.formatAmount. The
 * millisecond constants drive every split of a duration into units.
 */
package com.selnoto.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final int MILLIS_PER_HOUR   = 60 * MILLIS_PER_MINUTE;
    /**
     * The cast makes this constant a long, so the millisecond differences divided by it in
     * getDayOfYear stay in long arithmetic.
     */
    public static final long MILLIS_PER_DAY    = 24 * (long)MILLIS_PER_HOUR;

    /**
     * Truncates to a whole second, so 12,345 gives 12,000. Java's remainder keeps the sign of the
     * dividend, so -1,500 gives -1,000, which rounds toward zero rather than down.
     */
    public static long stripMillis(long date) {
        return date - (date % MILLIS_PER_SECOND);
    }

    /**
     * Applies the same truncation to a Date and returns a new Date, leaving the argument
     * unchanged.
     */
    public static Date stripMillis(Date date) {
        return new Date(date.getTime() - (date.getTime() % MILLIS_PER_SECOND));
    }

    /**
     * Returns the milliseconds from the given epoch time to now. A time that is now or in the
     * future yields 0, never a negative value.
     */
    public static long getElapsed(long date) {
        long elapsed = System.currentTimeMillis() - date;
        return (elapsed > 0) ? elapsed : 0;
    }
    
    /**
     * Reverses getElapsed: it returns the moment that lay elapsed milliseconds before the current
     * time.
     */
    public static Date getDateFromElapsed(long elapsed) {
        return new Date(System.currentTimeMillis() - elapsed);
    }
 
    
    /**
     * Splits a duration into H:MM, adds :SS when includeSecs is true, and adds :mmm only when both
     * flags are true. Hours are not capped at 24. Example: 3,723,456 ms is 1 hour with 123,456
     * left, then 2 minutes with 3,456 left, then 3 seconds with 456 left, so both flags give
     * "1:02:03:456" and neither gives "1:02".
     */
    public static String formatElapsed(long elapsed, boolean includeSecs, boolean includeMillis) {
 
        long hours;
        long mins;

        // Each step takes the largest whole count of one unit and subtracts it, so the next unit
        // works only on the remainder.
        hours = elapsed / MILLIS_PER_HOUR;
        elapsed -= hours * MILLIS_PER_HOUR;

        mins = elapsed / MILLIS_PER_MINUTE;
        elapsed -= mins * MILLIS_PER_MINUTE;
        
        long secs = elapsed / MILLIS_PER_SECOND;
        elapsed -= secs * MILLIS_PER_SECOND;
        
        long millis = elapsed;
        // lpad pads minutes and seconds to two digits and millis to three. Hours are left
        // unpadded, so they can have any width.
        return Long.toString(hours) + ":" + Formatter.lpad(Long.toString(mins), '0', 2) + (includeSecs ? ":" + Formatter.lpad(Long.toString(secs), '0', 2) + (includeMillis ? ":" + Formatter.lpad(Long.toString(millis), '0', 3) : "") : "");
    }
    
    /**
     * Reports only the largest nonzero unit, except that hours also show leftover minutes. The
     * units are cumulative totals, not remainders. Example: 90,061,000 ms is 90,061 s, 1,501 min,
     * 25 h and 1 day, so the result is "1d".
     */
    public static String formatElapsedInWords(long elapsed, boolean includeSeconds) {
        
        elapsed = elapsed / MILLIS_PER_SECOND;
        long secs = elapsed;
        long mins = secs / 60;

        long hours = mins / 60;

        long days = hours / 24;
        // The float division gives whole years only after 365.25 days: 365 days gives 0.999,
        // truncated to 0, and 366 days gives 1.
        long years = (long)(days / 365.25f);

        String result;
        
            if (years > 0) {
                result = years + "y";
            } else {
                if (days > 0) {
                    result = days + "d";
                } else {

                    if (hours > 0) {
                        // mins still holds total minutes, so subtracting 60 per hour leaves the
                        // remainder. Example: 150 minutes is 2 hours with 30 left, giving "2h
                        // 30m". An exact 120 minutes gives "2h".
                        mins -= (60 * hours);
                        result = hours + "h" + (mins == 0 ? "" : " " + mins + "m");
                    } else {
                        
                        if (mins > 0) {
                            result = mins + "m";
                        } else {
                            // Covers durations under a minute. Zero elapsed with includeSeconds
                            // gives "0s".
                            if (includeSeconds) {
                                result = secs + "s";
                                
                            } else {
                                result = "<1m";                                            
                            }

                        }                    

                    }
                }                
            }
        return result;
    }
    
    /**
     * Steps a copy of date back one day at a time until its DAY_OF_WEEK equals firstDayOfWeek. The
     * input is not moved and the time of day is kept. A date already on that weekday comes back
     * unchanged. firstDayOfWeek must be one of Calendar.SUNDAY through Calendar.SATURDAY for the
     * loop to stop.
     */
    public static Calendar getFirstDayOfWeek(Calendar date, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance(date.getTimeZone());
        calendar.setTime(date.getTime());
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            calendar.add(Calendar.DATE, -1);
        }
        return calendar;
    }

    /**
     * Takes the weekday just before firstDayOfWeek as the week's last day, then steps a copy of
     * date forward until it reaches that weekday. Example: with MONDAY as the first day, a
     * Wednesday gives the following Sunday, and a Sunday gives itself.
     */
    public static Calendar getLastDayOfWeek(Calendar date, int firstDayOfWeek) {
        Calendar calendar = Calendar.getInstance(date.getTimeZone());
        Calendar tmp = Calendar.getInstance(date.getTimeZone());
        calendar.setTime(date.getTime());
        // Only tmp's weekday is read below, so it does not matter which week tmp falls in.
        tmp.setTime(getFirstDayOfWeek(date, firstDayOfWeek).getTime());
        tmp.add(Calendar.DATE, -1);
        while (calendar.get(Calendar.DAY_OF_WEEK) != tmp.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar;
    }

    /**
     * Every Date overload of the same-period checks works this way. Both instants are read in
     * timeZone, so the same pair can be the same day in one zone and different days in another.
     */
    public static boolean isSameDay(TimeZone timeZone, Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(timeZone);
        Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        return isSameDay(calendar1, calendar2);
    }

    /**
     * Compares the fields as each calendar sees them, so calendars in different zones are compared
     * by their own local dates.
     */
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                  calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                  calendar1.get(Calendar.DATE) == calendar2.get(Calendar.DATE));
    }

    public static boolean isSameWeek(TimeZone timeZone, Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(timeZone);
        Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        return isSameWeek(calendar1, calendar2);
    }

    /**
     * Needs equal YEAR and WEEK_OF_YEAR. WEEK_OF_YEAR follows each calendar's first-day-of-week
     * and minimal-days settings.
     */
    public static boolean isSameWeek(Calendar calendar1, Calendar calendar2) {
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2.get(Calendar.WEEK_OF_YEAR));
    }

    public static boolean isSameMonth(TimeZone timeZone, Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(timeZone);
        Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        return isSameMonth(calendar1, calendar2);
    }

    public static boolean isSameMonth(Calendar calendar1, Calendar calendar2) {
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH));
    }

    public static boolean isSameYear(TimeZone timeZone, Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(timeZone);
        Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        return isSameYear(calendar1, calendar2);
    }

    public static boolean isSameYear(Calendar calendar1, Calendar calendar2) {
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR));
    }

    /**
     * Compares a single field constant and no larger field. For example, isSame(Calendar.MONTH,
     * ...) on the same month of two different years is true.
     */
    public static boolean isSame(int calendarField, TimeZone timeZone, Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(timeZone);
        Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        return isSame(calendarField, calendar1, calendar2);
    }

    public static boolean isSame(int calendarField, Calendar calendar1, Calendar calendar2) {
        return calendar1.get(calendarField) == calendar2.get(calendarField);
    }

    /**
     * True when date2 is the calendar day after date1 in timeZone. Adding one DATE rolls the month
     * and year too, so a month's last day followed by the next month's first day counts.
     */
    public static boolean isNextDay(TimeZone timeZone, Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance(timeZone);
        Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar1.setTime(date1);
        calendar2.setTime(date2);
        calendar1.add(Calendar.DATE, 1);
        return isSameDay(calendar1, calendar2);
    }

    /**
     * Adds the day on a copy, so calendar1 is not moved. isFirstOfNextMonth(Calendar, Calendar)
     * does move its argument.
     */
    public static boolean isNextDay(Calendar calendar1, Calendar calendar2) {
        Calendar calendar = Calendar.getInstance(calendar1.getTimeZone());
        calendar.setTime(calendar1.getTime());
        calendar.add(Calendar.DATE, 1);
        return isSameDay(calendar, calendar2);
    }

    /**
     * Uses the current moment as the reference.
     */
    public static boolean isFirstOfNextMonth(TimeZone timeZone, Date date) {
        return isFirstOfNextMonth(timeZone, new Date(), date);
    }

    /**
     * Both calendars are fresh, so the month added inside the Calendar overload never reaches the
     * caller. Only YEAR, MONTH and DATE are compared afterwards.
     */
    public static boolean isFirstOfNextMonth(TimeZone timeZone, Date reference, Date date) {
        Calendar calendar1 = Calendar.getInstance(timeZone);
        Calendar calendar2 = Calendar.getInstance(timeZone);
        calendar1.setTime(reference);
        calendar2.setTime(date);
        resetTime(calendar1);
        resetTime(calendar2);
        return isFirstOfNextMonth(calendar1, calendar2);
    }

    /**
     * Moves reference forward one month in place, so the caller's calendar changes. date must then
     * be day 1 of that month. Example: a reference in one month and a date on the 1st of the next
     * month gives true.
     */
    public static boolean isFirstOfNextMonth(Calendar reference, Calendar date) {
        reference.add(Calendar.MONTH, 1);
        return (date.get(Calendar.DATE) == 1 && isSameMonth(reference, date));
    }

    /**
     * Sets the calendar to midnight of its own day in its own zone. Only the time fields change.
     */
    public static void resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Treats hours as hundredths of an hour. "HH:MM" turns the last two digits into minutes,
     * rounded: 150 gives minutesPart 50, then 30 minutes, so "1:30", and 133 gives 19.8, rounded
     * to "1:20". hourFormat must not be null.
     */
    public static String formatHours(String hourFormat, long hours) {
        String result = null;
        if (hourFormat.equals("HH:MM")) {
            long minutesPart = hours % 100;
            long minutes = Math.round((minutesPart * 60.0) /  100.0);
            result = Long.toString((hours - minutesPart) / 100) + ":" + (minutes < 10 ? "0" : "") + minutes;
        } else {
            result = Formatter.formatAmount(hours);
        }
        return result;
    }

    /**
     * Works like the two-argument form but passes useGrouping to formatAmount. The "HH:MM" branch
     * ignores useGrouping.
     */
    public static String formatHours(String hourFormat, long hours, boolean useGrouping) {
        String result = null;
        if (hourFormat.equals("HH:MM")) {
            long minutesPart = hours % 100;
            long minutes = Math.round((minutesPart * 60.0) /  100.0);
            result = Long.toString((hours - minutesPart) / 100) + ":" + (minutes < 10 ? "0" : "") + minutes;
        } else {
            result = Formatter.formatAmount(hours, useGrouping);
        }
        return result;
    }

    /**
     * Returns the zero-based day of the year in the default zone. Each timestamp is shifted by its
     * own zone and DST offsets so the difference counts local days. Both timestamps share the same
     * time of day, so the division comes out whole. Example: the third day of the year gives 2.
     */
    public static int getDayOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long timeInMs = calendar.getTime().getTime() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        // Moves the same calendar to the first of January and keeps the hour, minute and second,
        // so the two readings differ only in date.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        long firstDayOfYearInMs = calendar.getTime().getTime() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return (int)((timeInMs - firstDayOfYearInMs) / MILLIS_PER_DAY);
    }
    
}
