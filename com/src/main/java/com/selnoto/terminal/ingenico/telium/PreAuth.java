/*
 * Describes the pre auth request, transaction code 01, as field metadata: ids 001 then 003, both
 * separated, with only 001 required. The shared static vectors are filled once when the class
 * loads and are only read by the getters.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PreAuth implements MetaData {
    private static final String name = "Pre Auth";
    private static final String transactionCode = "01";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    static {
        // Order
        order.addElement("001");
        order.addElement("003");
        // Separated
        separated.addElement("001");
        separated.addElement("003");
        // Required
        required.addElement("001");
    }

    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public int getPrecision(String name) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    /**
     * Compares by string equality, so "003" gives false even though it appears in the order and
     * separated vectors.
     */
    public boolean isRequired(String name) {
        return required.contains(name);
    }

    public boolean isSeparated(String name) {
        return separated.contains(name);
    }

 }
