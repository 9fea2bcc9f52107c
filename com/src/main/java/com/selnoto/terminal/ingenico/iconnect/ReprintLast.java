/*
 * Describes the request for transaction code "22", whose single field "050" is separated but not
 * required, since nothing is ever added to required. Accessors answer from the vectors filled at
 * class load, and precision is 0 for every field.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReprintLast implements MetaData {
    
    private static final String name = "Reprint Last";
    private static final String transactionCode = "22";
    /**
     * Insertion order here is the order getFields returns.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        order.addElement("050");
        separated.addElement("050");        
    }
    
   public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
    
    public int getPrecision(String index) {
        return 0;
    }
 
    
    public int getFieldCount() {
        return order.size();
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
    
}
