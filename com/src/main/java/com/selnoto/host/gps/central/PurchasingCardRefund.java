/*
 * Describes the layout of a purchasing card credit request (code "37") for Message.write: 9 fields
 * in send order, 5 required and 6 followed by a separator, in static tables shared by every
 * instance.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PurchasingCardRefund implements MetaData {
    private static final String transactionCode = "37";
    private static final String name = "Purchasing Card Credit";
    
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
        order.addElement("22");
        order.addElement("49");
        
        // "3", "5" and "49" are left out, so "3" runs into "4", "5" runs into "10", and the last
        // field, "49", gets no trailing separator.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("20");
        separated.addElement("32");
        separated.addElement("22");

        // Only these five must be set; "5", "32", "22" and "49" are optional, and an absent "5" or
        // "49" writes no bytes at all.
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
