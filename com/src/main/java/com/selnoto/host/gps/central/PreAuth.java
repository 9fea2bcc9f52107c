/*
 * Describes the layout of a pre authorization request (code "V9") for Message.write: 14 fields in
 * send order, 13 required and 12 followed by a separator. They are held in static tables shared by
 * all instances and filled once at class load.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PreAuth implements MetaData {

    private static final String transactionCode = "V9";
    private static final String name = "Pre Authorization";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement("2");
        order.addElement("3");
        order.addElement("4");
        order.addElement("10");
        order.addElement("20");
        order.addElement("34");
        order.addElement("35");
        order.addElement("39");
        order.addElement("41");
        order.addElement("42");
        order.addElement("43");
        order.addElement("44");
        order.addElement("45");
        order.addElement("46");
        
        // "3" and "46" are left out, so "3" runs straight into "4", and the closing "46" has no
        // separator after it.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("20");
        separated.addElement("34");
        separated.addElement("35");
        separated.addElement("39");
        separated.addElement("41");
        separated.addElement("42");
        separated.addElement("43");
        separated.addElement("44");
        separated.addElement("45");

        // Every field but "46" is required, so write throws ValidationException unless all 13 are
        // set; "46" alone may be absent.
        required.addElement("2");
        required.addElement("3");
        required.addElement("4");
        required.addElement("10");
        required.addElement("20");
        required.addElement("34");
        required.addElement("35");
        required.addElement("39");
        required.addElement("41");
        required.addElement("42");
        required.addElement("43");
        required.addElement("44");
        required.addElement("45");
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
    
    /**
     * Returns a fresh Enumeration over the shared order table on each call, so each write walks
     * the fields from the start.
     */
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
