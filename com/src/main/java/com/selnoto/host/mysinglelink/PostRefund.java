/*
 * Lays out a refund request: amount, authorization number and card number come first, then the
 * merchant, batch and terminal keys, and all sixteen keys are required. Message.write emits them
 * in getFields order and throws ProtocolException at the first key with no value, so a refund
 * cannot be written without an AUTH_NUMBER. The static vectors are filled once when the class
 * loads.
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PostRefund implements MetaData {
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    /**
     * Stays empty: getFieldCount is 0 and isSeparated is false for every field.
     */
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.TOTAL);
        // AUTH_NUMBER is the same key Response.read fills from the "Authorization:" digits of a
        // reply, so a value read from a reply can be copied into this request under that key
        // without renaming it.
        order.addElement(Fields.AUTH_NUMBER);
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
        required.addElement(Fields.AUTH_NUMBER);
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
        return "R";
    }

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
        return "Post Refund";
    }
}
