/*
 * Describes the request for transaction code "21", which carries no fields. With no static block
 * the three vectors stay empty, so getFieldCount returns 0, getFields enumerates nothing, and
 * isRequired and isSeparated return false for every field. Precision is 0 throughout.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Settlement implements MetaData {
    
    private static final String name = "Settlement";
    private static final String transactionCode = "21";    
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();
    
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
