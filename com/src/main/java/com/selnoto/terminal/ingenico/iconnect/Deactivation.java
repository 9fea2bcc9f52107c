/*
 * Supplies the iConnect deactivation request with transaction code "58"; its field lists match
 * Activation's: 001 then 003, both separated, 001 alone required. The Vectors are static, filled
 * once at class load and shared by every instance.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Required:
 * <ul>
 * <li>001 – Device Id
 * </ul>
 * @inheritDoc
 */
public class Deactivation implements MetaData {
    private final static String name = "Deactivation";
    private final static String transactionCode = "58";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        order.addElement("001");
        order.addElement("003");
        separated.addElement("001");
        separated.addElement("003");
        // 003 is listed and separated but optional, so isRequired("003") is false.
        required.addElement("001");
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
        // Returns 2, the size of order.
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
        // Uses equals, so the match is exact: "001" is separated, " 001" is not.
        return separated.contains(field);
    }
 
}
