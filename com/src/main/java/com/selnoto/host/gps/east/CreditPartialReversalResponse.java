/*
 * Holds a short fixed field layout in static tables filled once at class load: 9 order entries
 * ending in one EMPTY_FILLER, 4 separated, 5 required, and precision 6 for "38" and "39". The
 * methods only read these tables.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CreditPartialReversalResponse implements MetaData {
    private static final String name="Credit Partial Reversal Response";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();
    static{
            // "40" has no entry here, so getPrecision("40") returns 0 in this layout.
            precision.put("38",new Integer(6));
            precision.put("39",new Integer(6));

    }

    static {
        // Here "45" comes right after "00" and "40" after "39"; "38", "39", "14", "15" and "17"
        // are not separated.
        order.addElement("00");
        order.addElement("45");
        order.addElement("38");
        order.addElement("39");
        order.addElement("40");
        order.addElement("14");
        order.addElement("15");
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
        required.addElement("14");

    }
    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String field) {
        // Returns 6 for "38" or "39" and 0 for other codes; null throws NullPointerException from
        // Hashtable.containsKey.
        return precision.containsKey(field) ? Integer.parseInt(precision.get(field).toString()) : 0;
    }

    public int getFieldCount() {
        // Counts the filler too, so this returns 9.
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public Enumeration getTextMessages() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
