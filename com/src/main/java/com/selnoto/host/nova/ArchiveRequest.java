package com.selnoto.host.nova;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Fields kept when a closed batch is archived: the request, amounts and the host's answer, without card data. It is never sent, so nothing is required.
 */
public class ArchiveRequest implements MetaData {
    private static final String name = "Archived Request";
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
        order.addElement("01.Account_Entry_Mode");
        order.addElement("01.Transaction_Amount");
        order.addElement("91.Tip_Amount");
        order.addElement("92.Transaction_Amount");
        order.addElement("02.Response_Code");
        order.addElement("02.Authorization_Source");
        order.addElement("02.Approval_Code");
        order.addElement("02.Authorization_Date");
        order.addElement("02.Authorization_Time");
        order.addElement("02.Record_Number");
        order.addElement("02.Trace_Number");
        order.addElement("02.Transaction_Reference_Nbr");
        order.addElement("87.Authorized_Amount");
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
