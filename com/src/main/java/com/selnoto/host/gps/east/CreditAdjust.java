/*
 * Describes a fixed field layout as three static vectors filled once at class load: order lists 20
 * codes in sequence, separated marks 17 and required marks 8. The methods answer lookups against
 * these shared vectors and never change them, and precision is 0 throughout.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class CreditAdjust implements MetaData {
    private static final String name="Credit Adjust Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // The order is not numeric: "49", "35", "36", "47" and "48" come before "17", and
        // getFields yields the codes as written.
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
        order.addElement("49");
        order.addElement("35");
        order.addElement("36");
        order.addElement("47");
        order.addElement("48");
        order.addElement("17");
        order.addElement("19");
        order.addElement("20");
        order.addElement("21");
        order.addElement("22");
        // Every ordered code except "01", "03" and "47" is separated.
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("09");
        separated.addElement("11");
        separated.addElement("12");
        separated.addElement("14");
        separated.addElement("15");
        separated.addElement("49");
        separated.addElement("35");
        separated.addElement("36");
        separated.addElement("48");
        separated.addElement("17");
        separated.addElement("19");
        separated.addElement("20");
        separated.addElement("21");
        separated.addElement("22");
        // "36" is required although it follows codes such as "49" and "35" that are not; "01" and
        // "03" are required without being separated.
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("09");
        required.addElement("11");
        required.addElement("14");
        required.addElement("36");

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
        // Counts the order entries, so this returns 20, the number of codes getFields yields.
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public Enumeration getTextMessages() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        // Matches with equals, so a code missing from required, or null, yields false.
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
