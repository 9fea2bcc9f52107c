/*
 * Describes the message layout for transaction code "24": five fields in a fixed order, all marked
 * separated, three of them required. Message.write takes its output order from getFields and
 * throws a ProtocolException when TEXT_STRING, ERROR_CODE or DMM has no value.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Error implements MetaData {
    private static final String name = "Error";
    private static final String transactionCode = "24";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // This is the order fields are written to the stream, not the order they were set in the
        // map.
        order.addElement(Fields.TEXT_STRING);
        order.addElement(Fields.SEQUENCE_NUMBER);
        order.addElement(Fields.TRANSACTION_ID);
        order.addElement(Fields.ERROR_CODE);
        order.addElement(Fields.DMM);

        separated.addElement(Fields.TEXT_STRING);
        separated.addElement(Fields.SEQUENCE_NUMBER);
        separated.addElement(Fields.TRANSACTION_ID);
        separated.addElement(Fields.ERROR_CODE);
        separated.addElement(Fields.DMM);

        required.addElement(Fields.TEXT_STRING);
        required.addElement(Fields.ERROR_CODE);
        required.addElement(Fields.DMM);
    }

    public String getName() { return name; }
    public String getTransactionCode() { return transactionCode; }
    /**
     * Returns 0 for every name, since this class keeps no per-field precision.
     */
    public int getPrecision(String name) { return 0; }
    public int getFieldCount() { return order.size(); }
    public Enumeration getFields() { return order.elements(); }
    public boolean isRequired(String name) { return required.contains(name); }
    public boolean isSeparated(String name) { return separated.contains(name); }   
}
