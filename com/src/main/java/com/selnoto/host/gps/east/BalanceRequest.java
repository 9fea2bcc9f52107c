/*
 * Describes a fixed field layout in static vectors built once at class load: order holds 19 codes
 * in sequence, separated marks 16 of them and required marks 7. All methods read these shared
 * vectors without changing them, and precision is 0 for every code.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class BalanceRequest implements MetaData {
    private static final String name="Balance Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // The sequence puts "53" to "60" after "63" and ends with "52" then "35"; getFields yields
        // exactly this order.
        order.addElement("00");
        order.addElement("01");
        order.addElement("02");
        order.addElement("03");
        order.addElement("08");
        order.addElement("20");
        order.addElement("21");
        order.addElement("62");
        order.addElement("63");
        order.addElement("53");
        order.addElement("54");
        order.addElement("55");
        order.addElement("56");
        order.addElement("57");
        order.addElement("58");
        order.addElement("59");
        order.addElement("60");
        order.addElement("52");
        order.addElement("35");
        // Every ordered code except "01", "03" and "35" is separated.
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("20");
        separated.addElement("21");
        separated.addElement("62");
        separated.addElement("63");
        separated.addElement("53");
        separated.addElement("54");
        separated.addElement("55");
        separated.addElement("56");
        separated.addElement("57");
        separated.addElement("58");
        separated.addElement("59");
        separated.addElement("60");
        separated.addElement("52");
        // The required codes are "01" to "08" plus "62", "63" and "52"; "00" and "35" are not
        // required.
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("62");
        required.addElement("63");
        required.addElement("52");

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
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public Enumeration getTextMessages() {
        // Yields the same 19 codes in the same order as getFields, and each call starts a fresh
        // enumeration.
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
