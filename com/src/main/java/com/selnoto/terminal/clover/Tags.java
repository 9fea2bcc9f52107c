/*
 * Shared string constants, grouped by use: transaction operation names, field keys, tender
 * categories, card brand codes, card entry modes and a response key. Declared in an interface, so
 * the fields are implicitly public, static and final, and any implementing class can use them
 * without qualification.
 */
package com.selnoto.terminal.clover;

public interface Tags {
    
    /**
     * Operation names are capitalized words, with no separator inside TipAdjust.
     */
    public static final String SALE = "Sale";
    public static final String RETURN = "Return";
    public static final String VOID = "Void";
    public static final String AUTH = "Auth";
    public static final String CAPTURE = "Capture";
    public static final String TIP_ADJUST = "TipAdjust";
    public static final String SETTLE = "Settle";
    public static final String ACTIVATE = "Activate";
    public static final String REDEEM = "Redeem";
    public static final String RELOAD = "Reload";
    public static final String INQUIRE = "Inquire";
    public static final String DEACTIVATE = "Deactivate";
    public static final String REISSUE = "Reissue";
    
    /**
     * camelCase keys. These differ in case from the operation names above, so a comparison that
     * must match exactly has to keep the case as written.
     */
    public static final String ID = "id";
    public static final String TRANSACTION_NO = "transactionNo";
    public static final String AUTH_CODE = "authCode";
    public static final String CARD_TYPE = "cardType";
    public static final String CARDHOLDER_NAME = "cardholderName";
    public static final String AMOUNT = "amount";
    public static final String TIP_AMOUNT = "tipAmount";    
    public static final String END_BALANCE = "endBalance";

    public static final String ENTRY_TYPE = "entryType";
    public static final String FIRST_6 = "first6";
    public static final String LAST_4 = "last4";
    /**
     * These two constant names do not follow the pattern of their values: each value is the full
     * word, applicationLabel or applicationIdentifier.
     */
    public static final String EXTRA_APPLAB = "applicationLabel";
    public static final String EXTRA_AID = "applicationIdentifier";
    
    public static final String CREDIT = "Credit";
    public static final String DEBIT = "Debit";
    public static final String CHECK = "Check";
    public static final String GIFT = "Gift";
    public static final String LOYALTY = "Loyalty";

    /**
     * Brand codes are upper case, and some values differ from the constant names, such as
     * MASTERCARD holding MC and DINERSCLUB holding DINERS_CLUB. Compare against the constant, not
     * the spelled-out name.
     */
    public static final String VISA = "VISA";
    public static final String MASTERCARD = "MC";
    public static final String AMEX = "AMEX";
    public static final String DISCOVER = "DISCOVER";
    public static final String DINERSCLUB = "DINERS_CLUB";
    public static final String JCB = "JCB";
    public static final String ENROUTE = "ENROUTE";
    public static final String EBT = "EBT";
    public static final String OTHER = "OTHER";

    /**
     * Entry-mode values also differ from their names: SWIPE is SWIPED, CHIP is EMV_CONTACT, and
     * CHIP_CONTACTLESS is EMV_CONTACTLESS.
     */
    public static final String MANUAL = "MANUAL";
    public static final String SWIPE = "SWIPED";
    public static final String CHIP = "EMV_CONTACT";
    public static final String CONTACTLESS = "CONTACTLESS";
    public static final String CHIP_CONTACTLESS = "EMV_CONTACTLESS";
    
    public static final String RESPONSE = "response";

}
