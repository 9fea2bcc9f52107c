/*
 * Describes the valutec transaction request as twelve parameter names, in the order Message.getURL
 * writes them, with TransactionType first.
 */
package com.selnoto.host.valutec;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Request implements MetaData {
    /**
     * Static and shared by all instances. The order of the addElement calls below is the order of
     * the parameters in the URL.
     */
    private static Vector order = new Vector();
    
    static {
        order.addElement("TransactionType");
        order.addElement("ClientKey");
        order.addElement("TerminalID");   
        order.addElement("ProgramType");   
        order.addElement("CardNumber");   
        order.addElement("Amount");   
        order.addElement("ServerID");   
        order.addElement("TipAmount");   
        order.addElement("RequestAuthCode");   
        order.addElement("OldCard");   
        order.addElement("Identifier");   
        order.addElement("CardProgram");   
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
     * Every listed name counts as required, so Message.getURL throws unless all twelve parameters
     * have a value.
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
