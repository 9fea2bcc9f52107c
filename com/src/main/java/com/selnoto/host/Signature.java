/*
 * Packs this host's identity and a second RSA public key into a record that can be stored and sent
 * as a map. The key constructor signs the local host address with the shared Security instance and
 * Base64-encodes that signature and both keys' modulus and exponent as strings. read and write
 * move those six strings to and from a map under matching keys. getPublicKey and
 * getMasterPublicKey decode the strings back into RSA key parameters.
 */
package com.selnoto.host;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.io.IOException;
import java.util.Map;

import javabc.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Every field is a String, so a map built by write can be turned back into the same values by
 * read.
 */
public class Signature extends MappableAdapter {
    /**
     * The modulus and exponent fields hold Base64 of BigInteger.toByteArray, and the getPublicKey
     * methods decode them into BigIntegers again.
     */
    protected String encoded, publicKeyModulus, publicKeyExponent, hostAddress, 
            masterPublicKeyModulus, masterPublicKeyExponent;

    /**
     * Leaves all fields null for read or the setters to fill; calling getPublicKey or
     * getMasterPublicKey before the key fields are set fails on the null string.
     */
    public Signature() {
    }
    
    /**
     * Throws if the local host or the Security instance cannot supply an address, a signature or a
     * key.
     */
    public Signature(RSAKeyParameters masterPublicKey) throws Exception {
        com.selnoto.ordyximpl.InetAddress host = com.selnoto.ordyximpl.InetAddress.getLocalHost();
        com.selnoto.net.Security security = com.selnoto.net.Security.getInstance();
        // The signature covers exactly the address string stored in hostAddress below, so a
        // checker can verify encoded against hostAddress with the key in publicKeyModulus and
        // publicKeyExponent.
        encoded = Base64.encode(security.getSignature(host.getHostAddress())); 
        // toByteArray gives big-endian two's-complement bytes that may carry a leading zero byte,
        // and new BigInteger on the decoded bytes restores the same positive value.
        publicKeyModulus = Base64.encode(security.getPublicKey().getModulus().toByteArray());
        publicKeyExponent = Base64.encode(security.getPublicKey().getExponent().toByteArray());
        hostAddress = host.getHostAddress();
        
        this.masterPublicKeyModulus = Base64.encode(masterPublicKey.getModulus().toByteArray());
        this.masterPublicKeyExponent = Base64.encode(masterPublicKey.getExponent().toByteArray());
    }

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Runs the superclass first so its own attributes are read before this class adds its six.
        super.read(mappingFactory, map);
        setEncoded(mappingFactory.getString(map, "encoded"));
        setPublicKeyModulus(mappingFactory.getString(map, "publicKeyModulus"));
        setPublicKeyExponent(mappingFactory.getString(map, "publicKeyExponent"));
        setHostAddress(mappingFactory.getString(map, "hostAddress"));
        setMasterPublicKeyModulus(mappingFactory.getString(map, "masterPublicKeyModulus"));
        setMasterPublicKeyExponent(mappingFactory.getString(map, "masterPublicKeyExponent"));
    }

    /**
     * forStorage goes only to the superclass; these six keys are written the same way in both
     * cases.
     */
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        // Uses the map the superclass returns, so its attributes and these keys share one map.
        Map map = super.write(mappingFactory, forStorage);
        mappingFactory.put(map, "encoded", getEncoded());
        mappingFactory.put(map, "publicKeyModulus", getPublicKeyModulus());
        mappingFactory.put(map, "publicKeyExponent", getPublicKeyExponent());
        mappingFactory.put(map, "hostAddress", getHostAddress());
        mappingFactory.put(map, "masterPublicKeyModulus", getMasterPublicKeyModulus());
        mappingFactory.put(map, "masterPublicKeyExponent", getMasterPublicKeyExponent());


        return map;
    }
    
    public RSAKeyParameters getPublicKey() throws IOException {
        com.selnoto.net.Security security = com.selnoto.net.Security.getInstance();
        // Reverses the constructor's encoding: the Base64 text becomes bytes, and then a
        // BigInteger for the modulus and another for the exponent.
        return security.generatePublicKey(new BigInteger(Base64.decode(getPublicKeyModulus().getBytes())), 
                new BigInteger(Base64.decode(getPublicKeyExponent().getBytes())));
    }

    /**
     * Same decoding as getPublicKey, applied to the master key fields.
     */
    public RSAKeyParameters getMasterPublicKey() throws IOException {
        com.selnoto.net.Security security = com.selnoto.net.Security.getInstance();
        return security.generatePublicKey(new BigInteger(Base64.decode(getMasterPublicKeyModulus().getBytes())), 
                new BigInteger(Base64.decode(getMasterPublicKeyExponent().getBytes())));
    }
    
    public String getEncoded() {
        return encoded;
    }

    public void setEncoded(String encoded) {
        this.encoded = encoded;
    }

    public String getPublicKeyModulus() {
        return publicKeyModulus;
    }

    public void setPublicKeyModulus(String publicKeyModulus) {
        this.publicKeyModulus = publicKeyModulus;
    }

    public String getPublicKeyExponent() {
        return publicKeyExponent;
    }

    public void setPublicKeyExponent(String publicKeyExponent) {
        this.publicKeyExponent = publicKeyExponent;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * @return the masterPublicKeyModulus
     */
    public String getMasterPublicKeyModulus() {
        return masterPublicKeyModulus;
    }

    /**
     * @param masterPublicKeyModulus the masterPublicKeyModulus to set
     */
    public void setMasterPublicKeyModulus(String masterPublicKeyModulus) {
        this.masterPublicKeyModulus = masterPublicKeyModulus;
    }

    /**
     * @return the masterPublicKeyExponent
     */
    public String getMasterPublicKeyExponent() {
        return masterPublicKeyExponent;
    }

    /**
     * @param masterPublicKeyExponent the masterPublicKeyExponent to set
     */
    public void setMasterPublicKeyExponent(String masterPublicKeyExponent) {
        this.masterPublicKeyExponent = masterPublicKeyExponent;
    }
}
