package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * No field is required: the recall of the last transaction goes out as its code alone.
 * @inheritDoc
 */
public class RecallLast implements MetaData {
    private final static String name = "Recall";
    /**
     * The Message write method sends this code before any field bytes.
     */
    private final static String transactionCode = "91";
    private final static Vector order = new Vector();
    private final static Vector required = new Vector();
    private final static Vector separated = new Vector();

    static {
        // Three fields in id order. None is required.
        order.addElement("001");
        order.addElement("002");
        order.addElement("003");
        // All three ordered fields are also marked separated.
        separated.addElement("001");
        separated.addElement("002");
        separated.addElement("003");
    }
    /**
     * @inheritDoc
     */
    public String getName() {
        return name;
    }
     /**
     * @inheritDoc
     */
    public String getTransactionCode() {
        return transactionCode;
    }
    /**
     * @inheritDoc
     */
    public int getPrecision(String recordId) {
        return 0;
    }
        /**
     * @inheritDoc
     */
   public int getFieldCount() {
        // Always 3.
        return order.size();
    }
    /**
     * @inheritDoc
     */
    public Enumeration getFields() {
        return order.elements();
    }
     /**
     * @inheritDoc
     */
    public boolean isRequired(String field) {
        return required.contains(field);
    }
     /**
     * @inheritDoc
     */
    public boolean isSeparated(String field){
        return separated.contains(field);
    }
 
}
