/*
 * Describes the settlement parameter record layout through MetaData: 13 fields in order, every one
 * required and none separated. The static block fills shared Vectors once and the methods only
 * read them.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettleParamRecord implements MetaData {
    private static final String name = "ParamRecord";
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
        order.addElement("COUNTRY_CODE");
        order.addElement("CITY_CODE");
        order.addElement("MERCHANT_CAT_CODE");
        order.addElement("MERCHANT_NAME");
        order.addElement("MERCHANT_LOCATION");
        order.addElement("MERCHANT_STATE");
        order.addElement("MERCHANT_LOCATION_NUM");
        order.addElement("TERMINAL_NUMBER");
        
        // Empty, so isSeparated is false for every name.
        separated = new Vector();
        
        // The same 13 names as order.
        required = new Vector();
        
        required.addElement("RECORD_FORMAT");
        required.addElement("APPLICATION_TYPE");
        required.addElement("MESSAGE_DELIMITER");
        required.addElement("X25_ROUTING_ID");
        required.addElement("RECORD_TYPE");
        required.addElement("COUNTRY_CODE");
        required.addElement("CITY_CODE");
        required.addElement("MERCHANT_CAT_CODE");
        required.addElement("MERCHANT_NAME");
        required.addElement("MERCHANT_LOCATION");
        required.addElement("MERCHANT_STATE");
        required.addElement("MERCHANT_LOCATION_NUM");
        required.addElement("TERMINAL_NUMBER");
        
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
     * Returns 13.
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
