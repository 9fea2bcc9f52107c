// Stand-in for javabc.BigInteger (the Codename One BouncyCastle port's BigInteger, not served by
// any registry): java.math.BigInteger, so it can be handed to bcprov's RSA classes.
package javabc;

/** An arbitrary-precision integer. */
public class BigInteger extends java.math.BigInteger {
    /** From the two's-complement big-endian bytes of the value. */
    public BigInteger(byte[] value) {
        super(value);
    }

    public static BigInteger valueOf(long value) {
        return new BigInteger(java.math.BigInteger.valueOf(value).toByteArray());
    }
}
