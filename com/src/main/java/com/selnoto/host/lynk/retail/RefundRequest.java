/*
 * Describes the layout of a credit transaction for the retail host: a display name, the
 * transaction code sent, fourteen ordered field tags and the twelve of them that must be present.
 * The static vectors are filled once when the class loads, so every instance shares them.
 */
package com.selnoto.host.lynk.retail;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class RefundRequest implements MetaData {

    private static final String name = "Refund Request";
    private static final String transactionCode = "Credit";

    private static Vector order = new Vector();
    
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement("SvcType");
        order.addElement("StoreId");
        order.addElement("MerchantId");
        order.addElement("TerminalId");
        order.addElement("CustOrderId");
        order.addElement("Track");
        order.addElement("CardNumber");
        order.addElement("ExpirationDate");
        order.addElement("EntryMode");
        order.addElement("Signature");
        order.addElement("OrderDesc");
        order.addElement("Amount");
        order.addElement("SellerId"); 
        order.addElement("Password");

        // Unlike the sale and authorize layouts, card data (Track, CardNumber, ExpirationDate) and
        // the SellerId/Password pair are required here. Only CustOrderId and OrderDesc remain
        // optional.
        required.addElement("SvcType");
        required.addElement("StoreId");
        required.addElement("MerchantId");
        required.addElement("TerminalId");
        required.addElement("Track");
        required.addElement("CardNumber");
        required.addElement("ExpirationDate");        
        required.addElement("EntryMode");
        required.addElement("Signature");
        required.addElement("Amount");
        required.addElement("SellerId");
        required.addElement("Password");        
    }

    public String getName() {
        return name;
    }    
    
    public String getTransactionCode() {
        return transactionCode;
    }
    
    /**
     * Every tag reports precision 0 regardless of the argument.
     */
    public int getPrecision(String tag) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }    
    
    public Enumeration getFields() {
        return order.elements();
    }
    
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }
    
    /**
     * The separated vector stays empty, so this returns false for any tag.
     */
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    } 
}
