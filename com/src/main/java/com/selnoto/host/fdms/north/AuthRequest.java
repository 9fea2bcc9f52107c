/*
 * Describes the layout MessageAdapter uses for transaction code "11": ten field ids in sending
 * order, each preceded by 0x1C when present, five of which write insists on. Because field 45 is
 * in the list, setting it pushes the highest field past 32, and getBitMap then emits an 8-byte
 * bitmap instead of 4.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class AuthRequest implements MetaData {
    private static final String name = "Credit Authorization Request";
    private static final String transactionCode = "11";
    /**
     * Sending order; Vector.contains in isRequired and isSeparated compares by equals, so callers
     * may pass any string equal to these ids.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.TRANSACTION_CODE);
        order.addElement(Fields.TRANSACTION_AMOUNT);
        order.addElement(Fields.TRACK_DATA);
        order.addElement(Fields.PRIMARY_ACCT_NUMBER);
        order.addElement(Fields.EXP_DATE);
        order.addElement(Fields.TABLE_FIELDS);
        order.addElement(Fields.POS_ENTRY_MODE);
        order.addElement(Fields.PIN_CAPABILITY);
        order.addElement(Fields.POS_CONDITION_CODE);
        order.addElement(Fields.ADDRESS_VERIFICATION);

        separated.addElement(Fields.TRANSACTION_CODE);
        separated.addElement(Fields.TRANSACTION_AMOUNT);
        separated.addElement(Fields.TRACK_DATA);
        separated.addElement(Fields.PRIMARY_ACCT_NUMBER);
        separated.addElement(Fields.EXP_DATE);
        separated.addElement(Fields.TABLE_FIELDS);
        separated.addElement(Fields.POS_ENTRY_MODE);
        separated.addElement(Fields.PIN_CAPABILITY);
        separated.addElement(Fields.POS_CONDITION_CODE);
        separated.addElement(Fields.ADDRESS_VERIFICATION);

        // Track data, account number, expiry, table fields and address verification may all be
        // absent; write then skips them and their separators without error.
        required.addElement(Fields.TRANSACTION_CODE);
        required.addElement(Fields.TRANSACTION_AMOUNT);
        required.addElement(Fields.POS_ENTRY_MODE);
        required.addElement(Fields.PIN_CAPABILITY);
        required.addElement(Fields.POS_CONDITION_CODE);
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
