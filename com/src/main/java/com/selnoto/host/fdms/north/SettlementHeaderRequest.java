/*
 * Describes the settlement header layout with transaction code "98", whose only field is 00,
 * required and preceded by 0x1C. write therefore sends 0x1C, the bitmap, 0x1C and the field 00
 * value, or throws a ProtocolException if field 00 holds nothing. With no id above 32, the bitmap
 * is 4 bytes, each 0x40.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettlementHeaderRequest implements MetaData {
    private static final String name = "Credit Card Settlement Header Request";
    private static final String transactionCode = "98";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.TRANSACTION_CODE);

        separated.addElement(Fields.TRANSACTION_CODE);

        required.addElement(Fields.TRANSACTION_CODE);
    }
    
    public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
    
    public int getPrecision(String index) {
        return 0;
    }
    
    public int getFieldCount() {
        return order.size();
    }
    
    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String index) {
        return required.contains(index);
    }

    public boolean isSeparated(String index) {
        return separated.contains(index);
    }
}
