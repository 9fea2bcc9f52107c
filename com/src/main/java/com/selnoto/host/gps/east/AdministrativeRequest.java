/*
 * Defines a fixed field layout as three static vectors filled once at class load: order lists 10
 * field codes in sequence, separated flags 7 of them and required flags 7. The methods only read
 * these vectors, and no code carries a precision.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class AdministrativeRequest implements MetaData {
    private static final String name="Administrative Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // Of the ordered codes, "01", "03" and "64" are not separated, while "00", "20" and "21"
        // are separated but not required.
        order.addElement("00");
        order.addElement("01");
        order.addElement("02");
        order.addElement("03");
        order.addElement("08");
        order.addElement("20");
        order.addElement("21");
        order.addElement("62");
        order.addElement("63");
        order.addElement("64");
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("20");
        separated.addElement("21");
        separated.addElement("62");
        separated.addElement("63");
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("62");
        required.addElement("63");
        required.addElement("64");

    }
    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String field) {
        // There is no precision table here, so every code, including null, gets 0.
        return 0;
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
        // Vector.contains compares with equals, so a code must match exactly: "1" does not match
        // "01".
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
