/*
 * Declares the keys a balance inquiry sends: the card number, then the merchant, batch and
 * terminal entries shared with the other layouts, every one of them required. Message.write walks
 * getFields for emission order and checks isRequired only for keys it meets there, so a key that
 * is in required but missing from order is never sent or checked. The vectors are static and built
 * once when the class loads.
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class InquireBalance implements MetaData {
    /**
     * Unlike LoadGift and PostSales this order has no TOTAL, so an amount set on the message is
     * never written.
     */
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    /**
     * Left empty, so getFieldCount returns 0 and isSeparated is false for every field.
     */
    private static Vector separated = new Vector();

    static {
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
    
    /**
     * Code "I"; PostRefund, LoadGift, PostSales and BatchClose return "R", "N", "S" and "S".
     */
    public String getTransactionCode() {
        return "I";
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
        return "Inquire Balance";
    }
}
