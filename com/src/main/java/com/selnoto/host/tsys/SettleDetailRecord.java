/*
 * Describes the layout of a settlement detail record through MetaData: a 29-name field order, of
 * which 26 are required and none separated. The static block fills the shared Vectors once and
 * each method answers from them alone, so every instance behaves the same. Many names, such as
 * RETURNED_ACI, AUTH_SOURCE_CODE, TRANS_ID, VALIDATION_CODE and CARD_LEVEL_RESULTS, match the keys
 * RequestResponse.read stores.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettleDetailRecord implements MetaData {
    private static final String name = "DetailRecord";
    private static Vector order;
    private static Vector required;
    private static Vector separated;

    static {
        order = new Vector();
        
        order.addElement("RECORD_FORMAT");
        order.addElement("APPLICATION_TYPE");
        order.addElement("MESSAGE_DELIMITER");
        order.addElement("X25_ROUTING_ID");
        order.addElement("RECORD_TYPE");
        order.addElement("TRANSACTION_CODE");
        order.addElement("CARDHOLDER_ID_CODE");
        order.addElement("ACCOUNT_DATA_SOURCE");
        order.addElement("CARD_NUMBER");
        order.addElement("REQUESTED_ACI");
        order.addElement("RETURNED_ACI");
        order.addElement("AUTH_SOURCE_CODE");
        order.addElement("SEQUENCE_NUMBER");
        order.addElement("RESPONSE_CODE");
        order.addElement("APPROVAL_CODE");
        order.addElement("LOCAL_TRANS_DATE");
        order.addElement("LOCAL_TRANS_TIME");
        order.addElement("AVS_RESULT");
        order.addElement("TRANS_ID");
        order.addElement("VALIDATION_CODE");
        order.addElement("VOID_INDICATOR");
        order.addElement("TRANS_STATUS_CODE");
        order.addElement("REIMBURSE_ATTRIB");
        // SETTLEMENT_AMOUNT precedes TRANSACTION_AMOUNT here, the reverse of the reversal request
        // order.
        order.addElement("SETTLEMENT_AMOUNT");
        order.addElement("TRANSACTION_AMOUNT");
        order.addElement("TIP_AMOUNT");
        // The last three names, MAP_EXTENSION, GROUP_3_VER_38 and CARD_LEVEL_RESULTS, are in the
        // order but not in required.
        order.addElement("MAP_EXTENSION");
        order.addElement("GROUP_3_VER_38");
        order.addElement("CARD_LEVEL_RESULTS");
        
        // Left empty, so isSeparated is false for every field.
        separated = new Vector();
        
        required = new Vector();
        
        required.addElement("RECORD_FORMAT");
        required.addElement("APPLICATION_TYPE");
        required.addElement("MESSAGE_DELIMITER");
        required.addElement("X25_ROUTING_ID");
        required.addElement("RECORD_TYPE");
        required.addElement("TRANSACTION_CODE");
        required.addElement("CARDHOLDER_ID_CODE");
        required.addElement("ACCOUNT_DATA_SOURCE");
        required.addElement("CARD_NUMBER");
        required.addElement("REQUESTED_ACI");
        required.addElement("RETURNED_ACI");
        required.addElement("AUTH_SOURCE_CODE");
        required.addElement("SEQUENCE_NUMBER");
        required.addElement("RESPONSE_CODE");
        required.addElement("APPROVAL_CODE");
        required.addElement("LOCAL_TRANS_DATE");
        required.addElement("LOCAL_TRANS_TIME");
        required.addElement("AVS_RESULT");
        required.addElement("TRANS_ID");
        required.addElement("VALIDATION_CODE");
        required.addElement("VOID_INDICATOR");
        required.addElement("TRANS_STATUS_CODE");
        required.addElement("REIMBURSE_ATTRIB");
        required.addElement("SETTLEMENT_AMOUNT");
        required.addElement("TRANSACTION_AMOUNT");
        required.addElement("TIP_AMOUNT");
        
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
     * Returns 29.
     */
    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }
    
    public Enumeration getTextMessages() {
        return order.elements();
    }

    /**
     * Case-sensitive equality search; true for 26 names.
     */
    public boolean isRequired(String field) {
        return required.contains(field);
    }
    
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
 }
