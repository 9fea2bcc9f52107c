/*
 * Describes the layout of a sale request (code "10") for Message.write: 19 entries in send order,
 * 5 required and 16 followed by a separator. The entries are kept in static tables shared by all
 * instances and filled once at class load. Four of the entries are the keys held in the
 * SALE_FILLER constants rather than numbers.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Sale implements MetaData {

    private static final String transactionCode = "10";
    private static final String name = "Sale";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    /**
     * These keys sit in the order like numbered fields, and a caller can set values under them;
     * when none is set, SALE_FILLER_1 to SALE_FILLER_3 still write a lone separator each, and
     * SALE_FILLER_4 writes nothing.
     */
    private static final String SALE_FILLER_1 = "SALE_FILLER_1";
    private static final String SALE_FILLER_2 = "SALE_FILLER_2";
    private static final String SALE_FILLER_3 = "SALE_FILLER_3";
    private static final String SALE_FILLER_4 = "SALE_FILLER_4";
    
    static {
        order.addElement("2");
        order.addElement("3");
        order.addElement("4");
        order.addElement("5");
        order.addElement("10");
        order.addElement("20");
        order.addElement("32");
        order.addElement("34");
        order.addElement("35");
        order.addElement(SALE_FILLER_1);
        order.addElement(SALE_FILLER_2);
        order.addElement("36");
        order.addElement("39");
        order.addElement("41");
        order.addElement("42");
        order.addElement("43");
        order.addElement("44");
        order.addElement(SALE_FILLER_3);
        order.addElement(SALE_FILLER_4);

        // "3", "5" and SALE_FILLER_4 are left out: "3" runs into "4", "5" runs into "10", and the
        // closing filler adds no separator.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("20");
        separated.addElement("32");
        separated.addElement("34");
        separated.addElement("35");
        separated.addElement(SALE_FILLER_1);
        separated.addElement(SALE_FILLER_2);
        separated.addElement("36");
        separated.addElement("39");
        separated.addElement("41");
        separated.addElement("42");
        separated.addElement("43");
        separated.addElement("44");
        separated.addElement(SALE_FILLER_3);

        // Only these five are checked; e.g. a sale with just these set writes their values plus
        // all 16 separators, including those for the fillers.
        required.addElement("2");
        required.addElement("3");
        required.addElement("4");
        required.addElement("10");
        required.addElement("20");
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }

    public String getName() {
        return name;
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
