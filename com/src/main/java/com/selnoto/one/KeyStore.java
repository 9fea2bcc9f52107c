package com.selnoto.one;

import com.codename1.system.NativeInterface;

/**
 * KeyStore interface
 */
public interface KeyStore extends NativeInterface {

    /**
     * Retrieves the Synchronous encryption key from the keyStore
     * @param keyStoreFilename The keyStore filename
     * @param keyStorePassword The keyStore password
     * @param keyAlias The alias of the key to retrieve
     * @param keyPassword The password for the key
     * @return The encoded byte array for the key.
     */
    byte[] getSynchronousKey(String keyStoreFilename, String keyStorePassword, String keyAlias, String keyPassword);
}
