/*
 * Describes the layout of a void request (code "50") for Message.write: 8 fields in send order, 6
 * required and 5 followed by a separator, in static tables shared by all instances.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Void implements MetaData {
    private static final String transactionCode = "50";
    private static final String name = "Void";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement("2");
        order.addElement("3");
        order.addElement("4");
        order.addElement("5");
        order.addElement("10");
        order.addElement("20");
        order.addElement("31");
        order.addElement("32");
        
        // As in Refund, "3" runs into "4" and "5" runs into "10", and the final "32" has no
        // separator after it.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("20");
        separated.addElement("31");
        
        // Unlike in Refund, field "31" is also required, so a void without it fails with
        // ValidationException after the earlier fields have already been written.
        required.addElement("2");
        required.addElement("3");
        required.addElement("4");
        required.addElement("10");
        required.addElement("20");
        required.addElement("31");
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }

    public String getName() {
        return name;
    }

    public int getPrecision(String field) {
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
