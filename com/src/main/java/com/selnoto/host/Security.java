package com.selnoto.host;

import com.selnoto.util.OS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * <b>Security</b> encryption utility class
 */
public class Security {
    protected static final String SYNCHRONOUS_TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    protected static final String ASYNCHRONOUS_ALGORITHM = "RSA";
    protected static final int ASYNCHRONOUS_KEY_SIZE = 2048;
    protected static final String ASYNCHRONOUS_ALGORITHM_CIPHER = "RSA/ECB/PKCS1Padding";
    protected static final String SIGNATURE_ALGORITHM = "MD5withRSA";
    protected static final String KEY_STORE_TYPE = "jceks";
    protected static final int SALT_BYTES_SIZE = 8; // eight bytes
    protected static final int HASH_DEFAULT_ITERATIONS = 1000;

    public static final String SYNCHRONOUS_KEY_ALIAS_PREFIX = "selnotoKey";
    
    protected KeyPair keyPair = null;
    protected volatile Key synchronousKey = null;
    
    private static volatile Security security = null;
    private static final Object securityLock = new Object();
    
    /**
     * Listener used to verify host names.
     */
    public interface TrustedHostNames {
        /**
         * Returns true if the supplied host name is an trusted host name.
         * 
         * @param hostName The host name to check.
         * @return <code>true</code> if the supplied host name is an trusted host name.
         */
        boolean isTrustedHostName(String hostName);
        /**
         * Returns true if this transaction requires signature verification.
         * 
         * @return true if this transaction requires signature verification.
         */
        boolean verifySignature();
    }
    
    /**
     * Listener used to authenticate to the key store.
     */
    public interface KeyStoreManager {
        /**
         * Returns true if this KeyStoreManager is authenticated.
         * 
         * @return true if this KeyStoreManager is authenticated.
         */
        boolean isAuthenticated();
        
        /**
         * Sets the password used to authenticate to the key store.
         * 
         * @param keyStorePassword The password used to authenticate to the key store.
         */
        void setKeyStoreManagerPassword(String keyStorePassword);
        
        /**
         * Returns the password used to authenticate to the key store.
         * 
         * @return The password used to authenticate to the key store.
         */
        String getKeyStorePassword() throws KeyStoreManagerException;
        
        /**
         * Return the key alias.
         * 
         * @return The key alias.
         */
        String getKeyAlias() throws KeyStoreManagerException;
        
        /**
         * Returns the key password.
         * 
         * @return The key password.
         */
        String getKeyPassword() throws KeyStoreManagerException; 

        /**
         * Return the filename.
         * 
         * @return The key store filename.
         */
        String getKeyStoreFilename();        
    }
    
    /**
     * Thrown from an implemented KeyStoreManager to indicate, invalid password, 
     * user canceled, other error, etc...
     */
    public static class KeyStoreManagerException extends Exception {
        public KeyStoreManagerException(String message) {
            super(message);
        }
    }
    
    /**
     * Creates a new instance of Security.
     * 
     * @throws NoSuchAlgorithmException Thrown if an error occurs.
     */
    private Security() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ASYNCHRONOUS_ALGORITHM);
        keyGen.initialize(ASYNCHRONOUS_KEY_SIZE);
        keyPair = keyGen.generateKeyPair();
    }

    /**
     * Returns a singleton of Security.
     * 
     * @return A singleton of Security.
     * @throws NoSuchAlgorithmException Thrown if an error occurs.
     */
    public static synchronized Security getInstance() throws NoSuchAlgorithmException {
        if (security == null) {
            security = new Security();
        }
        return security;
    }

    /**
     * Returns the generated public key
     * 
     * @return The generated public key
     */
    public java.security.PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    /**
     * Returns an instance of <code>java.security.PublicKey</code> generated 
     * from the supplied encoded byte array.
     * 
     * @param encoded The encoded byte array.
     * @return An instance of <code>java.security.PublicKey</code> generated 
     * from the supplied encoded byte array.
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     * @throws java.security.spec.InvalidKeySpecException Thrown if an error was encountered.
     */
    public java.security.PublicKey generatePublicKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(ASYNCHRONOUS_ALGORITHM);
        X509EncodedKeySpec publicKeySpec =  new X509EncodedKeySpec(encoded);
        return keyFactory.generatePublic(publicKeySpec);       
    }
    
    /**
     * Returns a signature
     * 
     * @param localAddress The address to sign
     * @return A signature
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     * @throws java.security.InvalidKeyException Thrown if an error was encountered.
     * @throws java.io.UnsupportedEncodingException Thrown if an error was encountered.
     * @throws java.security.SignatureException Thrown if an error was encountered.
     */
    public byte[] getSignature(InetAddress localAddress) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, SignatureException {
        java.security.Signature signature = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(keyPair.getPrivate());
        signature.update(getSignatureData(localAddress));
        return signature.sign();
    }
    
    /**
     * Returns true if the signature is verified
     * 
     * @param sig The signature to verify
     * @param publicKey The host public key
     * @param inetAddress Client address
     * @param trustedHostNames A list of verified hosts
     * @return True if the signature is verified
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     * @throws java.security.InvalidKeyException Thrown if an error was encountered.
     * @throws java.io.UnsupportedEncodingException Thrown if an error was encountered.
     * @throws java.security.SignatureException Thrown if an error was encountered.
     */
    public boolean verifySignature(byte[] sig, java.security.PublicKey publicKey, InetAddress inetAddress, TrustedHostNames trustedHostNames)  throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, SignatureException {
        boolean verified = false;
        
        if (trustedHostNames.isTrustedHostName(inetAddress.getHostName()) || trustedHostNames.isTrustedHostName(inetAddress.getHostAddress())) {
            java.security.Signature signature = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(getSignatureData(inetAddress));
            verified = signature.verify(sig);
        } 
        return verified;
    }
    
    /**
     * Returns the data that is signed
     * 
     * @param inetAddress The address to sign 
     * @return The UTF-8 bytes of the host address
     * @throws java.io.UnsupportedEncodingException Thrown if an error was encountered.
     */
    private byte[] getSignatureData(InetAddress inetAddress) throws UnsupportedEncodingException {
        return inetAddress.getHostAddress().getBytes("UTF8");
    }
    
    /**
     * Returns a KeyStore used to store the synchronous DESede key.
     * 
     * @return A KeyStore used to store the synchronous DESede key.
     * @throws java.security.KeyStoreException Thrown if an error was encountered.
     * @throws java.io.FileNotFoundException Thrown if an error was encountered.
     * @throws java.io.IOException Thrown if an error was encountered.
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     * @throws java.security.cert.CertificateException Thrown if an error was encountered.
     */
    private KeyStore getKeyStore(String keyStoreFilename, String password)  throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        FileInputStream in = null;
        
        if (OS.isMacOS) {
            in = new FileInputStream(new File(keyStoreFilename).getCanonicalPath());
        } else {
            in = new FileInputStream(keyStoreFilename);
        }
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return keyStore;
    }
    
    /**
     * Returns the synchronous DESede key.
     * 
     * @param keyStoreFilename
     * @param keyStorePassword
     * @param keyAlias
     * @param keyPassword
     * @return
     * @throws java.security.KeyStoreException Thrown if an error was encountered.
     * @throws java.io.FileNotFoundException Thrown if an error was encountered.
     * @throws java.io.IOException Thrown if an error was encountered.
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     * @throws java.security.cert.CertificateException Thrown if an error was encountered.
     * @throws java.security.UnrecoverableKeyException Thrown if an error was encountered.
     */
    public Key getSynchronousKey(String keyStoreFilename, String keyStorePassword, String keyAlias, String keyPassword) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException { 
        Key synchronousKey = this.synchronousKey;
        if (synchronousKey == null) {
            synchronized (securityLock) {
                synchronousKey = this.synchronousKey;
                if (synchronousKey == null) {
                    KeyStore keyStore = getKeyStore(keyStoreFilename, keyStorePassword);
                    this.synchronousKey = synchronousKey = keyStore.getKey(keyAlias, keyPassword.toCharArray());
                }
            }
        }
        return synchronousKey;
    }
    
    /**
     * Encrypts a byte[] using DESede .
     * 
     * @param key The key to encrypt with.
     * @param encoded The data to encrypt.
     * @throws NoSuchAlgorithmException Thrown if an error occurs.
     * @throws InvalidKeyException Thrown if an error occurs.
     * @throws IllegalBlockSizeException Thrown if an error occurs.
     * @throws NoSuchPaddingException Thrown if an error occurs.
     * @throws BadPaddingException Thrown if an error occurs.
     */
    public static byte[] encrypt(Key key, byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(SYNCHRONOUS_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(encoded);

    }

    /**
     * Decrypts a byte[] using DESede .
     * 
     * @param key The key to decrypt with.
     * @param encoded The data to decrypt.
     * @throws NoSuchAlgorithmException Thrown if an error occurs.
     * @throws InvalidKeyException Thrown if an error occurs.
     * @throws IllegalBlockSizeException Thrown if an error occurs.
     * @throws NoSuchPaddingException Thrown if an error occurs.
     * @throws BadPaddingException Thrown if an error occurs.
     */
    public static byte[] decrypt(Key key, byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(SYNCHRONOUS_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encoded);
    }

    /**
     * Encrypts a byte[] using RSA .
     * 
     * @param key The key to encrypt with.
     * @param encoded The data to encrypt.
     * @throws NoSuchAlgorithmException Thrown if an error occurs.
     * @throws InvalidKeyException Thrown if an error occurs.
     * @throws IllegalBlockSizeException Thrown if an error occurs.
     * @throws NoSuchPaddingException Thrown if an error occurs.
     * @throws BadPaddingException Thrown if an error occurs.
     */    
    public static byte[] encrypt(java.security.PublicKey key, byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(ASYNCHRONOUS_ALGORITHM_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(encoded);
    }

    /**
     * Decrypts a byte[] using RSA .
     * 
     * @param encoded The data to decrypt.
     * @throws NoSuchAlgorithmException Thrown if an error occurs.
     * @throws InvalidKeyException Thrown if an error occurs.
     * @throws IllegalBlockSizeException Thrown if an error occurs.
     * @throws NoSuchPaddingException Thrown if an error occurs.
     * @throws BadPaddingException Thrown if an error occurs.
     */
    public byte[] decrypt(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException, IllegalBlockSizeException, NoSuchPaddingException,
            BadPaddingException {
        Cipher cipher = Cipher.getInstance(ASYNCHRONOUS_ALGORITHM_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return cipher.doFinal(encoded);
    }
        
    /**
     * Return a salt using SHA1PRNG
     * 
     * @return A salt using SHA1PRNG
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     */
    public static byte[] getSalt() throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // Create array for SALT_BYTES_SIZE bytes of salt
        byte[] salt = new byte[SALT_BYTES_SIZE];
        // Get a random salt
        random.nextBytes(salt);
        return salt;
    }
    
    /**
     * Returns a SHA-1 hash
     * 
     * @param password
     * @param salt
     * @return
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     * @throws java.io.UnsupportedEncodingException Thrown if an error was encountered.
     */
    public static byte[] getHash(String password, byte[] salt) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return getHash(HASH_DEFAULT_ITERATIONS, password, salt);
    }

    /**
     * Returns a SHA-1 hash
     * 
     * @param iterations
     * @param password
     * @param salt
     * @return
     * @throws java.security.NoSuchAlgorithmException Thrown if an error was encountered.
     * @throws java.io.UnsupportedEncodingException Thrown if an error was encountered.
     */
    public static byte[] getHash(int iterations, String password, byte[] salt) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.reset();
        digest.update(salt);
        byte[] input = digest.digest(password.getBytes("UTF-8"));
        for (int i = 0; i < iterations; i++) {
            digest.reset();
            input = digest.digest(input);
        }
        return input;
    }
    
}
