/*
 * Describes the layout of a reversal request through the MetaData interface: the order its fields
 * appear in, which of them must be present and which are separated. Three static Vectors, filled
 * once in the static block and only read afterwards, hold this, so every instance gives the same
 * answers. getFields and getTextMessages both enumerate the order list.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReversalRequest implements MetaData {
    private static final String name = "Request";
    /**
     * Field names in wire order; one name may appear several times.
     */
    private static Vector order;
    private static Vector required;
    private static Vector separated;

    static {
        order = new Vector();
        
        order.addElement("RECORD_FORMAT");
        order.addElement("APPLICATION_TYPE");
        order.addElement("MESSAGE_DELIMITER");
        order.addElement("ACQUIRER_BIN");
        order.addElement("MERCHANT_NUMBER");
        order.addElement("STORE_NUMBER");
        order.addElement("TERMINAL_NUMBER");
        order.addElement("DEVICE_CODE");
        order.addElement("INDUSTRY_CODE");
        order.addElement("CURRENCY_CODE");
        order.addElement("COUNTRY_CODE");
        order.addElement("CITY_CODE");
        order.addElement("LANGUAGE_INDICATOR");
        order.addElement("TIME_ZONE_DIFF");
        order.addElement("MERCHANT_CAT_CODE");
        order.addElement("REQUESTED_ACI");
        order.addElement("SEQUENCE_NUMBER");
        order.addElement("TRANSACTION_CODE");
        order.addElement("CARDHOLDER_ID_CODE");
        order.addElement("ACCOUNT_DATA_SOURCE");
        order.addElement("CUSTOMER_DATA_FIELD");
        // EMPTY_FILLER appears seven times, so the list has 41 entries but 35 distinct names.
        order.addElement("EMPTY_FILLER");
        order.addElement("EMPTY_FILLER");
        order.addElement("TRANSACTION_AMOUNT");
        order.addElement("SETTLEMENT_AMOUNT");
        order.addElement("EMPTY_FILLER");
        order.addElement("MERCHANT_NAME");
        order.addElement("MERCHANT_LOCATION");
        order.addElement("MERCHANT_STATE");
        order.addElement("TRANS_ID");
        order.addElement("EMPTY_FILLER");
        order.addElement("APPROVAL_CODE");
        order.addElement("LOCAL_TRANS_DATE");
        order.addElement("LOCAL_TRANS_TIME");
        order.addElement("RETRIEVAL_REF_NUM");
        order.addElement("EMPTY_FILLER");
        order.addElement("GROUP_3_VER_20");
        order.addElement("DEVELOPER_ID");
        order.addElement("VERSION_ID");
        order.addElement("EMPTY_FILLER");
        order.addElement("EMPTY_FILLER");
        
        // Lookups use equals, so listing EMPTY_FILLER once covers all seven of its positions.
        separated = new Vector();
        separated.addElement("CUSTOMER_DATA_FIELD");
        separated.addElement("EMPTY_FILLER");
        separated.addElement("TRANSACTION_AMOUNT");
        separated.addElement("SETTLEMENT_AMOUNT");
        separated.addElement("MERCHANT_STATE");
        
        // Holds every order name except EMPTY_FILLER, LOCAL_TRANS_DATE and LOCAL_TRANS_TIME; its
        // sequence differs from order, which is harmless because only contains is used on it.
        required = new Vector();
                        
        required.addElement("RECORD_FORMAT");
        required.addElement("APPLICATION_TYPE");
        required.addElement("MESSAGE_DELIMITER");
        required.addElement("ACQUIRER_BIN");
        required.addElement("MERCHANT_NUMBER");
        required.addElement("STORE_NUMBER");
        required.addElement("TERMINAL_NUMBER");
        required.addElement("DEVICE_CODE");
        required.addElement("INDUSTRY_CODE");
        required.addElement("CURRENCY_CODE");
        required.addElement("COUNTRY_CODE");
        required.addElement("CITY_CODE");
        required.addElement("LANGUAGE_INDICATOR");
        required.addElement("TIME_ZONE_DIFF");
        required.addElement("MERCHANT_CAT_CODE");
        required.addElement("REQUESTED_ACI");
        required.addElement("SEQUENCE_NUMBER");
        required.addElement("TRANSACTION_CODE");
        required.addElement("CARDHOLDER_ID_CODE");
        required.addElement("ACCOUNT_DATA_SOURCE");
        required.addElement("CUSTOMER_DATA_FIELD");
        required.addElement("TRANSACTION_AMOUNT");
        required.addElement("SETTLEMENT_AMOUNT");
        required.addElement("MERCHANT_NAME");
        required.addElement("MERCHANT_LOCATION");
        required.addElement("MERCHANT_STATE");
        required.addElement("RETRIEVAL_REF_NUM");
        required.addElement("APPROVAL_CODE");
        required.addElement("TRANS_ID");
        required.addElement("GROUP_3_VER_20");
        required.addElement("DEVELOPER_ID");
        required.addElement("VERSION_ID");
    }

    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return "";
    }

    /**
     * Every field reports precision 0.
     */
    public int getPrecision(String field) {
        return 0;
    }

    /**
     * Returns 41, counting each EMPTY_FILLER repeat.
     */
    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }
    
    /**
     * Yields field names, the same sequence as getFields.
     */
    public Enumeration getTextMessages() {
        return order.elements();
    }

    /**
     * Linear, case-sensitive equality search, so "trans_id" is not required.
     */
    public boolean isRequired(String field) {
        return required.contains(field);
    }
    
    /**
     * EMPTY_FILLER is separated yet not required.
     */
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
 }
