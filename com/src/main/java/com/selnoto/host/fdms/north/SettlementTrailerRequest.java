/*
 * Describes the settlement trailer layout with transaction code "99": fields 00, 24 and 27 in that
 * order, all required and all preceded by 0x1C, so write throws a ProtocolException if any of them
 * holds no value.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettlementTrailerRequest implements MetaData {
    private static final String name = "Credit Card Settlement Trailer Request";
    private static final String transactionCode = "99";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // For this layout getBitMap returns 0x40, 0x40, 0x41, 0x60: field 24 sets mask 0x01 in
        // byte 2 and field 27 sets mask 0x20 in byte 3, beside the forced 0x40.
        order.addElement(Fields.TRANSACTION_CODE);
        order.addElement(Fields.BATCH_TRANS_COUNT);
        order.addElement(Fields.BATCH_TRANS_AMOUNT);

        separated.addElement(Fields.TRANSACTION_CODE);
        separated.addElement(Fields.BATCH_TRANS_COUNT);
        separated.addElement(Fields.BATCH_TRANS_AMOUNT);

        required.addElement(Fields.TRANSACTION_CODE);
        required.addElement(Fields.BATCH_TRANS_COUNT);
        required.addElement(Fields.BATCH_TRANS_AMOUNT);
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
