package com.selnoto.host.nova;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * First record of a settlement ("Batch.Detail Header"): record count and net amounts of the batch.
 */
public class TerminalSettlementHeaderRequest implements MetaData {
    private static final String name = "Batch Detail Header";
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
        order.addElement("90.Batch_Number");
        order.addElement("90.Record_Count");
        order.addElement("90.Net_Amount");
        order.addElement("90.Net_Tip_Amount");

        required.addElement("Request");
        required.addElement("Version");
        required.addElement("HD.Application_ID");
        required.addElement("HD.Terminal_ID");
        required.addElement("90.Batch_Number");
        required.addElement("90.Record_Count");
        required.addElement("90.Net_Amount");
        required.addElement("90.Net_Tip_Amount");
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
