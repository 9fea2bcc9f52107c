/*
 * Defines a fixed field layout as static vectors filled once at class load: order lists 22 codes
 * in sequence, separated marks 19 and required marks 7. The methods read these shared vectors
 * without changing them, return precision 0 for every code and return an empty transaction code.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class CreditPreAuth implements MetaData {
    private static final String name="Credit Pre Authorization Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // Unlike the other credit layouts, this sequence runs in ascending numeric order, from
        // "00" to "31" with gaps.
        order.addElement("00");
        order.addElement("01");
        order.addElement("02");
        order.addElement("03");
        order.addElement("08");
        order.addElement("09");
        order.addElement("10");
        order.addElement("14");
        order.addElement("15");
        order.addElement("17");
        order.addElement("18");
        order.addElement("19");
        order.addElement("20");
        order.addElement("21");
        order.addElement("22");
        order.addElement("23");
        order.addElement("24");
        order.addElement("26");
        order.addElement("27");
        order.addElement("28");
        order.addElement("29");
        order.addElement("31");
        // Every ordered code except "01", "03" and "31" is separated.
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("09");
        separated.addElement("10");
        separated.addElement("14");
        separated.addElement("15");
        separated.addElement("17");
        separated.addElement("18");
        separated.addElement("19");
        separated.addElement("20");
        separated.addElement("21");
        separated.addElement("22");
        separated.addElement("23");
        separated.addElement("24");
        separated.addElement("26");
        separated.addElement("27");
        separated.addElement("28");
        separated.addElement("29");
        // All seven required codes come from the first eight ordered positions, and "00" is the
        // one among them left optional.
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("09");
        required.addElement("10");
        required.addElement("14");

    }
    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String field) {
        return 0;
    }

    public int getFieldCount() {
        // Returns 22, the number of codes getFields yields.
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public Enumeration getTextMessages() {
        // Yields the same 22 codes in the same order as getFields.
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
