package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.util.ObjectSafe;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Pushes locally queued orders, payments and order changes to each order's master terminal. Every
 * order is handled under a write lock keyed by its remote id.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    private static int WRITE_LOCK_TIMEOUT = 500;
    protected ObjectSafe orderSafe = new ObjectSafe();
    /**
     * Remote id of the order currently being worked on. Passes skip it, or skip it when it is a
     * master order, unless forceWorkingOrder is set.
     */
    protected String orderRemoteId = "";
    protected Store store = null;
    /**
     * Starts true, is cleared by a run that completes, and is set again after failures according
     * to getPosStoreNotOpenException.
     */
    protected boolean forceCallProcess = true;
    /**
     * First failure writing a master order in the current run.
     */
    protected Exception masterOrderException = null;
    /**
     * Keyed by remote id. The entry is removed whenever a write for that order succeeds.
     */
    protected final Hashtable<String, Integer> failureQueue = new Hashtable<>();
    /**
     * Cleared at the start of each run. Orders whose remote id it holds are skipped by the payment
     * and modification passes.
     */
    protected final Vector<String> tried = new Vector<>();

    /**
     * Runs the same steps as process(false), with yields in between, and always clears
     * masterOrderException before returning. Master orders that are still new are skipped by the
     * payment and modification passes, so processOrders has to run before them.
     */
    public void synchronizeOrders() throws Exception {
        if(!Selnoto.isDemoMode()) {
            boolean exception = false;
            tried.clear();
            try {
                processOrderQueue();
                Thread.yield();
                processPaymentQueue();
                Thread.yield();
                processOrders(false);
                Thread.yield();
                processPayments(false);
                Thread.yield();
                processUpdatedOrders(false);
                Thread.yield();
                processUpdatedSelections(false);
                Thread.yield();
                processDeletedSelections(false);
                Thread.yield();
                processUpdatedDiscounts(false);
                Thread.yield();
                processDeletedDiscounts(false);
                Thread.yield();
                processDeletedOrders(false);
            } catch (Exception e) {
                // After a failure, forceCallProcess is true only when getPosStoreNotOpenException
                // finds a match, meaning it does not return -1.
                forceCallProcess = getPosStoreNotOpenException(e) != -1;
                exception = true;
                throw e;
            } finally {
                if (!exception) {
                    forceCallProcess = false;
                }
            }
            // masterOrderException is rethrown at most once per call and is cleared even when it
            // is thrown.
            try {
                if (masterOrderException != null) {
                    throw masterOrderException;
                }
            } finally {
                masterOrderException = null;
            }
        }
    }

    public void process() throws Exception, MalformedURLException, IOException {
        process(1, false);
    }

    public void process(int count) throws Exception, MalformedURLException, IOException {
        process(count, false);
    }

    public void process(boolean forceWorkingOrder) throws Exception, MalformedURLException, IOException {
        if(!Selnoto.isDemoMode()) {
            boolean exception = false;
            tried.clear();
            try {
                processOrderQueue();
                processPaymentQueue();
                processOrders(forceWorkingOrder);
                processPayments(forceWorkingOrder);
                processUpdatedOrders(forceWorkingOrder);
                processUpdatedSelections(forceWorkingOrder);
                processDeletedSelections(forceWorkingOrder);
                processUpdatedDiscounts(forceWorkingOrder);
                processDeletedDiscounts(forceWorkingOrder);
                processDeletedOrders(forceWorkingOrder);
                // Marked successful only when every step finishes without throwing.
                setLastRunSuccessful(true);
            } catch (MalformedURLException me) {
                exception = true;
                setLastRunSuccessful(false);
                throw me;
            } catch (IOException ioe) {
                exception = true;
                setLastRunSuccessful(false);
                throw ioe;
            } catch (Exception e) {
                forceCallProcess = getPosStoreNotOpenException(e) != -1;
                exception = true;
                setLastRunSuccessful(false);
                throw e;
            } finally {
                if (!exception) {
                    forceCallProcess = false;
                }
            }
            // Unlike synchronizeOrders, this leaves masterOrderException set. Later passes keep
            // skipping master orders until it is cleared.
            if (masterOrderException != null) {
                throw masterOrderException;
            }
        }
    }

    /**
     * A count of zero or less does nothing, and the first exception stops the remaining runs.
     */
    public void process(int count, boolean forceWorkingOrder) throws Exception, MalformedURLException, IOException {
        for(int i = 0; i < count; i++) {
            process(forceWorkingOrder);
        }
    }

    /**
     * Returns true only when writeOrder reports success, and only then does the caller clear the
     * queued changes. Orders with payments pending are not sent and stay queued. isMaster is read
     * before any takeover, so an order taken over here is still sent, and its failure does not
     * become masterOrderException. A master order that is still new, or any master order after a
     * master failure, is skipped.
     */
    private boolean modifyOrder(CustomerOrder order, TreeSet<String> setMasterIPs) {
        boolean clean = false;
        if(!hasPaymentsPending(order)) {
            boolean isMaster = order.isMaster();
            if(!isMaster && setMaster(order, setMasterIPs)) {
                order.setMaster();
            }
            if((!order.isNew() && masterOrderException == null) || !isMaster) {
                try {
                    OrderClient orderClient = new OrderClient();
                    // Copies of the queued change lists are passed, so the shared collections are
                    // not handed to writeOrder.
                    if (orderClient.writeOrder(OrderClient.getUrl(store, order), this, store, order,
                            deletedSelections.get(order) == null ? null : new Vector(deletedSelections.get(order)),
                            updatedSelections.get(order) == null ? null : new Vector(updatedSelections.get(order)),
                            deletedDiscounts.get(order) == null ? null : new Vector(deletedDiscounts.get(order)),
                            updatedDiscounts.get(order) == null ? null : new Vector(updatedDiscounts.get(order)))) {
                        clean = true;
                    }
                    // The failure entry is cleared and the order saved even when writeOrder
                    // returns false.
                    failureQueue.remove(order.getRemoteId());
                    saveOrder(order);
                } catch (Exception e) {
                    processFailure(order, e);
                    isHttpsHostnameWrong(e);
                    if (isMaster) {
                        masterOrderException = e;
                    }
                }
            }
        }
        return clean;
    }

    /**
     * Takes the order's write lock before collectionsLock, the same order the process passes use.
     * Taking them in the reverse order elsewhere could deadlock.
     */
    protected void cleanOrder(CustomerOrder order) {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            synchronized (collectionsLock){
                updatedOrders.remove(order);
                deletedSelections.remove(order);
                updatedSelections.remove(order);
                deletedDiscounts.remove(order);
                updatedDiscounts.remove(order);
                releaseIfNeeded(order);
            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    /**
     * Removes one sent payment, and drops the order's entry once its list is empty so the payment
     * pass stops visiting it.
     */
    protected void cleanPayment(CustomerOrder order, Payment payment) {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            synchronized (collectionsLock){
                Vector p = payments.get(order);
                if (p != null) {
                    p.remove(payment);
                    if (p.isEmpty()) {
                        payments.remove(order);
                    }
                }
            }
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    /**
     * Only orders last versioned by this terminal can change master. setMasterIPs holds masters
     * already found unreachable during this pass, so each one is probed at most once rather than
     * waiting up to 5000 each time.
     */
    private boolean setMaster(CustomerOrder order, TreeSet<String> setMasterIPs) {
        boolean setMaster = false;
        if (!order.isMaster() && order.getVersionId() == Manager.getTerminal().getId()) {
            if(setMasterIPs.contains(order.getMaster())) {
                Log.p("setMaster (oldMaster: " + order.getMaster() + "): " + order.getName() + " (Remote ID: " + order.getRemoteId() + ", ID: " + order.getId() + ")");
                setMaster = true;
            } else {
                try {
                    // A null master is taken over without a reachability probe.
                    if (order.getMaster() == null || !Manager.isReachable(order.getMaster(), 5000)) {
                        setMaster = true;
                        Log.p("setMaster (oldMaster: " + order.getMaster() + "): " + order.getName() + " (Remote ID: " + order.getRemoteId() + ", ID: " + order.getId() + ")");
                        setMasterIPs.add(order.getMaster());
                    }
                } catch (Exception e) {
                    //Not unreachable, so don't change master
                }
            }
        }
        return setMaster;
    }

    private synchronized void processOrders(boolean forceWorkingOrder) throws Exception {
        boolean save = false;
        OrderClient orderClient = new OrderClient();
        Vector currentOrders;
        synchronized (collectionsLock){
            currentOrders = new Vector<>(orders);
        }
        int size = currentOrders.size();
        TreeSet<String> setMasterIPs = new TreeSet<>();
        // Walks the snapshot from the end and stops at the first failed master write.
        for(int i = size -1; i >= 0 && masterOrderException == null; i--) {
            CustomerOrder o = (CustomerOrder)currentOrders.elementAt(i);
            boolean setMaster = (o.isNew() && setMaster(o, setMasterIPs));
            boolean touchOrder = false;
            // When this terminal is the dynamic master, it takes over orders whose version
            // terminal is unknown or disabled by an administrator, and touches them so the version
            // points here.
            if(Manager.getDynamicMasterSlave().isMaster() && !setMaster
                    && ((!o.isNew() || !o.isMaster()) && !Manager.getTerminal().isDisabled())) {
                Terminal master = (Terminal) store.getTerminal(o.getVersionId());
                if(master == null || master.isDisabledByAdministrator()) {
                    setMaster = true;
                    touchOrder = true;
                }
            }
            // Only new orders this terminal masters, or ones it is taking over, are written here,
            // and the order being edited is left alone unless forceWorkingOrder is set.
            if((setMaster || (o.isNew() && o.isMaster())) && (forceWorkingOrder || !orderRemoteId.equals(o.getRemoteId()))) {
                String remoteId = o.getRemoteId();
                // If the write lock is not free within WRITE_LOCK_TIMEOUT, the order is skipped
                // and picked up again on a later pass.
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        // Re-read by remote id under the lock, because the snapshot may hold a
                        // stale instance or one that has since been removed, which gives null.
                        o = (CustomerOrder)getOrder(remoteId);
                        if(o != null && setMaster) {
                            o.setMaster();
                            if(touchOrder) {
                                try {
                                    o.setVersion(Manager.getTerminal());
                                    touchOrder(o, false);
                                    save = true;
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        }
                        if(o != null && o.isNew() && o.isMaster()) {
                            try {
                                // The closed state is read before the write. A closed order is
                                // closed again afterwards and queued as updated, so the close is
                                // sent by the update pass and its updated flag is kept.
                                boolean forceCloseLater = o.isClosed();
                                if(!orderClient.writeOrder(OrderClient.getUrl(store, o), this, store, o, null, null, null, null)) {
                                    // A false result with no exception is treated as final, so the
                                    // order is removed instead of being retried.
                                    Log.p("************ ORDER COULD NOT BE WRITTEN, EVEN THOUGH XMLRPC CALL WORKED. RETRYING WON'T CHANGE THAT, THEREFORE GOT RID OF THE ORDER ************");
                                    removeOrder(o);
                                } else {
                                    cleanOrder(o);
                                    synchronized (collectionsLock){
                                        // A closed order is closed again once written and queued as updated
                                        if (forceCloseLater) {
                                            try {
                                                o.close();
                                                if (!updatedOrders.contains(o)) {
                                                    updatedOrders.addElement(o);
                                                }
                                            } catch (Exception e) {
                                                Log.e(e);
                                            }
                                        }
                                    }
                                    if (!forceCloseLater) {
                                        o.resetUpdated();
                                    }
                                    // Inform the order screen that the updated order has been processed
                                    fireEvent(o);
                                    // Update the order recall list UI
                                    fireChange(o, false);
                                }
                                failureQueue.remove(o.getRemoteId());
                                saveOrder(o);
                                save = true;
                            } catch (Exception e) {
                                processFailure(o, e);
                                isHttpsHostnameWrong(e);
                                // Ends the loop and makes the later passes skip master orders for
                                // the rest of this run.
                                masterOrderException = e;
                            }
                        }
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            } else if(o.containsNewPayments() && o.isMaster()) {
                String remoteId = o.getRemoteId();
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        o = (CustomerOrder)getOrder(remoteId);
                        if(o != null && o.containsNewPayments() && o.isMaster()) {
                            for(com.selnoto.Payment p : o.getPayments()) {
                                if(p.isNew()) {
                                    p.getSerializer(Factory.getInstance()).write();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            }
        }
        if(save) {
            saveOrderManager();
        }
    }

    /**
     * Payment failures leave the payment queued, and later payments of the same order are still
     * attempted.
     */
    private synchronized void processPayments(boolean forceWorkingOrder) throws Exception {
        boolean save = false;
        OrderClient orderClient = new OrderClient();
        Hashtable<CustomerOrder, Vector<Payment>> paymentsClone;
        synchronized (collectionsLock){
            paymentsClone = new Hashtable<>(payments);
        }
        TreeSet<String> setMasterIPs = new TreeSet<>();
        for(CustomerOrder o : paymentsClone.keySet()) {
            String remoteId = o.getRemoteId();
            if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())){
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        o = (CustomerOrder)getOrder(remoteId);
                        if(o == null) {
                            // The finally block still releases the lock on continue.
                            continue;
                        }
                        boolean isMaster = o.isMaster();
                        if(!isMaster && setMaster(o, setMasterIPs)) {
                            o.setMaster();
                        }
                        if((!o.isNew() && masterOrderException == null) || !isMaster) {
                            Vector<Payment> p = paymentsClone.get(o);
                            if(p != null) {
                                Vector<Payment> removable = new Vector<>();
                                // A private copy, so removing sent payments cannot change the
                                // snapshot being iterated.
                                p = new Vector<>(p);
                                for(Payment payment : p) {
                                    try {
                                        orderClient.writePayment(OrderClient.getUrl(store, o), this, store, payment);
                                        removable.addElement(payment);
                                        fireEvent(o);
                                        fireChange(o, false);
                                        failureQueue.remove(o.getRemoteId());
                                        saveOrder(o);
                                        save = true;
                                    } catch (Exception e) {
                                        processFailure(o, e);
                                        if (isMaster) {
                                            masterOrderException = e;
                                        }
                                    }
                                }
                                // Sent payments are dequeued only after the loop, so the list is
                                // not changed while it is being iterated.
                                for(Payment payment : removable) {
                                    cleanPayment(o, payment);
                                    p.remove(payment);
                                }
                                // Releases the order only once all of its payments have been sent.
                                if(p.isEmpty()) {
                                    releaseIfNeeded(o);
                                }
                            }
                        }
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            }
        }
        if(save) {
            saveOrderManager();
        }
    }

    private synchronized void processUpdatedOrders(boolean forceWorkingOrder) throws InterruptedException {
        boolean save = false;
        Vector updatedOrdersClone;
        synchronized (collectionsLock){
            updatedOrdersClone = new Vector<>(updatedOrders);
        }
        int size = updatedOrdersClone.size();
        TreeSet<String> setMasterIPs = new TreeSet<>();
        for(int i = size -1; i >= 0; i--){
            CustomerOrder o = (CustomerOrder)updatedOrdersClone.elementAt(i);
            String remoteId = o.getRemoteId();
            if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())){
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        o = (CustomerOrder)getOrder(remoteId);
                        // The order may have left updatedOrders since the snapshot was taken. In
                        // that case the snapshot instance is used below.
                        if(o != null && updatedOrders.contains(o)) {
                            if((masterOrderException == null || !o.isMaster())) {
                                // An order queued but not flagged as updated is logged and
                                // dequeued without a server call.
                                if (o.isUpdated()) {
                                    if(modifyOrder(o, setMasterIPs)) {
                                        cleanOrder(o);
                                        // Inform the order screen that the updated order has been processed
                                        fireEvent(o);
                                        // Update the order recall list UI
                                        fireChange(o, false);
                                        save = true;
                                    }
                                } else {
                                    try {
                                        Log.p("***** OrderManager.processUpdatedOrders o.isUpdated == false (" + o.getName() + ", " + o.getRemoteId() + ") *****");
                                        o.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                    synchronized (collectionsLock){
                                        updatedOrders.remove(o);
                                    }
                                    releaseIfNeeded(o);
                                    save = true;
                                }
                            }
                        } else {
                            o = (CustomerOrder)updatedOrdersClone.elementAt(i);

                            // A new master order with a zero total is dropped without a server call.
                            if(o.isNew() && o.isMaster() && o.getTotal() == 0){
                                synchronized (collectionsLock){
                                    updatedOrders.remove(o);
                                }
                                releaseIfNeeded(o);
                                save = true;
                            }
                        }
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            }
        }
        if(save) {
            saveOrderManager();
        }
    }

    private synchronized void processUpdatedSelections(boolean forceWorkingOrder) throws InterruptedException {
        boolean save = false;
        Hashtable updatedSelectionsClone;
        synchronized (collectionsLock){
            updatedSelectionsClone = new Hashtable<>(updatedSelections);
        }
        TreeSet<String> setMasterIPs = new TreeSet<>();
        // The finally block saves the manager even when the loop throws, so changes already
        // cleared are persisted.
        try {
            for(Enumeration ordersEnum = updatedSelectionsClone.keys();ordersEnum.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();
                String remoteId = o.getRemoteId();
                if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())){
                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                        try {
                            o = (CustomerOrder)getOrder(remoteId);
                            if(o != null && updatedSelections.containsKey(o)) {
                                if((masterOrderException == null || !o.isMaster())) {
                                    if(modifyOrder(o, setMasterIPs)) {
                                        cleanOrder(o);
                                        // Inform the order screen that the updated order has been processed
                                        fireEvent(o);
                                        // Update the order recall list UI
                                        fireChange(o, false);
                                        save = true;
                                    }
                                }
                            }
                        } finally {
                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        } finally {
            if(save) {
                saveOrderManager();
            }
        }
    }

    private synchronized void processDeletedSelections(boolean forceWorkingOrder) throws InterruptedException {
        boolean save = false;
        Hashtable deletedSelectionsClone;
        synchronized (collectionsLock){
            deletedSelectionsClone = new Hashtable<>(deletedSelections);
        }
        TreeSet<String> setMasterIPs = new TreeSet<>();
        try {
            for(Enumeration ordersEnum = deletedSelectionsClone.keys();ordersEnum.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();
                String remoteId = o.getRemoteId();
                if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())){
                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                        try {
                            o = (CustomerOrder)getOrder(remoteId);
                            if(o != null && deletedSelections.containsKey(o)) {
                                if((masterOrderException == null || !o.isMaster())) {
                                    if(modifyOrder(o, setMasterIPs)) {
                                        cleanOrder(o);
                                        // Inform the order screen that the updated order has been processed
                                        fireEvent(o);
                                        // Update the order recall list UI
                                        fireChange(o, false);
                                        save = true;
                                    }
                                }
                            }
                        } finally {
                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        } finally {
            if(save) {
                saveOrderManager();
            }
        }
    }

    private synchronized void processUpdatedDiscounts(boolean forceWorkingOrder) throws InterruptedException {
        boolean save = false;
        Hashtable updatedDiscountsClone;
        synchronized (collectionsLock){
            updatedDiscountsClone = new Hashtable<>(updatedDiscounts);
        }
        TreeSet<String> setMasterIPs = new TreeSet<>();
        try {
            for(Enumeration ordersEnum = updatedDiscountsClone.keys();ordersEnum.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();
                String remoteId = o.getRemoteId();
                if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())) {
                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                        try {
                            o = (CustomerOrder)getOrder(remoteId);
                            if(o != null && updatedDiscounts.containsKey(o)) {
                                if((masterOrderException == null || !o.isMaster())) {
                                    if(modifyOrder(o, setMasterIPs)) {
                                        cleanOrder(o);
                                        // Inform the order screen that the updated order has been processed
                                        fireEvent(o);
                                        // Update the order recall list UI
                                        fireChange(o, false);
                                        save = true;
                                    }
                                }
                            }
                        } finally {
                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        } finally {
            if(save) {
                saveOrderManager();
            }
        }
    }

    private synchronized void processDeletedDiscounts(boolean forceWorkingOrder) throws InterruptedException {
        boolean save = false;
        Hashtable deletedDiscountsClone;
        synchronized (collectionsLock){
            deletedDiscountsClone = new Hashtable<>(deletedDiscounts);
        }
        TreeSet<String> setMasterIPs = new TreeSet<>();
        try {
            for(Enumeration ordersEnum = deletedDiscountsClone.keys();ordersEnum.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();
                String remoteId = o.getRemoteId();
                if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())){
                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                        try {
                            o = (CustomerOrder)getOrder(remoteId);
                            if(o != null && deletedDiscounts.containsKey(o)) {
                                if((masterOrderException == null || !o.isMaster())) {
                                    if(modifyOrder(o, setMasterIPs)) {
                                        cleanOrder(o);
                                        // Inform the order screen that the updated order has been processed
                                        fireEvent(o);
                                        // Update the order recall list UI
                                        fireChange(o, false);
                                        save = true;
                                    }
                                }
                            }
                        } finally {
                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        } finally {
            if(save) {
                saveOrderManager();
            }
        }
    }

    private synchronized void processDeletedOrders(boolean forceWorkingOrder) throws MalformedURLException, IOException, InterruptedException {
    }
}
