/*
 * Describes one message layout for MessageAdapter: a name, the transaction code "0100", and five
 * field ids, in order, that write and getBitMap walk. The required and separated lists are never
 * filled, so write emits whichever of these fields hold values back to back with no 0x1C before
 * each, and never throws for a missing one.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ArchiveRequest implements MetaData {
    private static final String name = "Credit Authorization Request";
    private static final String transactionCode = "0100";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.TRANSACTION_CODE);
        order.addElement(Fields.TRANSACTION_AMOUNT);
        order.addElement(Fields.POS_ENTRY_MODE);
        order.addElement(Fields.PIN_CAPABILITY);
        order.addElement(Fields.POS_CONDITION_CODE);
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
