/*
 * Describes a 26-field partial reversal request layout for Message.write. order gives the key
 * sequence, and separated holds the seven keys followed by 0x1c. The vectors are static, filled
 * once at class initialisation and shared by every instance. It carries no token data, ends with
 * AUTHORIZATION_CODE, and adds nothing to required, so absent fields never raise a missing-field
 * exception.
 */
package com.selnoto.host.paymentech;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class PartialReversalRequest implements MetaData {
    
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    /** Creates a new instance of PartialReversalRequest. */
    public PartialReversalRequest() {
    }
    
    @Override
    public String getTransactionCode() {
        return "";
    }
    
    @Override
    public int getPrecision(String field) {
        return 0;
    }
    
    @Override
    public int getFieldCount() {
        // Returns 7, the number of separated keys, not the 26 entries getFields yields.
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
        // Same name as Request and DirectMarketingRequest.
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
        // Unlike Request, the card goes out as ACCOUNT_NUMBER and EXP_DATE, each ending in its own
        // separator, where Request sends one ACCOUNT_DATA field.
        order.addElement(Integer.toString(Fields.ACCOUNT_NUMBER));
        order.addElement(Integer.toString(Fields.EXP_DATE));
        order.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        order.addElement(Integer.toString(Fields.FILLER_LRR));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        // INDUSTRY_CODE and the three keys after it are not separated, so their values are
        // concatenated up to SERVER_NUMBER. With none of them set, nothing is written for them.
        order.addElement(Integer.toString(Fields.INDUSTRY_CODE));
        order.addElement(Integer.toString(Fields.CUSTOMER_DEFINED_DATA));
        order.addElement(Integer.toString(Fields.CARD_CONF_RESP_DATA));
        order.addElement(Integer.toString(Fields.TOKEN_ERROR_DATA));
        order.addElement(Integer.toString(Fields.SERVER_NUMBER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        // Last entry and separated, so a present code ends the record with 0x1c. An absent one
        // writes nothing, because no field follows it.
        order.addElement(Integer.toString(Fields.AUTHORIZATION_CODE));
        
        separated.addElement(Integer.toString(Fields.ACCOUNT_NUMBER));
        separated.addElement(Integer.toString(Fields.EXP_DATE));
        separated.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        separated.addElement(Integer.toString(Fields.FILLER_LRR));
        separated.addElement(Integer.toString(Fields.EMPTY_FILLER));
        separated.addElement(Integer.toString(Fields.SERVER_NUMBER));
        separated.addElement(Integer.toString(Fields.AUTHORIZATION_CODE));
    }
    
}
