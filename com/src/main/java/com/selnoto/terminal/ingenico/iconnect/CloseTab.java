/*
 * Supplies the iConnect close-tab request: transaction code "25" and field ids 001 then 006, both
 * separated. Unlike the activation-style requests, the required id is 006, not 001. The Vectors
 * are static and shared by all instances.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Required:
 * <ul>
 * <li>006 – Tab Id
 * </ul>
 * @inheritDoc
 */
public class CloseTab implements MetaData {
    private final static String name = "Close Tab";
    private final static String transactionCode = "25";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        order.addElement("001");
        order.addElement("006");
        separated.addElement("001");
        separated.addElement("006");
        // Only 006 is required, so isRequired("001") is false even though 001 is listed first.
        required.addElement("006");
    }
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
        // Returns 0 for any record id, including ids not in order.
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
        return required.contains(field);
    }
     /**
     * @inheritDoc
     */
    public boolean isSeparated(String field){
        return separated.contains(field);
    }
 
}
