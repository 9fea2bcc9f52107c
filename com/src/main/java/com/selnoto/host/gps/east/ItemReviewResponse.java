/*
 * Static field tables giving the reply layout that getDetails passes to send for its A23000
 * request. They are filled once when the class loads and are shared by every instance.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answer to the item review (A23000) administrative request: the totals-response header, then item count, batch number and the item records in 50.
 */
public class ItemReviewResponse implements MetaData {
    private static final String name = "Item Review Response";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();

    static {
        // Fields 40, 38 and 39 are fixed at 3, 6 and 6 characters and are the only fields for
        // which getPrecision returns a non-zero length; none of them is separated.
        precision.put("40", Integer.valueOf(3));
        precision.put("38", Integer.valueOf(6));
        precision.put("39", Integer.valueOf(6));
        order.addElement("00");
        order.addElement("40");
        order.addElement("38");
        order.addElement("39");
        order.addElement("45");
        order.addElement("52");
        order.addElement("37");
        // Field 50 is last and is neither fixed nor separated, so getPrecision returns 0 and
        // isSeparated returns false for it. Unlike the header fields 40, 38, 39 and 45, it is not
        // required.
        order.addElement("50");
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
