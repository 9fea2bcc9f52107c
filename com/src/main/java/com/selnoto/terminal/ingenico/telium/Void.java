/*
 * Describes the Void transaction, code "05", as metadata with no fields. The order, required and
 * separated vectors stay empty, so getFieldCount is 0, getFields enumerates nothing, isRequired
 * and isSeparated return false for any field, and getPrecision is always 0.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Void implements MetaData {
    private final static String name = "Void";
    private final static String transactionCode = "05";
    /**
     * Left empty, unlike metadata classes that fill these vectors in a static block.
     */
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTransactionCode() {
        return transactionCode;
    }

    @Override
    public int getPrecision(String field) {
        return 0;
    }

    @Override
    public int getFieldCount() {
        return order.size();
    }
    
    @Override
    public Enumeration getFields() {
        return order.elements();
    }    

    @Override
    public boolean isRequired(String field) {
        return required.contains(field);
    }

    @Override
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
