package com.selnoto.host.spaysys;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Batch close summary (message 20/6030): header, then the count and amount of each transaction type of the batch.
 */
public class BatchCloseRequest implements MetaData {
    private static final String name = "Batch Close Request";
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    private static Vector separated = new Vector();

    static {
        // Fields 201 to 231 in number order; every one but the last is followed by FS.
        for (int field = 201; field <= 231; field++) {
            order.addElement(Integer.toString(field));
            if (field < 231) {
                separated.addElement(Integer.toString(field));
            }
        }
        required.addElement("201");
        required.addElement("202");
        required.addElement("203");
        required.addElement("204");
        required.addElement("205");
    }

    public String getName() {
        return name;
    }

    /**
     * Empty: the handler sets the message and modifier codes as fields.
     */
    public String getTransactionCode() {
        return "";
    }

    public int getPrecision(String field) {
        return 0;
    }

    public int getFieldCount() {
        return order.size();
    }

    public Enumeration getFields() {
        return order.elements();
    }

    public boolean isRequired(String field) {
        return required.contains(field);
    }

    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
