/*
 * Describes the layout of a credit card settlement upload request with transaction code "0320":
 * seventeen NB. labels in send order, all separated, four required. The static Vectors are filled
 * once at class load and shared by every instance. The interface methods only read them.
 */
package com.selnoto.host.fdms;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class SettlementUploadRequest implements MetaData {
    
    private static final String name = "Credit Card Settlement Upload Request";
    private static final String transactionCode = "0320";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // The only layout here that includes TRAN_NUMBER, AUTH_CODE, MARKET_IND and the amounts
        // FOOD_BEV_AMT, TIP_AMOUNT and TAX_AMOUNT.
        order.addElement(NB.PROC_FLAGS);
        order.addElement(NB.MSG_TYPE);
        order.addElement(NB.PROC_CODE);
        order.addElement(NB.ACCT_NUMBER);
        order.addElement(NB.EXP_DATE);
        order.addElement(NB.TRAN_AMOUNT);
        order.addElement(NB.TRAN_NUMBER);
        order.addElement(NB.POS_INDICATOR);
        order.addElement(NB.TRAN_DATE);
        order.addElement(NB.TRAN_TIME);
        order.addElement(NB.AUTH_CODE);
        order.addElement(NB.MARKET_IND);
        order.addElement(NB.FOOD_BEV_AMT);
        order.addElement(NB.TIP_AMOUNT);
        order.addElement(NB.CUST_CODE);
        order.addElement(NB.TAX_AMOUNT);
        order.addElement(NB.ADD_POS_INFO);
        
        // Holds the same seventeen labels as order, so isSeparated is true for each of them.
        separated.addElement(NB.PROC_FLAGS);
        separated.addElement(NB.MSG_TYPE);
        separated.addElement(NB.PROC_CODE);
        separated.addElement(NB.ACCT_NUMBER);
        separated.addElement(NB.EXP_DATE);
        separated.addElement(NB.TRAN_AMOUNT);
        separated.addElement(NB.TRAN_NUMBER);
        separated.addElement(NB.POS_INDICATOR);
        separated.addElement(NB.TRAN_DATE);
        separated.addElement(NB.TRAN_TIME);
        separated.addElement(NB.AUTH_CODE);
        separated.addElement(NB.MARKET_IND);
        separated.addElement(NB.FOOD_BEV_AMT);
        separated.addElement(NB.TIP_AMOUNT);
        separated.addElement(NB.CUST_CODE);
        separated.addElement(NB.TAX_AMOUNT);
        separated.addElement(NB.ADD_POS_INFO);
          
        // Unlike the other layouts, this one does not require PROC_FLAGS, MSG_TYPE or PROC_CODE.
        // MSG_TYPE is still set by Message's constructor from the transaction code.
        required.addElement(NB.TRAN_AMOUNT);
        required.addElement(NB.TRAN_NUMBER);
        required.addElement(NB.POS_INDICATOR);
        required.addElement(NB.TRAN_DATE);
    }

    public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
    
    /**
     * No field in this layout has decimal places, amounts included; the method returns 0 for any
     * tag.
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
     * Only the four labels listed above return true; every other tag, including ones not in the
     * layout, returns false.
     */
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }
    
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    }
}
