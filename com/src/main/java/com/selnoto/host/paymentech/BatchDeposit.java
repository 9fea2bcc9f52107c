/*
 * Defines the batch deposit layout that Message.write walks. order gives the 16 field keys in
 * output sequence. separated marks NET_AMOUNT and SYSTEM_INFORMATION as the two keys followed by a
 * 0x1c separator. The vectors are static, filled once at class initialisation and shared by all
 * instances. The static block adds nothing to required, so no key here causes a missing-field
 * exception.
 */
package com.selnoto.host.paymentech;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class BatchDeposit implements MetaData {
    
    private static Vector order = new Vector();
    protected static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    /** Creates a new instance of BatchDeposit. */
    public BatchDeposit() {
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
     * Returns 2, the size of separated, rather than the 16 keys in order.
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
        return "Batch Deposit";
    }
    
    static {
        
        // Same opening run as the request layouts, from system indicator through transaction code,
        // followed by the batch totals.
        order.addElement(Integer.toString(Fields.SYSTEM_INDICATOR));
        order.addElement(Integer.toString(Fields.ROUTING_INDICATOR));
        order.addElement(Integer.toString(Fields.CLIENT_NUMBER));
        order.addElement(Integer.toString(Fields.MERCHANT_NUMBER));
        order.addElement(Integer.toString(Fields.TERMINAL_NUMBER));
        order.addElement(Integer.toString(Fields.TRANS_SEQUENCE_FLAG));
        order.addElement(Integer.toString(Fields.SEQUENCE_NUMBER));
        order.addElement(Integer.toString(Fields.TRANSACTION_CLASS));
        order.addElement(Integer.toString(Fields.TRANSACTION_CODE));
        order.addElement(Integer.toString(Fields.BATCH_NUMBER));
        order.addElement(Integer.toString(Fields.BATCH_SEQ_NUMBER));
        order.addElement(Integer.toString(Fields.BATCH_OFFSET));
        order.addElement(Integer.toString(Fields.TRANSACTION_COUNT));
        order.addElement(Integer.toString(Fields.NET_AMOUNT));
        order.addElement(Integer.toString(Fields.SYSTEM_INFORMATION));
        // FILLER_LRR closes the record with no separator after it, since it is not in separated.
        order.addElement(Integer.toString(Fields.FILLER_LRR));
        
        separated.addElement(Integer.toString(Fields.NET_AMOUNT));
        separated.addElement(Integer.toString(Fields.SYSTEM_INFORMATION));
        
    }
    
}
