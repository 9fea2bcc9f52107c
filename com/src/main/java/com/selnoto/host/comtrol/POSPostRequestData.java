/*
 * Describes the "59" item-detail message: ten fields in the listed order, all separated, with
 * CATEGORY and CHARGE_AMOUNT required. Message.write uses the order for output and rejects a
 * message missing either required field. The vectors are static and filled once when the class
 * loads.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class POSPostRequestData implements MetaData {
    private static final String name = "POS Post Request Data";
    private static final String transactionCode = "59";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        order.addElement(Fields.CATEGORY);
        order.addElement(Fields.CHARGE_AMOUNT);
        order.addElement(Fields.TERMINAL_NUMBER);        
        // TAX through SELECTED_ITEM_NUM appear in no other metadata class here, so changing their
        // codes in Fields affects only this message.
        order.addElement(Fields.TAX);
        order.addElement(Fields.DISCOUNT);
        order.addElement(Fields.SERVICE_CHARGE);
        order.addElement(Fields.SELECTED_ITEM_DESC);
        order.addElement(Fields.SELECTED_ITEM_NUM);
        order.addElement(Fields.TENDER_KEY_NUMBER);
        order.addElement(Fields.TIP_AMOUNT);

        separated.addElement(Fields.CATEGORY);
        separated.addElement(Fields.CHARGE_AMOUNT);
        separated.addElement(Fields.TERMINAL_NUMBER);        
        separated.addElement(Fields.TAX);
        separated.addElement(Fields.DISCOUNT);
        separated.addElement(Fields.SERVICE_CHARGE);
        separated.addElement(Fields.SELECTED_ITEM_DESC);
        separated.addElement(Fields.SELECTED_ITEM_NUM);
        separated.addElement(Fields.TENDER_KEY_NUMBER);
        separated.addElement(Fields.TIP_AMOUNT);

        // Only these two make write throw when absent; the other eight are left out when unset.
        required.addElement(Fields.CATEGORY);
        required.addElement(Fields.CHARGE_AMOUNT);
    }

    public String getName() { return name; }
    public String getTransactionCode() { return transactionCode; }
    public int getPrecision(String name) { return 0; }
    public int getFieldCount() { return order.size(); }
    public Enumeration getFields() { return order.elements(); }
    public boolean isRequired(String name) { return required.contains(name); }
    public boolean isSeparated(String name) { return separated.contains(name); }   
}
