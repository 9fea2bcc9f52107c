/*
 * Supplies the iConnect delete-tab request: transaction code "27" and a single field id, 006,
 * which is both separated and required. The Vectors are static, filled once at class load and
 * shared by all instances.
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
public class DeleteTab implements MetaData {
    private final static String name = "Delete Tab";
    private final static String transactionCode = "27";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        // Unlike CloseTab, which lists 001 before 006, this request lists only 006, so
        // getFieldCount returns 1.
        order.addElement("006");
        separated.addElement("006");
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
        // True only for "006"; any other id, including "001", gives false.
        return required.contains(field);
    }
     /**
     * @inheritDoc
     */
    public boolean isSeparated(String field){
        return separated.contains(field);
    }
 
}
