package com.pax.poslink.ssl;

import java.nio.charset.Charset;

/**
 * Base64 with the flag convention the packers use: 0 (DEFAULT) wraps encoded lines at 76
 * characters and ends them with '\n', NO_WRAP (2) writes one line. Decoding skips line breaks
 * whatever the flags.
 */
public final class Base64 {
    public static final int DEFAULT = 0;
    public static final int NO_WRAP = 2;

    private Base64() {
    }

    public static byte[] decode(String str, int flags) {
        return java.util.Base64.getMimeDecoder().decode(str);
    }

    /**
     * The decoded bytes as text in the platform charset, the one the packers encode with.
     */
    public static String decodeToString(String str, int flags) {
        return new String(decode(str, flags), Charset.defaultCharset());
    }

    public static String encodeToString(byte[] input, int flags) {
        if ((flags & NO_WRAP) != 0) {
            return java.util.Base64.getEncoder().encodeToString(input);
        }
        String wrapped = java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(input);
        return wrapped.isEmpty() ? wrapped : wrapped + "\n";
    }
}
