/*
 * Describes the fixed-width layout of a posting request, using the same scheme as Inquiry. Static
 * tables, filled once and shared by every instance, give the field order, the required set and the
 * widths that Message.write uses. Message.write emits the fields in getFields order, padding each
 * value to getPrecision. Because every field is required, an unset field is still written as
 * blanks, so field positions stay fixed. The 18 widths sum to 199 characters between STX and ETX.
 */
package com.selnoto.host.epi;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Post implements MetaData {
    private final static String name = "Positive Posting Inquiry";
    /**
     * Two characters, matching the width 2 given to MESSAGE_TYPE.
     */
    private final static String transactionCode = " 2";
    
    private static Vector order = new Vector();
    private static Vector required = new Vector();
    /**
     * Nothing is ever added, so isSeparated returns false for every field.
     */
    private static Vector separated = new Vector();
    private static Hashtable precision = new Hashtable();
    
    static {
        // This sequence is the order in which fields are written. Reordering it moves every later
        // field to a new offset in the output.
        order.addElement(Fields.MESSAGE_TYPE);
        // One character placed right after the message type. Response reads a reply byte at the
        // same place and keeps it as RETRANSMIT_FLAG when it is '/' or '?'.
        order.addElement(Fields.RETRANSMIT_FLAG);
        order.addElement(Fields.ROOM_NUMBER);
        order.addElement(Fields.POSTING_SUB_FOLIO);
        order.addElement(Fields.POSTING_ENTRY);
        order.addElement(Fields.REVENUE_CENTER);
        order.addElement(Fields.CHECK_NUMBER);
        order.addElement(Fields.TRANS_NUMBER);
        order.addElement(Fields.TOTAL_AMOUNT);
        order.addElement(Fields.SALES_FOOD);
        order.addElement(Fields.SALES_LIQUOR);
        order.addElement(Fields.SALES_3);
        order.addElement(Fields.SALES_4);
        order.addElement(Fields.TIP);
        order.addElement(Fields.TAX_1);
        order.addElement(Fields.TAX_2);
        order.addElement(Fields.TAX_3);
        order.addElement(Fields.TAX_4);
        
        // Matches the order list entry for entry. Removing a field here but not from order would
        // make Message.write skip that field when it is unset, shifting all later fields left.
        required.addElement(Fields.MESSAGE_TYPE);
        required.addElement(Fields.RETRANSMIT_FLAG);
        required.addElement(Fields.ROOM_NUMBER);
        required.addElement(Fields.POSTING_SUB_FOLIO);
        required.addElement(Fields.POSTING_ENTRY);
        required.addElement(Fields.REVENUE_CENTER);
        required.addElement(Fields.CHECK_NUMBER);
        required.addElement(Fields.TRANS_NUMBER);
        required.addElement(Fields.TOTAL_AMOUNT);
        required.addElement(Fields.SALES_FOOD);
        required.addElement(Fields.SALES_LIQUOR);
        required.addElement(Fields.SALES_3);
        required.addElement(Fields.SALES_4);
        required.addElement(Fields.TIP);
        required.addElement(Fields.TAX_1);
        required.addElement(Fields.TAX_2);
        required.addElement(Fields.TAX_3);
        required.addElement(Fields.TAX_4);
        
        // Width per field, as summed in the overview. For example, an unset TIP is written as 20
        // blanks.
        precision.put(Fields.MESSAGE_TYPE,  new Integer(2));
        precision.put(Fields.RETRANSMIT_FLAG,  new Integer(1));
        precision.put(Fields.ROOM_NUMBER,  new Integer(20));
        precision.put(Fields.POSTING_SUB_FOLIO,  new Integer(16));
        precision.put(Fields.POSTING_ENTRY,  new Integer(9));
        precision.put(Fields.REVENUE_CENTER,  new Integer(6));
        precision.put(Fields.CHECK_NUMBER,  new Integer(4));
        precision.put(Fields.TRANS_NUMBER,  new Integer(11));
        precision.put(Fields.TOTAL_AMOUNT,  new Integer(10));
        precision.put(Fields.SALES_FOOD,  new Integer(10));
        precision.put(Fields.SALES_LIQUOR,  new Integer(10));
        precision.put(Fields.SALES_3,  new Integer(10));
        // SALES_4, TIP and TAX_4 are 20 wide while the other amounts are 10. Later offsets depend
        // on these widths.
        precision.put(Fields.SALES_4,  new Integer(20));
        precision.put(Fields.TIP,  new Integer(20));
        precision.put(Fields.TAX_1,  new Integer(10));
        precision.put(Fields.TAX_2,  new Integer(10));
        precision.put(Fields.TAX_3,  new Integer(10));
        precision.put(Fields.TAX_4,  new Integer(20));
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
    public int getPrecision(String field) {
        Integer i =  (Integer)precision.get(field);
        // A field with no width entry yields 0, and Message.write pads it to width 0.
        if (i == null) {
            return 0;
        }
        return i.intValue();
    }

    /**
     * @inheritDoc
     */
    public int getFieldCount() {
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
        // Vector.contains compares by equals, so any String with the same text matches, not just
        // the Fields constant.
        return required.contains(field);
    }
    
    /**
     * @inheritDoc
     */
    public boolean isSeparated(String field) {
        return separated.contains(field);
    }
}
