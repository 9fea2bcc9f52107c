/*
 * Describes the layout of a credit authorization request with transaction code "0100": twenty NB.
 * labels in send order, all of them separated, eight of them required. The three static Vectors
 * are filled once at class load and shared by every instance. getFieldCount, getFields, isRequired
 * and isSeparated only read them, so the send order is exactly the order of the addElement calls.
 */
package com.selnoto.host.fdms;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class AuthRequest implements MetaData {
    
    private static final String name = "Credit Authorization Request";
    private static final String transactionCode = "0100";
    /**
     * getFields enumerates this Vector, so moving a line here changes where that field goes in the
     * request.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();
    
    static {
        // Card data may come as ACCT_NUMBER with EXP_DATE, or as TRACK_2 or TRACK_1. None of these
        // four is required here, so the layout itself does not demand any of them.
        order.addElement(NB.PROC_FLAGS);
        order.addElement(NB.MSG_TYPE);
        order.addElement(NB.PROC_CODE);
        order.addElement(NB.ECHO_BACK);
        order.addElement(NB.ACCT_NUMBER);
        order.addElement(NB.EXP_DATE);
        order.addElement(NB.TRACK_2);
        order.addElement(NB.TRACK_1);
        order.addElement(NB.SIC_CODE);
        order.addElement(NB.PROC_CAPABILITY);
        order.addElement(NB.TRAN_AMOUNT);
        order.addElement(NB.POS_INDICATOR);
        order.addElement(NB.TRAN_DATE);
        order.addElement(NB.TRAN_TIME);
        order.addElement(NB.SE_NUM);
        order.addElement(NB.ZIP_CODE);
        order.addElement(NB.CARD_CONF_REQ);
        order.addElement(NB.ADD_POS_INFO);
        order.addElement(NB.TERMINAL_ID);
        order.addElement(NB.TPP_ID);
        
        // Holds the same twenty labels as order, so isSeparated is true for every field this
        // request sends.
        separated.addElement(NB.PROC_FLAGS);
        separated.addElement(NB.MSG_TYPE);
        separated.addElement(NB.PROC_CODE);
        separated.addElement(NB.ECHO_BACK);
        separated.addElement(NB.ACCT_NUMBER);
        separated.addElement(NB.EXP_DATE);
        separated.addElement(NB.TRACK_2);
        separated.addElement(NB.TRACK_1);
        separated.addElement(NB.SIC_CODE);
        separated.addElement(NB.PROC_CAPABILITY);
        separated.addElement(NB.TRAN_AMOUNT);
        separated.addElement(NB.POS_INDICATOR);
        separated.addElement(NB.TRAN_DATE);
        separated.addElement(NB.TRAN_TIME);
        separated.addElement(NB.SE_NUM);
        separated.addElement(NB.ZIP_CODE);
        separated.addElement(NB.CARD_CONF_REQ);
        separated.addElement(NB.ADD_POS_INFO);
        separated.addElement(NB.TERMINAL_ID);
        separated.addElement(NB.TPP_ID);
          
        // PROC_CAPABILITY, TERMINAL_ID and TPP_ID are required here but are not part of
        // ArchiveRequest's layout.
        required.addElement(NB.PROC_FLAGS);
        required.addElement(NB.MSG_TYPE);
        required.addElement(NB.PROC_CODE);
        required.addElement(NB.PROC_CAPABILITY);
        required.addElement(NB.TRAN_AMOUNT);
        required.addElement(NB.POS_INDICATOR);
        required.addElement(NB.TERMINAL_ID);
        required.addElement(NB.TPP_ID);
    }

    public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
        
    /**
     * Returns 0 for every tag, so no field in this layout carries decimal places.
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
     * Works by string equality, so only the exact NB constant values match.
     */
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }
    
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    }
}
