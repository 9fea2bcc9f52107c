/*
 * Describes the layout of a credit card settlement request with transaction code "0500": seven NB.
 * labels in send order, all separated, four required. The static Vectors are filled once at class
 * load and shared by every instance. The interface methods only read them.
 */
package com.selnoto.host.fdms;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettlementRequest implements MetaData {
    
    private static final String name = "Credit Card Settlement Request";
    private static final String transactionCode = "0500";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // The layout carries no card or amount fields. Apart from the header labels, it sends
        // date, time, CRD_CLOSE_INFO and TERM_APP_ID.
        order.addElement(NB.PROC_FLAGS);
        order.addElement(NB.MSG_TYPE);
        order.addElement(NB.PROC_CODE);
        order.addElement(NB.TRAN_DATE);
        order.addElement(NB.TRAN_TIME);
        order.addElement(NB.CRD_CLOSE_INFO);
        order.addElement(NB.TERM_APP_ID);
        
        separated.addElement(NB.PROC_FLAGS);
        separated.addElement(NB.MSG_TYPE);
        separated.addElement(NB.PROC_CODE);
        separated.addElement(NB.TRAN_DATE);
        separated.addElement(NB.TRAN_TIME);
        separated.addElement(NB.CRD_CLOSE_INFO);
        separated.addElement(NB.TERM_APP_ID);
          
        // TRAN_DATE, TRAN_TIME and TERM_APP_ID are optional; CRD_CLOSE_INFO is the only required
        // label besides the first three header labels.
        required.addElement(NB.PROC_FLAGS);
        required.addElement(NB.MSG_TYPE);
        required.addElement(NB.PROC_CODE);
        required.addElement(NB.CRD_CLOSE_INFO);
    }

    public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
        
    /**
     * Returns 0 for every tag.
     */
    public int getPrecision(String tag) {
        return 0;
    }
    
    public int getFieldCount() {
        return order.size();
    }

    /**
     * Each call returns a new Enumeration over the shared order Vector, in the order the labels
     * were added.
     */
    public Enumeration getFields() {
        return order.elements();
    }
    
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }
    
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    }
}
