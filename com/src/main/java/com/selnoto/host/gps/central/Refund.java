/*
 * Describes the layout of a refund request (code "30") for Message.write: 7 fields in send order,
 * 5 required and 4 followed by a separator, kept in static tables shared by every instance.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Refund implements MetaData {
    private static final String transactionCode = "30";
    private static final String name = "Refund";
    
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
        order.addElement("32");
        
        // Only four fields get a separator: "3" runs into "4", "5" runs into "10", and "32", the
        // last field, ends the message without one.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("20");
        
        // "5" and "32" are optional; when both are absent, the message ends right after the
        // separator of "20".
        required.addElement("2");
        required.addElement("3");
        required.addElement("4");
        required.addElement("10");
        required.addElement("20");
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
