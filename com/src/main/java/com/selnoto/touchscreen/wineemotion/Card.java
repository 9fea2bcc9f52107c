/*
 * Holds one card record as text and converts it to and from a map. read lets the superclass take
 * its keys first, then copies each of this class's keys through mappingFactory.getString into the
 * matching setter. write does the reverse, adding each getter's value with mappingFactory.put to
 * the map the superclass returned. The fields are the only shared state, and getCardNumber derives
 * its result from three of them on each call.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * One card record held entirely as text. Numeric-looking values such as deposit, value or
 * pinsCount stay strings and must be parsed before any arithmetic.
 */
public class Card extends MappableAdapter {

    /**
     * The type codes are strings, not ints, so compare them with equals, as in "3".equals(x),
     * never with ==.
     */
    public static final String CARD_TYPE_UNDEFINED = "0";
    /**
     * No method of this class compares a field with these codes, and every setter accepts any
     * string, so a card can hold a value outside "0" to "8" and callers must do any matching
     * themselves.
     */
    public static final String CARD_TYPE_UNFORMATTED = "1";
    public static final String CARD_TYPE_USER = "2";
    public static final String CARD_TYPE_LOYALTY = "3";
    public static final String CARD_TYPE_VIP = "4";
    public static final String CARD_TYPE_RESTAURANT = "5";
    public static final String CARD_TYPE_TECHNICAL = "6";
    public static final String CARD_TYPE_SERVICE = "7";
    public static final String CARD_TYPE_UNUSABLE = "8";

    /**
     * codeFirst, codeSecond and storeId together make up the string returned by getCardNumber.
     */
    protected String codeFirst;
    protected String codeSecond;
    protected String deposit;
    protected String errorDescription;
    protected String errorId;
    protected String kind;
    protected String kindExplained;
    protected String lifetime;
    protected String locked;
    protected String maxHours;
    protected String maxWine;
    protected String ownerName;
    protected String ownerId;
    protected String ownerStoreId;
    protected String pinsCount;
    protected String recharge;
    protected String restaurantTable;
    /**
     * storeId, not ownerStoreId, is the third part of getCardNumber, so changing ownerStoreId
     * leaves the card number as it was.
     */
    protected String storeId;
    protected String value;

    /**
     * Every listed field is overwritten on each read. The nested objects elsewhere in this package
     * work differently: they are set only when their key is present.
     */
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // The superclass reads first; if it throws, none of this class's fields are touched and
        // they keep their previous values.
        super.read(mappingFactory, map);
        // Each value goes through its setter rather than straight into the field, so a subclass
        // that overrides a setter sees every value read.
        setCodeFirst(mappingFactory.getString(map, "codeFirst"));
        setCodeSecond(mappingFactory.getString(map, "codeSecond"));
        setDeposit(mappingFactory.getString(map, "deposit"));
        setErrorDescription(mappingFactory.getString(map, "errorDescription"));
        setErrorId(mappingFactory.getString(map, "errorId"));
        setKind(mappingFactory.getString(map, "kind"));
        setKindExplained(mappingFactory.getString(map, "kindExplained"));
        setLifetime(mappingFactory.getString(map, "lifetime"));
        setLocked(mappingFactory.getString(map, "locked"));
        setMaxHours(mappingFactory.getString(map, "maxHours"));
        setMaxWine(mappingFactory.getString(map, "maxWine"));
        setOwnerName(mappingFactory.getString(map, "ownerName"));
        setOwnerId(mappingFactory.getString(map, "ownerId"));
        setOwnerStoreId(mappingFactory.getString(map, "ownerStoreId"));
        setPinsCount(mappingFactory.getString(map, "pinsCount"));
        setRecharge(mappingFactory.getString(map, "recharge"));
        setRestaurantTable(mappingFactory.getString(map, "restaurantTable"));
        setStoreId(mappingFactory.getString(map, "storeId"));
        // If getString throws partway through, the fields before that key are already replaced
        // while later ones, ending with this one, keep their earlier contents.
        setValue(mappingFactory.getString(map, "value"));
    }

    /**
     * Writes the same keys read accepts, each through mappingFactory.put, whether the value is
     * null or not. A key added to one method needs adding to the other.
     */
    public Map write(MappingFactory mappingFactory, boolean complete) {
        // The complete flag only goes on to the superclass; this class writes the same nineteen
        // keys whether it is true or false.
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "codeFirst", getCodeFirst());
        mappingFactory.put(map, "codeSecond", getCodeSecond());
        mappingFactory.put(map, "deposit", getDeposit());
        mappingFactory.put(map, "errorDescription", getErrorDescription());
        mappingFactory.put(map, "errorId", getErrorId());
        mappingFactory.put(map, "kind", getKind());
        mappingFactory.put(map, "kindExplained", getKindExplained());
        mappingFactory.put(map, "lifetime", getLifetime());
        mappingFactory.put(map, "locked", getLocked());
        mappingFactory.put(map, "maxHours", getMaxHours());
        mappingFactory.put(map, "maxWine", getMaxWine());
        mappingFactory.put(map, "ownerName", getOwnerName());
        mappingFactory.put(map, "ownerId", getOwnerId());
        mappingFactory.put(map, "ownerStoreId", getOwnerStoreId());
        mappingFactory.put(map, "pinsCount", getPinsCount());
        mappingFactory.put(map, "recharge", getRecharge());
        mappingFactory.put(map, "restaurantTable", getRestaurantTable());
        mappingFactory.put(map, "storeId", getStoreId());
        mappingFactory.put(map, "value", getValue());
        // The returned map is the one the superclass created, with these keys added; the card
        // number is not among them, so write never sends it and read never restores it.
        return map;
    }

    /**
     * Joins three parts with dashes. For example, codeFirst "12", codeSecond "345" and storeId "7"
     * give "12-345-7". Any null part appears as the text "null", because that is what string
     * concatenation produces.
     */
    public String getCardNumber() {
        // Built anew on each call through the getters, so it follows any later setter call and any
        // subclass override of those three getters.
        return getCodeFirst() + "-" + getCodeSecond() + "-" + getStoreId();
    }

    public String getCodeFirst() {
        return codeFirst;
    }

    /**
     * Accepts any string, including null or one holding a dash, as do the other two parts. With
     * codeFirst "1-2", codeSecond "3" and storeId "4" the card number is "1-2-3-4", which splits
     * back correctly only when no part contains a dash.
     */
    public void setCodeFirst(String codeFirst) {
        this.codeFirst = codeFirst;
    }

    public String getCodeSecond() {
        return codeSecond;
    }

    public void setCodeSecond(String codeSecond) {
        this.codeSecond = codeSecond;
    }

    public String getDeposit() {
        return deposit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getKindExplained() {
        return kindExplained;
    }

    public void setKindExplained(String kindExplained) {
        this.kindExplained = kindExplained;
    }

    public String getLifetime() {
        return lifetime;
    }

    public void setLifetime(String lifetime) {
        this.lifetime = lifetime;
    }

    public String getLocked() {
        return locked;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }

    public String getMaxHours() {
        return maxHours;
    }

    public void setMaxHours(String maxHours) {
        this.maxHours = maxHours;
    }

    public String getMaxWine() {
        return maxWine;
    }

    public void setMaxWine(String maxWine) {
        this.maxWine = maxWine;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerStoreId() {
        return ownerStoreId;
    }

    public void setOwnerStoreId(String ownerStoreId) {
        this.ownerStoreId = ownerStoreId;
    }

    public String getPinsCount() {
        return pinsCount;
    }

    /**
     * Stored as given; Integer.parseInt on it throws NumberFormatException when it is null, empty
     * or, for example, "3.0".
     */
    public void setPinsCount(String pinsCount) {
        this.pinsCount = pinsCount;
    }

    public String getRecharge() {
        return recharge;
    }

    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }

    public String getRestaurantTable() {
        return restaurantTable;
    }

    public void setRestaurantTable(String restaurantTable) {
        this.restaurantTable = restaurantTable;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the reference is stored, so write puts this exact string out under "value" unless
     * another setter call replaces it first.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
