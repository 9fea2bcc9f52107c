/*
 * Gives the Dejavoo XML message eighteen field names in a fixed order, six of them required.
 * Message walks getFields in this order, writes an element for each name that has a value, and
 * throws for a required name without one. The lists are static, filled once at class load and
 * shared by every instance.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Processed the sale transaction
 * Transaction Request XML Tags
 * AuthKey
 * PaymentType
 * TransType
 * Amount
 * Tip
 * Points
 * InvNum
 * RefId
 * AuthCode
 * RegisterId
 * ClerkId
 * TableNum
 * TicketNum
 * CardData
 * PrintReceipt
 * Frequency
 * Token
 * SigCapture
 * 
 */
public class Transaction implements MetaData {
    private final static String name = "Transaction";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        // This order sets element order in the XML, so AuthKey comes first in this request while
        // Settlement and TipAdjust put RegisterId first.
        order.addElement("AuthKey");
        order.addElement("PaymentType");
        order.addElement("TransType");
        order.addElement("Amount");
        order.addElement("Tip");
        order.addElement("Points");
        order.addElement("InvNum");
        order.addElement("RefId");
        order.addElement("AuthCode");
        order.addElement("RegisterId");
        order.addElement("ClerkId");
        order.addElement("TableNum");
        order.addElement("TicketNum");
        order.addElement("CardData");
        order.addElement("PrintReceipt");
        order.addElement("Frequency");
        order.addElement("Token");
        order.addElement("SigCapture");
        

        // A request without Amount fails on these six checks; one without Tip or Token does not.
        required.addElement("AuthKey");
        required.addElement("PaymentType");
        required.addElement("TransType");
        required.addElement("Amount");
        required.addElement("RefId");
        required.addElement("RegisterId");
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
        // Returns 18, the size of order, whatever values are set.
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
