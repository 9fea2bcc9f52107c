/*
 * Defines a fixed field layout as static vectors filled once at class load: order lists 18 entries
 * in sequence, with three consecutive EMPTY_FILLER placeholders among the codes, and separated and
 * required flag subsets of them. The methods only read these vectors.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class CreditPartialReversal implements MetaData {
    private static final String name="Credit Partial Reversal Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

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
        order.addElement("17");
        order.addElement("19");
        // The three filler entries are identical, so getFieldCount counts 18 and getFields yields
        // EMPTY_FILLER three times between "19" and "29".
        order.addElement("EMPTY_FILLER");
        order.addElement("EMPTY_FILLER");
        order.addElement("EMPTY_FILLER");
        order.addElement("29");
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
        separated.addElement("17");
        separated.addElement("19");
        // One EMPTY_FILLER entry is enough because isSeparated uses contains, so all three filler
        // positions in order report true.
        separated.addElement("EMPTY_FILLER");
        separated.addElement("29");
        // Nine codes are required, including "15" and "17", which are also separated; "01" and
        // "03" are required but not separated.
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("09");
        required.addElement("11");
        required.addElement("14");
        required.addElement("15");
        required.addElement("17");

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
        // Includes the filler entries: 15 real codes plus 3 fillers give 18.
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
