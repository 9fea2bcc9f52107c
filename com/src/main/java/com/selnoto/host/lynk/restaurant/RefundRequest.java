/*
 * Describes the refund message as two static lists, order and required, which the static block
 * fills once. Every instance shares them, and each method is a lookup into one of them or returns
 * a constant.
 */
package com.selnoto.host.lynk.restaurant;

import com.selnoto.host.MetaData;
import com.selnoto.host.lynk.Fields;

import java.util.Enumeration;
import java.util.Vector;

/**
 * "Credit" refund by card: track 2 or card number and expiry, followed by the seller credentials. No tip or partial approval.
 */
public class RefundRequest implements MetaData {
    private static final String name = "Refund Request";
    /**
     * Message puts this value into the SvcType field.
     */
    private static final String transactionCode = "Credit";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Never filled, so isSeparated always returns false.
     */
    private static Vector separated = new Vector();

    static {
        // getFields enumerates fields in the sequence they are added here, so inserting a field
        // moves every later one.
        order.addElement(Fields.SVC_TYPE);
        order.addElement(Fields.APP_TYPE);
        order.addElement(Fields.STORE_ID);
        order.addElement(Fields.MERCHANT_ID);
        order.addElement(Fields.TERMINAL_ID);
        order.addElement(Fields.DEVICE_ID);
        order.addElement(Fields.CUST_ORDER_ID);
        order.addElement(Fields.TRACK);
        order.addElement(Fields.CARD_NUMBER);
        order.addElement(Fields.EXPIRATION_DATE);
        order.addElement(Fields.ENTRY_MODE);
        order.addElement(Fields.SIGNATURE);
        order.addElement(Fields.ORDER_DESCRIPTION);
        order.addElement(Fields.AMOUNT);
        order.addElement(Fields.SELLER_ID);
        order.addElement(Fields.PASSWORD);

        // TRACK, CARD_NUMBER and EXPIRATION_DATE appear in order but none is listed here, so
        // isRequired reports false for both card forms. This list holds 10 of the 16 ordered
        // fields.
        required.addElement(Fields.SVC_TYPE);
        required.addElement(Fields.APP_TYPE);
        required.addElement(Fields.STORE_ID);
        required.addElement(Fields.MERCHANT_ID);
        required.addElement(Fields.TERMINAL_ID);
        required.addElement(Fields.ENTRY_MODE);
        required.addElement(Fields.SIGNATURE);
        required.addElement(Fields.AMOUNT);
        required.addElement(Fields.SELLER_ID);
        required.addElement(Fields.PASSWORD);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTransactionCode() {
        return transactionCode;
    }

    /**
     * Always zero; every value is written as the string it was set to.
     */
    @Override
    public int getPrecision(String field) {
        return 0;
    }

    @Override
    public int getFieldCount() {
        // Counts all 16 ordered fields, optional ones included, not only the required ones.
        return order.size();
    }

    @Override
    public Enumeration getFields() {
        return order.elements();
    }

    @Override
    public boolean isRequired(String field) {
        // Vector.contains compares names with equals, so a name missing from required, such as
        // TRACK or CVV2, returns false.
        return required.contains(field);
    }

    @Override
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
