/*
 * Describes the layout of a settle transaction for the retail host. It has ten ordered field tags
 * keyed by OrderId instead of card data, eight of them required. The lists are static vectors
 * filled at class load.
 */
package com.selnoto.host.lynk.retail;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettlementRequest implements MetaData {

    private static final String name = "Settlement Request";
    private static final String transactionCode = "Settle";

    private static Vector order = new Vector();
    
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement("SvcType");
        order.addElement("StoreId");
        order.addElement("MerchantId");
        order.addElement("TerminalId");
        order.addElement("OrderId");
        order.addElement("Amount");
        order.addElement("SellerId");
        order.addElement("Password");
        // ShipperName and TrackingNumber are the only optional tags. They sit at the end of the
        // order, after the credentials.
        order.addElement("ShipperName");
        order.addElement("TrackingNumber");

        required.addElement("SvcType");
        required.addElement("StoreId");
        required.addElement("MerchantId");
        required.addElement("TerminalId");
        required.addElement("OrderId");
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
    
    public int getPrecision(String tag) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }    
    
    public Enumeration getFields() {
        return order.elements();
    }
    
    /**
     * Membership test on the static required vector. A tag spelled with different case, such as
     * "orderid", is not found, because Vector.contains uses String.equals.
     */
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }
    
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    } 
}
