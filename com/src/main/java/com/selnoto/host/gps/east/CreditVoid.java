package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Void (processing code A43000) of a stored request, sent when the host refuses its reversal: the stored card number and expiry, the amounts, the host's approval and batch data, and the original date and time (38 and 39, six digits each, with FS only after 39).
 */
public class CreditVoid implements MetaData {
    private static final String name = "Credit Void Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();

    static {
        order.addElement("00");
        order.addElement("01");
        order.addElement("02");
        order.addElement("03");
        order.addElement("08");
        order.addElement("09");
        order.addElement("11");
        order.addElement("12");
        order.addElement("14");
        order.addElement("15");
        order.addElement("42");
        order.addElement("35");
        order.addElement("36");
        order.addElement("38");
        order.addElement("39");
        order.addElement("17");
        order.addElement("19");
        order.addElement("20");
        order.addElement("21");
        order.addElement("22");
        order.addElement("31");
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("09");
        separated.addElement("11");
        separated.addElement("12");
        separated.addElement("14");
        separated.addElement("15");
        separated.addElement("42");
        separated.addElement("35");
        separated.addElement("36");
        separated.addElement("39");
        separated.addElement("17");
        separated.addElement("19");
        separated.addElement("20");
        separated.addElement("21");
        separated.addElement("22");
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("09");
        required.addElement("11");
        required.addElement("14");
        required.addElement("42");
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
