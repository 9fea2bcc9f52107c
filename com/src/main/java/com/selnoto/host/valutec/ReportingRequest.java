/*
 * Describes the valutec reporting request as six parameter names, in the order Message.getURL
 * writes them.
 */
package com.selnoto.host.valutec;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReportingRequest implements MetaData {
    /**
     * Static and shared by all instances, filled once below. getFields enumerates it in insertion
     * order.
     */
    private static Vector order = new Vector();
    
    static {
        order.addElement("ClientKey");
        order.addElement("TerminalID");
        order.addElement("StartDate");   
        order.addElement("EndDate");   
        order.addElement("CardProgram");   
        order.addElement("TransactionType");   
    }
    
    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String paramName) {
        return 0;
    }
    
    public int getFieldCount() {
        return order.size();
    }
    
    public Enumeration getFields() {
        return order.elements();
    }
    
    /**
     * True for each of the six names, so getURL throws unless all of them have values. Unknown
     * names give false.
     */
    public boolean isRequired(String paramName) {
        return order.contains(paramName);
    }

    public boolean isSeparated(String paramName) {
        return true;
    }

    public String getName() {
        return "";
    }
}
