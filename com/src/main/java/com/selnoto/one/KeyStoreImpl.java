/*
 * Reads a secret key from a JCEKS keystore file and returns its encoded bytes: getKeyStore loads
 * the file with the store password, and getSynchronousKey then unlocks the alias with the key
 * password.
 */
package com.selnoto.one;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * KeyStore implementation.
 */
public class KeyStoreImpl implements KeyStore {
    protected static final String KEY_STORE_TYPE = "jceks";
    
    @Override
    public byte[] getSynchronousKey(String keyStoreFilename, String keyStorePassword, String keyAlias, String keyPassword) {
        byte[] synchronousKey = null;
        // Any failure, such as a missing file, a wrong password or an alias with no key, is logged
        // and leaves the result null.
        try {
            java.security.KeyStore keyStore = getKeyStore(keyStoreFilename, keyStorePassword);
            Key key = keyStore.getKey(keyAlias, keyPassword.toCharArray());
            synchronousKey = key.getEncoded();
        } catch (Exception e) {
            Log.e(e);
        }
        return synchronousKey;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
    
    private java.security.KeyStore getKeyStore(String keyStoreFilename, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance(KEY_STORE_TYPE);
        // The stream is closed once loading ends, whether or not it throws.
        try (FileInputStream in = new FileInputStream(keyStoreFilename)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;        
    }
}
