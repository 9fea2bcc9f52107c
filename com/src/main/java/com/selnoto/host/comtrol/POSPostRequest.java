/*
 * Describes the "61" posting message: 24 fields written in the listed order, each marked
 * separated, five of them required. Message.write walks getFields for the output order. It throws
 * a ProtocolException when GENERIC_STATUS, FOLIO_POST_TRANS_CODE, CHARGE_DESCRIPTION,
 * CHARGE_AMOUNT or ROOM_NUMBER has no value. Every other field is simply left out when absent.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class POSPostRequest implements MetaData {
    private static final String name = "POS Post Request";
    private static final String transactionCode = "61";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // Field Order
        order.addElement(Fields.TRANSACTION_ID);
        // The list order is the order on the stream, so inserting a field moves every later field
        // in the output. The TRANSACTION_ID entry above is the "091" body field, separate from the
        // H_TRANS_ID header key.
        order.addElement(Fields.PREPAYMENT_AMOUNT);
        order.addElement(Fields.AGENT_ID);
        order.addElement(Fields.ACCOUNT_NUMBER);
        order.addElement(Fields.GENERIC_STATUS);
        order.addElement(Fields.FOLIO_POST_TRANS_CODE);
        order.addElement(Fields.REVENUE_CODE);
        order.addElement(Fields.CHARGE_DESCRIPTION);
        order.addElement(Fields.CHARGE_AMOUNT);
        order.addElement(Fields.GUEST_ID);
        order.addElement(Fields.ROOM_NUMBER);
        order.addElement(Fields.TERMINAL_NUMBER);
        order.addElement(Fields.EXPIRATION_DATE);
        order.addElement(Fields.TIME);
        order.addElement(Fields.DURATION);
        order.addElement(Fields.TABLE_NUMBER);
        order.addElement(Fields.NUMBER_OF_COVERS);
        order.addElement(Fields.MEAL_TIME_PERIOD);
        order.addElement(Fields.SERVER_ID);
        order.addElement(Fields.CHECK_NUMBER);
        order.addElement(Fields.CHARGE_NUMBER);
        order.addElement(Fields.TENDER_KEY_NUMBER);
        order.addElement(Fields.TIP_AMOUNT);
        order.addElement(Fields.SPLIT_INDICATOR);

        // Separated Fields
        separated.addElement(Fields.TRANSACTION_ID);
        // isSeparated answers from this list alone, so a field added to order but not here reports
        // false.
        separated.addElement(Fields.PREPAYMENT_AMOUNT);
        separated.addElement(Fields.AGENT_ID);
        separated.addElement(Fields.ACCOUNT_NUMBER);
        separated.addElement(Fields.GENERIC_STATUS);
        separated.addElement(Fields.FOLIO_POST_TRANS_CODE);
        separated.addElement(Fields.REVENUE_CODE);
        separated.addElement(Fields.CHARGE_DESCRIPTION);
        separated.addElement(Fields.CHARGE_AMOUNT);
        separated.addElement(Fields.GUEST_ID);
        separated.addElement(Fields.ROOM_NUMBER);
        separated.addElement(Fields.TERMINAL_NUMBER);
        separated.addElement(Fields.EXPIRATION_DATE);
        separated.addElement(Fields.TIME);
        separated.addElement(Fields.DURATION);
        separated.addElement(Fields.TABLE_NUMBER);
        separated.addElement(Fields.NUMBER_OF_COVERS);
        separated.addElement(Fields.MEAL_TIME_PERIOD);
        separated.addElement(Fields.SERVER_ID);
        separated.addElement(Fields.CHECK_NUMBER);
        separated.addElement(Fields.CHARGE_NUMBER);
        separated.addElement(Fields.TENDER_KEY_NUMBER);
        separated.addElement(Fields.TIP_AMOUNT);
        separated.addElement(Fields.SPLIT_INDICATOR);

        // Required Fields
        required.addElement(Fields.GENERIC_STATUS);
        // Together with GENERIC_STATUS just above, these make up the required set. Vector.contains
        // matches with String.equals, so the three-digit codes Message.write passes must equal
        // these constants exactly.
        required.addElement(Fields.FOLIO_POST_TRANS_CODE);
        required.addElement(Fields.CHARGE_DESCRIPTION);
        required.addElement(Fields.CHARGE_AMOUNT);
        required.addElement(Fields.ROOM_NUMBER);
    }

    public String getName() { return name; }
    public String getTransactionCode() { return transactionCode; }
    /**
     * Returns 0 for any name.
     */
    public int getPrecision(String name) { return 0; }
    public int getFieldCount() { return order.size(); }
    /**
     * Each call returns a fresh Enumeration over the shared static vector, so each caller walks
     * the list from its start.
     */
    public Enumeration getFields() { return order.elements(); }
    public boolean isRequired(String name) { return required.contains(name); }
    public boolean isSeparated(String name) { return separated.contains(name); }   
}
