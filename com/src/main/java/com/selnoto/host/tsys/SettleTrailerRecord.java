/*
 * Describes the settlement trailer record layout through MetaData: 11 fields from the record
 * prefix to the batch totals, all required and none separated. Shared static Vectors are filled
 * once and only read afterwards.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettleTrailerRecord implements MetaData {
    private static final String name = "TrailerRecord";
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
        order.addElement("BATCH_TRANS_DATE");
        order.addElement("BATCH_NUMBER");
        order.addElement("BATCH_RECORD_COUNT");
        order.addElement("BATCH_HASHING_TOTAL");
        order.addElement("CASH_BACK_TOTAL");
        order.addElement("BATCH_NET_DEPOSIT");
        
        // Empty, so isSeparated is false for every name.
        separated = new Vector();
        
        // The same 11 names as order.
        required = new Vector();
        
        required.addElement("RECORD_FORMAT");
        required.addElement("APPLICATION_TYPE");
        required.addElement("MESSAGE_DELIMITER");
        required.addElement("X25_ROUTING_ID");
        required.addElement("RECORD_TYPE");
        required.addElement("BATCH_TRANS_DATE");
        required.addElement("BATCH_NUMBER");
        required.addElement("BATCH_RECORD_COUNT");
        required.addElement("BATCH_HASHING_TOTAL");
        required.addElement("CASH_BACK_TOTAL");
        required.addElement("BATCH_NET_DEPOSIT");
        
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
     * Returns 11.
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

    public boolean isRequired(String field) {
        return required.contains(field);
    }
    
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
 }
