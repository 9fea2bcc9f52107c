package com.selnoto.host.agora;

import com.codename1.util.regex.StringReader;

import java.util.Map;

/**
 * Folio read from a JSON response. Its keys are capitalised (FolioId, GuestName), unlike the
 * camelCase keys FolioPosting sends.
 */
public class Folio {
    protected String folioId, guestName, balance, chargeLimit, currencytCode;

    public void read(String json) throws Exception {
        // The parser from ObjectMapperProvider has boolean and long handling turned off, and every
        // field here is read through getString.
        Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(json));
        read(map);
    }

    public void read(Map map) throws Exception {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
        setFolioId(mappingFactory.getString(map, "FolioId"));
        setGuestName(mappingFactory.getString(map, "GuestName"));
        setBalance(mappingFactory.getString(map, "Balance"));
        setChargeLimit(mappingFactory.getString(map, "ChargeLimit"));
        // The map key is CurrencyCode even though the field and setter are spelled currencytCode.
        setCurrencytCode(mappingFactory.getString(map, "CurrencyCode"));
    }

    /**
     * @return the folioId
     */
    public String getFolioId() {
        return folioId;
    }

    /**
     * @param folioId the folioId to set
     */
    public void setFolioId(String folioId) {
        this.folioId = folioId;
    }

    /**
     * @return the guestName
     */
    public String getGuestName() {
        return guestName;
    }

    /**
     * @param guestName the guestName to set
     */
    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    /**
     * @return the balance
     */
    public String getBalance() {
        return balance;
    }

    /**
     * @param balance the balance to set
     */
    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * @return the chargeLimit
     */
    public String getChargeLimit() {
        return chargeLimit;
    }

    /**
     * @param chargeLimit the chargeLimit to set
     */
    public void setChargeLimit(String chargeLimit) {
        this.chargeLimit = chargeLimit;
    }

    /**
     * @return the currencytCode
     */
    public String getCurrencytCode() {
        return currencytCode;
    }

    /**
     * @param currencytCode the currencytCode to set
     */
    public void setCurrencytCode(String currencytCode) {
        this.currencytCode = currencytCode;
    }
}
