/*
 * Describes the field layout of one batch detail record through class-wide tables that the static
 * initializer fills once, so every instance shares them. order gives the sequence that getFields
 * enumerates, required is the subset that isRequired accepts, and separated stays empty. Every
 * answer comes from these tables, so getFieldCount is 27, the size of order.
 */
package com.selnoto.host.nova;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One settled transaction ("Batch.Detail"), built from the stored request and the host's answer to it.
 */
public class TerminalSettlementDetailRequest implements MetaData {
    private static final String name = "Batch Detail";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Never filled: pairs are joined by '&amp;' whatever the field.
     */
    private static Vector separated = new Vector();

    static {
        // A name's position here is its position in the record, so inserting or moving an entry
        // changes the order that getFields returns.
        order.addElement("Request");
        order.addElement("Version");
        order.addElement("HD.Application_ID");
        order.addElement("HD.Terminal_ID");
        order.addElement("HD.Device_Tag");
        order.addElement("04.Transaction_Code");
        order.addElement("92.Record_Number");
        order.addElement("92.Capture_Tran_Code");
        order.addElement("92.Account_Data");
        order.addElement("92.Transaction_Amount");
        order.addElement("92.Original_Auth_Amount");
        // The tip field sits between the 92 amounts and approval fields, not after the 92 group.
        order.addElement("91.Tip_Amount");
        order.addElement("92.Approval_Code");
        order.addElement("92.Authorization_Date");
        order.addElement("92.Authorization_Time");
        order.addElement("92.POS_Entry_Capability");
        order.addElement("92.Account_Entry_Mode");
        order.addElement("92.Card_ID");
        order.addElement("92.Account_Source");
        order.addElement("92.Authorization_Source");
        order.addElement("92.Service_Code");
        order.addElement("92.CAT_Indicator");
        order.addElement("92.Token_Indicator");
        order.addElement("93.AVS_Response");
        order.addElement("93.CVV2_Response");
        order.addElement("93.PS2000_Data");
        order.addElement("93.MSDI");

        // Required holds 11 of the 27 fields; HD.Device_Tag, 04.Transaction_Code, both extra
        // amounts and all 93 results are optional.
        required.addElement("Request");
        required.addElement("Version");
        required.addElement("HD.Application_ID");
        required.addElement("HD.Terminal_ID");
        required.addElement("92.Record_Number");
        required.addElement("92.Capture_Tran_Code");
        required.addElement("92.Account_Data");
        required.addElement("92.Transaction_Amount");
        required.addElement("92.Approval_Code");
        required.addElement("92.Authorization_Date");
        required.addElement("92.Authorization_Time");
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

    /**
     * Precision is 0 for every name, including names that are not in order.
     */
    public int getPrecision(String field) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    /**
     * Vector.contains compares with equals, so a misspelled or differently cased name reads as
     * optional.
     */
    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
