package com.selnoto.host;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.io.IOException;
import java.util.Map;

import javabc.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * <b>PublicKey</b> is an {@link Mappable} representation of an RSA public
 * key.
 */
public class PublicKey extends MappableAdapter {
    protected String modulus;
    protected String exponent;
    
    public PublicKey() {
    }
    
    /**
     * Creates a PublicKey from the Base64 encoded modulus and exponent of the
     * supplied key.
     * 
     * @param publicKey The RSA public key.
     */
    public PublicKey(RSAKeyParameters publicKey) {
        modulus = Base64.encode(publicKey.getModulus().toByteArray());
        exponent = Base64.encode(publicKey.getExponent().toByteArray());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setModulus(factory.getString(map, "modulus"));
        setExponent(factory.getString(map, "exponent"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "modulus", getModulus());
        factory.put(map, "exponent", getExponent());
        return map;
    }
    
    /**
     * Returns the generated RSA public key parameters
     * 
     * @return The generated RSA public key parameters
     * @throws IOException 
     */
    public RSAKeyParameters getPublicKey() throws IOException {
        com.selnoto.net.Security security = com.selnoto.net.Security.getInstance();
        return security.generatePublicKey(new BigInteger(Base64.decode(getModulus().getBytes())), new BigInteger(Base64.decode(getExponent().getBytes())));
    }

    /**
     * @return the modulus
     */
    public String getModulus() {
        return modulus;
    }

    /**
     * @param modulus the modulus to set
     */
    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    /**
     * @return the exponent
     */
    public String getExponent() {
        return exponent;
    }

    /**
     * @param exponent the exponent to set
     */
    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
}
