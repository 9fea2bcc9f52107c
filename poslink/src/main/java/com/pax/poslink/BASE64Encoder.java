package com.pax.poslink;

/**
 * Plain Base64 (one line, with padding), used for file chunks and the HTTP(S) request query.
 */
public class BASE64Encoder {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes len bytes from off; a negative len (nothing read) gives "".
     */
    public static String encode(byte[] data, int off, int len) {
        if (len <= 0) {
            return "";
        }
        byte[] part = new byte[len];
        System.arraycopy(data, off, part, 0, len);
        return encode(part);
    }
}
