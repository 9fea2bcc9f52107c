package com.selnoto.host.spaysys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Gift card request (message 20/6010): version, message code, modifier code (sale, refund, void, activation...), date-time, terminal id, card data in 8 (and 9 for a transfer), amount in 12 and the original transaction in 17 for a void.
 */
public class Request implements MetaData {
    private static final String name = "Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // Fields 1 to 22 in number order; every one but the last is followed by FS.
        for (int field = 1; field <= 22; field++) {
            order.addElement(Integer.toString(field));
            if (field < 22) {
                separated.addElement(Integer.toString(field));
            }
        }
        required.addElement("1");
        required.addElement("2");
        required.addElement("3");
        required.addElement("4");
        required.addElement("5");
    }

    public String getName() {
        return name;
    }

    /**
     * Empty: the handler sets the message and modifier codes as fields.
     */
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

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
