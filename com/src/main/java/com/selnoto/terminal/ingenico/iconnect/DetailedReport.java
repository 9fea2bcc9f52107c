/*
 * Supplies the iConnect detailed report request with transaction code "30". No static block fills
 * its Vectors, so every field query sees empty lists.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This request carries no fields.
 * @inheritDoc
 */
public class DetailedReport implements MetaData {
    private final static String name = "Detailed Report";
    private final static String transactionCode = "30";
    /**
     * Left empty: getFieldCount returns 0 and getFields yields an enumeration with no elements, so
     * a walk over the fields visits nothing.
     */
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    /**
     * @inheritDoc
     */
    public String getName() {
        return name;
    }
     /**
     * @inheritDoc
     */
    public String getTransactionCode() {
        return transactionCode;
    }
    /**
     * @inheritDoc
     */
    public int getPrecision(String recordId) {
        // Returns 0 whatever id is passed.
        return 0;
    }
        /**
     * @inheritDoc
     */
   public int getFieldCount() {
        return order.size();
    }
    /**
     * @inheritDoc
     */
    public Enumeration getFields() {
        return order.elements();
    }
     /**
     * @inheritDoc
     */
    public boolean isRequired(String field) {
        // False for any id, since required is empty.
        return required.contains(field);
    }
     /**
     * @inheritDoc
     */
    public boolean isSeparated(String field){
        return separated.contains(field);
    }
 
}
