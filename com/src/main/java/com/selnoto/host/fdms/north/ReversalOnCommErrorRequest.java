/*
 * Describes a reversal layout with transaction code "31" for MessageAdapter: seven field ids in
 * sending order, each written after a 0x1C and each required, so write throws a ProtocolException
 * on the first one that holds no value. Unlike ReversalRequest it carries neither table fields
 * (21) nor approval code (22). The highest id is 31, so getBitMap always stays at 4 bytes for this
 * layout.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReversalOnCommErrorRequest implements MetaData {

    private static final String name = "Credit Reversal Request";
    private static final String transactionCode = "31";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // Written in exactly this order regardless of the order values were set, since write walks
        // getFields.
        order.addElement(Fields.TRANSACTION_CODE);
        order.addElement(Fields.TRANSACTION_AMOUNT);
        order.addElement(Fields.PRIMARY_ACCT_NUMBER);
        order.addElement(Fields.EXP_DATE);
        order.addElement(Fields.POS_ENTRY_MODE);
        order.addElement(Fields.PIN_CAPABILITY);
        order.addElement(Fields.POS_CONDITION_CODE);

        separated.addElement(Fields.TRANSACTION_CODE);
        separated.addElement(Fields.TRANSACTION_AMOUNT);
        separated.addElement(Fields.PRIMARY_ACCT_NUMBER);
        separated.addElement(Fields.EXP_DATE);
        separated.addElement(Fields.POS_ENTRY_MODE);
        separated.addElement(Fields.PIN_CAPABILITY);
        separated.addElement(Fields.POS_CONDITION_CODE);

        // Same seven ids as order; a missing expiry, for example, aborts the write after the
        // earlier fields are already on the stream.
        required.addElement(Fields.TRANSACTION_CODE);
        required.addElement(Fields.TRANSACTION_AMOUNT);
        required.addElement(Fields.PRIMARY_ACCT_NUMBER);
        required.addElement(Fields.EXP_DATE);
        required.addElement(Fields.POS_ENTRY_MODE);
        required.addElement(Fields.PIN_CAPABILITY);
        required.addElement(Fields.POS_CONDITION_CODE);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTransactionCode() {
        return transactionCode;
    }

    @Override
    public int getPrecision(String index) {
        return 0;
    }

    @Override
    public int getFieldCount() {
        return order.size();
    }

    @Override
    public Enumeration getFields() {
        return order.elements();
    }

    @Override
    public boolean isRequired(String index) {
        return required.contains(index);
    }

    @Override
    public boolean isSeparated(String index) {
        return separated.contains(index);
    }

}
