package com.selnoto.host.lynk.moto;

import com.selnoto.host.MetaData;
import com.selnoto.host.lynk.Fields;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the Lynk refund (using previous order) request
 */
public class VoidRequest implements MetaData {
    /**
     * Describes the "CreditOrder" message that refunds by an earlier order id; the vectors are
     * static and shared by every instance.
     */
    private static final String name = "Refund Request (using previous order)";
    private static final String transactionCode = "CreditOrder";
    /**
     * Amount is written after the credentials here, unlike the other requests.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    static {
        order.addElement(Fields.SVC_TYPE);
        order.addElement(Fields.STORE_ID);
        order.addElement(Fields.MERCHANT_ID);
        order.addElement(Fields.TERMINAL_ID);
        order.addElement(Fields.ORDER_ID);
        order.addElement(Fields.SELLER_ID);
        order.addElement(Fields.PASSWORD);
        order.addElement(Fields.AMOUNT);

        // Every field in order is also required, so all eight must be set or Message.write throws
        // ProtocolException.
        required.addElement(Fields.SVC_TYPE);
        required.addElement(Fields.STORE_ID);
        required.addElement(Fields.MERCHANT_ID);
        required.addElement(Fields.TERMINAL_ID);
        // OrderId identifies the earlier order being refunded.
        required.addElement(Fields.ORDER_ID);
        required.addElement(Fields.SELLER_ID);
        required.addElement(Fields.PASSWORD);
        required.addElement(Fields.AMOUNT);
    }

    /**
     * Returns the human readable name of this message.
     *
     * @return the name of this message.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the transaction code for this message.
     *
     * @return the transaction code.
     */
    @Override
    public String getTransactionCode() {
        return transactionCode;
    }

    /**
     * Returns the precision of the field.  Data types like float and double will
     * print on :10.5f enabling a precision of five digits to the right.
     *
     * @param field name to search for in this message.
     *
     * @return precision of field or zero for integer types
     */
    @Override
    public int getPrecision(String field) {
        // Always zero; values are written as set.
        return 0;
    }

    /**
     * Returns number of fields defined for this message.
     *
     * @return the number of fields defined for this message.
     */
    @Override
    public int getFieldCount() {
        return order.size();
    }

    /**
     * Returns a list of fields for this message.  The order of the returned list
     * is the order in which the fields must be written.
     *
     * @return list of fields required to write this message.
     */
    @Override
    public Enumeration getFields() {
        return order.elements();
    }

    /**
     * Returns true if field is required for write operations.
     *
     * @param field name to search for in this message.
     *
     * @return true if field is required for write operations.
     */
    @Override
    public boolean isRequired(String field) {
        return required.contains(field);
    }

    /**
     * Returns true of the field requires a separator.  Key-Tag formats requires
     * a format delimiter character between fields.
     *
     * @param field name to search for in this message.
     *
     * @return true of the field requires a separator.
     */
    @Override
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
