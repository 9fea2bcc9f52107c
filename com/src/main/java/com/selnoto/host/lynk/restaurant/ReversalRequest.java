/*
 * Describes the Void message layout in static tables that are built once when the class loads and
 * read by the MetaData methods. The order table lists 10 fields and the required table marks 8 of
 * them. The separated table stays empty.
 */
package com.selnoto.host.lynk.restaurant;

import com.selnoto.host.MetaData;
import com.selnoto.host.lynk.Fields;

import java.util.Enumeration;
import java.util.Vector;

/**
 * "Void" message that reverses an earlier authorization by its OrderId. The handler puts the authorized total in Amount before sending.
 */
public class ReversalRequest implements MetaData {
    private static final String name = "Reversal Request";
    private static final String transactionCode = "Void";
    /**
     * Listing sequence of the fields, shared by all instances; OrderId and Amount sit between the
     * device fields and the seller credentials.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.SVC_TYPE);
        order.addElement(Fields.APP_TYPE);
        order.addElement(Fields.STORE_ID);
        order.addElement(Fields.MERCHANT_ID);
        order.addElement(Fields.TERMINAL_ID);
        order.addElement(Fields.DEVICE_ID);
        order.addElement(Fields.ORDER_ID);
        order.addElement(Fields.AMOUNT);
        order.addElement(Fields.SELLER_ID);
        order.addElement(Fields.PASSWORD);

        // Every listed field except APP_TYPE and DEVICE_ID is required.
        required.addElement(Fields.SVC_TYPE);
        required.addElement(Fields.STORE_ID);
        required.addElement(Fields.MERCHANT_ID);
        required.addElement(Fields.TERMINAL_ID);
        required.addElement(Fields.ORDER_ID);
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
        return order.size();
    }

    @Override
    public Enumeration getFields() {
        // Each call returns a new enumeration over the same static order vector.
        return order.elements();
    }

    @Override
    public boolean isRequired(String field) {
        return required.contains(field);
    }

    @Override
    public boolean isSeparated(String field) {
        // The separated vector is never filled, so this returns false for any field.
        return separated.contains(field);
    }
}
