package com.selnoto.host.lynk.moto;

import com.selnoto.host.MetaData;
import com.selnoto.host.lynk.Fields;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements the Lynk force settle (capture of voice auth) request
 */
public class ForceSettleRequest implements MetaData {
    /**
     * Describes the "ForceSettle" message that captures a voice authorization; the vectors are
     * static and shared by every instance.
     */
    private static final String name = "Force Capture (Voice Authorization)";
    private static final String transactionCode = "ForceSettle";
    /**
     * Write order used by Message.write; unlisted fields are silently left out.
     */
    private static Vector order = new Vector();
    /**
     * Unlike a sale, this also needs SellerId, Password and ApprovalCode; a missing one makes
     * Message.write throw ProtocolException.
     */
    private static Vector required = new Vector();
    /**
     * Never filled, so isSeparated always returns false.
     */
    private static Vector separated = new Vector();
    static {
        order.addElement(Fields.SVC_TYPE);
        order.addElement(Fields.STORE_ID);
        order.addElement(Fields.MERCHANT_ID);
        order.addElement(Fields.TERMINAL_ID);
        order.addElement(Fields.CUST_ORDER_ID);
        order.addElement(Fields.FIRST_NAME);
        order.addElement(Fields.MIDDLE_NAME);
        order.addElement(Fields.LAST_NAME);
        order.addElement(Fields.BUSINESS_NAME);
        order.addElement(Fields.ADDRESS_STREET);
        order.addElement(Fields.ADDRESS_CITY);
        order.addElement(Fields.ADDRESS_ZIP_CODE);
        order.addElement(Fields.ADDRESS_COUNTRY);
        order.addElement(Fields.EMAIL);
        order.addElement(Fields.PHONE);
        order.addElement(Fields.CARD_NUMBER);
        order.addElement(Fields.EXPIRATION_DATE);
        // CVV2 is not part of this message and is not written even when set.
        order.addElement(Fields.ENTRY_MODE);
        order.addElement(Fields.SHIP_ADDRESS_STREET);
        order.addElement(Fields.SHIP_ADDRESS_CITY);
        order.addElement(Fields.SHIP_ADDRESS_ZIP_CODE);
        order.addElement(Fields.SHIP_ADDRESS_COUNTRY);
        order.addElement(Fields.SHIP_EMAIL);
        order.addElement(Fields.SHIP_PHONE);
        order.addElement(Fields.ORDER_DESCRIPTION);
        order.addElement(Fields.AMOUNT);
        // The credentials and approval code follow Amount in the written order.
        order.addElement(Fields.SELLER_ID);
        order.addElement(Fields.PASSWORD);
        // Carries the approval code obtained by voice; it is required here.
        order.addElement(Fields.APPROVAL_CODE);

        required.addElement(Fields.SVC_TYPE);
        required.addElement(Fields.STORE_ID);
        required.addElement(Fields.MERCHANT_ID);
        required.addElement(Fields.TERMINAL_ID);
        required.addElement(Fields.CARD_NUMBER);
        required.addElement(Fields.EXPIRATION_DATE);
        required.addElement(Fields.ENTRY_MODE);
        required.addElement(Fields.AMOUNT);
        required.addElement(Fields.SELLER_ID);
        required.addElement(Fields.PASSWORD);
        required.addElement(Fields.APPROVAL_CODE);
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
