/*
 * Describes the "41" message, whose single field TEXT_STRING is both separated and required, so
 * Message.write throws a ProtocolException when no text is set.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Unknown implements MetaData {
    private static final String name = "Unknown";
    private static final String transactionCode = "41";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        order.addElement(Fields.TEXT_STRING);
        separated.addElement(Fields.TEXT_STRING);
        required.addElement(Fields.TEXT_STRING);
    }

    public String getName() { return name; }
    public String getTransactionCode() { return transactionCode; }
    /**
     * Returns 0 for every name, including TEXT_STRING.
     */
    public int getPrecision(String name) { return 0; }
    public int getFieldCount() { return order.size(); }
    /**
     * Returns a fresh Enumeration over the one-element static order on each call.
     */
    public Enumeration getFields() { return order.elements(); }
    public boolean isRequired(String name) { return required.contains(name); }
    public boolean isSeparated(String name) { return separated.contains(name); }   
}
