package com.pax.poslink.internal.util;

import java.io.UnsupportedEncodingException;

/**
 * Frames are written one byte per char (ISO-8859-1), the same way replies are read back.
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    public static byte[] toBytes(String s) throws UnsupportedEncodingException {
        return s.getBytes("iso-8859-1");
    }
}
