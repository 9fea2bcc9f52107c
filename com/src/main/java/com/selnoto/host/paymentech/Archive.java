/*
 * Describes the field layout of an archive record for Message.write. The static order vector lists
 * field keys, which are decimal strings of Fields constants, in output sequence. The separated
 * vector lists the keys that are followed by a 0x1c separator. Both vectors are static and filled
 * once by the static block at class initialisation, so every instance reports the same layout. The
 * record starts at SEQUENCE_NUMBER and carries none of the system, routing, client, merchant or
 * terminal fields.
 */
package com.selnoto.host.paymentech;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Archive implements MetaData {
    
    /**
     * Output sequence; a key may appear more than once, and EMPTY_FILLER does so here four times.
     */
    private static Vector order = new Vector();
    /**
     * isRequired is true only for keys in this vector, and this class's static block adds none.
     */
    protected static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    /** Creates a new instance of Archive. */
    public Archive() {
    }
    
    @Override
    public String getTransactionCode() {
        return "";
    }
    
    @Override
    public int getPrecision(String field) {
        return 0;
    }
    
    /**
     * Counts the entries in separated, not in order: this gives 3, while getFields yields 23 keys.
     */
    @Override
    public int getFieldCount() {
        return separated.size();
    }
    
    @Override
    public Enumeration getFields() {
        return order.elements();
    }
    
    @Override
    public boolean isRequired(String field) {
        return required.contains(field);
    }
    
    @Override
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
    
    @Override
    public String getName() {
        return "Archive";
    }
    
    static {
        
        order.addElement(Integer.toString(Fields.SEQUENCE_NUMBER));
        order.addElement(Integer.toString(Fields.TRANSACTION_CLASS));
        order.addElement(Integer.toString(Fields.REFERENCE_NUMBER));
        order.addElement(Integer.toString(Fields.TRANSACTION_CODE));
        order.addElement(Integer.toString(Fields.TRANSACTION_STATUS));
        order.addElement(Integer.toString(Fields.ENTRY_DATA_SOURCE));
        order.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        // EMPTY_FILLER's key is in separated, so each filler slot writes its own 0x1c when the
        // message has no value for it and more fields follow.
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.TRANSACTION_DATE));
        order.addElement(Integer.toString(Fields.TRANSACTION_TIME));
        order.addElement(Integer.toString(Fields.AUTHORIZATION_CODE));
        order.addElement(Integer.toString(Fields.CARD_TYPE));
        order.addElement(Integer.toString(Fields.AUTH_NETWORK_ID));
        order.addElement(Integer.toString(Fields.AUTH_SOURCE));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));  
        order.addElement(Integer.toString(Fields.INDUSTRY_CODE));           
        // REFERENCE_CODE, CHARGE_DESCRIPTION and TIP_AMOUNT are 62, 63 and 64, the same keys as
        // CUSTOMER_DEFINED_DATA, CARD_CONF_RESP_DATA and TOKEN_ERROR_DATA, so a value stored under
        // either name is written here.
        order.addElement(Integer.toString(Fields.REFERENCE_CODE));
        order.addElement(Integer.toString(Fields.CHARGE_DESCRIPTION));
        order.addElement(Integer.toString(Fields.TIP_AMOUNT));
        order.addElement(Integer.toString(Fields.SERVER_NUMBER));
        order.addElement(Integer.toString(Fields.TOKEN_DATA));
        
        separated.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        separated.addElement(Integer.toString(Fields.EMPTY_FILLER));
        separated.addElement(Integer.toString(Fields.AUTH_SOURCE));
        
    }
    
}
