/*
 * Lists the keys a gift load request sends, starting with the amount and the card number, and
 * every listed key is required. Message.write takes the order from getFields and, for each key
 * that has no value, asks isRequired whether to throw ProtocolException, so a key left out of
 * order is neither sent nor checked. All three vectors are static, filled once when the class
 * loads and shared across instances.
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class LoadGift implements MetaData {
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    /**
     * Never filled, so getFieldCount returns 0 and isSeparated returns false for any field.
     */
    private static Vector separated = new Vector();

    static {
        // TOTAL is added first, so the amount pair is the first pair in the string Message.write
        // produces.
        order.addElement(Fields.TOTAL);
        order.addElement(Fields.CARD_HOLDER_CARD_NUMBER);
        order.addElement(Fields.MERCHANT_APPL);
        order.addElement(Fields.TRANSACTION_TYPE);
        order.addElement(Fields.TRANSACTION_SEQUENCE);
        order.addElement(Fields.BATCH_NUMBER);
        order.addElement(Fields.MERCHANT_NUMBER);
        order.addElement(Fields.MERCHANT_NAME);
        order.addElement(Fields.TERMINAL_ID);
        order.addElement(Fields.LOCATION_ID);
        order.addElement(Fields.USER_ID);
        order.addElement(Fields.TERMINAL_PASSWORD);
        order.addElement(Fields.TERMINAL_TYPE);
        order.addElement(Fields.TERMINAL_VENDOR);
        order.addElement(Fields.TRANSACTION_MODE);
        
        required.addElement(Fields.TOTAL);
        required.addElement(Fields.CARD_HOLDER_CARD_NUMBER);
        required.addElement(Fields.MERCHANT_APPL);
        required.addElement(Fields.TRANSACTION_TYPE);
        required.addElement(Fields.TRANSACTION_SEQUENCE);
        required.addElement(Fields.BATCH_NUMBER);
        required.addElement(Fields.MERCHANT_NUMBER);
        required.addElement(Fields.MERCHANT_NAME);
        required.addElement(Fields.TERMINAL_ID);
        required.addElement(Fields.LOCATION_ID);
        required.addElement(Fields.USER_ID);
        required.addElement(Fields.TERMINAL_PASSWORD);
        required.addElement(Fields.TERMINAL_TYPE);
        required.addElement(Fields.TERMINAL_VENDOR);
        required.addElement(Fields.TRANSACTION_MODE);
    }
    
    public String getTransactionCode() {
        return "N";
    }

    /**
     * Precision is 0 for every field, TOTAL included.
     */
    public int getPrecision(String field) {
        return 0;        
    }

    public int getFieldCount() {
        return separated.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }


    public boolean isRequired(String field) {
        return required.contains(field);
    }


    public boolean isSeparated(String field) {
        return separated.contains(field);
    }

    public String getName() {
        return "Load Gift";
    }
}
