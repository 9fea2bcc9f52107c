/*
 * Describes the field layout for a batch-close request: which keys Message.write emits, in what
 * order, and which of them must be present. The three vectors are static, filled once when the
 * class loads and shared by every instance, so changing them would affect all BatchClose messages.
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class BatchClose implements MetaData {
    /**
     * Emission order for Message.write; unlike the other request layouts it carries no card
     * number, amount or transaction type.
     */
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    /**
     * Nothing is ever added to this vector, so getFieldCount returns 0 and isSeparated is false
     * for every field.
     */
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.MERCHANT_APPL);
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
        
        required.addElement(Fields.MERCHANT_APPL);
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
     * Returns "S", the same code PostSales returns, so the code alone does not tell a batch close
     * from a sale.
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
        return "Batch Close";
    }
}
