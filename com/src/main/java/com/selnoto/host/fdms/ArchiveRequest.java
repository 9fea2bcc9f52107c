/*
 * Describes the field layout of a request whose name reads "Credit Authorization Request" and
 * whose transaction code is "0100". The layout has eleven NB. labels in send order. Every label is
 * marked separated and five are required. The three Vectors are static and filled once when the
 * class loads, so all instances share them. getFields, isRequired and isSeparated only read these
 * Vectors.
 */
package com.selnoto.host.fdms;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class ArchiveRequest implements MetaData {
    
    private static final String name = "Credit Authorization Request";
    private static final String transactionCode = "0100";
    /**
     * Send order of the labels; getFieldCount and getFields both read this Vector, so the count
     * always equals the number of labels enumerated.
     */
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Holds the same eleven labels as order.
     */
    private static Vector separated = new Vector();
    
    static {
        order.addElement(NB.PROC_FLAGS);
        order.addElement(NB.MSG_TYPE);
        order.addElement(NB.PROC_CODE);
        order.addElement(NB.ECHO_BACK);
        order.addElement(NB.SIC_CODE);
        order.addElement(NB.TRAN_AMOUNT);
        order.addElement(NB.POS_INDICATOR);
        order.addElement(NB.TRAN_DATE);
        order.addElement(NB.TRAN_TIME);
        order.addElement(NB.SE_NUM);
        order.addElement(NB.ADD_POS_INFO);
           
        separated.addElement(NB.PROC_FLAGS);
        separated.addElement(NB.MSG_TYPE);
        separated.addElement(NB.PROC_CODE);
        separated.addElement(NB.ECHO_BACK);
        separated.addElement(NB.SIC_CODE);
        separated.addElement(NB.TRAN_AMOUNT);
        separated.addElement(NB.POS_INDICATOR);
        separated.addElement(NB.TRAN_DATE);
        separated.addElement(NB.TRAN_TIME);
        separated.addElement(NB.SE_NUM);
        separated.addElement(NB.ADD_POS_INFO);
          
        // Only these five must be present. ECHO_BACK, SIC_CODE, TRAN_DATE, TRAN_TIME, SE_NUM and
        // ADD_POS_INFO may be left out.
        required.addElement(NB.PROC_FLAGS);
        required.addElement(NB.MSG_TYPE);
        required.addElement(NB.PROC_CODE);
        required.addElement(NB.TRAN_AMOUNT);
        required.addElement(NB.POS_INDICATOR);
    }

    public String getName() {
        return name;
    }
    
    public String getTransactionCode() {
        return transactionCode;
    }
        
    /**
     * No field has decimal places; this returns 0 for any tag, including tags not in the layout.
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
     * Vector.contains compares with equals, so the tag must be the exact two-character label, such
     * as "14", not "014".
     */
    public boolean isRequired(String tag) {
        return required.contains(tag);
    }
    
    public boolean isSeparated(String tag) {
        return separated.contains(tag);
    }
}
