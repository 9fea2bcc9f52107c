/*
 * Holds one purchase order: a vendor, three dates, two flat charges and a list of
 * PurchaseOrderItem lines, and computes its totals from them. Every setter, and each add or remove
 * that succeeds, sets the inherited updated flag. A removed line moves from items to deleted,
 * where getDeletedItems can read it, and that list is cleared once a written event names this
 * order. When a deleted event names this order, it detaches itself from each line's ingredient
 * serializer and empties both lists before the superclass handles the event.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Measurement;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class PurchaseOrder extends SerializableAdapter implements DeleteVetoListener {
    protected Vendor vendor = null;
    protected long shippingCharge = 0;
    protected long additionalCharge = 0;
    protected User createdBy = null;
    protected Date dateOrdered = null;
    protected Date datePromised = null;
    protected Date dateReceived = null;
    /**
     * Current order lines, each a PurchaseOrderItem; add keeps at most one line per ingredient,
     * compared with equals.
     */
    protected Vector items = new Vector();
    /**
     * Lines removed since this order was last written; cleared by written and by deleted.
     */
    protected Vector deleted = new Vector();

    public void setDateOrdered(Date dateOrdered) {
        this.dateOrdered = dateOrdered;
        // The setters do not compare with the old value, so assigning the same date again still
        // marks the order changed.
        updated = true;
    }

    public Date getDateOrdered() {
        return dateOrdered;
    }

    public void setDatePromised(Date datePromised) {
        this.datePromised = datePromised;
        updated = true;
    }

    public Date getDatePromised() {
        return datePromised;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
        updated = true;
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
        updated = true;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setShippingCharge(long shippingCharge) {
        this.shippingCharge = shippingCharge;
        updated = true;
    }

    public long getShippingCharge() {
        return shippingCharge;
    }

    public void setAdditionalCharge(long additionalCharge) {
        this.additionalCharge = additionalCharge;
        updated = true;
    }

    public long getAdditionalCharge() {
        return additionalCharge;
    }

    /**
     * Sums quantity times unit price over every current line; an order with no lines gives 0.
     */
    public long getItemCharges() {
        long total = 0;
        PurchaseOrderItem i;
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            i = (PurchaseOrderItem)e.nextElement();
            total += i.getCharge();
        }
        return total;
    }

    /**
     * Example: shipping 500, additional 200 and lines charging 1000 and 250 give 1950.
     */
    public long getTotalAmount() {
        return shippingCharge + additionalCharge + getItemCharges();
    }
    
    /**
     * Returns null and changes nothing when ingredient is null; otherwise it rejects, with a plain
     * Exception, an order size whose measurement type differs from the ingredient's or an
     * ingredient already on the order.
     */
    public synchronized PurchaseOrderItem add(Ingredient ingredient, String description, Measurement orderSize, int quantity, long unitPrice, int yield) throws Exception {
        PurchaseOrderItem item = null;
        if (ingredient != null) {
            if (ingredient.getMeasurementType() != orderSize.getType()) {
                throw new Exception("The order size measurement type does not match the ingredient measurement type");
            }
            if (contains(ingredient)) {
                throw new Exception("Ingredient already part of this PO.");                
            }
            item = new PurchaseOrderItem(ingredient, description, orderSize, quantity, unitPrice, yield);
            items.addElement(item);    
            updated = true;
        }
        return item;
    }

    public synchronized boolean contains(Ingredient i) {
        boolean found = false;
        PurchaseOrderItem item;
        // The loop stops at the first line whose ingredient equals i.
        for (Enumeration en = items.elements(); en.hasMoreElements() && !found; ) {
            item = (PurchaseOrderItem)en.nextElement();
            if (item.getIngredient().equals(i)) {
                found = true;
            }
        }
        return found;
    }
    
    public synchronized void remove(PurchaseOrderItem i) {
        if (i != null) {
            // Only an item actually present is moved to deleted, so removing the same item twice
            // records it once.
            if (items.removeElement(i)) {
                deleted.addElement(i);
                updated = true;
            }
        }
    }
    
    /**
     * Linear search by id over current lines only, never deleted ones; returns null when no line
     * matches.
     */
    public PurchaseOrderItem getItem(long id) {
        PurchaseOrderItem item  = null;
        PurchaseOrderItem i;
        for (Enumeration en = items.elements(); en.hasMoreElements(); ) {
            i = (PurchaseOrderItem)en.nextElement();
            if (i.getId() == id) {
                item = i;
                break;
            }
        }
        return item;        
    }
    
    public Enumeration getDeletedItems() {
        return deleted.elements();
    }

    public Enumeration getItems() {
        return items.elements();
    }
    
    public void written(EventObject event) {
        super.written(event);
        // Only this order's own write clears the pending deletions; events for other sources only
        // reach the superclass.
        if (event.getSource().equals(this)) {
            deleted.removeAllElements();        
        }
    }

    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            Enumeration e;
            PurchaseOrderItem i;
            for (e = items.elements(); e.hasMoreElements(); ) {
                i = (PurchaseOrderItem)e.nextElement();
                // Detaches this order as a delete-veto listener from every line's ingredient
                // serializer before the lists are emptied.
                i.ingredient.getSerializer().removeDeleteVetoListener(this);                
            }
            items.removeAllElements();        
            deleted.removeAllElements();        
        }
        // Reached for every event, including those whose source is another object.
        super.deleted(event);
    }    

    public void deleting(EventObject event)  throws DeleteVetoException {
        Object obj = event.getSource();
    }

}
