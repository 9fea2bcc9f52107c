/*
 * Describes the authorization request layout. It is the one MetaData type Message.write tests by
 * class, which allows a conditional extra separator before TOKEN_DATA. order holds the 27 keys in
 * output sequence, and separated holds the nine keys followed by 0x1c. This class's static block
 * adds nothing to required. All three vectors are static and filled once at class initialisation,
 * so every Request instance, and every Message built on one, shares them.
 */
package com.selnoto.host.paymentech;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Request implements MetaData {
    
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    /** Creates a new instance of Request. */
    public Request() {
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
     * Returns 9, the number of separated keys, not the 27 entries getFields yields.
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
        return "Restaurant Transaction";
    }
    
    static {
        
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
        // ACCOUNT_DATA is separated. If a message has no value for it, a lone 0x1c still marks its
        // place before TRANSACTION_AMOUNT.
        order.addElement(Integer.toString(Fields.ACCOUNT_DATA));
        order.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        order.addElement(Integer.toString(Fields.FILLER_LRR));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));      
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));        
        // INDUSTRY_CODE and the three keys after it are not separated, so their values run
        // together up to SERVER_NUMBER's separator.
        order.addElement(Integer.toString(Fields.INDUSTRY_CODE));   
        order.addElement(Integer.toString(Fields.CUSTOMER_DEFINED_DATA));
        order.addElement(Integer.toString(Fields.CARD_CONF_RESP_DATA));
        order.addElement(Integer.toString(Fields.TOKEN_ERROR_DATA));
        order.addElement(Integer.toString(Fields.SERVER_NUMBER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        // Each address field gets a separator; with both absent, two bare 0x1c are written in a
        // row.
        order.addElement(Integer.toString(Fields.CARD_STREET_ADDRESS));
        order.addElement(Integer.toString(Fields.CARD_ZIP_CODE));
        order.addElement(Integer.toString(Fields.COMMERCIAL_PURCH_INFO));
        // Last entry. When present, it is followed by 0x1c, and for transaction code "01"/"02"
        // with entry source "03"/"04" it is also preceded by one. When absent, nothing is written
        // for it.
        order.addElement(Integer.toString(Fields.TOKEN_DATA));
        
        separated.addElement(Integer.toString(Fields.ACCOUNT_DATA));
        separated.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        separated.addElement(Integer.toString(Fields.FILLER_LRR));
        separated.addElement(Integer.toString(Fields.EMPTY_FILLER));
        separated.addElement(Integer.toString(Fields.SERVER_NUMBER));
        separated.addElement(Integer.toString(Fields.CARD_STREET_ADDRESS));
        separated.addElement(Integer.toString(Fields.CARD_ZIP_CODE));
        separated.addElement(Integer.toString(Fields.COMMERCIAL_PURCH_INFO));
        separated.addElement(Integer.toString(Fields.TOKEN_DATA));

    }
    
}
