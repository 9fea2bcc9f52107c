/*
 * Describes a 26-field direct marketing request layout for Message.write. order gives the output
 * sequence of keys, and separated holds the six keys followed by 0x1c. Both vectors are static and
 * filled once at class initialisation. The class does not extend Request, so Message.write's
 * conditional separator before TOKEN_DATA, which tests for a Request, is never added for this
 * layout.
 */
package com.selnoto.host.paymentech;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class DirectMarketingRequest implements MetaData {
    
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    /** Creates a new instance of DirectMarketingRequest. */
    public DirectMarketingRequest() {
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
        // Returns 6, the size of separated, not the 26 entries getFields yields.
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
    
    /**
     * Returns the same name as Request and PartialReversalRequest, so the name alone does not tell
     * these layouts apart.
     */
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
        // ACCOUNT_DATA is separated. When a message lacks it, a bare 0x1c is still written so
        // TRANSACTION_AMOUNT keeps its position.
        order.addElement(Integer.toString(Fields.ACCOUNT_DATA));
        order.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        order.addElement(Integer.toString(Fields.FILLER_LRR));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));      
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));        
        order.addElement(Integer.toString(Fields.INDUSTRY_CODE));   
        order.addElement(Integer.toString(Fields.ORDER_NUMBER));
        order.addElement(Integer.toString(Fields.TYPE_INDICATOR));
        // These are five filler slots in a row. With no EMPTY_FILLER value set, each writes a bare
        // 0x1c, so five separators follow TYPE_INDICATOR's own. With a value set, each slot writes
        // that same value plus 0x1c.
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        order.addElement(Integer.toString(Fields.EMPTY_FILLER));
        // TOKEN_INDICATOR is not separated, so its value runs straight into TOKEN_DATA.
        order.addElement(Integer.toString(Fields.TOKEN_INDICATOR));
        order.addElement(Integer.toString(Fields.TOKEN_DATA));
        
        separated.addElement(Integer.toString(Fields.ACCOUNT_DATA));
        separated.addElement(Integer.toString(Fields.TRANSACTION_AMOUNT));
        separated.addElement(Integer.toString(Fields.FILLER_LRR));
        separated.addElement(Integer.toString(Fields.EMPTY_FILLER));
        separated.addElement(Integer.toString(Fields.TYPE_INDICATOR));
        separated.addElement(Integer.toString(Fields.TOKEN_DATA));
    }
    
}
