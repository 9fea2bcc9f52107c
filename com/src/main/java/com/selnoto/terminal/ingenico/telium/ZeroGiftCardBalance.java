/*
 * Describes the Zero Gift Card Balance transaction, code "61", for message building. Its fields
 * are 001 then 003 in that order, both marked as separated, with only 001 required and a precision
 * of 0 for every field.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ZeroGiftCardBalance implements MetaData {
    private final static String name = "Zero Gift Card Balance";
    private final static String transactionCode = "61";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        order.addElement("001");
        order.addElement("003");
        separated.addElement("001");
        separated.addElement("003");
        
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
    public boolean isRequired(String field) {
        return required.contains(field);
    }

    @Override
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
