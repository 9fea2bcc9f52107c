/*
 * Describes the settlement header record layout through MetaData, with 19 fields in a set order.
 * All 19 are also required and none are separated, so isRequired is true exactly for the names
 * getFields yields and isSeparated is always false. The lists are static and built once, so every
 * instance shares them.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettleHeaderRecord implements MetaData {
    private static final String name = "HeaderRecord";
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
        order.addElement("ACQUIRER_BIN");
        order.addElement("AGENT_BANK_NUMBER");
        order.addElement("AGENT_CHAIN_NUMBER");
        order.addElement("MERCHANT_NUMBER");
        order.addElement("STORE_NUMBER");
        order.addElement("TERMINAL_NUMBER");
        order.addElement("DEVICE_CODE");
        order.addElement("INDUSTRY_CODE");
        order.addElement("CURRENCY_CODE");
        order.addElement("LANGUAGE_INDICATOR");
        order.addElement("TIME_ZONE_DIFF");
        order.addElement("BATCH_TRANS_DATE");
        order.addElement("BATCH_NUMBER");
        order.addElement("BLOCKING_INDICATOR");  
        
        // Empty: no header field is separated.
        separated = new Vector();
        
        // Mirrors order entry for entry; a name added to order is required only if it is added
        // here too.
        required = new Vector();
        
        required.addElement("RECORD_FORMAT");
        required.addElement("APPLICATION_TYPE");
        required.addElement("MESSAGE_DELIMITER");
        required.addElement("X25_ROUTING_ID");
        required.addElement("RECORD_TYPE");
        required.addElement("ACQUIRER_BIN");
        required.addElement("AGENT_BANK_NUMBER");
        required.addElement("AGENT_CHAIN_NUMBER");
        required.addElement("MERCHANT_NUMBER");
        required.addElement("STORE_NUMBER");
        required.addElement("TERMINAL_NUMBER");
        required.addElement("DEVICE_CODE");
        required.addElement("INDUSTRY_CODE");
        required.addElement("CURRENCY_CODE");
        required.addElement("LANGUAGE_INDICATOR");
        required.addElement("TIME_ZONE_DIFF");
        required.addElement("BATCH_TRANS_DATE");
        required.addElement("BATCH_NUMBER");
        required.addElement("BLOCKING_INDICATOR");  
        
    }

    public String getName() {
        return name;
    }

    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String field) {
        return 0;
    }

    /**
     * Returns 19.
     */
    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }
    
    /**
     * Yields field names, the same as getFields.
     */
    public Enumeration getTextMessages() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }
    
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
 }
