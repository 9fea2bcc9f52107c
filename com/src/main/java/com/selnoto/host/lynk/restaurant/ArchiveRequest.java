package com.selnoto.host.lynk.restaurant;

import com.selnoto.host.MetaData;
import com.selnoto.host.lynk.Fields;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Fields kept when a closed batch is archived: the ids, amounts and host answers, without any card data. It is never sent, so nothing is required.
 */
public class ArchiveRequest implements MetaData {
    private static final String name = "Archive Request";
    /**
     * Message puts this value into the SvcType field.
     */
    private static final String transactionCode = "Authorize";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Never filled, so isSeparated always returns false.
     */
    private static Vector separated = new Vector();

    static {
        order.addElement(Fields.SVC_TYPE);
        order.addElement(Fields.APP_TYPE);
        order.addElement(Fields.STORE_ID);
        order.addElement(Fields.MERCHANT_ID);
        order.addElement(Fields.TERMINAL_ID);
        order.addElement(Fields.DEVICE_ID);
        order.addElement(Fields.CUST_ORDER_ID);
        order.addElement(Fields.ORDER_ID);
        order.addElement(Fields.OLD_ORDER_ID);
        order.addElement(Fields.ENTRY_MODE);
        order.addElement(Fields.ORDER_DESCRIPTION);
        order.addElement(Fields.AMOUNT);
        order.addElement(Fields.TIP_AMOUNT);
        order.addElement(Fields.APPROVAL_CODE);
        order.addElement(Fields.AVS_RESPONSE);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTransactionCode() {
        return transactionCode;
    }

    /**
     * Always zero; every value is written as the string it was set to.
     */
    @Override
    public int getPrecision(String field) {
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
    public boolean isRequired(String field) {
        return required.contains(field);
    }

    @Override
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
