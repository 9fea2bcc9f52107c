package com.selnoto.util;

/**
 * 7-bit ASCII carried in 8-bit bytes with even parity: the top bit is set when the low seven bits
 * hold an odd number of ones, so every byte on the line has an even number of ones.
 */
public class ASCII {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits: (byte) 0x82 gives "82".
     */
    public static String toHex(byte b) {
        return new String(new char[] {HEX[(b >> 4) & 0x0f], HEX[b & 0x0f]});
    }

    public static byte[] encodeTo7BitEvenParity(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0x7f;
            result[i] = (byte) (Integer.bitCount(c) % 2 == 0 ? c : c | 0x80);
        }
        return result;
    }

    /**
     * Drops the parity bit; the parity itself is not checked.
     */
    public static byte decodeFrom7BitEvenParity(byte b) {
        return (byte) (b & 0x7f);
    }

    public static byte[] decodeFrom7BitEvenParity(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = decodeFrom7BitEvenParity(bytes[i]);
        }
        return result;
    }
}
