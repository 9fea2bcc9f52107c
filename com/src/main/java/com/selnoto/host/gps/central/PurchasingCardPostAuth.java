/*
 * Describes the layout of a purchasing card post authorization request (code "67") for
 * Message.write: 19 fields in send order, 9 required and 18 followed by a separator. They are kept
 * in static tables that every instance shares and that the static block fills once.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PurchasingCardPostAuth implements MetaData {

    private static final String transactionCode = "67";
    private static final String name = "Purchasing Card Post Authorization";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // The order differs from PostAuth: "20" comes late, after "36", and fields "22" and "49"
        // appear where PostAuth has "48".
        order.addElement("2");
        order.addElement("3");
        order.addElement("4");
        order.addElement("10");
        order.addElement("21");
        order.addElement("30");
        order.addElement("32");
        order.addElement("33");
        order.addElement("22");
        order.addElement("49");
        order.addElement("23");
        order.addElement("47");
        order.addElement("40");
        order.addElement("36");
        order.addElement("20");
        order.addElement("92");
        order.addElement("44");
        order.addElement("39");
        order.addElement("45");        
        
        // Only "3" is left out, so it runs straight into "4"; unlike in PostAuth, the last field,
        // "45", is followed by a separator, so the message ends with one.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("21");
        separated.addElement("30");
        separated.addElement("32");
        separated.addElement("33");
        separated.addElement("22");
        separated.addElement("49");
        separated.addElement("23");
        separated.addElement("47");
        separated.addElement("40");
        separated.addElement("36");
        separated.addElement("20");
        separated.addElement("92");
        separated.addElement("44");
        separated.addElement("39");
        separated.addElement("45");

        // These are the same nine required fields as in PostAuth; the ten others may be missing,
        // and each missing one still writes its separator.
        required.addElement("2");
        required.addElement("3");
        required.addElement("4");
        required.addElement("10");
        required.addElement("21");
        required.addElement("30");
        required.addElement("20");
        required.addElement("33");
        required.addElement("23");        
        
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
