/*
 * Describes the layout of an authorize transaction for the retail host: a fixed display name and
 * transaction code, the ordered list of field tags, and the subset that must be present. All data
 * lives in static vectors filled once at class load, so every instance answers the same way.
 * Callers read the tags through getFields in insertion order.
 */
package com.selnoto.host.lynk.retail;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class AuthorizationRequest implements MetaData {

    private static final String name = "Authorization Request";
    private static final String transactionCode = "Authorize";

    /**
     * Tags in the order they are emitted. getFieldCount and getFields both read this vector, so
     * adding a tag here changes both.
     */
    private static Vector order = new Vector();
    
    private static Vector required = new Vector();
    /**
     * Nothing is ever added, so isSeparated is false for every tag.
     */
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
        order.addElement("StreetAddress");
        order.addElement("Zip");
        order.addElement("CVV2");
        order.addElement("EntryMode");
        order.addElement("Signature");
        order.addElement("OrderDesc");
        order.addElement("Amount");

        required.addElement("SvcType");
        required.addElement("StoreId");
        required.addElement("MerchantId");        
        required.addElement("TerminalId");
        required.addElement("EntryMode");
        required.addElement("Signature");
        required.addElement("Amount");
    }

    public String getName() {
        return name;
    }    
    
    public String getTransactionCode() {
        return transactionCode;
    }
    
    /**
     * Every tag reports precision 0, whatever the argument.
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
    
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    }     
}
