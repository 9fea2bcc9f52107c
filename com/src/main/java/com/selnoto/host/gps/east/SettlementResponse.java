/*
 * Describes the field layout of a settlement response message through MetaData. It gives a fixed
 * read/write order of field ids, the subset that is separated and the subset that is required. All
 * three lists are static and are filled once in the class initializer, so every instance reports
 * the same layout.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettlementResponse implements MetaData {
    
    private static final String name = "Settlement Response";
    private static Vector<String> order = new Vector<>();
    private static Vector<String> required = new Vector<>();
    private static Vector<String> separated = new Vector<>();
    
    static {
        // Configure the order to read/write
        order.addElement("00");
        order.addElement("45");
        order.addElement("40");
        // Field 51 is read and written last, but it is neither separated nor required.
        order.addElement("51");

        // Separated fields
        separated.addElement("00");
        separated.addElement("45");
        separated.addElement("40");
        
        // Required Fields
        required.addElement("45");
        required.addElement("40");
    }
    
    public String getName() {
        return name;
    }

    @Override
    public String getTransactionCode() {
        return "";
    }
    
    /**
     * Every field reports precision 0, whatever id is asked for.
     */
    public int getPrecision(String name) {
        return 0;
    }
    
    public int getFieldCount() {
        return order.size();
    }
    
    public Enumeration getFields() {
        return order.elements();
    }

    /**
     * Returns the same ordered ids as getFields.
     */
    public Enumeration getTextMessages() {
        return order.elements();
    }

    public boolean isRequired(String id) {
        return required.contains(id);
    }

    public boolean isSeparated(String id) {
        return separated.contains(id);
    }
    
}
