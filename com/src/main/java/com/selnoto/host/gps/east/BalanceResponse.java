/*
 * Holds a fixed field layout in static tables filled once at class load: order lists 17 codes in
 * sequence, separated and required flag subsets of them, and precision gives "40" 3, and "38" and
 * "39" 6. Every method is a read-only lookup, so every instance answers the same way.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BalanceResponse implements MetaData {
    private static final String name="Balance Response";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();
    static{
            // The precision block runs before the order block, but neither reads the other, so
            // their order does not matter.
            precision.put("40",new Integer(3));
            precision.put("38",new Integer(6));
            precision.put("39",new Integer(6));

    }

    static {
        // The last code, "51", is in order only: it is neither separated nor required and has
        // precision 0.
        order.addElement("00");
        order.addElement("40");
        order.addElement("38");
        order.addElement("39");
        order.addElement("45");
        order.addElement("35");
        order.addElement("52");
        order.addElement("37");
        order.addElement("53");
        order.addElement("54");
        order.addElement("55");
        order.addElement("56");
        order.addElement("57");
        order.addElement("58");
        order.addElement("59");
        order.addElement("60");
        order.addElement("51");
        separated.addElement("00");
        separated.addElement("45");
        separated.addElement("35");
        separated.addElement("52");
        separated.addElement("37");
        separated.addElement("53");
        separated.addElement("54");
        separated.addElement("55");
        separated.addElement("56");
        separated.addElement("57");
        separated.addElement("58");
        separated.addElement("59");
        separated.addElement("60");
        // The required codes are the three with a precision plus "45", which alone among them is
        // also separated.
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

    public int getPrecision(String field) {
        // For "40" this returns 3 through toString and parseInt; a null code makes
        // Hashtable.containsKey throw NullPointerException.
        return precision.containsKey(field) ? Integer.parseInt(precision.get(field).toString()) : 0;
    }

    public int getFieldCount() {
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
