/*
 * Seven units from nanoseconds to days, declared in increasing size, so a higher ordinal means a
 * larger unit.
 */
package com.selnoto.ordyximpl;

public enum TimeUnit {
    NANOSECONDS,
    MICROSECONDS,
    MILLISECONDS,
    SECONDS,
    MINUTES,
    HOURS,
    DAYS
}
