/*
 * Describes the settlement detail layout with transaction code "95" that MessageAdapter writes:
 * twelve field ids in sending order, each preceded by 0x1C when present. Six of them, 00, 03, 07,
 * 12, 13 and 23, must hold values or write throws a ProtocolException; the rest are skipped when
 * absent. The highest id is 23, so getBitMap never goes past 4 bytes.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettlementDetailRequest implements MetaData {
    private static final String name = "Credit Card Settlement Detail Request";
    private static final String transactionCode = "95";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.TRANSACTION_CODE);
        order.addElement(Fields.TRANSACTION_AMOUNT);
        order.addElement(Fields.TRACK_DATA);
        order.addElement(Fields.PRIMARY_ACCT_NUMBER);
        order.addElement(Fields.EXP_DATE);
        order.addElement(Fields.TRANS_DATE);
        order.addElement(Fields.TIP_AMOUNT);
        order.addElement(Fields.SERVER_ID);
        order.addElement(Fields.TICKET_NUMBER);
        order.addElement(Fields.TABLE_FIELDS);
        order.addElement(Fields.APPROVAL_CODE);
        order.addElement(Fields.BATCH_RECORD_NUMBER);

        separated.addElement(Fields.TRANSACTION_CODE);
        separated.addElement(Fields.TRANSACTION_AMOUNT);
        separated.addElement(Fields.TRACK_DATA);
        separated.addElement(Fields.PRIMARY_ACCT_NUMBER);
        separated.addElement(Fields.EXP_DATE);
        separated.addElement(Fields.TRANS_DATE);
        separated.addElement(Fields.TIP_AMOUNT);
        separated.addElement(Fields.SERVER_ID);
        separated.addElement(Fields.TICKET_NUMBER);
        separated.addElement(Fields.TABLE_FIELDS);
        separated.addElement(Fields.APPROVAL_CODE);
        separated.addElement(Fields.BATCH_RECORD_NUMBER);

        // With only these six set, getBitMap yields bytes 0x62, 0x58, 0x42, 0x40: field 03 adds
        // 0x20 and field 07 adds 0x02 to byte 0, fields 12 and 13 add 0x10 and 0x08 to byte 1, and
        // field 23 adds 0x02 to byte 2, each on top of the forced 0x40.
        required.addElement(Fields.TRANSACTION_CODE);
        required.addElement(Fields.TRANSACTION_AMOUNT);
        required.addElement(Fields.TRANS_DATE);
        required.addElement(Fields.SERVER_ID);
        required.addElement(Fields.TICKET_NUMBER);
        required.addElement(Fields.BATCH_RECORD_NUMBER);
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
