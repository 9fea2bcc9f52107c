/*
 * Holds a process-wide RSA key pair, made when getInstance first builds the singleton. The pair
 * signs a host address's UTF-8 bytes and decrypts data sent to this process. verifySignature
 * checks a peer's signature over the same host string with a public key the caller supplies. A
 * Triple-DES key is loaded once through a native key store from a file under the app home
 * directory and cached for later calls. Static helpers then encrypt and decrypt with that key or
 * with an RSA public key.
 */
package com.selnoto.net;

import com.codename1.io.FileSystemStorage;
import com.codename1.system.NativeLookup;
import com.selnoto.one.KeyStore;
import com.selnoto.touchscreen.Storage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javabc.BigInteger;
import javabc.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedAsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public class Security {
    
    public static class KeyStoreManagerException extends Exception {

        public KeyStoreManagerException(String message) {
            super(message);
        }
        
    }
    
    public interface KeyStoreManager {
        boolean isAuthenticated(); 
        void setKeyStoreManagerPassword(String password);
        String getKeyStorePassword() throws KeyStoreManagerException;
        String getKeyAlias() throws KeyStoreManagerException;
        String getKeyPassword() throws KeyStoreManagerException;
        String getKeyStoreFilename();
    }
    
    
    /**
     * verifySignature below calls only isTrustedHostName, and passing null in place of an
     * implementation skips the host check entirely.
     */
    public interface TrustedHostNames {
        boolean isTrustedHostName(String hostAddress);
        boolean verifySignature();

    }
    
    /**
     * Built lazily by getInstance, which synchronizes on the class rather than on securityLock.
     */
    private static volatile Security security = null;
    /**
     * Guards only the one-time load of synchronousKey.
     */
    private static final Object securityLock = new Object(); 
    
    /**
     * Looked up once when the class loads; getSynchronousKey checks isSupported before using it.
     */
    private static final KeyStore keyStore  = NativeLookup.create(KeyStore.class);
    
    protected static final String SYNCHRONOUS_TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    
    protected static final String ASYNCHRONOUS_ALGORITHM = "RSA";
    protected static final int ASYNCHRONOUS_KEY_SIZE = 2048;
    protected static final String ASYNCHRONOUS_ALGORITHM_CIPHER = ASYNCHRONOUS_ALGORITHM + "/ECB/PKCS1Padding";
    protected static final String SIGNATURE_ALGORITHM = "MD5withRSA";
    
    protected static final String KEY_STORE_TYPE = "jceks";
    
    protected static final int SALT_BYTES_SIZE = 8;
    protected static final int HASH_DEFAULT_ITERATIONS = 1000;    
    
    
    public static final String SYNCHRONOUS_KEY_ALIAS_PREFIX = "selnotoKey";
    
    
    
    /**
     * Nothing here stores the pair, so each new singleton starts with a freshly generated key.
     */
    protected AsymmetricCipherKeyPair keyPair = null;
    
    
    /**
     * Volatile so the unlocked first read in getSynchronousKey sees a fully built value.
     */
    protected volatile DESedeParameters synchronousKey = null;
    
    
    
    

    private Security() {
        RSAKeyPairGenerator keyGen = new RSAKeyPairGenerator();
        BigInteger publicExponent = BigInteger.valueOf( 0x10001 );
        // Public exponent 0x10001 (65537), a 2048-bit modulus and prime certainty 12; generation
        // runs here, so the first getInstance call bears its cost.
        RSAKeyGenerationParameters p = new RSAKeyGenerationParameters(publicExponent, new SecureRandom(), ASYNCHRONOUS_KEY_SIZE, 12);
        keyGen.init( p );
        keyPair = keyGen.generateKeyPair();
    }
    
    public RSAKeyParameters getPublicKey() {
        return (RSAKeyParameters)keyPair.getPublic();
    }
    
    /**
     * Decodes a DER-encoded SubjectPublicKeyInfo structure into key parameters.
     */
    public AsymmetricKeyParameter generatePublicKey(byte[] encoded) throws IOException {
        return PublicKeyFactory.createKey(encoded);
    }
    
    /**
     * The false flag marks the parameters as a public key.
     */
    public RSAKeyParameters generatePublicKey(BigInteger modulus, BigInteger exponent) throws IOException {
        return new RSAKeyParameters(false, modulus, exponent);
    }
    
    
    /**
     * Signs with this instance's private key; a peer checks the result with verifySignature,
     * passing the same host string and this instance's public key.
     */
    public byte[] getSignature(String hostAddress) throws Exception {
        RSADigestSigner signer = new RSADigestSigner(new MD5Digest());
        byte[] data = getSignatureData(hostAddress);
        signer.init(true, keyPair.getPrivate());
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    
    
    public boolean verifySignature(byte[] sig, CipherParameters publicKey, String hostAddress, TrustedHostNames trustedHostNames) throws Exception {
        boolean verified = false;
        // An untrusted host returns false without checking the signature.
        if(trustedHostNames == null || trustedHostNames.isTrustedHostName(hostAddress)) {
            RSADigestSigner signer = new RSADigestSigner(new MD5Digest());
            byte[] data = getSignatureData(hostAddress);
            signer.init(false, publicKey);
            signer.update(data, 0, data.length);
            verified = signer.verifySignature(sig);
        }
        return verified;
    }
    
    private byte[] getSignatureData(String hostAddress) throws UnsupportedEncodingException {
        return hostAddress.getBytes("UTF8");
    }

    public DESedeParameters getSynchronousKey(String keyStoreFilename, String keyStorePassword, String keyAlias, String keyPassword) throws Exception {        
        // Reads the volatile once; the second read inside the lock catches a key loaded by another
        // thread while this one waited.
        DESedeParameters synchronousKey = this.synchronousKey;
        if(synchronousKey == null) {
            synchronized(securityLock) {
                synchronousKey = this.synchronousKey;
                if(synchronousKey == null) {
                    FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                    byte[] key = null;        
                    if(keyStore.isSupported()) {
                        key = keyStore.getSynchronousKey(Storage.getNativePath(fileSystemStorage.getAppHomePath() + keyStoreFilename), keyStorePassword, keyAlias, keyPassword);
                    }
                    // Also reached when the key store is unsupported, since key then stays null.
                    if(key == null) {
                        throw new Exception("Key not found!!!");
                    }
                    // Once cached, the key is returned on every later call and the arguments of
                    // those calls are ignored.
                    this.synchronousKey = synchronousKey = new DESedeParameters(key);
                }
            }
        }
        return synchronousKey;
    }
    
    /**
     * The output is sized for PKCS7 padding on 8-byte blocks: 10 bytes of input give 16, and 16
     * give 24. Padding fills the buffer exactly, so the whole array is returned.
     */
    public static byte[] encrypt(DESedeParameters key, byte[] data) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new DESedeEngine());
        cipher.init(true, key);        
        byte[] out = new byte[cipher.getOutputSize(data.length)]; 
        int outLength = cipher.processBytes(data, 0, data.length, out, 0);
        cipher.doFinal(out, outLength);
        return out;                
    }    
    
    /**
     * getOutputSize gives an upper bound, and the padding removed by doFinal shortens the
     * plaintext. Trimming by the counted length turns 16 ciphertext bytes back into the original
     * 10. Corrupt padding makes doFinal throw.
     */
    public static byte[] decrypt(DESedeParameters key, byte[] data) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new DESedeEngine());        
        cipher.init(false, key);
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int outLength = cipher.processBytes(data, 0, data.length, out, 0); 
        outLength += cipher.doFinal(out, outLength);
        byte[] result = new byte[outLength];
        System.arraycopy(out, 0, result, 0, outLength);
        return result;        
    }
    
    
    /**
     * The whole input is buffered and processed as a single RSA block in doFinal, so it must fit
     * within one block for the key's modulus.
     */
    public static byte[] encrypt(RSAKeyParameters publicKey, byte[] data) throws Exception {
        BufferedAsymmetricBlockCipher cipher = new BufferedAsymmetricBlockCipher(new RSAEngine());        
        cipher.init(true, publicKey);
        cipher.processBytes(data, 0, data.length);
        return cipher.doFinal();
    }
    
    /**
     * Reverses the static RSA encrypt only when the sender used this instance's getPublicKey.
     */
    public byte[] decrypt(byte[] data) throws Exception {
        BufferedAsymmetricBlockCipher cipher = new BufferedAsymmetricBlockCipher(new RSAEngine());        
        cipher.init(false, keyPair.getPrivate());
        cipher.processBytes(data, 0, data.length);
        return cipher.doFinal();        
    }
    
    /**
     * Each call returns eight new random bytes.
     */
    public static byte[] getSalt() throws Exception {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[SALT_BYTES_SIZE];
        random.nextBytes(salt);
        return salt;        
    }
    
    
    public static synchronized Security getInstance() {
        if(security == null) {
            security = new Security();
        }
        return security;
    }

    
    

}
