/*
 * Gives the Dejavoo XML message the four fields of a settlement request: getFields yields
 * RegisterId, AuthKey, TransType and Param in that order, and isRequired is true for each of them.
 * The lists are static, filled once when the class loads, and shared by every instance.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Settlement implements MetaData {
    private final static String name = "Settlement";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    /**
     * Stays empty, so isSeparated returns false for any field.
     */
    private final static Vector separated = new Vector();

    static {
        order.addElement("RegisterId");
        order.addElement("AuthKey");
        order.addElement("TransType");
        order.addElement("Param");
        required.addElement("RegisterId");
        required.addElement("AuthKey");
        required.addElement("TransType");
        required.addElement("Param");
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
        throw new RuntimeException("Not supported yet.");
    }
    /**
     * @inheritDoc
     */
    public int getPrecision(String recordId) {
        // Returns 0 whatever record id is passed.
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
        // Vector.contains compares with equals, so the match is case-sensitive:
        // isRequired("authkey") is false.
        return required.contains(field);
    }
     /**
     * @inheritDoc
     */
    public boolean isSeparated(String field){
        return separated.contains(field);
    }
 
}
