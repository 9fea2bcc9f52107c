/*
 * Defines one fixed field layout as three static, class-wide lists of field keys: order gives the
 * wire sequence, required the fields that must be set, and separated the fields flagged as
 * separated. Every key is the decimal string of a Fields constant, so callers of isRequired and
 * isSeparated must pass that same string form. The static block fills the lists once, and all
 * instances share them.
 */
package com.selnoto.host.paymentech;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Field layout for a full reversal (transaction code 46). Like PartialReversalRequest it carries the card number and expiry rather than track data, and it ends with the tokens (RN, TC and RR) that tie it to the original.
 */
public class ReversalRequest implements MetaData {
    /**
     * Wire order of field keys. EMPTY_FILLER appears five times, once per filler slot, so keys
     * here can repeat.
     */
    private static Vector order = new Vector();
    /**
     * Twelve keys. TRANS_SEQUENCE_FLAG, PIN_CAPABILITY_CODE and every field from FILLER_LRR on are
     * optional.
     */
    protected static Vector required = new Vector();
    /**
     * Only membership by key matters: one EMPTY_FILLER entry covers every filler slot.
     */
    private static Vector separated = new Vector();

    public ReversalRequest() {
    }

    @Override
    public String getTransactionCode() {
        return "";
    }

    /**
     * Precision is 0 for every field, whatever key is passed.
     */
    @Override
    public int getPrecision(String field) {
        return 0;
    }

    /**
     * Counts the eight separated keys, not the 27 entries of order.
     */
    @Override
    public int getFieldCount() {
        return separated.size();
    }

    @Override
    public Enumeration getFields() {
        // Each call returns a new enumeration over the shared vector, starting at the first field.
        return order.elements();
    }

    @Override
    public boolean isRequired(String field) {
        // Vector.contains compares with equals, so a key not given as the matching decimal String
        // is reported as not required.
        return required.contains(field);
    }

    @Override
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }

    @Override
    public String getName() {
        return "Restaurant Transaction";
    }

    static {
        // The order of these appends is the wire sequence. Moving a line moves that field within
        // the message.
        order.addElement(Integer.toString(Fields.SYSTEM_INDICATOR));
        order.addElement(Integer.toString(Fields.ROUTING_INDICATOR));
        order.addElement(Integer.toString(Fields.CLIENT_NUMBER));
        order.addElement(Integer.toString(Fields.MERCHANT_NUMBER));
        order.addElement(Integer.toString(Fields.TERMINAL_NUMBER));
        order.addElement(Integer.toString(Fields.TRANS_SEQUENCE_FLAG));
        order.addElement(Integer.toString(Fields.SEQUENCE_NUMBER));
        order.addElement(Integer.toString(Fields.TRANSACTION_CLASS));
        order.addElement(Integer.toString(Fields.TRANSACTION_CODE));
        order.addElement(Integer.toString(Fields.PIN_CAPABILITY_CODE));
        order.addElement(Integer.toString(Fields.ENTRY_DATA_SOURCE));
        order.addElement(Integer.toString(Fields.ACCOUNT_NUMBER));
        order.addElement(Integer.toString(Fields.EXP_DATE));
        order.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        order.addElement(Integer.toString(Fields.FILLER_LRR));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.INDUSTRY_CODE));
        order.addElement(Integer.toString(Fields.CUSTOMER_DEFINED_DATA));
        order.addElement(Integer.toString(Fields.CARD_CONF_RESP_DATA));
        order.addElement(Integer.toString(Fields.TOKEN_ERROR_DATA));
        order.addElement(Integer.toString(Fields.SERVER_NUMBER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.AUTHORIZATION_CODE));
        order.addElement(Integer.toString(Fields.TOKEN_DATA));
        separated.addElement(Integer.toString(Fields.ACCOUNT_NUMBER));
        separated.addElement(Integer.toString(Fields.EXP_DATE));
        separated.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        separated.addElement(Integer.toString(Fields.FILLER_LRR));
        separated.addElement(Integer.toString(Fields.EMPTY_FILLER));
        separated.addElement(Integer.toString(Fields.SERVER_NUMBER));
        separated.addElement(Integer.toString(Fields.AUTHORIZATION_CODE));
        separated.addElement(Integer.toString(Fields.TOKEN_DATA));
        required.addElement(Integer.toString(Fields.SYSTEM_INDICATOR));
        required.addElement(Integer.toString(Fields.ROUTING_INDICATOR));
        required.addElement(Integer.toString(Fields.CLIENT_NUMBER));
        required.addElement(Integer.toString(Fields.MERCHANT_NUMBER));
        required.addElement(Integer.toString(Fields.TERMINAL_NUMBER));
        required.addElement(Integer.toString(Fields.SEQUENCE_NUMBER));
        required.addElement(Integer.toString(Fields.TRANSACTION_CLASS));
        required.addElement(Integer.toString(Fields.TRANSACTION_CODE));
        required.addElement(Integer.toString(Fields.ENTRY_DATA_SOURCE));
        required.addElement(Integer.toString(Fields.ACCOUNT_NUMBER));
        required.addElement(Integer.toString(Fields.EXP_DATE));
        required.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
    }
}
