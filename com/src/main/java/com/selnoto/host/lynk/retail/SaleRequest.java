/*
 * Describes the layout of a sale transaction for the retail host: a display name, a transaction
 * code, fifteen ordered field tags and seven required ones, held in static vectors filled at class
 * load. Its field lists match the authorize layout exactly; only the name and transaction code
 * differ.
 */
package com.selnoto.host.lynk.retail;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SaleRequest implements MetaData {

    private static final String name = "Sale Request";
    private static final String transactionCode = "Sale";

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
        order.addElement("StreetAddress");
        order.addElement("Zip");
        order.addElement("CVV2");
        order.addElement("EntryMode");
        order.addElement("Signature");
        order.addElement("OrderDesc");
        order.addElement("Amount");

        // None of Track, CardNumber or ExpirationDate is required, so whichever card fields the
        // caller supplies pass the required check. StreetAddress, Zip and CVV2 are optional too.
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
    
    public int getPrecision(String tag) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }    
    
    /**
     * Returns a fresh enumeration over the shared order vector, walking the tags from SvcType
     * through Amount.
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
