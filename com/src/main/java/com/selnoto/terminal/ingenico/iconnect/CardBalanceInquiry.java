/*
 * Supplies the iConnect card balance inquiry: transaction code "06" and field ids 002 then 003,
 * both separated, with only 002 required. The Vectors are static, filled once at class load and
 * shared by all instances.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Required:
 * <ul>
 * <li>002 – Device Serial Number
 * </ul>
 * @inheritDoc
 */
public class CardBalanceInquiry implements MetaData {
    private final static String name = "Card Balance Inquiry";
    /**
     * Kept as a two-character string; the iConnect Message writes its bytes ahead of the fields,
     * so the leading zero is part of what is written.
     */
    private final static String transactionCode = "06";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        order.addElement("002");
        order.addElement("003");
        separated.addElement("002");
        separated.addElement("003");
        required.addElement("002");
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
        // True only for "002"; isRequired("003") is false.
        return required.contains(field);
    }
     /**
     * @inheritDoc
     */
    public boolean isSeparated(String field){
        return separated.contains(field);
    }
 
}
