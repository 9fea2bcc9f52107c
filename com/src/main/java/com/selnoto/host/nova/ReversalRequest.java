package com.selnoto.host.nova;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Reversal of a stored request: the original card data and amount, with the original Request in 04.Transaction_Code and whatever the host answered to it (nothing, after a communication error).
 */
public class ReversalRequest implements MetaData {
    private static final String name = "Credit Card Reversal";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Never filled: pairs are joined by '&amp;' whatever the field.
     */
    private static Vector separated = new Vector();

    static {
        order.addElement("Request");
        order.addElement("Version");
        order.addElement("HD.Application_ID");
        order.addElement("HD.Terminal_ID");
        order.addElement("HD.Device_Tag");
        order.addElement("01.POS_Entry_Capability");
        order.addElement("01.Account_Entry_Mode");
        order.addElement("01.PIN_Entry_Capability");
        order.addElement("01.Terminal_Type");
        order.addElement("01.CAT_Indicator");
        order.addElement("01.Token_Indicator");
        order.addElement("01.Account_Data");
        order.addElement("01.Transaction_Amount");
        order.addElement("02.Approval_Code");
        order.addElement("02.Authorization_Date");
        order.addElement("02.Authorization_Time");
        order.addElement("02.Record_Number");
        order.addElement("02.Trace_Number");
        order.addElement("02.Transaction_Reference_Nbr");
        order.addElement("04.Transaction_Code");
        order.addElement("87.Authorized_Amount");

        required.addElement("Request");
        required.addElement("Version");
        required.addElement("HD.Application_ID");
        required.addElement("HD.Terminal_ID");
        required.addElement("01.Account_Entry_Mode");
        required.addElement("01.Account_Data");
        required.addElement("01.Transaction_Amount");
        required.addElement("04.Transaction_Code");
    }

    public String getName() {
        return name;
    }

    /**
     * Empty: the handler names the transaction itself in the "Request" field.
     */
    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String field) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
