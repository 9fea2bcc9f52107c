package com.selnoto.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte array helpers: hex text both ways and content comparison.
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators: {0x3c, 0x0a} gives "3C0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Reads pairs of hex digits (either case) as bytes and returns them as text: "414243" gives
     * "ABC". An odd length or a non-hex digit throws NumberFormatException.
     */
    public static String decodeHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new NumberFormatException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Same length and same bytes; two nulls are equal, a null and an array are not.
     */
    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
