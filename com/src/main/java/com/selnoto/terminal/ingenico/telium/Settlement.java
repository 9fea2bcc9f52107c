/*
 * Describes the settlement request, transaction code 20, as metadata with no fields: nothing fills
 * the vectors, so they stay empty.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Settlement implements MetaData {
    private static final String name = "Settlement";
    private static final String transactionCode = "20";
    private static final Vector order = new Vector();
    private static final Vector required = new Vector();
    private static final Vector separated = new Vector();

    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public int getPrecision(String name) {
        return 0;
    }

    /**
     * Always 0, since the order vector is never filled; likewise getFields yields nothing, and
     * isRequired and isSeparated return false for any name.
     */
    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String name) {
        return required.contains(name);
    }

    public boolean isSeparated(String name) {
        return separated.contains(name);
    }

}
