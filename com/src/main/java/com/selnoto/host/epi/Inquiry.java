/*
 * Describes the fixed-width layout of an inquiry request through static tables shared by every
 * instance and filled once in the static initializer. Message.write walks getFields in order. For
 * each field it pads a present value to getPrecision with spaces, and it writes a blank of that
 * width when the value is absent but isRequired is true. All four fields here are required, and
 * their widths sum to 148.
 */
package com.selnoto.host.epi;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Inquiry implements MetaData {
    private final static String name = "Request Inquiry";
    /**
     * Two characters, matching the width 2 given to MESSAGE_TYPE.
     */
    private final static String transactionCode = " 1";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Nothing is ever added, so isSeparated returns false for every field.
     */
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();

    static {
        order.addElement(Fields.MESSAGE_TYPE);
        order.addElement(Fields.BLANK);
        order.addElement(Fields.ROOM_NUMBER);
        order.addElement(Fields.TRAILING_BLANKS);
        
        required.addElement(Fields.MESSAGE_TYPE);
        required.addElement(Fields.BLANK);
        required.addElement(Fields.ROOM_NUMBER);
        required.addElement(Fields.TRAILING_BLANKS);
        
        precision.put(Fields.MESSAGE_TYPE, new Integer(2));
        precision.put(Fields.BLANK, new Integer(1));
        precision.put(Fields.ROOM_NUMBER, new Integer(6));
        precision.put(Fields.TRAILING_BLANKS, new Integer(139));
    }
    
    /**
     * @inheritDoc
     */
    public String getName() {
        return name;
    }
    
    /**
     * @inheritDoc
     */
    public String getTransactionCode() {
        return transactionCode;
    }
    
    /**
     * @inheritDoc
     */
    public int getPrecision(String field) {
        Integer i =  (Integer)precision.get(field);
        // A field with no width entry yields 0, and Message.write pads it to width 0.
        if (i == null) {
            return 0;
        }
        return i.intValue();
    }
    
    /**
     * @inheritDoc
     */
    public int getFieldCount() {
        return order.size();
    }
    
    /**
     * @inheritDoc
     */
    public Enumeration getFields() {
        return order.elements();
    }
    
    /**
     * @inheritDoc
     */
    public boolean isRequired(String field) {
        return required.contains(field);
    }
    
    /**
     * @inheritDoc
     */
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
