/*
 * Defines a short fixed field layout in static tables filled once at class load: 8 codes in order,
 * 4 separated, 4 required, and integer precisions for "40", "38" and "39". The methods only read
 * these tables.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClearHostResponse implements MetaData {
    private static final String name="Clear Host Response";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();
    static{
            precision.put("40",new Integer(3));
            precision.put("38",new Integer(6));
            precision.put("39",new Integer(6));

    }

    static {
        // The sequence ends "52", "37", "51"; "51" is neither separated nor required, and "40",
        // "38" and "39" are required but not separated.
        order.addElement("00");
        order.addElement("40");
        order.addElement("38");
        order.addElement("39");
        order.addElement("45");
        order.addElement("52");
        order.addElement("37");
        order.addElement("51");
        separated.addElement("00");
        separated.addElement("45");
        separated.addElement("52");
        separated.addElement("37");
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
        // Looks up "40" as 3 and "38" or "39" as 6; any other code returns 0, while null throws
        // from Hashtable.containsKey.
        return precision.containsKey(field) ? Integer.parseInt(precision.get(field).toString()) : 0;
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public Enumeration getTextMessages() {
        // Same codes and order as getFields.
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
