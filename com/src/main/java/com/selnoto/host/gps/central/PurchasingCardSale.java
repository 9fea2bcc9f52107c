/*
 * Describes the layout of a purchasing card sale request (code "17") for Message.write: 19 fields
 * in send order, only 5 required, and 16 followed by a separator. They are kept in static tables
 * that all instances share and that the static block fills once.
 */
package com.selnoto.host.gps.central;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PurchasingCardSale implements MetaData {

    private static final String transactionCode = "17";
    private static final String name = "Purchasing Card Sale";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    private static final String SALE_FILLER_1 = "SALE_FILLER_1";
    private static final String SALE_FILLER_2 = "SALE_FILLER_2";
    private static final String SALE_FILLER_3 = "SALE_FILLER_3";
    private static final String SALE_FILLER_4 = "SALE_FILLER_4";
    
    static {
        // The first nine fields, "2" through "49", match PurchasingCardRefund's order; "34" to
        // "46" follow.
        order.addElement("2");
        order.addElement("3");
        order.addElement("4");
        order.addElement("5");
        order.addElement("10");
        order.addElement("20");
        order.addElement("32");
        order.addElement("22");
        order.addElement("49");
        order.addElement("34");
        order.addElement("35");
        order.addElement("36");
        order.addElement("39");
        order.addElement("41");
        order.addElement("42");
        order.addElement("43");
        order.addElement("44");
        order.addElement("45");
        order.addElement("46");

        // "3", "5" and "46" are left out: "3" runs into "4", "5" runs into "10", and the closing
        // "46" has no separator after it.
        separated.addElement("2");
        separated.addElement("4");
        separated.addElement("10");
        separated.addElement("20");
        separated.addElement("32");
        separated.addElement("22");
        separated.addElement("49");
        separated.addElement("34");
        separated.addElement("35");
        separated.addElement("36");
        separated.addElement("39");
        separated.addElement("41");
        separated.addElement("42");
        separated.addElement("43");
        separated.addElement("44");
        separated.addElement("45");

        // Only these five are checked; the other fourteen may be absent, and each absent one that
        // is separated still writes a lone separator, so the message keeps its field positions.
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
