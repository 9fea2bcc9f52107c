/*
 * Keeps an in-memory set of customer orders and records which orders, selections, discounts and
 * payments have been written or deleted since tracking began. Serializer events drive it: written
 * adds an object to the change tables and registers this manager as a delete veto listener,
 * deleted moves it into the deleted tables, and deleting throws a DeleteVetoException for any
 * object still tracked. Every collection is guarded by collectionsLock, and most query methods
 * build new vectors while holding it. Orders are indexed both in a Vector and by remote id, and
 * payment remote ids map to their order's remote id.
 */
package com.selnoto;

import com.selnoto.db.DeleteListener;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.Serializable;
import com.selnoto.db.WriteListener;
import com.selnoto.layout.AreaLocation;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Acts as delete, write and delete-veto listener at once; besides the constructor, only
 * removeOrder, addPayment, deleted and written change the tracking collections.
 */
public abstract class OrderManager extends TaskManager implements DeleteListener, WriteListener, DeleteVetoListener {

    /**
     * One monitor for every collection below; getCollectionsLock exposes it so code outside can
     * synchronize on the same object across several calls.
     */
    protected final Object collectionsLock = new Object();

    /**
     * All the order we are managing.
     */
    protected Vector<CustomerOrder> orders;
    /**
     * Index of orders by remote id, kept in step with orders by written, deleted and removeOrder;
     * if two orders share a remote id, only the last one put stays in the map.
     */
    protected HashMap<String, CustomerOrder> ordersByRemoteId;
    /**
     * Maps each payment remote id to its order's remote id; filled from written, addPayment and an
     * order's first write, and cleared for an order's payments when the order leaves the index.
     */
    protected HashMap<String, String> orderRemoteIdsByPaymentRemoteId;

    /**
     * The order we've deleted thus far.
     */
    protected Vector<CustomerOrder> deletedOrders;

    /**
     * The order we've updated thus far.
     */
    protected Vector<CustomerOrder> updatedOrders;

    /**
     * Per-order lists of deleted selections; a list is created on the first deletion, and the
     * whole entry is dropped when the order itself is deleted or removed.
     */
    protected Hashtable<CustomerOrder, Vector<MainSelection>> deletedSelections;

    /**
     * Per-order lists of written selections; a selection leaves its list when it is deleted.
     */
    protected Hashtable<CustomerOrder, Vector<MainSelection>> updatedSelections;

    protected Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>> deletedDiscounts;

    protected Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>> updatedDiscounts;

    /**
     * Payments written or added per order; unlike the other per-order tables, deleted never clears
     * this one, so an order with tracked payments keeps its veto listener.
     */
    protected Hashtable<CustomerOrder, Vector<Payment>> payments;

    /**
     * Starts with every collection empty; nothing is tracked until write events or addPayment
     * arrive.
     */
    public OrderManager() {
        orders = new Vector<CustomerOrder>();
        ordersByRemoteId = new HashMap<String, CustomerOrder>();
        orderRemoteIdsByPaymentRemoteId = new HashMap<String, String>();
        deletedOrders = new Vector<CustomerOrder>();
        updatedOrders = new Vector<CustomerOrder>();
        deletedSelections = new Hashtable<CustomerOrder, Vector<MainSelection>>();
        updatedSelections = new Hashtable<CustomerOrder, Vector<MainSelection>>();
        deletedDiscounts = new Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>>();
        updatedDiscounts = new Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>>();
        payments = new Hashtable<CustomerOrder, Vector<Payment>>();
    }

    public Object getCollectionsLock() {
        return collectionsLock;
    }

    /**
     * Returns the orders we are managing.
     */
    public Enumeration getOrders() {
        synchronized(collectionsLock) {
            // Copies the vector under the lock, so the returned enumeration is unaffected by later
            // additions or removals.
            return new Vector<CustomerOrder>(orders).elements();
        }
    }

    public Enumeration getOrders(User user) {
        synchronized(collectionsLock) {
            Vector result = new Vector();
            CustomerOrder o;
            Enumeration e = orders.elements();
            while(e.hasMoreElements()) {
                o = (CustomerOrder)e.nextElement();
                // Orders without an owner are skipped; owners are compared with equals, not
                // identity.
                if(o.getOwner() != null && o.getOwner().equals(user))
                    result.addElement(o);
            }

            return result.elements();
        }
    }

    public Enumeration getOrders(User user, Area area) {
        synchronized(collectionsLock) {
            Vector result = new Vector();
            CustomerOrder o;
            Enumeration e = orders.elements();
            while(e.hasMoreElements()) {
                o = (CustomerOrder)e.nextElement();
                // Either condition is enough, so the result is the union of orders owned by user
                // and orders placed in area, with areas matched by id rather than by object.
                if((o.getOwner() != null && o.getOwner().equals(user)) || (o.getArea() != null && o.getArea().getId() == area.getId()))
                    result.addElement(o);
            }

            return result.elements();
        }
    }

    public boolean containsNewOrder(String name) {
        synchronized(collectionsLock) {
            CustomerOrder o;
            CustomerOrder result = null;
            Enumeration e = orders.elements();
            while(e.hasMoreElements()) {
                o = (CustomerOrder)e.nextElement();
                // Stops at the first new order with this exact name; the comparison is case
                // sensitive, unlike getOpenOrdersByName.
                if(o.isNew() && o.getName().equals(name)) {
                    result = o;
                    break;
                }
            }

            return (result != null);
        }
    }

    public boolean containsOrder(long orderId) {
        // Uses the linear scan in findOrder, which also clears the found order's cache; remote id
        // lookups go through the map instead.
        return findOrder(orderId) != null;
    }

    public boolean containsOrder(String remoteId) {
        synchronized(collectionsLock) {
            return ordersByRemoteId.containsKey(remoteId);
        }
    }

    public boolean contains(CustomerOrder order) {
        synchronized(collectionsLock) {
            // Membership is by remote id, so a different object that carries the same remote id
            // also counts as contained.
            return ordersByRemoteId.containsKey(order.getRemoteId());
        }
    }

    public boolean contains(String remoteId) {
        return containsOrder(remoteId);
    }

    public CustomerOrder findOrder(long orderId) {
        CustomerOrder result = null;
        // An id of -1 is taken as no id and returns null without scanning.
        if(orderId != -1) {
            synchronized(collectionsLock) {
                CustomerOrder o;
                Enumeration e = orders.elements();
                while(e.hasMoreElements()) {
                    o = (CustomerOrder)e.nextElement();
                    if(o.getId() == orderId) {
                        result = o;
                        break;
                    }
                }
            }
        }

        // Orders handed out by findOrder, getOrder(AreaLocation) and getOrder(String) have
        // clearCache called first, outside the lock.
        if(result != null)
            result.clearCache();

        return result;
    }
    
    public CustomerOrder getOrder(AreaLocation areaLocation) {
        CustomerOrder result = null;
        if(areaLocation != null) {
            synchronized(collectionsLock) {
                CustomerOrder o;
                Enumeration e = orders.elements();
                while(e.hasMoreElements()) {
                    o = (CustomerOrder)e.nextElement();
                    // Locations match by id; orders with no location are skipped, and the first
                    // match wins.
                    if(o.getAreaLocation() != null && o.getAreaLocation().getId() == areaLocation.getId()) {
                        result = o;
                        break;
                    }
                }
            }
        }

        if(result != null)
            result.clearCache();

        return result;
    }

    public CustomerOrder getOrder(long orderId) {
        return findOrder(orderId);
    }

    public CustomerOrder getOrder(String remoteId) {
        CustomerOrder result = null;
        // A null or empty remote id returns null without touching the map.
        if(remoteId != null && remoteId.length() > 0)
            synchronized(collectionsLock) {
                result = ordersByRemoteId.get(remoteId);
            }

        if(result != null)
            result.clearCache();

        return result;
    }

    public Vector<CustomerOrder> getOpenOrdersByCustomerTrackData(Store store, byte[] track1, byte[] track2, byte[] track3) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();

        // With all three tracks null nothing is searched and the result is empty.
        if(track1 != null || track2 != null || track3 != null) {
            synchronized(collectionsLock) {
                for(CustomerOrder o : orders) {
                    Customer customer = o.getCustomer();
                    // Each supplied track must equal the customer's track for this store byte for
                    // byte, and each null track requires the customer to have none; for example,
                    // track1 given with track2 and track3 null matches only customers whose track2
                    // and track3 are both null.
                    if(!o.isClosed() && customer != null
                            && (track1 == null && customer.getTrack1(store) == null || track1 != null && ByteUtils.equals(track1, customer.getTrack1(store)))
                            && (track2 == null && customer.getTrack2(store) == null || track2 != null && ByteUtils.equals(track2, customer.getTrack2(store)))
                            && (track3 == null && customer.getTrack3(store) == null || track3 != null && ByteUtils.equals(track3, customer.getTrack3(store)))) {
                        result.addElement(o);
                    }
                }
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getOpenOrdersByCustomerCardNumber(Store store, String cardNumber) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();

        // An empty or null card number yields an empty result; otherwise only open orders whose
        // customer has exactly this card number for the store are returned.
        if(cardNumber != null && cardNumber.length() > 0) {
            synchronized(collectionsLock) {
                for(CustomerOrder o : orders) {
                    Customer customer = o.getCustomer();
                    if(!o.isClosed() && customer != null && customer.getCardNumber(store) != null && customer.getCardNumber(store).equals(cardNumber)) {
                        result.addElement(o);
                    }
                }
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getOpenOrdersByLast4(Store store, String paymentLast4) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();

        if(paymentLast4 != null && paymentLast4.length() > 0) {
            synchronized(collectionsLock) {
                for(CustomerOrder o : orders) {
                    // Matching against the payments is left to containsLast4; store is not used
                    // here.
                    if(!o.isClosed() && o.containsLast4(paymentLast4)) {
                        result.addElement(o);
                    }
                }
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getOpenOrdersByName(Store store, String name) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();

        if(name != null && name.length() > 0) {
            synchronized(collectionsLock) {
                for(CustomerOrder o : orders) {
                    // Case-insensitive substring match, so "smi" finds an order named "Table
                    // Smith".
                    if(!o.isClosed() && o.getName().toUpperCase().contains(name.toUpperCase())) {
                        result.addElement(o);
                    }
                }
            }
        }
        return result;
    }

    public boolean isManaged(long orderId) throws Exception {
        return findOrder(orderId) != null;
    }

    public Enumeration getOrders(int type) {
        synchronized(collectionsLock) {
            Vector selected = new Vector();
            Enumeration o = orders.elements();
            while(o.hasMoreElements()) {
                CustomerOrder current = (CustomerOrder)o.nextElement();
                // Type must match exactly; the result is a new vector, so callers do not hold the
                // lock while reading it.
                if(current.getType() == type) {
                    selected.addElement(current);
                }
            }
            return selected.elements();
        }
    }

    protected void removeOrder(long orderId) {
        synchronized(collectionsLock) {
            Enumeration o = orders.elements();
            while(o.hasMoreElements()) {
                CustomerOrder current = (CustomerOrder)o.nextElement();
                if(current.getId() == orderId) {
                    // Delegates to removeOrder(CustomerOrder); the nested synchronized block is
                    // allowed because Java monitors are reentrant.
                    removeOrder(current);
                }
            }
        }
    }

    protected void removeOrder(String remoteId) {
        synchronized(collectionsLock) {
            CustomerOrder current = ordersByRemoteId.get(remoteId);
            if(current != null) {
                removeOrder(current);
            }
        }
    }

    protected void removeOrder(CustomerOrder order) {
        synchronized(collectionsLock) {
            // Index entries are dropped only when the vector held the order and the map still
            // points at this same order, so a different order sharing the remote id keeps its
            // entry.
            if(orders.remove(order) && ordersByRemoteId.containsKey(order.getRemoteId()) && order.equals(ordersByRemoteId.get(order.getRemoteId()))) {
                ordersByRemoteId.remove(order.getRemoteId());
                for(Payment p : order.getPayments()) {
                    orderRemoteIdsByPaymentRemoteId.remove(p.getRemoteId());
                }
            }
            // Every change-table entry for the order is dropped whether or not the order was in
            // the vector.
            deletedOrders.remove(order);
            updatedOrders.remove(order);
            deletedSelections.remove(order);
            updatedSelections.remove(order);
            deletedDiscounts.remove(order);
            updatedDiscounts.remove(order);
            payments.remove(order);
        }
        // Release and listener removal run after the lock is released.
        order.release();
        order.getSerializer().removeDeleteVetoListener(this);
    }

    public boolean isUpdated(CustomerOrder order) {
        synchronized(collectionsLock) {
            // True when the order itself was written or deleted, or has tracked selection,
            // discount or payment changes.
            return updatedOrders.contains(order) || deletedOrders.contains(order)
                    || deletedSelections.containsKey(order) || updatedSelections.containsKey(order)
                    || deletedDiscounts.containsKey(order) || updatedDiscounts.containsKey(order)
                    || payments.containsKey(order);
        }
    }

    public boolean isUpdated(MainSelection selection) {
        synchronized(collectionsLock) {
            CustomerOrder order = selection.getOrder();
            boolean result = false;
            Vector s;

            // Only the updated table is consulted, so a selection that has been deleted returns
            // false.
            if((s = updatedSelections.get(order)) != null && s.contains(selection))
                result = true;

            return result;
        }
    }

    public boolean isUpdated(CustomerOrderDiscount discount) {
        synchronized(collectionsLock) {
            CustomerOrder order = discount.getOrder();
            Vector d;
            boolean result = false;

            // Only the updated table is consulted, so a deleted discount returns false.
            if((d = updatedDiscounts.get(order)) != null && d.contains(discount))
                result = true;

            return result;
        }
    }

    public boolean isUpdated(Payment payment) {
        synchronized(collectionsLock) {
            CustomerOrder order = payment.getOrder();
            Vector p;
            boolean result = false;

            // Looks the payment up in its own order's list only.
            if((p = payments.get(order)) != null && p.contains(payment))
                result = true;

            return result;
        }
    }

    public boolean isUpdated() {
        synchronized(collectionsLock) {
            // True while any change table holds an entry, including per-order lists that have
            // become empty.
            return updatedOrders.size() > 0
                    || deletedOrders.size() > 0
                    || deletedSelections.size() > 0
                    || updatedSelections.size() > 0
                    || deletedDiscounts.size() > 0
                    || updatedDiscounts.size() > 0
                    || payments.size() > 0;
        }
    }

    public boolean containsNewOrders() {
        synchronized(collectionsLock) {
            CustomerOrder current;
            boolean newOrders = false;
            Enumeration o = orders.elements();
            while(o.hasMoreElements()) {
                current = (CustomerOrder)o.nextElement();
                // Stops at the first order still marked new.
                if(current.isNew()) {
                    newOrders = true;
                    break;
                }
            }
            return newOrders;
        }
    }

    public Vector<MainSelection> getDeletedSelection(CustomerOrder order) {
        // Returns the stored vector itself, not a copy, read without the lock; null when the order
        // has no deleted selections.
        return deletedSelections.get(order);
    }

    public Vector<CustomerOrderDiscount> getDeletedDiscount(CustomerOrder order) {
        // Returns the stored vector itself, not a copy, read without the lock; null when the order
        // has no deleted discounts.
        return deletedDiscounts.get(order);
    }

    /**
     * Same bookkeeping as the Payment branch of written, except that only the payment's serializer
     * gets this manager as veto listener.
     */
    public void addPayment(Payment payment) {
        synchronized(collectionsLock) {
            Vector p;
            CustomerOrder order = payment.getOrder();
            if((p = payments.get(order)) == null) {
                p = new Vector<Payment>();
                p.addElement(payment);
                payments.put(order, p);
            }
            else if(!p.contains(payment))
                p.addElement(payment);
            // Overwrites any earlier mapping for this payment remote id.
            orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
        }

        payment.getSerializer().addDeleteVetoListener(this);
    }

    @Override
    public void deleted(EventObject event) {
        Serializable obj = (Serializable)event.getSource();
        // Dispatches on the event source's type; sources of any other type are ignored.
        if(obj instanceof CustomerOrder) {
            CustomerOrder order = (CustomerOrder)obj;
            boolean deleteVetoListener = false;
            synchronized(collectionsLock) {
                // Only orders present in the vector are moved; an order still marked new is
                // dropped without being recorded as deleted.
                if(orders.contains(order)) {
                    if(orders.remove(order) && ordersByRemoteId.containsKey(order.getRemoteId()) && order.equals(ordersByRemoteId.get(order.getRemoteId()))) {
                        ordersByRemoteId.remove(order.getRemoteId());
                        for(Payment p : order.getPayments()) {
                            orderRemoteIdsByPaymentRemoteId.remove(p.getRemoteId());
                        }
                    }
                    if(!order.isNew()) {
                        deletedOrders.addElement(order);
                    }
                }

                // An order written since tracking began leaves updatedOrders. A saved one moves to
                // deletedOrders, and is added only once.
                if(updatedOrders.contains(order)) {
                    updatedOrders.remove(order);
                    if(!order.isNew() && !deletedOrders.contains(order))
                        deletedOrders.addElement(order);
                }

                // Child tables for the order are cleared, but payments are kept.
                deletedSelections.remove(order);
                updatedSelections.remove(order);
                deletedDiscounts.remove(order);
                updatedDiscounts.remove(order);

                // The veto listener is removed only when the order appears in no collection at
                // all; otherwise deleting keeps refusing to delete it.
                if(!orders.contains(order) && !deletedOrders.contains(order) && !updatedOrders.contains(order)
                        && !deletedSelections.containsKey(order) && !updatedSelections.containsKey(order) && !deletedDiscounts.containsKey(order) && !updatedDiscounts.containsKey(order)
                        && !payments.containsKey(order)) {
                    deleteVetoListener = true;
                }
            }
            if(deleteVetoListener) {
                order.getSerializer().removeDeleteVetoListener(this);
            }
        }
        else if(obj instanceof MainSelection) {
            MainSelection selection = (MainSelection)obj;
            Vector selections;
            synchronized(collectionsLock) {
                CustomerOrder order = selection.getOrder();
                // The selection moves from its order's updated list to its deleted list; the
                // deleted list has no duplicate check.
                if((selections = updatedSelections.get(order)) != null)
                    selections.remove(selection);

                if((selections = deletedSelections.get(order)) != null)
                    selections.addElement(selection);
                else {
                    selections = new Vector<>();
                    selections.addElement(selection);
                    deletedSelections.put(order, selections);
                }
            }
            // After deletion the selection's serializer no longer reports to this manager.
            selection.getSerializer().removeDeleteVetoListener(this);
        }
        else if(obj instanceof CustomerOrderDiscount) {
            CustomerOrderDiscount discount = (CustomerOrderDiscount)obj;
            Vector discounts;
            synchronized(collectionsLock) {
                CustomerOrder order = discount.getOrder();
                // Same move as for selections: out of the updated list, into the deleted list.
                if((discounts = updatedDiscounts.get(order)) != null)
                    discounts.remove(discount);

                if((discounts = deletedDiscounts.get(order)) != null)
                    discounts.addElement(discount);
                else {
                    discounts = new Vector<>();
                    discounts.addElement(discount);
                    deletedDiscounts.put(order, discounts);
                }
            }
            discount.getSerializer().removeDeleteVetoListener(this);
        }
    }

    @Override
    public void written(EventObject event) {
        Serializable obj = (Serializable)event.getSource();
        if(obj instanceof CustomerOrder) {
            CustomerOrder order = (CustomerOrder)obj;
            synchronized(collectionsLock) {
                // On an order's first write it joins the vector and the index, and its existing
                // payments are mapped to its remote id.
                if(!orders.contains(order)) {
                    orders.addElement(order);
                    ordersByRemoteId.put(order.getRemoteId(), order);
                    for(Payment p : order.getPayments()) {
                        orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), order.getRemoteId());
                    }
                }

                // updatedOrders holds each order at most once, however often it is written.
                if(!updatedOrders.contains(order)) {
                    updatedOrders.addElement(order);
                }
            }
            order.getSerializer().addDeleteVetoListener(this);
        }
        else if(obj instanceof MainSelection) {
            MainSelection selection = (MainSelection)obj;
            Vector selections;
            
            // The parent order is read before taking the lock.
            CustomerOrder order = selection.getOrder();
            synchronized(collectionsLock) {
                if((selections = updatedSelections.get(order)) == null) {
                    selections = new Vector<>();
                    selections.addElement(selection);
                    updatedSelections.put(order, selections);
                }
                else if(!selections.contains(selection))
                    selections.addElement(selection);
            }
            // Both the selection's and the order's serializers get this listener, so deleting the
            // parent order is vetoed while a child change is pending.
            selection.getSerializer().addDeleteVetoListener(this);
            order.getSerializer().addDeleteVetoListener(this);
        }
        else if(obj instanceof CustomerOrderDiscount) {
            CustomerOrderDiscount discount = (CustomerOrderDiscount)obj;
            Vector discounts;
            CustomerOrder order = discount.getOrder();
            synchronized(collectionsLock) {
                if((discounts = updatedDiscounts.get(order)) == null) {
                    discounts = new Vector<>();
                    discounts.addElement(discount);
                    updatedDiscounts.put(order, discounts);
                }
                else if(!discounts.contains(discount))
                    discounts.addElement(discount);
            }
            discount.getSerializer().addDeleteVetoListener(this);
            // Registers the parent order too, so its deletion is vetoed while this discount is
            // tracked.
            order.getSerializer().addDeleteVetoListener(this);
        }
        else if(obj instanceof Payment) {
            Payment payment = (Payment)obj;
            Vector ps;
            CustomerOrder order = payment.getOrder();
            synchronized(collectionsLock) {
                if((ps = payments.get(order)) == null) {
                    ps = new Vector<>();
                    ps.addElement(payment);
                    payments.put(order, ps);
                }
                else if(!ps.contains(payment))
                    ps.addElement(payment);
                // Maps this payment's remote id to its order's remote id, replacing any earlier
                // mapping.
                orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), order.getRemoteId());
            }
            payment.getSerializer().addDeleteVetoListener(this);
            order.getSerializer().addDeleteVetoListener(this);
        }
    }

    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        // Throws when the object is still tracked and otherwise returns normally, which lets the
        // deletion proceed; objects of other types never throw.
        synchronized(collectionsLock) {
            Object obj = event.getSource();
            // An order is vetoed when it appears in any collection, including as a key of a child
            // table.
            if(obj instanceof CustomerOrder && (orders.contains((CustomerOrder)obj) || deletedOrders.contains((CustomerOrder)obj) || updatedOrders.contains((CustomerOrder)obj)
                    || deletedSelections.containsKey((CustomerOrder)obj) || updatedSelections.containsKey((CustomerOrder)obj)
                    || deletedDiscounts.containsKey((CustomerOrder)obj) || updatedDiscounts.containsKey((CustomerOrder)obj)
                    || payments.containsKey((CustomerOrder)obj))) {
                CustomerOrder order = (CustomerOrder)obj;
                String[] parms = { order.getName() };
                throw new DeleteVetoException(order, ResourceBundle.getInstance().getString("ORDERMANAGER_ORDER_X_IS_PART_OF_ORDERMANAGER", parms));
            }
            else if(obj instanceof MainSelection) {
                MainSelection selection = (MainSelection)obj;
                boolean found = false;
                // A selection is found by searching every order's updated and then deleted lists,
                // not just its own order's lists.
                for(Vector s : updatedSelections.values()) {
                    if(s.contains(selection)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    for(Vector s : deletedSelections.values()) {
                        if(s.contains(selection)) {
                            found = true;
                            break;
                        }
                    }
                }
                if(found) {
                    String[] parms = { selection.getName() };
                    throw new DeleteVetoException(selection, ResourceBundle.getInstance().getString("ORDERMANAGER_SELECTION_X_IS_PART_OF_ORDERMANAGER", parms));
                }
            }
            else if(obj instanceof CustomerOrderDiscount) {
                CustomerOrderDiscount discount = (CustomerOrderDiscount)obj;
                boolean found = false;
                // Discounts are searched the same way, across every order's updated and then
                // deleted lists.
                for(Vector s : updatedDiscounts.values()) {
                    if(s.contains(discount)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    for(Vector s : deletedDiscounts.values()) {
                        if(s.contains(discount)) {
                            found = true;
                            break;
                        }
                    }
                }
                if(found) {
                    String[] parms = { discount.getName() };
                    throw new DeleteVetoException(discount, ResourceBundle.getInstance().getString("ORDERMANAGER_DISCOUNT_X_IS_PART_OF_ORDERMANAGER", parms));
                }
            }
            else if(obj instanceof Payment) {
                Payment payment = (Payment)obj;
                boolean found = false;
                // Payments are only checked against the payments table.
                for(Vector p : payments.values()) {
                    if(p.contains(payment)) {
                        found = true;
                        break;
                    }
                }
                if(found) {
                    String[] parms = { payment.getName() };
                    throw new DeleteVetoException(payment, ResourceBundle.getInstance().getString("ORDERMANAGER_PAYMENT_X_IS_PART_OF_ORDERMANAGER", parms));
                }
            }
        }
    }

    public int getOrderCount(AreaLocation location) {
        int count = 0;
        // Iterates over a copy from getOrders, so the loop runs without holding the lock.
        Enumeration ordersEnum = getOrders();
        while(ordersEnum.hasMoreElements()) {
            CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();
            // Counts open orders that are not future orders whose location equals the given one.
            if(!o.isClosed() && !o.isFutureOrder() && o.getAreaLocation() != null && o.getAreaLocation().equals(location))
                count++;
        }

        return count;
    }

    /**
     * Skips any managed order with currentOrder's remote id and adds currentOrder once at the end,
     * so it counts exactly once whether managed or not; for example, managed A at 500 and B at 300
     * with a current B' sharing B's remote id at 350 give 500 + 350 = 850.
     */
    public long getCompAndDiscountTotal(User user, CustomerOrder currentOrder) {
        long compTotal = 0;
        Enumeration ordersEnum = getOrders();
        while(ordersEnum.hasMoreElements()) {
            CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();
            // getRemoteId of each managed order must be non-null whenever currentOrder is given.
            if(currentOrder != null && o.getRemoteId().equals(currentOrder.getRemoteId())) {
                continue;
            }
            compTotal += getCompAndDiscountTotal(o, user);
        }
        if(currentOrder != null)
            compTotal += getCompAndDiscountTotal(currentOrder, user);

        return compTotal;
    }

    private long getCompAndDiscountTotal(CustomerOrder o, User user) {
        long compTotal = 0;
        MainSelection s;
        CustomerOrderDiscount discount;
        for(Iterator<MainSelection> i = o.getActiveSelections().iterator(); i.hasNext();) {
            s = i.next();
            // Only active selections count, and only when this user comped them.
            if(s.getComplimentaryBy() != null && s.getComplimentaryBy().equals(user))
                compTotal += s.getComplimentaryAmount();
        }
        for(Iterator<CustomerOrderDiscount> i = o.getDiscounts().iterator(); i.hasNext();) {
            discount = i.next();
            // A discount counts once when the user either gave or authorised it, even if the user
            // did both.
            if((discount.getDiscBy() != null && discount.getDiscBy().equals(user)) || (discount.getAuthBy() != null && discount.getAuthBy().equals(user)))
                compTotal += discount.getAmount();
        }
        return compTotal;
    }
}
