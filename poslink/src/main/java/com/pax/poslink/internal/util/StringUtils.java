package com.pax.poslink.internal.util;

/**
 * Null-tolerant string helpers of the library. The number parsers never throw: text that is not
 * a number gives 0 (parseTimeout gives -1).
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The trimmed text as an int, or 0 when it is null, empty or not a number.
     */
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toInt(String s) {
        return parseInt(s);
    }

    /**
     * A timeout in milliseconds from a header value, or -1 when there is none.
     */
    public static int parseTimeout(String s) {
        if (isEmpty(s)) {
            return -1;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getLength(String s) {
        return s == null ? 0 : s.length();
    }

    /**
     * How many pieces separator cuts s into: occurrences + 1, or 0 for an empty s.
     */
    public static int countSegments(String s, String separator) {
        if (isEmpty(s)) {
            return 0;
        }
        if (isEmpty(separator)) {
            return 1;
        }
        int count = 1;
        int index = s.indexOf(separator);
        while (index >= 0) {
            count++;
            index = s.indexOf(separator, index + separator.length());
        }
        return count;
    }

    public static boolean isInvalidHost(String host) {
        return host == null || host.trim().length() == 0;
    }

    /**
     * Trimmed text, "" for null.
     */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String nullIfEmpty(String s) {
        return isEmpty(s) ? null : s;
    }
}
