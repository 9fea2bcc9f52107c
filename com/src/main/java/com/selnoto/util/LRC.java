package com.selnoto.util;

/**
 * Longitudinal redundancy check kept as a running XOR of bytes.
 */
public final class LRC {

    private static final byte LRC_ACCUM_INIT = 0;
    private static final byte LRC_ACCUM_RESULT = 0;

    public static boolean isValid(byte[] buff, int offset, int length) {
        // The buffer is valid when the accumulated check over it, including the LRC byte, yields zero.
        return accumulate(buff, offset, length, LRC_ACCUM_INIT) == LRC_ACCUM_RESULT;
    }

    public static byte get(byte[] buff, int offset, int length) {
        return accumulate(buff, offset, length, LRC_ACCUM_INIT);
    }

    /**
     * Passing a previous result as accum continues the check across chunks. A zero length returns
     * accum.
     */
    public static byte accumulate(byte[] buff, int offset, int length, byte accum) {
        int pos = offset;
        while (length-- > 0) {
            accum ^= buff[pos++];
        }
        return accum;
    }

}
