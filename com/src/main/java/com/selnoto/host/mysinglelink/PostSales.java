/*
 * Lays out a sale request, matching LoadGift's layout plus TRANSACTION_TYPE_SUB right after
 * TRANSACTION_TYPE, with all sixteen keys required. Message.write iterates getFields to emit pairs
 * in this order and calls isRequired for each key that lacks a value, throwing ProtocolException
 * at the first one. The vectors are static, built in the static block and shared by all instances.
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PostSales implements MetaData {
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    /**
     * Empty, so getFieldCount returns 0.
     */
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.TOTAL);
        order.addElement(Fields.CARD_HOLDER_CARD_NUMBER);
        order.addElement(Fields.MERCHANT_APPL);
        order.addElement(Fields.TRANSACTION_TYPE);
        // TRANSACTION_TYPE_SUB is also required, so a sale with no sub type fails in Message.write
        // even when every other key is set.
        order.addElement(Fields.TRANSACTION_TYPE_SUB);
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
        required.addElement(Fields.TRANSACTION_TYPE_SUB);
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
    
    /**
     * Returns "S", the same code BatchClose returns.
     */
    public String getTransactionCode() {
        return "S";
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
        return "Post Sales";
    }
}
