/*
 * Describes the sale request, transaction code "00": fields "001", "002" and "003" in that order,
 * all three separated and only "001" required. The static block fills the vectors once at class
 * load. getFieldCount and getFields report the order vector, and isRequired and isSeparated test
 * membership by string equality.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Sale implements MetaData {
    
    private static final String name = "Sale";
    private static final String transactionCode = "00";    
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    
    static {
        
        order.addElement("001");
        order.addElement("002");
        order.addElement("003");        
        
        separated.addElement("001");        
        separated.addElement("002");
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
        // Any code not added above, such as "002", gives false.
        return required.contains(field);
    }
    
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
    
}
