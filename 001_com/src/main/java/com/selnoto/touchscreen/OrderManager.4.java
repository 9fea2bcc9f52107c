package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.Selection;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.rule.Rule;
import com.selnoto.util.ObjectSafe;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Touchscreen order manager. Each order is guarded by a write lock keyed by its remote id, and
 * orders are persisted under ordersPathPrefix plus the order's filename.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    /**
     * How long addPayment waits for an order's write lock before queuing the payment instead.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;
    private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;

    /**
     * Every stored order file sits under this directory prefix. It is used for both saving and
     * deleting.
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();

        /**
         * Static, so the pending flag is shared by every instance of this class.
         */
        private static boolean fireSynchronizeAllEventPending = false;

    protected ObjectSafe orderSafe = new ObjectSafe();
    protected Store store = null;
    protected int checkGatewayCounter = 0;

    /**
     * Payments whose order lock couldn't be taken in time.
     */
    protected final Vector<Payment> paymentQueue = new Vector<Payment>();
    /**
     * Both maps are keyed by order remote id. Entries are dropped when the order is removed.
     */
    protected final Hashtable<String, String> orderQueue = new Hashtable<String, String>();
    protected final Hashtable<String, Integer> failureQueue = new Hashtable<String, Integer>();

    /**
     * Copies order header fields, customer and activity logs only. Selections, discounts and
     * payments are not copied.
     */
    public void copyOrderProperties(CustomerOrder destination, CustomerOrder source) {
        destination.setName(source.getName());
        destination.setDescription(source.getDescription());
        destination.setMaster(source.getMaster());
        destination.setWasMaster(source.wasMaster());
        destination.setBatchId(source.getBatchId());
        destination.setServer(source.getServer(), true);
        destination.setDriver(source.getDriver());
        destination.setDriverAssignedDate(source.getDriverAssignedDate());
        destination.setType(source.getType());
        destination.setSeats(source.getSeats());
        destination.setPhoneNumber(source.getPhoneNumber());
        destination.setAddress(source.getAddress());
        destination.setCity(source.getCity());
        destination.setState(source.getState());
        destination.setPostalCode(source.getPostalCode());
        destination.setTerminal(source.getTerminal());
        destination.setArea(source.getArea());
        destination.setAreaLocation(source.getAreaLocation());
        destination.setFloatingLocationX(source.getFloatingLocationX());
        destination.setFloatingLocationY(source.getFloatingLocationY());
        // The customer is copied into a new Customer with the same id, so the destination doesn't
        // share the source's Customer object.
        if(source.getCustomer() != null) {
            Customer customer = new Customer(source.getCustomer().getId());
            copyCustomerProperties(customer, (Customer)source.getCustomer());
            destination.setCustomer(customer);
        } else {
            destination.setCustomer(null);
        }
        destination.setGratuityPercentage(source.getGratuityPercentage());
        destination.setGratuityMinSeats(source.getGratuityMinSeats());
        destination.setQuickSale(source.isQuickSale());
        destination.setTaxOverride(source.isTaxOverride());
        destination.setDateUpdated(source.getDateUpdated());
        destination.setLastUpdated(source.getLastUpdated());
        destination.setVersion(source.getVersion());
        destination.setDummy(source.isDummy());
        // A new map is made so later log entries on one order don't appear in the other. The
        // entries themselves are not copied.
        destination.activityLogs = new Hashtable<>(source.activityLogs);

        // Closing can throw; that is logged and copying continues. An open source reopens a closed
        // destination; if both are open, nothing changes.
        if(source.getCloseDate() != null) {
            try {
                destination.setCloseDate(source.getCloseDate());
            } catch(Exception e) {
                Log.e(e);
            }
        } else if(destination.getCloseDate() != null) {
            destination.reOpen();
        }

        destination.setClearedDate(source.getClearedDate());
        destination.setLastPrinted(source.getLastPrinted());
        destination.setTipAndGratuityAfterTax(source.isTipAndGratuityAfterTax());
        destination.setTipAndGratuityBeforeCompAndDisc(source.isTipAndGratuityBeforeCompAndDisc());
    }

    public void copyCustomerProperties(Customer clone, Customer customer) {
        clone.setName(customer.getName());
        clone.setDescription(customer.getDescription());
        clone.setTitle(customer.getTitle());
        clone.setFirstName(customer.getFirstName());
        clone.setMiddleInitial(customer.getMiddleInitial());
        clone.setLastName(customer.getLastName());
        clone.setEmailAddress(customer.getEmailAddress());
        clone.setHomeNumber(customer.getHomeNumber());
        clone.setCellNumber(customer.getCellNumber());
        clone.setDateOfBirth(customer.getDateOfBirth());
        clone.setAddress(customer.getAddress());
        clone.setCity(customer.getCity());
        clone.setState(customer.getState());
        clone.setPostalCode(customer.getPostalCode());
        clone.setLatitude(customer.getLatitude());
        clone.setLongitude(customer.getLongitude());
        clone.setPassword(customer.getPassword());
        clone.setTrack1(store, customer.getTrack1(store));
        clone.setTrack2(store, customer.getTrack2(store));
        clone.setTrack3(store, customer.getTrack3(store));
        clone.setCardNumber(store, customer.getCardNumber(store));
        clone.setNetOn(store, customer.getNetOn(store));
        clone.setDrivingDirections(store, customer.getDrivingDirections(store));
        clone.setCompPercentage(store, customer.getCompPercentage(store));
        clone.setOrders(store, customer.getOrders(store));
        clone.setDateCreated(customer.getDateCreated());
        clone.setMessage(store, customer.getMessage(store));
        clone.setLoyaltyPoints(store, customer.getLoyaltyPoints(store));
        clone.setFacebookUsername(customer.getFacebookUsername());
        clone.setFacebookUid(customer.getFacebookUid());
        clone.setSubscribe(store, customer.isSubscribe(store));
        clone.setUnsubscribe(store, customer.isUnsubscribe(store));
        clone.setAllowance(store, customer.isAllowance(store));
        // Comps and params are added to whatever the clone already holds, not replacing it.
        // Store-scoped values are read and written through the store field, so it must be set.
        Enumeration compsEnum = customer.getComps(store);
        while(compsEnum.hasMoreElements()) {
            clone.add(store, (Comp)compsEnum.nextElement());
        }
        for (String key : customer.getParamKeys()) {
            clone.addParam(key, customer.getParam(key));
        }
    }

    public com.selnoto.MainSelection cloneSelection(CustomerOrder order, com.selnoto.MainSelection selection, boolean includingIds) {
        return cloneSelection(order, selection, includingIds, false);
    }

    public com.selnoto.MainSelection cloneSelection(CustomerOrder order, com.selnoto.MainSelection selection, boolean includingIds, boolean moveRemoteIdsToReferenceNumber) {
        com.selnoto.MainSelection clone = null;
        // Any failure is logged and null is returned, so callers must handle a null clone.
        try {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = selection.write(factory, false);
            // The serialized map is rebound to the target order, so the clone belongs to order,
            // not to the source's order.
            map.put("customerOrder", order);
            clone = factory.create(MainSelection.class, map);
            if (moveRemoteIdsToReferenceNumber) {
                // This reads the source selection's remote id, because the clone's id may be
                // replaced just below.
                clone.setReferenceNumber(selection.getRemoteId());
            }
            if (!includingIds) {
                resetIds(clone);
            }
            for (com.selnoto.MainSelection.Side side : clone.getSides()) {
                SideSelection cs = (SideSelection) side.getSelection();
                cs.getSerializer(Factory.getInstance());
                if (!includingIds) {
                    String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                    // Retry until no selection in the order already has this remote id, so clones
                    // never collide with existing selections.
                    while (order.getSelection(remoteId, true) != null) {
                        remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
                    }
                    cs.setId(-1L);
                    cs.setRemoteId(remoteId);
                    cs.setLocalCreated();
                }
                if (moveRemoteIdsToReferenceNumber) {
                    cs.setReferenceNumber(side.getSelection().getRemoteId());
                }
            }
            if (clone instanceof ComboSelection) {
                for (com.selnoto.MainSelection c : ((ComboSelection) clone).getSelections()) {
                    if (moveRemoteIdsToReferenceNumber) {
                        // This must run before resetIds below, which replaces the remote id being
                        // kept here.
                        c.setReferenceNumber(c.getRemoteId());
                    }
                    if (!includingIds) {
                        resetIds(c);
                    }
                    for (com.selnoto.MainSelection.Side side : c.getSides()) {
                        SideSelection cs = new SideSelection(order);
                        cs.getSerializer(Factory.getInstance());
                        if(moveRemoteIdsToReferenceNumber) {
                            cs.setReferenceNumber(cs.getRemoteId());
                        }
                        if(!includingIds) {
                            resetIds(cs);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return clone;
    }

    /**
     * The selection's order must be a CustomerOrder. Only selections implementing SettableId get
     * their id set to -1.
     */
    protected void resetIds(Selection selection) {
        CustomerOrder order = (CustomerOrder)selection.getOrder();
        String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
        while (order.getSelection(remoteId, true) != null) {
            remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
        }
        selection.setLocalCreated();
        selection.setRemoteId(remoteId);
        if(selection instanceof SettableId) {
            ((SettableId)selection).setId(-1L);
        }
    }

    public CustomerOrderDiscount cloneDiscount(CustomerOrder order, CustomerOrderDiscount discount, boolean includingIds) {
        CustomerOrderDiscount d = newDiscount(order, !includingIds);
        copyDiscountProperties(d, discount, includingIds);
        return d;
    }

    public void copyDiscountProperties(CustomerOrderDiscount destination, CustomerOrderDiscount source, boolean includingIds) {
        // Ids and remote ids are copied only when includingIds is true. Otherwise the destination
        // keeps those it got from newDiscount.
        if (includingIds) {
            destination.setId(source.getId());
            destination.setRemoteId(source.getRemoteId());
        }
        destination.setName(source.getName());
        destination.setDescription(source.getDescription());
        destination.setAmount(source.getAmount());
        destination.setLoyaltyPointsNeeded(source.getLoyaltyPointsNeeded());
        destination.setDiscBy(source.getDiscBy());
        destination.setAuthBy(source.getAuthBy());
    }

    public Rule cloneRule(CustomerOrder order, Rule rule) {
        Rule r = null;
        try {
            // The rule class needs an accessible no-argument constructor. A failure is only logged
            // before the copy below.
            r = (Rule) rule.getClass().newInstance();
        } catch (Exception e) {
            Log.e(e);
        }
        copyRuleProperties(r, rule);
        return r;
    }

    /**
     * Params are added onto the destination's existing params, not replacing them.
     */
    public void copyRuleProperties(Rule destination, Rule source) {
        destination.setName(source.getName());
        for (String key : source.getParamKeys()) {
            destination.addParam(key, source.getParam(key));
        }
    }

    public Payment clonePayment(CustomerOrder order, Payment payment) {
        Payment p = newPayment(order, false);
        // Ids are always copied, so the clone has the source's id and remote id.
        copyPaymentProperties(p, payment, true);
        return p;
    }

    public void copyPaymentProperties(Payment destination, Payment source, boolean includingIds) {
        if (includingIds) {
            destination.setId(source.getId());
            destination.setRemoteId(source.getRemoteId());
        }
        destination.setName(source.getName());
        destination.setVoidBy(source.getVoidBy());
        destination.setCreatedBy(source.getCreatedBy());
        destination.setType(source.getType());
        destination.setCardType(source.getCardType());
        destination.setTrack1(source.getTrack1());
        destination.setTrack2(source.getTrack2());
        destination.setTrack3(source.getTrack3());
        destination.setSubTotal(source.getSubTotal());
        destination.setSurcharge(source.getSurcharge());
        destination.setGratuity(source.getGratuity());
        destination.setTip(source.getTip());
        destination.setChange(source.getChange());
        destination.setBalance(source.getBalance());
        destination.setForeignCurrencyCode(source.getForeignCurrencyCode());
        destination.setForeignCurrencySubTotal(source.getForeignCurrencySubTotal());
        destination.setForeignCurrencyGratuity(source.getForeignCurrencyGratuity());
        destination.setForeignCurrencyTip(source.getForeignCurrencyTip());
        destination.setForeignCurrencyTendered(source.getForeignCurrencyTendered());
        destination.setApproval(source.getApproval());
        destination.setNumber(source.getNumber());
        destination.setExpDate(source.getExpDate());
        destination.setCardSecurityCode(source.getCardSecurityCode());
        destination.setCardSecurityCodeConf(source.getCardSecurityCodeConf());
        destination.setZipCode(source.getZipCode());
        destination.setReferenceNumber(source.getReferenceNumber());
        destination.setHostData(source.getHostData());
        destination.setJsonData(source.getJsonData());
        destination.setCaptured(source.getCaptured());
        destination.setMimeType(source.getMimeType());
        destination.setResponseCode(source.getResponseCode());
        destination.setResponseMsg(source.getResponseMsg());
        destination.setPayrollTip(source.isPayrollTip());
        destination.setTerminal(source.getTerminal());
        destination.setCashDrawer(source.getCashDrawer());
        destination.setPaymentTerminal(source.getPaymentTerminal());
        destination.setCardEntryMode(source.getCardEntryMode());
        destination.setLastUpdated(source.getLastUpdated());
    }

    public void saveOrder(CustomerOrder order) {
        // In demo mode nothing is persisted and the integration manager isn't notified.
        if(!Selnoto.isDemoMode()) {
            if (order.getServer() == null) {
            }
            try {
                // Only new orders or orders this manager manages are written. The integration
                // manager is notified either way.
                if (order.isNew() || isManaged(order.getId())) {
                    Storage.saveObject(order, ordersPathPrefix + order.getFilename());
                }
            } catch (Exception e) {
                Selnoto.getResourceBundle();
                Log.e(e);
                // A failed write deletes the order's file, so no partly written copy is left for
                // this order.
                Storage.deleteObject(ordersPathPrefix + order.getFilename());
            }
            notifyIntegrationManager(order);
        }
    }

    public void addOrder(CustomerOrder order, boolean insideOrder) {
        addOrder(order, true, true, insideOrder, true);
    }

    public void addOrder(CustomerOrder order, boolean fireEvent, boolean insideOrder) {
        addOrder(order, fireEvent, true, insideOrder, true);
    }

    public void addOrder(CustomerOrder order, boolean fireEvent, boolean fireChange, boolean insideOrder, boolean storeOrder) {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            // Only new orders, orders in the current or a later batch, and future orders are kept.
            // Any other order is removed, including its stored file.
            if (order.isNew() || order.getBatchId() >= store.getBatchId() || order.isFutureOrder()) {
                boolean found = true;
                // Membership and both lookup maps change together under collectionsLock, so
                // readers never see the order in one index but not the other.
                synchronized (collectionsLock) {
                    if (!orders.contains(order)) {
                        found = false;
                        orders.addElement(order);
                        ordersByRemoteId.put(order.getRemoteId(), order);
                        for(com.selnoto.Payment p : order.getPayments()) {
                            orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), order.getRemoteId());
                        }
                    }
                }
                // Listeners are registered and children written only on first insertion, so adding
                // the same order again doesn't register twice. Saving and events still run each
                // time.
                if (!found) {
                    boolean isMaster = order.isMaster();
                    order.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                    // Only a master order writes its new children here. Other orders only register
                    // delete-veto listeners.
                    if (order.isNew() && isMaster) {
                        try {
                            order.getSerializer(Factory.getInstance()).write();
                        } catch (SQLException e) {
                            Log.e(e);
                        }
                    }
                    for (com.selnoto.MainSelection selection : order.getSelections()) {
                        selection.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                        if (selection.isNew() && isMaster) {
                            try {
                                selection.getSerializer(Factory.getInstance()).write();
                            } catch (SQLException e) {
                                Log.e(e);
                            }
                        }
                    }
                    for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                        discount.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                        if (discount.isNew() && isMaster) {
                            try {
                                discount.getSerializer(Factory.getInstance()).write();
                            } catch (SQLException e) {
                                Log.e(e);
                            }
                        }
                    }
                    for (com.selnoto.Payment payment : order.getPayments()) {
                        payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                        if (payment.isNew() && isMaster) {
                            try {
                                payment.getSerializer(Factory.getInstance()).write();
                            } catch (SQLException e) {
                                Log.e(e);
                            }
                        }
                    }
                }
                if(storeOrder) {
                    saveOrder(order);
                }
                if (fireEvent) {
                    fireEvent(order);
                }

                if (fireChange) {
                    fireChange(order, insideOrder);
                }
            } else {
                removeOrder(order);
            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    public void addPayment(Payment payment, boolean insideOrder) throws Exception {
        boolean save = false;
        CustomerOrder o = (CustomerOrder)payment.getOrder();
        // If the order's write lock isn't obtained within WRITE_LOCK_TIMEOUT, the payment is only
        // queued, without duplicates, and nothing is written or saved. The caller gets no
        // exception either way.
        if(orderSafe.tryLockWriteLock(o.getRemoteId(), WRITE_LOCK_TIMEOUT)) {
            try {
                CustomerOrder originalOrder = (CustomerOrder)getOrder(o.getRemoteId());
                // A different managed instance with the same remote id means this payment came
                // from a copy of the order. Its result is merged into the managed instance, and
                // the incoming payment is then released.
                if(originalOrder != null && originalOrder != o) {
                    Payment originalPayment = (Payment)originalOrder.getPayment(payment.getRemoteId());
                    // An existing payment only takes the processing result fields (reference, host
                    // and json data, capture, approval and amounts). Its other fields keep their
                    // managed values.
                    if(originalPayment != null) {
                        originalPayment.setReferenceNumber(payment.getReferenceNumber());
                        originalPayment.setHostData(payment.getHostData());
                        originalPayment.setJsonData(payment.getJsonData());
                        originalPayment.setCaptured(payment.getCaptured());
                        originalPayment.setMimeType(payment.getMimeType());
                        originalPayment.setPaymentTerminal(payment.getPaymentTerminal());
                        originalPayment.setApproval(payment.getApproval());
                        originalPayment.setTip(payment.getTip());
                        originalPayment.setSurcharge(payment.getSurcharge());
                        originalPayment.setGratuity(payment.getGratuity());
                        originalPayment.setChange(payment.getChange());
                        originalPayment.setBalance(payment.getBalance());
                        originalPayment.getSerializer(Factory.getInstance()).write();
                    } else {
                        Payment p = clonePayment(originalOrder, payment);
                        p.getSerializer(Factory.getInstance()).write();
                    }
                    saveOrder(originalOrder);
                    payment.release();
                    fireEvent(originalOrder);
                    fireChange(originalOrder, insideOrder);
                } else {
                    ((CustomerOrder)payment.getOrder()).setDummy(true);
                    payment.getSerializer(Factory.getInstance()).write();
                    saveOrder((CustomerOrder)payment.getOrder());
                    fireEvent((CustomerOrder)payment.getOrder());
                    fireChange((CustomerOrder)payment.getOrder(), insideOrder);
                }
                save = true;
            } finally {
                orderSafe.unlockWriteLock(o.getRemoteId());
            }
        } else {
            synchronized(paymentQueue) {
                 if(!paymentQueue.contains(payment)) {
                     paymentQueue.addElement(payment);
                     payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                 }
            }
        }
        // saveOrderManager runs only after a successful write and after the order lock is
        // released, never for a queued payment.
        if(save) {
            saveOrderManager();
        }
    }

    @Override
    protected void removeOrder(long orderId) {
        try {
            // The order is first looked up by id without the lock, then read again by remote id
            // under the lock, since it may have been removed in between.
            CustomerOrder o = (CustomerOrder)super.getOrder(orderId);
            if(o != null) {
                String remoteId = o.getRemoteId();
                orderSafe.lockWriteLock(remoteId);
                try {
                    o = (CustomerOrder)getOrder(remoteId);
                    if(o != null) {
                        removeOrder(o);
                    }
                } finally {
                    // unlock by the id that was locked, o may be null here
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        } catch(Exception e) {

        }
    }

    @Override
    protected void removeOrder(String orderRemoteId) {
        orderSafe.lockWriteLock(orderRemoteId);
        try {
            // removeOrder(CustomerOrder) takes the same remote-id lock again while it is held
            // here.
            CustomerOrder o = (CustomerOrder)super.getOrder(orderRemoteId);
            if(o != null) {
                removeOrder(o);
            }
        } finally {
            orderSafe.unlockWriteLock(orderRemoteId);
        }
    }

    protected void removeOrder(CustomerOrder order) {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            super.removeOrder(order);
            // Removal also drops the order from both retry queues and deletes its stored file, so
            // it isn't synchronized or reloaded later.
            orderQueue.remove(order.getRemoteId());
            failureQueue.remove(order.getRemoteId());
            Storage.deleteObject(ordersPathPrefix + order.getFilename());
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    @Override
    public void doTask() throws Exception {
        // The counter cycles through 0 to 9. On every tenth call it is reset to 0.
        checkGatewayCounter++;
        if (checkGatewayCounter == CHECK_GATEWAY_EVERY_N_TH_TIME) {
            checkGatewayCounter = 0;
        }
        synchronizeOrders();
        checkExecutorStatus();
        synchronized (this) {
            // The flag is cleared only after fireSynchronizeAllEvent returns normally, so a failed
            // attempt is retried on the next doTask.
            if (fireSynchronizeAllEventPending) {
                try {
                    fireSynchronizeAllEvent();
                    fireSynchronizeAllEventPending = false;
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    @Override
    public void notifyThreadFailed(String text) {
    }
}
