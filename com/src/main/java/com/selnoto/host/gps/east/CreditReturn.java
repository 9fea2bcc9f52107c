/*
 * Static field tables describing a return request for Message.write. Fields go out in the order
 * list, each separated one is followed by byte 28 even when it has no value, and a missing
 * required one aborts the write. The tables are filled once when the class loads and are shared by
 * every instance, so an instance holds no state of its own.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Return (processing code 203000): card data and amounts as in a sale, without acquirer reference data, AVS or security code.
 */
public class CreditReturn implements MetaData {
    private static final String name = "Credit Return Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    /**
     * Never filled here, so getPrecision returns 0 for every field and no field of this layout has
     * a fixed length.
     */
    private static Hashtable precision = new Hashtable();

    static {
        order.addElement("00");
        order.addElement("01");
        order.addElement("02");
        order.addElement("03");
        order.addElement("08");
        order.addElement("09");
        order.addElement("10");
        order.addElement("14");
        order.addElement("15");
        order.addElement("19");
        order.addElement("20");
        order.addElement("21");
        order.addElement("22");
        order.addElement("26");
        order.addElement("27");
        order.addElement("28");
        order.addElement("29");
        // Last of the 18 order entries. Fields 01, 03 and 31 are not in separated, so the bank id
        // runs straight into the merchant id, the terminal type runs straight into 08, and the
        // terminal id ends the request with no trailing byte 28.
        order.addElement("31");
        separated.addElement("00");
        separated.addElement("02");
        separated.addElement("08");
        separated.addElement("09");
        separated.addElement("10");
        separated.addElement("14");
        separated.addElement("15");
        separated.addElement("19");
        separated.addElement("20");
        separated.addElement("21");
        separated.addElement("22");
        separated.addElement("26");
        separated.addElement("27");
        separated.addElement("28");
        separated.addElement("29");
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
