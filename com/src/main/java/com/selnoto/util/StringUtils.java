package com.selnoto.util;

import java.util.ArrayList;

/**
 * Null-tolerant string helpers.
 */
public class StringUtils {

    /**
     * Null becomes the empty string; any other value is returned as is.
     */
    public static String getNonNullValue(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Two nulls are equal; a null and a non-null are not.
     */
    public static boolean equals(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /**
     * A decimal number: an optional sign, digits and at most one decimal point, with at least one
     * digit. For example "12", "-3.5" and ".5" pass; "", "1,000", "1e3" and "abc" do not.
     */
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        int i = s.charAt(0) == '-' || s.charAt(0) == '+' ? 1 : 0;
        boolean digit = false;
        boolean point = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c == '.' && !point) {
                point = true;
            } else {
                return false;
            }
        }
        return digit;
    }

    /**
     * Digits only, at least one: no sign, point or spaces.
     */
    public static boolean isUnsignedInt(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces every occurrence of target. A null string stays null.
     */
    public static String replace(String s, String target, String replacement) {
        return s == null ? null : s.replace(target, replacement);
    }

    /**
     * Splits at every occurrence of the separator and drops empty pieces, so "Bar-" gives "Bar"
     * and the keyboard key "-" gives nothing. A null or empty string gives an empty list.
     */
    public static ArrayList<String> split(String s, String separator) {
        ArrayList<String> result = new ArrayList<>();
        if (s == null || s.isEmpty()) {
            return result;
        }
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) != -1) {
            if (index > start) {
                result.add(s.substring(start, index));
            }
            start = index + separator.length();
        }
        if (start < s.length()) {
            result.add(s.substring(start));
        }
        return result;
    }
}
