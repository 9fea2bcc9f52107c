/*
 * Describes the layout of the "46" message, whose only body field is DMM. required and separated
 * stay empty, so Message.write skips DMM when it is unset instead of failing.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class NAK implements MetaData {
    private static final String name = "NAK";
    private static final String transactionCode = "46";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // This is the "178" body field, distinct from the H_DMM header key that write always
        // demands.
        order.addElement(Fields.DMM);
    }

    public String getName() { return name; }
    public String getTransactionCode() { return transactionCode; }
    public int getPrecision(String name) { return 0; }
    public int getFieldCount() { return order.size(); }
    public Enumeration getFields() { return order.elements(); }
    public boolean isRequired(String name) { return required.contains(name); }
    public boolean isSeparated(String name) { return separated.contains(name); }   
}
