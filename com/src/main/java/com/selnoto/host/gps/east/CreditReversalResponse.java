/*
 * Static field tables giving the reply layout that reversal passes to send; cancel then reads
 * field 40 from the parsed reply. The tables are filled once when the class loads and are shared
 * by all instances.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answer to a reversal; laid out like CreditPartialReversalResponse. Response code 006 means reversed.
 */
public class CreditReversalResponse implements MetaData {
    private static final String name = "Credit Reversal Response";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();

    static {
        // Only 38 and 39 have a fixed length (6). Field 40, the code cancel compares to 006, is
        // separated here instead of being fixed at 3 as in CreditResponse, and it comes after the
        // date and time rather than before them.
        precision.put("38", Integer.valueOf(6));
        precision.put("39", Integer.valueOf(6));
        order.addElement("00");
        order.addElement("45");
        order.addElement("38");
        order.addElement("39");
        order.addElement("40");
        order.addElement("14");
        order.addElement("15");
        // Fields 14, 15 and 17 are neither fixed nor separated, so getPrecision returns 0 and
        // isSeparated returns false for them.
        order.addElement("17");
        order.addElement("EMPTY_FILLER");
        separated.addElement("00");
        separated.addElement("45");
        separated.addElement("40");
        separated.addElement("EMPTY_FILLER");
        required.addElement("45");
        required.addElement("38");
        required.addElement("39");
        required.addElement("40");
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
