/*
 * Describes the layout of a CreditOrder transaction for the retail host: eight ordered tags that
 * reference an existing order by OrderId, and all eight are also required. The lists are static
 * and filled once at class load.
 */
package com.selnoto.host.lynk.retail;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class VoidRequest implements MetaData {

    private static final String name = "Refund Request By Reference";
    private static final String transactionCode = "CreditOrder";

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

        // Every tag in order is also listed here, so isRequired is true for each field returned by
        // getFields.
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
    
    /**
     * Yields the same tags as SettlementRequest without ShipperName and TrackingNumber.
     */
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
