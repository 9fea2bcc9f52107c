/*
 * Describes a fixed field layout in static vectors filled once at class load: order lists 26 codes
 * in sequence, separated marks 22 and required marks 8. All methods are read-only lookups against
 * these shared vectors, precision is 0 for every code and the transaction code is empty.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class CreditPostAuth implements MetaData {
    private static final String name="Credit Post Authorization Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // The order is not numeric: "47" and "48" follow "49", "42" comes after "22", and "41",
        // "43" and "24" come before "26" to "29" and the final "31".
        order.addElement("00");
        order.addElement("01");
        order.addElement("02");
        order.addElement("03");
        order.addElement("08");
        order.addElement("09");
        order.addElement("10");
        order.addElement("14");
        order.addElement("15");
        order.addElement("49");
        order.addElement("47");
        order.addElement("48");
        order.addElement("17");
        order.addElement("19");
        order.addElement("20");
        order.addElement("21");
        order.addElement("22");
        order.addElement("42");
        order.addElement("41");
        order.addElement("43");
        order.addElement("24");
        order.addElement("26");
        order.addElement("27");
        order.addElement("28");
        order.addElement("29");
        order.addElement("31");
        // Every ordered code except "01", "03", "47" and "31" is separated.
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("09");
        separated.addElement("10");
        separated.addElement("14");
        separated.addElement("15");
        separated.addElement("49");
        separated.addElement("48");
        separated.addElement("17");
        separated.addElement("19");
        separated.addElement("20");
        separated.addElement("21");
        separated.addElement("22");
        separated.addElement("42");
        separated.addElement("41");
        separated.addElement("43");
        separated.addElement("24");
        separated.addElement("26");
        separated.addElement("27");
        separated.addElement("28");
        separated.addElement("29");
        // There are eight required codes; "42" is the only one placed after the run of codes "49"
        // to "22", none of which is required.
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("09");
        required.addElement("10");
        required.addElement("14");
        required.addElement("42");

    }
    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        // Always empty here, so getTransactionCode carries no value for this layout.
        return "";
    }

    public int getPrecision(String field) {
        return 0;
    }

    public int getFieldCount() {
        // Returns order.size(), which is 26, the same count getFields yields.
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public Enumeration getTextMessages() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        // Uses equals through Vector.contains, so only the exact two-character strings listed
        // above match.
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
