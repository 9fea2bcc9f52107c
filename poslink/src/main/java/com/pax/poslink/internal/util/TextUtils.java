package com.pax.poslink.internal.util;

/**
 * Text helpers for values the terminal sends quoted.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Removes one pair of surrounding double quotes, if there is one.
     */
    public static String unwrap(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
