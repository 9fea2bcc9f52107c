/*
 * Describes the layout of a credit reversal request: fifteen NB. labels in send order, all
 * separated, eight required. The three static Vectors are filled once at class load, shared by all
 * instances and only read by the interface methods.
 */
package com.selnoto.host.fdms;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ReversalRequest implements MetaData {
    
    private static final String name = "Credit Reversal Request";
    /**
     * Uses the same code, "0100", as AuthRequest, so MSG_TYPE alone does not tell the two apart;
     * the field set, with REVERSAL_DATA, is what differs.
     */
    private static final String transactionCode = "0100";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // Unlike AuthRequest, this layout has no SIC_CODE, TRAN_DATE, TRAN_TIME, ZIP_CODE,
        // CARD_CONF_REQ or TPP_ID.
        order.addElement(NB.PROC_FLAGS);
        order.addElement(NB.MSG_TYPE);
        order.addElement(NB.PROC_CODE);
        order.addElement(NB.ECHO_BACK);
        order.addElement(NB.ACCT_NUMBER);
        order.addElement(NB.EXP_DATE);
        order.addElement(NB.TRACK_2);
        order.addElement(NB.TRACK_1);
        order.addElement(NB.PROC_CAPABILITY);
        order.addElement(NB.TRAN_AMOUNT);
        order.addElement(NB.POS_INDICATOR);
        order.addElement(NB.SE_NUM);
        order.addElement(NB.ADD_POS_INFO);
        order.addElement(NB.REVERSAL_DATA);
        order.addElement(NB.TERMINAL_ID);
        
        // Lists the same fifteen labels as order, so every field sent is separated.
        separated.addElement(NB.PROC_FLAGS);
        separated.addElement(NB.MSG_TYPE);
        separated.addElement(NB.PROC_CODE);
        separated.addElement(NB.ECHO_BACK);
        separated.addElement(NB.ACCT_NUMBER);
        separated.addElement(NB.EXP_DATE);
        separated.addElement(NB.TRACK_2);
        separated.addElement(NB.TRACK_1);
        separated.addElement(NB.PROC_CAPABILITY);
        separated.addElement(NB.TRAN_AMOUNT);
        separated.addElement(NB.POS_INDICATOR);
        separated.addElement(NB.SE_NUM);
        separated.addElement(NB.ADD_POS_INFO);
        separated.addElement(NB.REVERSAL_DATA);
        separated.addElement(NB.TERMINAL_ID);
          
        // REVERSAL_DATA and TERMINAL_ID are required, while card data (ACCT_NUMBER, EXP_DATE,
        // TRACK_2, TRACK_1) is optional.
        required.addElement(NB.PROC_FLAGS);
        required.addElement(NB.MSG_TYPE);
        required.addElement(NB.PROC_CODE);
        required.addElement(NB.PROC_CAPABILITY);
        required.addElement(NB.TRAN_AMOUNT);
        required.addElement(NB.POS_INDICATOR);
        required.addElement(NB.REVERSAL_DATA);
        required.addElement(NB.TERMINAL_ID);
    }

    public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
        
    /**
     * Returns 0 for every tag, so no field has decimal places.
     */
    public int getPrecision(String tag) {
        return 0;
    }
    
    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }
    
    /**
     * Matches by string equality against the static required list.
     */
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }
    
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    }
}
