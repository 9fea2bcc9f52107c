/*
 * Describes the Zero Gift Card Balance request, transaction code "61", as MetaData. Its fields are
 * "001" then "003", both marked separated, and only "001" is required.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ZeroGiftCardBalance implements MetaData {
    
    private static final String name = "Zero Gift Card Balance";
    private static final String transactionCode = "61";
    /**
     * These static vectors are filled once at class load and shared by every instance. order fixes
     * the field sequence returned by getFields().
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        // Total Amount
        order.addElement("001");

        // Data1
        order.addElement("003");

        // Total Amount
        separated.addElement("001");

        // Data1
        separated.addElement("003");

        // Total Amount
        required.addElement("001");


    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getTransactionCode() {
        return transactionCode;
    }

    @Override
    public int getPrecision(String field) {
        // Every field reports zero precision, including the amount field "001".
        return 0;
    }
    
    @Override
    public int getFieldCount() {
        return order.size();
    }
    
    @Override
    public Enumeration getFields() {
        return order.elements();
    }

    @Override
    public boolean isRequired( String field ) {
        return required.contains(field);
    }

    @Override
    public boolean isSeparated( String field ) {
        return separated.contains(field);
    }

}
