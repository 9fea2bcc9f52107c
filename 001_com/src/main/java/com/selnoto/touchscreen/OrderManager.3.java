package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.event.EventMessageListener;
import com.selnoto.rule.Rule;
import com.selnoto.util.ObjectSafe;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Touchscreen order manager that persists order edits. Every write holds the per-order write lock
 * in orderSafe, keyed by remote id. writeOrder also holds collectionsLock, so at most one write
 * per order runs at a time.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    protected ObjectSafe orderSafe = new ObjectSafe(); 
    protected Store store = null;
    
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean insideOrder, boolean setLastUpdated) throws Exception {
        return writeOrder(order, orderBackupManager, user, fireEvent, insideOrder, setLastUpdated, true);
    }
    
    /**
     * Merges an edited order into the stored instance with the same remote id and returns the
     * instance the manager keeps afterwards. If nothing changed, the stored instance is returned
     * and the edited copy is released. saveOrderManager and processLater run only after both locks
     * are released.
     */
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean insideOrder, boolean setLastUpdated, boolean processLater) throws Exception {
        boolean save = false;        
        order.clearCache(); 
        // The key stays valid in the finally block even though order may be replaced by
        // originalOrder, because both share this remote id.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            synchronized (collectionsLock) {  
                boolean orderUpdated = false;
                CustomerOrder originalOrder = (CustomerOrder)getOrder(order.getRemoteId());
                Vector updatedSels = originalOrder == null ? null : (Vector)updatedSelections.get(originalOrder);
                Vector updatedDiscs = originalOrder == null ? null : (Vector)updatedDiscounts.get(originalOrder);
                boolean orderPropertiesUpdated = orderBackupManager.isUpdated(order, false, false, true, true, true);
                boolean moduleLoyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
                
                // The caller passed the very instance already held, so there is nothing to merge.
                // It is treated like a new order: nothing is copied and everything is written.
                if (originalOrder == order) {
                    originalOrder = null;
                } else if (originalOrder != null) {
                    // Id, version and dateUpdated come from the stored record, so the writes below
                    // update that record instead of creating another.
                    order.setId(originalOrder.getId()); 
                    if (setLastUpdated) {
                        order.setLastUpdated(originalOrder.getLastUpdated());
                    }
                    order.setVersion(originalOrder.getVersion());
                    order.setDateUpdated(originalOrder.getDateUpdated());
                    // Backs the stored order's loyalty effect out of the customer balance. The
                    // effect is added back for the final order near the end. For example, a
                    // balance of 100 with 10 earned and 5 redeemed becomes 95 here, and returns to
                    // 100 if the order is unchanged.
                    if (moduleLoyalty && originalOrder.getCustomer() != null) {
                        int points = store.getLoyalty().getPoints(originalOrder);
                        int pointsRedeemed = store.getLoyalty().getPointsRedeemed(originalOrder);
                        originalOrder.getCustomer().setLoyaltyPoints(store, originalOrder.getCustomer().getLoyaltyPoints(store) - points + pointsRedeemed);
                        // The same customer can exist as two objects. The edited order's copy gets
                        // the same adjustment so both agree before the re-add.
                        if (order.getCustomer() != null && order.getCustomer().getId() == originalOrder.getCustomer().getId() && order.getCustomer() != originalOrder.getCustomer()) {
                            order.getCustomer().setLoyaltyPoints(store, order.getCustomer().getLoyaltyPoints(store) - points + pointsRedeemed); 
                        }
                    }
                }
                
                if (Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"))) {
                    order.checkHoldBasedOnPrepTimes(store, true);
                }

                // The header is written when the order is new, when it was flagged in
                // updatedOrders, or when its properties changed.
                if (originalOrder == null || (updatedOrders != null && updatedOrders.contains(originalOrder)) || orderPropertiesUpdated) {
                    // Being flagged in updatedOrders alone keeps the timestamp copied from the
                    // stored order.
                    if (setLastUpdated && (originalOrder == null || orderPropertiesUpdated)) {
                        order.setLastUpdated();
                    }
                    order.getSerializer(Factory.getInstance()).write();
                    orderUpdated = true;
                }
                for (com.selnoto.MainSelection selection : order.getSelections()) {        
                    com.selnoto.MainSelection originalSelection = originalOrder == null ? null : (com.selnoto.MainSelection)originalOrder.getSelection(selection.getRemoteId());
                    boolean selectionPropertiesUpdated = orderBackupManager.isUpdated(selection, true, true, true, true, true, true, true, true, true);
                    if (originalSelection != null) {
                        if (setLastUpdated) {
                            selection.setLastUpdated(originalSelection.getLastUpdated());
                        }
                        if (selection instanceof SettableId) {
                            ((SettableId)selection).setId(originalSelection.getId()); 
                        } 
                    }
                    // && binds tighter than ||, so a property change alone triggers the write,
                    // even with no original.
                    if (updatedSels != null && originalSelection != null && updatedSels.contains(originalSelection) || selectionPropertiesUpdated) {
                        if (setLastUpdated && selectionPropertiesUpdated) {
                            selection.setLastUpdated();
                        }      
                        selection.setChangedBy(user);
                        selection.getSerializer(Factory.getInstance()).write();
                        orderUpdated = true;
                    }
                }
                for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {  
                    CustomerOrderDiscount originalDiscount = originalOrder == null ? null : (CustomerOrderDiscount)originalOrder.getDiscount(discount.getRemoteId());
                    boolean discountPropertiesUpdated = orderBackupManager.isUpdated((CustomerOrderDiscount)discount);
                    if (originalDiscount != null) {
                        if (setLastUpdated) {
                            discount.setLastUpdated(originalDiscount.getLastUpdated());
                        }
                        ((CustomerOrderDiscount)discount).setId(originalDiscount.getId()); 
                    }
                    if (updatedDiscs != null && originalDiscount != null && updatedDiscs.contains(originalDiscount) || discountPropertiesUpdated) {
                        if (setLastUpdated && discountPropertiesUpdated) {
                            discount.setLastUpdated();
                        }      
                        discount.getSerializer(Factory.getInstance()).write();
                        orderUpdated = true;
                    }
                }
                // Payments only inherit id and timestamp here. They are written below only if some
                // other part of the order changed.
                for (com.selnoto.Payment p : order.getPayments()) {        
                    Payment originalPayment = originalOrder == null ? null : (Payment)originalOrder.getPayment(p.getRemoteId());
                    if (originalPayment != null) {
                        if (setLastUpdated) {
                            p.setLastUpdated(originalPayment.getLastUpdated());
                        }
                        ((Payment)p).setId(originalPayment.getId());
                    }
                }
                // A vetoed delete does not stop the loop or the write. It dumps the current order
                // and every held order containing the selection to the log. It queues a notice
                // email and asks the terminal to upload its log. Other exceptions abort the whole
                // write.
                Enumeration s = orderBackupManager.getDeletedMainSelections(order);
                while (s.hasMoreElements()) {                    
                    com.selnoto.MainSelection selection = (com.selnoto.MainSelection)s.nextElement();
                    try {
                        selection.setChangedBy(user);
                        selection.getSerializer(Factory.getInstance()).delete();
                        orderUpdated = true;
                    } catch (DeleteVetoException dve) {
                        Log.e(dve);  
                        Terminal terminal = Manager.getTerminal();
                        EmailManager emailManager = Manager.getEmailManager();
                        Log.p("");
                        Log.p("************ DeleteVetoException ************");
                        Log.p("************ Current Order ************");
                        Log.p("");                        
                        order.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                        Log.p("************************************************");
                        for (Enumeration ordersEnum = getOrders(); ordersEnum.hasMoreElements();) {                    
                            CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();                            
                            if (o.contains(selection)) {
                                Log.p("");
                                o.log(Selnoto.getResourceBundle(), store, this, "US", false, true);                                
                            }
                        }                        
                        Log.p("************************************************");
                        Log.p("");
                        if (terminal != null && emailManager != null) {
                            emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": DeleteVetoException on terminal: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Log will be automatically send to the server");
                            terminal.setRetrieveLog(true);
                        }                       
                        // The order's dateUpdated is reset to the epoch.
                        order.setDateUpdated(new Date(0));
                    }
                }
                // Same veto handling as for selections, keyed on the discount.
                Enumeration d = orderBackupManager.getDeletedDiscounts(order);
                while (d.hasMoreElements()) {                    
                    CustomerOrderDiscount discount = (CustomerOrderDiscount)d.nextElement();
                    try {
                        discount.getSerializer(Factory.getInstance()).delete();
                        orderUpdated = true;
                    } catch (DeleteVetoException dve) {
                        Log.e(dve);
                        Terminal terminal = Manager.getTerminal();
                        EmailManager emailManager = Manager.getEmailManager();
                        Log.p("");
                        Log.p("************ DeleteVetoException ************");
                        Log.p("************ Current Order ************");
                        Log.p("");                        
                        order.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                        Log.p("************************************************");
                        for (Enumeration ordersEnum = getOrders(); ordersEnum.hasMoreElements();) {                    
                            CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();                            
                            if (o.contains(discount)) {
                                Log.p("");
                                o.log(Selnoto.getResourceBundle(), store, this, "US", false, true);                                
                            }
                        }                        
                        Log.p("************************************************");
                        Log.p("");
                        if (terminal != null && emailManager != null) {
                            emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": DeleteVetoException on terminal: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "Log will be automatically send to the server");
                            terminal.setRetrieveLog(true);
                        }                           
                        order.setDateUpdated(new Date(0));
                    }
                    
                }
                
                // Collects activity logs present on the edited order but absent from the stored
                // one. Any such new log forces an order write.
                Vector logsRemoteIds = new Vector();

                for (Enumeration l = order.getActivityLogs(); l.hasMoreElements();) {                    
                    logsRemoteIds.addElement(((OrderActivityLog)l.nextElement()).getRemoteId());
                }

                if (originalOrder != null) {
                    for (Enumeration l = originalOrder.getActivityLogs(); l.hasMoreElements();) {                    
                        logsRemoteIds.remove(((OrderActivityLog)l.nextElement()).getRemoteId());
                    }
                }

                if (logsRemoteIds.size() > 0) {
                    order.getSerializer(Factory.getInstance()).write();
                    orderUpdated = true;
                }

                if (orderUpdated) {
                    // The returned flag feeds wasMaster below.
                    boolean setVersion = order.setVersion(Manager.getTerminal());

                    if (originalOrder != null) {
                        // Deletions queued against the stored instance are re-parented to the new
                        // order before being executed, since the stored instance is about to be
                        // removed.
                        Vector deletedSels = (Vector)deletedSelections.get(originalOrder);
                        if (deletedSels != null) {
                            Enumeration s1 = deletedSels.elements();
                            while (s1.hasMoreElements()) {                                
                                com.selnoto.MainSelection selection = (com.selnoto.MainSelection)s1.nextElement();
                                selection.setOrder(order);
                                selection.setParent(order);
                                selection.getSerializer(Factory.getInstance()).delete();
                            }
                        }                    

                        Vector deletedDiscs = (Vector)deletedDiscounts.get(originalOrder);
                        if (deletedDiscs != null) {
                            Enumeration d1 = deletedDiscs.elements();
                            while (d1.hasMoreElements()) {                                                            
                                CustomerOrderDiscount discount = (CustomerOrderDiscount)d1.nextElement();
                                discount.setOrder(order);
                                discount.getSerializer(Factory.getInstance()).delete();
                            }
                        }
                                                            
                        // Payments queued for the stored instance are rewritten from the edited
                        // order's copy when it has one.
                        Vector ps = (Vector)payments.get(originalOrder);
                        if (ps != null) {
                            for (Enumeration p = ps.elements(); p.hasMoreElements();) {                            
                                Payment originalPayment = (Payment)p.nextElement();  
                                Payment payment = (Payment)order.getPayment(originalPayment.getRemoteId());
                                if (payment != null) {
                                    payment.getSerializer(Factory.getInstance()).write();
                                }
                            }
                        }

                        // Payments present only on the stored order are cloned into the edited
                        // one, so a write from an older copy never drops a payment.
                        for (com.selnoto.Payment originalPayment : originalOrder.getPayments()) {                                    
                            Payment payment = (Payment)order.getPayment(originalPayment.getRemoteId());
                            if (payment == null) {
                                payment = clonePayment(order, (Payment)originalPayment);                        
                                payment.getSerializer(Factory.getInstance()).write();                                 
                            }
                        }

                        // The stored order's activity logs are added to the edited order.
                        for (Enumeration l1 = originalOrder.getActivityLogs(); l1.hasMoreElements();) {                                
                            order.add((OrderActivityLog)l1.nextElement());
                        }         

                        // Rules from the stored order are merged in. For rules present on both,
                        // the stored order's parameter values overwrite those with the same key.
                        for (Rule r : originalOrder.getRules()) {
                            Rule rule = order.getRule(r.getName());
                            if (rule == null) {
                                rule = r.cloneRule();
                            } else {
                               for (String key : r.getParamKeys()) {
                                   rule.addParam(key, r.getParam(key)); 
                               }
                            }
                            order.add(rule);
                        }
                        
                        // Master ownership stays with the stored order. wasMaster remains true
                        // once set.
                        order.setMaster(originalOrder.getMaster()); 
                        order.setWasMaster(originalOrder.wasMaster() || setVersion);
                        
                        // Runs after setMaster so the reassignment of a hold order mastered on an
                        // iOS handheld is not undone.
                        verifyMasterOnHoldOrder(order);
                        
                        // The old instance is removed before the new one is added, so the manager
                        // never holds two orders with one remote id.
                        removeOrder(originalOrder);            
                        if (order.isClosed() && order.getBalanceDue() != 0) {
                            // A closed order with a balance still due is reopened
                            order.reOpen();
                            order.getSerializer(Factory.getInstance()).write();
                        }
                        addOrder(order, fireEvent, insideOrder);

                    } else {
                        order.setWasMaster(setVersion);

                        verifyMasterOnHoldOrder(order);
                        
                        if (order.isClosed() && order.getBalanceDue() != 0) {
                            // A closed order with a balance still due is reopened
                            order.reOpen();
                            order.getSerializer(Factory.getInstance()).write();
                        }
                        saveOrder(order);
                        if (fireEvent) {
                            fireEvent(order);
                        }
                        fireChange(order, insideOrder);            
                    } 
                    save = true;                    
                } else if (originalOrder != null) {
                    order.release();
                    order = originalOrder;
                }
                // Adds this order's earned points and subtracts its redeemed points for whichever
                // instance is being returned.
                if (moduleLoyalty && order.getCustomer() != null) {                
                    order.getCustomer().setLoyaltyPoints(store, order.getCustomer().getLoyaltyPoints(store) +
                            store.getLoyalty().getPoints(order) - store.getLoyalty().getPointsRedeemed(order));
                }
            } 
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        } 
        if (save) {
            saveOrderManager();
        }    
        if (processLater) {
            processLater();
        }
        return order;
    }    
    
    /**
     * A hold order whose master is an iOS handheld is handed to a random store terminal. The
     * version becomes "terminalId-timestamp". With no terminal available, the order is left
     * unchanged.
     */
    private void verifyMasterOnHoldOrder(CustomerOrder order) {
        if (isMasterOnHoldOrderIOSHanheld(store, order)) {
            Terminal masterTerminal = StoreManager.getRandomTerminal(store);
            if (masterTerminal != null) {
                order.setMaster(masterTerminal.getNetworkName());
                order.setVersion(masterTerminal.getId()+ "-" + order.getTimestamp());
            }
        }
    }
    
    /**
     * True only for an order on hold whose master terminal resolves, is a handheld, and reports
     * SDK version "ios" in any letter case.
     */
    public static boolean isMasterOnHoldOrderIOSHanheld(Store store, CustomerOrder order) {
        boolean isMasterOnHoldOrderIOSHanheld = false;
        
        if (order.isHold()) {
            Terminal masterTerminal = (Terminal)order.getMasterTerminal(store);
            if (masterTerminal != null && masterTerminal.isHandheld() && masterTerminal.getSdkVersion() != null
                    && masterTerminal.getSdkVersion().equalsIgnoreCase("ios")) {
                isMasterOnHoldOrderIOSHanheld = true;
            }
        }
        return isMasterOnHoldOrderIOSHanheld;
    }
    
    public CustomerOrder writePayment(Vector payments, boolean insideOrder) throws Exception {    
        return writePayment(payments, insideOrder, true);
    }
    
    public CustomerOrder writePayment(Vector payments, boolean insideOrder, boolean setLastUpdated) throws Exception {    
        return writePayment(payments, insideOrder, setLastUpdated, true);
    }
    
    /**
     * Writes payments into the stored order and returns it. All payments are taken to belong to
     * the order of the first one. An empty vector returns null without locking or saving.
     */
    public CustomerOrder writePayment(Vector payments, boolean insideOrder, boolean setLastUpdated, boolean fireEvent) throws Exception {    
        CustomerOrder originalOrder = null;
        if (payments.size() > 0) {
            CustomerOrder o = (CustomerOrder)((Payment)payments.elementAt(0)).getOrder();
            orderSafe.lockWriteLock(o.getRemoteId());
            try {
                originalOrder = (CustomerOrder)getOrder(o.getRemoteId());
                for (Enumeration e = payments.elements(); e.hasMoreElements();) {
                    Payment p = (Payment)e.nextElement();  
                    Payment payment = p;
                    // The caller's order is a copy. Each payment is merged into the stored order:
                    // new ones are cloned and existing ones receive the copied properties. The
                    // caller's payment objects are then released.
                    if (originalOrder != o) {
                        Payment originalPayment = (Payment)originalOrder.getPayment(p.getRemoteId());
                        if (originalPayment == null) {
                            payment = clonePayment(originalOrder, p);                        
                        } else {
                            payment = originalPayment;
                            copyPaymentProperties(payment, p, true);
                        }
                        p.release();                    
                    }
                    if (setLastUpdated) {
                        payment.setLastUpdated();
                    }
                    payment.getSerializer(Factory.getInstance()).write();            
                }            
                if (originalOrder != o) {
                    o.release();
                }
                // Only when setVersion reports true is the order marked wasMaster.
                if (originalOrder.setVersion(Manager.getTerminal())) {
                    originalOrder.setWasMaster(true);
                }
                saveOrder(originalOrder);
                if (fireEvent) {
                    fireEvent(originalOrder);
                }
                fireChange(originalOrder, insideOrder);
            } finally {
                orderSafe.unlockWriteLock(o.getRemoteId());
            }  
            saveOrderManager();
            // Unlike writeOrder, processLater here depends on fireEvent.
            if (fireEvent) {
                processLater();
            }
        }
        return originalOrder;
    } 
        
    public CustomerOrder cloneOrder(CustomerOrder order) {
        return cloneOrder(order, true, true, true, true, true);
    }  
    
    /**
     * Builds a copy from newOrderFromServer. Taxes are always copied. With ids true, the copy
     * keeps id, remote id, creation time and external id. Otherwise it gets a fresh remote id from
     * this terminal and a new local creation time.
     */
    public CustomerOrder cloneOrder(CustomerOrder order, boolean ids, boolean selections, boolean discounts, boolean payments, boolean rules) {
        CustomerOrder clone = newOrderFromServer();
        
        for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
            clone.add((CustomerOrderTax)tax.clone());
        }
        
        if (ids) {
            clone.setId(order.getId());
            clone.setRemoteId(order.getRemoteId());
            clone.setLocalCreated(order.getLocalCreated());
            clone.setExtOrderId(order.getExtOrderId());
        } else {
            clone.setRemoteId(generateOrderRemoteId(Manager.getTerminal()));
            clone.setLocalCreated();
        }
        copyOrderProperties(clone, order);  
 
        if (selections) {
            for (com.selnoto.MainSelection s : order.getSelections()) {
                com.selnoto.MainSelection sel = cloneSelection(clone, s, ids);
                clone.add(sel);
            }
        } else {
            // Even without selections, the tax adjustment selection is carried over when present.
            TaxAdjustmentSelection s = (TaxAdjustmentSelection)order.getTaxAdjustmentSelection();
            if (s != null) {
                com.selnoto.MainSelection sel = cloneSelection(clone, s, ids);
                clone.add(sel);   
            }
        }
        if (discounts) {
            for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                CustomerOrderDiscount disc = cloneDiscount(clone, (CustomerOrderDiscount)discount, ids);
                clone.add(disc);
            }
        }
        if (payments) {
            for (com.selnoto.Payment payment : order.getPayments()) {
                Payment p = clonePayment(clone, (Payment)payment);
                try {
                    // A payment the clone refuses is left out and cloning continues.
                    clone.add(p);
                } catch (Exception e) {}
            }
        }
        if (rules) {
            for (Rule rule : order.getRules()) {
                Rule r = cloneRule(clone, rule);
                clone.add(r);
            }
        }
        return clone;
    }
    
}
