/*
 * Gives the Dejavoo XML message the layout of a tip-adjust request. getFields yields nine names in
 * a fixed order beginning RegisterId, AuthKey, TransType; the first seven are required, and the
 * last two, AcntLast4 and ClerkId, are optional. The static lists are built once at class load and
 * shared by all instances.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Required:
 * <ul>
 * <li>AuthKey</li>
 * <li>RegisterId</li>
 * <li>TransType</li>
 * <li>InvNum</li>
 * <li>Amount</li>
 * <li>Tip</li>
 * <li>RefId</li>
 * </ul>
 * @inheritDoc
 */
public class TipAdjust implements MetaData {
    private final static String name = "TipAdjust";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        order.addElement("RegisterId");
        order.addElement("AuthKey");
        order.addElement("TransType");
        order.addElement("InvNum");
        order.addElement("Amount");
        order.addElement("Tip");
        order.addElement("RefId");
        // Listed in order but not in required, so Message omits it when no value is set instead of
        // throwing.
        order.addElement("AcntLast4");
        order.addElement("ClerkId");
    
        required.addElement("RegisterId");
        required.addElement("AuthKey");
        required.addElement("TransType");
        required.addElement("InvNum");
        required.addElement("Amount");
        required.addElement("Tip");
        required.addElement("RefId");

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
        return 0;
    }
        /**
     * @inheritDoc
     */
   public int getFieldCount() {
        // Returns 9, the size of order, while required holds 7.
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
        // separated is never filled here, so this is false for every field.
        return separated.contains(field);
    }
 
}
