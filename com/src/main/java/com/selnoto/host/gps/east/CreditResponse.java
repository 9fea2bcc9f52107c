package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answer to a card request: reference, response code (3), date and time (6 each), response text, then approval code, approved total, tip, host batch data, acquirer reference data, MasterCard routing number and payment channel indicator.
 */
public class CreditResponse implements MetaData {
    private static final String name = "Credit Response";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();

    static {
        precision.put("40", Integer.valueOf(3));
        precision.put("38", Integer.valueOf(6));
        precision.put("39", Integer.valueOf(6));
        order.addElement("00");
        order.addElement("40");
        order.addElement("38");
        order.addElement("39");
        order.addElement("45");
        order.addElement("42");
        order.addElement("14");
        order.addElement("15");
        order.addElement("35");
        order.addElement("36");
        order.addElement("17");
        order.addElement("41");
        order.addElement("43");
        separated.addElement("00");
        separated.addElement("45");
        separated.addElement("42");
        separated.addElement("14");
        separated.addElement("15");
        separated.addElement("35");
        separated.addElement("36");
        separated.addElement("17");
        separated.addElement("41");
        required.addElement("40");
        required.addElement("38");
        required.addElement("39");
        required.addElement("45");
    }

    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return "";
    }

    /**
     * The fixed length of a field; 0 for fields that end at a separator.
     */
    public int getPrecision(String field) {
        return precision.containsKey(field) ? ((Integer) precision.get(field)).intValue() : 0;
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
