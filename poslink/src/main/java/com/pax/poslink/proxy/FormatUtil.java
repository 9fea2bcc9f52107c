package com.pax.poslink.proxy;

/**
 * The proxy commands carry host data as hex text: P02 brings the bytes to send to the host as
 * hex, P05 takes the host's reply back as hex.
 */
public final class FormatUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private FormatUtil() {
    }

    /**
     * "4142" gives "AB"; each pair of hex digits becomes one char. A trailing odd digit is dropped.
     */
    public static String convertHexToAscii(String hex) {
        if (hex == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }

    /**
     * "AB" gives "4142": two upper-case hex digits for the low byte of each char.
     */
    public static String convertDspToHex(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); i++) {
            int b = text.charAt(i) & 0xFF;
            sb.append(HEX[b >> 4]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
