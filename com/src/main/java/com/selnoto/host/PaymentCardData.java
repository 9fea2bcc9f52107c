package com.selnoto.host;

import com.codename1.util.Base64;
import com.selnoto.db.MappingFactory;
import com.selnoto.device.CardData;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.MagneticReader;
import com.selnoto.touchscreen.Payment;

import java.util.Map;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * <b>PaymentCardData</b> is an {@link Mappable} representation of a 
 * {@link com.selnoto.device.CardData} which can be saved to the database, transmitted 
 * to client, etc...
 */
public class PaymentCardData extends CardData {
    protected String number;
    protected String expDate;
    protected String maskedNumber;
    protected String name;
    protected long subTotal;
    protected long tip;
    protected long tax;
    protected String approval;
    protected String cardSecurityCode;
    protected String cardSecurityCodePresence;
    protected String refNumber;
    protected String origRefNumber;
    protected String avsData;

    public PaymentCardData() {
    }
    
    /**
     * Creates a PaymentCardData object from a MagneticCard
     * 
     * @param magneticCard A MagneticCard to be converted
     * @throws Exception 
     */
    public PaymentCardData(MagneticCard magneticCard) throws Exception {
        this(null, magneticCard);
    }
    
    /**
     * Creates a PaymentCardData object from a MagneticReader which will
     * immediately be read.
     * 
     * @param reader A MagneticReader to be read
     * @throws Exception 
     */
    public PaymentCardData(MagneticReader reader) throws Exception {
        super(reader);
    }
    
    /**
     * Creates a PaymentCardData object from a MagneticCard
     * 
     * @param publicKey The public key used to encrypt the card data.  If null
     * cards will not be encrypted.
     * @param magneticCard A MagneticCard to be converted
     * @throws Exception 
     */
    public PaymentCardData(RSAKeyParameters publicKey, MagneticCard magneticCard) throws Exception {
        super(publicKey, magneticCard);
        if(magneticCard.getAccountNumber() != null) {
            String accountNumber = magneticCard.getAccountNumber();
            setNumber(Base64.encode(publicKey == null ? accountNumber.getBytes() : com.selnoto.net.Security.encrypt(publicKey, accountNumber.getBytes())));            
            setMaskedNumber(Payment.maskNumber(accountNumber));
        }
        if(magneticCard.getExpirationDateMMYY() != null) {
            setExpDate(Base64.encode(publicKey == null ? magneticCard.getExpirationDateMMYY().getBytes() : com.selnoto.net.Security.encrypt(publicKey, magneticCard.getExpirationDateMMYY().getBytes())));
        }
        if(magneticCard.getFormattedName() != null) {
            setName(magneticCard.getFormattedName());
        }
    }
    
    /**
     * Creates a PaymentCardData object from a track2 string
     * 
     * @param publicKey The public key used to encrypt the card data.  If null
     * cards will not be encrypted.
     * @param track2 A track2 string to be encrypted
     * @throws Exception 
     */
    public PaymentCardData(RSAKeyParameters publicKey, String track2) throws Exception {
        setTrack2(Base64.encode(publicKey == null ? track2.getBytes() : com.selnoto.net.Security.encrypt(publicKey, track2.getBytes())));
        if(track2.startsWith(";") && track2.endsWith("?")) {
            String accountNumber = track2.substring(1, track2.length() - 1);
            setNumber(Base64.encode(publicKey == null ? accountNumber.getBytes() : com.selnoto.net.Security.encrypt(publicKey, accountNumber.getBytes())));
            setMaskedNumber(Payment.maskNumber(accountNumber));
        }
    }
    
    /**
     * Sets encrypted card number and the masked number
     * 
     * @param publicKey The public key used to encrypt the card data.  If null
     * cards will not be encrypted.
     * @param number
     * @throws Exception 
     */
    public void setNumber(RSAKeyParameters publicKey, String number) throws Exception {
        setNumber(Base64.encode(publicKey == null ? number.getBytes() : com.selnoto.net.Security.encrypt(publicKey, number.getBytes())));
        setMaskedNumber(Payment.maskNumber(number));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setNumber(factory.getString(map, "number"));
        setExpDate(factory.getString(map, "expDate"));
        setMaskedNumber(factory.getString(map, "maskedNumber"));
        setName(factory.getString(map, "name"));       
        setSubTotal(factory.getLong(map, "subTotal"));       
        setTip(factory.getLong(map, "tip"));       
        setTax(factory.getLong(map, "tax"));       
        setApproval(factory.getString(map, "approval")); 
        setCardSecurityCode(factory.getString(map, "cardSecurityCode"));
        setCardSecurityCodePresence(factory.getString(map, "cardSecurityCodePresence"));
        setRefNumber(factory.getString(map, "refNumber"));
        setOrigRefNumber(factory.getString(map, "origRefNumber"));
        setAvsData(factory.getString(map, "avsData"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "number", getNumber());
        factory.put(map, "expDate", getExpDate());
        factory.put(map, "maskedNumber", getMaskedNumber());
        factory.put(map, "name", getName());
        factory.put(map, "subTotal", getSubTotal());
        factory.put(map, "tip", getTip());
        factory.put(map, "tax", getTax());
        factory.put(map, "approval", getApproval());
        if(!forStorage) {
            factory.put(map, "cardSecurityCode", getCardSecurityCode());
        }
        factory.put(map, "cardSecurityCodePresence", getCardSecurityCodePresence());
        factory.put(map, "refNumber", getRefNumber());
        factory.put(map, "origRefNumber", getOrigRefNumber());
        factory.put(map, "avsData", getAvsData());
        return map;
    }
    
     /**
     * @return the number
     */
    public String getNumber() {
        return number;
    }

    /**
     * @param number the number to set
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * @return the expDate
     */
    public String getExpDate() {
        return expDate;
    }

    /**
     * @param expDate the expDate to set
     */
    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    /**
     * @return the maskedNumber
     */
    public String getMaskedNumber() {
        return maskedNumber;
    }

    /**
     * @param maskedNumber the maskedNumber to set
     */
    public void setMaskedNumber(String maskedNumber) {
        this.maskedNumber = maskedNumber;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param formattedName the name to set
     */
    public void setName(String formattedName) {
        this.name = formattedName;
    }

    /**
     * @return the subTotal
     */
    public long getSubTotal() {
        return subTotal;
    }

    /**
     * @param subTotal the subTotal to set
     */
    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    /**
     * @return the tip
     */
    public long getTip() {
        return tip;
    }

    /**
     * @param tip the tip to set
     */
    public void setTip(long tip) {
        this.tip = tip;
    }
    
    /**
     * @return the tax
     */
    public long getTax() {
        return tax;
    }

    /**
     * @param tax the tax to set
     */
    public void setTax(long tax) {
        this.tax = tax;
    }
    
    /**
     * @return the approval
     */
    public String getApproval() {
        return approval;
    }

    /**
     * @param approval the approval to set
     */
    public void setApproval(String approval) {
        this.approval = approval;
    }
    
    public String getCardSecurityCode() {
        return cardSecurityCode;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
    }

    public String getCardSecurityCodePresence() {
        return cardSecurityCodePresence;
    }

    public void setCardSecurityCodePresence(String cardSecurityCodePresence) {
        this.cardSecurityCodePresence = cardSecurityCodePresence;
    }

    /**
     * @return the refNumber
     */
    public String getRefNumber() {
        return refNumber;
    }

    /**
     * @param refNumber the refNumber to set
     */
    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    /**
     * @return the origRefNumber
     */
    public String getOrigRefNumber() {
        return origRefNumber;
    }

    /**
     * @param origRefNumber the origRefNumber to set
     */
    public void setOrigRefNumber(String origRefNumber) {
        this.origRefNumber = origRefNumber;
    }
    
    /**
     * @return the avsData
     */
    public String getAvsData() {
        return avsData;
    }

    /**
     * @param avsData the avsData to set
     */
    public void setAvsData(String avsData) {
        this.avsData = avsData;
    }
}
