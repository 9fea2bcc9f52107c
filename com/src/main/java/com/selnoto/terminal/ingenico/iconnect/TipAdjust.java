/*
 * Describes the Tip Adjust request, transaction code "23", as MetaData. Its fields are "006" then
 * "105", both marked separated, and only "006" is required. TerminalClient.adjust() uses it for
 * payments that are not auth-only tabs.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class TipAdjust implements MetaData {
    
    private static final String name = "Tip Adjust";
    private static final String transactionCode = "23";
    /**
     * These vectors are static and filled once when the class loads, so every instance shares
     * them. order fixes the sequence getFields() returns and the count getFieldCount() reports.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        // Order/Recap ID
        order.addElement("006");
        // Tip/Gratuity Amount
        order.addElement("105");


        // Order/Recap ID
        separated.addElement("006");
        // Tip/Gratuity Amount
        separated.addElement("105");


        // Order/Recap ID
        required.addElement("006");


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
        // Every field reports zero precision, including the amount field "105".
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
