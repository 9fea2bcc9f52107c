package com.selnoto.one.util;

import com.codename1.util.regex.RE;

/**
 * E-mail address check.
 */
public class Email {
    /**
     * Same rule as the e-mail fields of the screens (Utilities.isEmail): local part of letters,
     * digits and _+&*- in dot-separated runs, then one or more domain labels and a top-level domain
     * of 2 to 7 letters.
     */
    private static final String EMAIL_REGEX = "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$";

    private Email() {
    }

    /**
     * @return true when address is a well-formed e-mail address; false for null or empty text
     */
    public static boolean isValid(String address) {
        return address != null && !address.isEmpty() && new RE(EMAIL_REGEX).match(address);
    }
}
