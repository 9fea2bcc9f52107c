/*
 * Describes the request for transaction code "62": fields "001" then "003", both separated and
 * only "001" required, with precision 0 for every field. The static block fills the three vectors
 * once at class load, and each accessor answers from them.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Reload implements MetaData {
    
    private static final String name = "Reload";
    private static final String transactionCode = "62";     
    /**
     * getFields enumerates this vector, so its insertion order is the field order.
     */
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    static {
        
        order.addElement("001");
        order.addElement("003");
        
        separated.addElement("001");
        separated.addElement("003");        
        
        required.addElement("001");
    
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
