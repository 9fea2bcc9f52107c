// Stand-in for javabc.SecureRandom (the Codename One BouncyCastle port's SecureRandom, not
// served by any registry): java.security.SecureRandom; getInstance(algorithm) hands on to the
// JDK's generator of that algorithm.
package javabc;

import java.security.NoSuchAlgorithmException;

/** A cryptographically strong random number generator. */
public class SecureRandom extends java.security.SecureRandom {
    private final java.security.SecureRandom generator;

    /** The JDK's default generator. */
    public SecureRandom() {
        this.generator = null;
    }

    private SecureRandom(java.security.SecureRandom generator) {
        this.generator = generator;
    }

    /** The JDK's generator of this algorithm, e.g. "SHA1PRNG". */
    public static SecureRandom getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new SecureRandom(java.security.SecureRandom.getInstance(algorithm));
    }

    @Override
    public void nextBytes(byte[] bytes) {
        if (generator != null) {
            generator.nextBytes(bytes);
        } else {
            super.nextBytes(bytes);
        }
    }
}
