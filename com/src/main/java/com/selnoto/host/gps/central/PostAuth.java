/*
 * Describes the layout of a post authorization request (code "V6") that Message.write follows: 18
 * fields in a fixed send order, 9 of them required, and 16 followed by a separator. The three
 * tables are static, so every instance shares them, and the static block fills them once when the
 * class loads.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PostAuth implements MetaData {

    private static final String transactionCode = "V6";
    private static final String name = "Post Authorization";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // Send order; field "4" here carries "V6", which the Message constructor takes from
        // getTransactionCode.
        order.addElement("2");
        order.addElement("3");
        order.addElement("4");
        order.addElement("10");
        order.addElement("21");
        order.addElement("30");
        order.addElement("20");
        order.addElement("32");
        order.addElement("33");
        order.addElement("47");
        order.addElement("48");
        order.addElement("23");
        order.addElement("36");
        order.addElement("40");
        order.addElement("92");
        order.addElement("44");
        order.addElement("39");
        order.addElement("45");
        
        
        // Fields "3" and "45" are left out, so field "3" runs straight into field "4", and the
        // last field, "45", ends the message with no separator.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("21");
        separated.addElement("30");
        separated.addElement("20");
        separated.addElement("32");
        separated.addElement("33");
        separated.addElement("47");
        separated.addElement("48");
        separated.addElement("23");
        separated.addElement("36");
        separated.addElement("40");
        separated.addElement("92");
        separated.addElement("44");
        separated.addElement("39");
        
        // A missing value for any of these makes Message.write throw ValidationException; the
        // other nine may be absent, and each of them except "45" still writes its separator.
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
