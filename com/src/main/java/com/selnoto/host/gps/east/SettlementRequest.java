/*
 * Describes the layout of a settlement request as static lists shared by every instance: order
 * gives the field sequence, separated marks fields followed by one FS, required marks fields that
 * must not come out empty, and precision gives fixed lengths. A reader such as Response.read walks
 * getFields in order and asks the other methods about each field.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One chunk of settlement detail records (processing code A83001, A83000 for the last chunk): chunk number in 61 and the FS-separated comma records in 50.
 */
public class SettlementRequest implements MetaData {
    private static final String name = "Settlement Request";
    /**
     * Field 31 comes last and is in neither separated nor required, so a reply may leave it empty
     * without an error.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    /**
     * Nothing is put here, so getPrecision gives 0 for every field and each field runs to the next
     * FS or the end.
     */
    private static Hashtable precision = new Hashtable();

    static {
        order.addElement("00");
        order.addElement("01");
        order.addElement("02");
        order.addElement("03");
        order.addElement("08");
        order.addElement("61");
        order.addElement("50");
        order.addElement("31");
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("61");
        separated.addElement("50");
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("61");
        required.addElement("50");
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
        // For "61" this returns 0, because precision holds no key.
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
