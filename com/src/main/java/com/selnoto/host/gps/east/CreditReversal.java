/*
 * Static tables for the reversal request that reversal and reversalOnCommError send, with
 * CreditReversalResponse as the reply format. The processing code in 08 is rewritten by reversal
 * and is not held here. Message.write walks the order list, so this layout is fixed when the class
 * loads and is shared by all instances.
 */
package com.selnoto.host.gps.east;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Full reversal (processing code with '3' at index 4) of a request, after a refusal-free cancel (reason 4000 in 25) or a communication error (4021): laid out like CreditPartialReversal, with the reason code in the first filler slot.
 */
public class CreditReversal implements MetaData {
    private static final String name = "Credit Reversal Request";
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
        // The stored card number (11) and yyMM expiry (12) take the place of the card bytes in 10,
        // which this layout does not list, so track data is not written into a reversal.
        order.addElement("11");
        order.addElement("12");
        order.addElement("14");
        order.addElement("15");
        order.addElement("42");
        order.addElement("17");
        order.addElement("19");
        order.addElement("25");
        // EMPTY_FILLER is listed twice, and Vector.contains matches both entries against its
        // single separated entry. With no value stored under that key, the two slots write two
        // consecutive 28 bytes with nothing between them, and getFieldCount counts both.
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
        separated.addElement("25");
        separated.addElement("EMPTY_FILLER");
        separated.addElement("29");
        required.addElement("01");
        required.addElement("02");
        required.addElement("03");
        required.addElement("08");
        required.addElement("09");
        required.addElement("11");
        required.addElement("14");
        // Field 25 is required, so a message without the 4000 or 4021 reason code fails with
        // ValidationException inside send, before any bytes reach the host.
        required.addElement("25");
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
