/*
 * Describes a reversal layout with transaction code "31", the same code as
 * ReversalOnCommErrorRequest, adding table fields (21) and approval code (22). write sends the
 * nine ids in the listed order, each after a 0x1C when present, and getBitMap stays at 4 bytes
 * since no id exceeds 31.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReversalRequest implements MetaData {
    private static final String name = "Credit Reversal Request";
    private static final String transactionCode = "31";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        order.addElement(Fields.TRANSACTION_CODE);
        order.addElement(Fields.TRANSACTION_AMOUNT);
        order.addElement(Fields.PRIMARY_ACCT_NUMBER);
        order.addElement(Fields.EXP_DATE);
        // Table fields are filled through addTableField, which appends to this one value.
        order.addElement(Fields.TABLE_FIELDS);
        order.addElement(Fields.APPROVAL_CODE);
        order.addElement(Fields.POS_ENTRY_MODE);
        order.addElement(Fields.PIN_CAPABILITY);
        order.addElement(Fields.POS_CONDITION_CODE);

        
        // Every listed field is separated, but the separator is written only for fields holding a
        // value, so an absent table-field entry leaves no 0x1C behind.
        separated.addElement(Fields.TRANSACTION_CODE);
        separated.addElement(Fields.TRANSACTION_AMOUNT);
        separated.addElement(Fields.PRIMARY_ACCT_NUMBER);
        separated.addElement(Fields.EXP_DATE);
        separated.addElement(Fields.TABLE_FIELDS);
        separated.addElement(Fields.APPROVAL_CODE);
        separated.addElement(Fields.POS_ENTRY_MODE);
        separated.addElement(Fields.PIN_CAPABILITY);
        separated.addElement(Fields.POS_CONDITION_CODE);

        // Everything except table fields (21) is required; leaving approval code (22) unset makes
        // write throw, while field 21 may be absent.
        required.addElement(Fields.TRANSACTION_CODE);
        required.addElement(Fields.TRANSACTION_AMOUNT);
        required.addElement(Fields.PRIMARY_ACCT_NUMBER);
        required.addElement(Fields.EXP_DATE);
        required.addElement(Fields.APPROVAL_CODE);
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
