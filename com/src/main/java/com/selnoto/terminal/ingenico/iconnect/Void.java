/*
 * Describes the Void request, transaction code "05", whose single field "006" is both separated
 * and required. TerminalClient.cancel() sends it with the payment's reference number for payments
 * that are not auth-only. Inside this package the name Void refers to this class, not
 * java.lang.Void.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Void implements MetaData {
    
    private static final String name = "Void";
    private static final String transactionCode = "05";
    /**
     * These static vectors are filled once at class load and shared by every instance.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        // Order/Recap ID
        order.addElement("006");


        // Order/Recap ID
        separated.addElement("006");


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
        // Every field reports zero precision.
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
