package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.StoreNotOpenException;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.util.ObjectSafe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Keeps orders on this touchscreen in local storage, restores them at startup, and applies queued
 * remote order changes and payments.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    /**
     * The runtime class names are kept so these exceptions can be recognized from message text
     * alone.
     */
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    
    private static String orderInUseExceptionClassName = new com.selnoto.touchscreen.OrderInUseException().getClass().getName();
    
    private static int WRITE_LOCK_TIMEOUT = 500;

    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();
    
    protected final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);

    protected ObjectSafe orderSafe = new ObjectSafe();
    
    protected CustomerOrder order = null;
    
    protected Store store = null;
    
    protected boolean retrievedOrdersFromStorage = false;
    
    protected final Vector<Payment> paymentQueue = new Vector<Payment>();

    protected final Hashtable<String, String> orderQueue = new Hashtable<String, String>();
    
    /**
     * Holds this object's monitor and the queue's monitor together, so no payment can be queued
     * while the queue drains.
     */
    private synchronized void processPaymentQueue() throws Exception {

        synchronized (paymentQueue) {

            int size = paymentQueue.size();

            // Walking from the end means removing the current element never shifts an index still
            // to be visited. Size 3 visits 2, 1, 0, so queued payments are added last-first.
            for (int i = size - 1; i >= 0; i--) {

                Payment payment = paymentQueue.elementAt(i);

                paymentQueue.remove(payment);

                addPayment(payment, false);

            }  
            
        } 
        
    }    
    
    /**
     * Each pass works on a snapshot of orderQueue, which maps order remote id to the host address
     * it came from. An entry is removed only once it is handled, so entries whose lock is not free
     * stay queued for a later pass.
     */
    private synchronized void processOrderQueue() throws InterruptedException {
        
        Hashtable clone = new Hashtable(orderQueue);
        Hashtable byIp = new Hashtable();
        
        // With a single pending entry there is nothing to combine, so grouping is skipped. For
        // example, {A→h1, B→h1, C→h2} gives h1 one processLater for A and B, while C is handled on
        // its own below.
        if(clone.size() > 1) {
            // Hosts with several pending orders get a single processLater instead of one per order
            Enumeration e = clone.keys();
            while(e.hasMoreElements()) {
                String remoteId = (String)e.nextElement();
                String hostAddress = (String)clone.get(remoteId);
                Vector remoteIds = (Vector)byIp.get(hostAddress);
                if(remoteIds == null) {
                    remoteIds = new Vector();
                    byIp.put(hostAddress, remoteIds);
                }
                remoteIds.addElement(remoteId);
            }
            e = byIp.keys();
            while(e.hasMoreElements()) {
                String hostAddress = (String)e.nextElement();
                Vector remoteIds = (Vector)byIp.get(hostAddress);
                if(remoteIds.size() > 1) {
                    if(isDebug()) {
                        Log.p("***** Combined " + remoteIds.size() + " pending changes into one processLater (" + hostAddress + ") *****");    
                    }
                    Enumeration r = remoteIds.elements();
                    while(r.hasMoreElements()) {
                        String remoteId = (String)r.nextElement();
                        // Combined ids leave both the real queue and the snapshot, so the
                        // per-order loop below does not handle them a second time.
                        orderQueue.remove(remoteId);
                        clone.remove(remoteId);
                    }
                    processLater(hostAddress);
                }
            }
        }
            
        Enumeration e = clone.keys();
        while(e.hasMoreElements()) {
            
            String remoteId = (String)e.nextElement();
            String hostAddress = (String)clone.get(remoteId);
            
            // The wait is bounded by WRITE_LOCK_TIMEOUT milliseconds. If the order is busy, its
            // entry stays in orderQueue and is not retried in this pass.
            if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
            
                try {
                    
                    CustomerOrder o = (CustomerOrder)getOrder(remoteId);
                    boolean newOrder = false;

                    // The entry is dequeued before the fetch. A failure is then recovered through
                    // processLater on the host rather than by leaving the id queued.
                    orderQueue.remove(remoteId);

                    // An id unknown here becomes a new order mastered by the sending host. It is
                    // added instead of fired as a change.
                    if(o == null) {

                        o = newOrderFromServer();
                        o.setMaster(hostAddress);

                        o.setRemoteId(remoteId);

                        newOrder = true;

                    }

                    getOrder(o);

                    if(newOrder) {
                        addOrder(o, false, false);
                    } else {
                        fireChange(o, false);
                    }
                    
                } catch(Exception ex) {
                    Log.e(ex);
                    processLater(hostAddress);
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
                
            }
                
        }
        
    }
    
    private void loadOrderManager() {

        Log.p("************ OrderManager.loadOrderManager ************");

        lock.lock();

        try {

            // A failed restore discards the file and falls back to the backup, if one exists. Only
            // a failure in the fallback itself discards the backup.
            Storage.restoreObject(this, "orderManager.dat");

        } catch (Exception e) {

            Storage.deleteObject("orderManager.dat");

            if (Storage.hasBackup("orderManager.dat")) {

                try {

                    Storage.restoreBackup("orderManager.dat");

                    // The retry takes the lock again while this call still holds it, which relies
                    // on the lock being reentrant.
                    loadOrderManager();

                } catch (Exception ex) {

                    Storage.deleteBackup("orderManager.dat");
                    
                }
                
            }
            
        } finally {
            
            lock.unlock();
            
        }

        Log.p("************ OrderManager.loadOrderManager DONE ************");

    }

    private void saveOrderManager() {

        Log.p("************ OrderManager.saveOrderManager ************");

        // In demo mode nothing is persisted.
        if (!Selnoto.isDemoMode()) {

            // Serialization runs under collectionsLock so the collections cannot change while they
            // are written.
            synchronized (collectionsLock) {

                try {
                    
                    // Backing up before the save lets a failed save roll back to the last written
                    // copy.
                    Storage.backup("orderManager.dat");

                    Storage.saveObject(this, "orderManager.dat");

                } catch (Exception e) {

                    try {

                        Storage.restoreBackup("orderManager.dat");

                    } catch (Exception ex) {

                        Log.e(ex);

                    }

                    // This failure path reads store, so store must be set before any save.
                    Manager.sendExceptionEmail(store.getExtendedName() + ": OrderManagerSaver FAILED: " +
                            (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "", e);
                    
                    Log.p("");
                    Log.p("************ OrderManagerSaver FAILED ************");
                    Log.p("");
                    log();
                    Log.p("************************************************");
                    Log.p("");

                }

            }

        }

        Log.p("************ OrderManager.saveOrderManager DONE ************");

    }
    
    private int getPosStoreNotOpenException(Exception e) {
        
        // Returns the index of the first space after the exception class name in the message. It
        // returns -1 when the message is null, when the name is absent, or when no space follows
        // it. A name of length 30 found at index 10 starts the space search at 40.
        int pos = e.getMessage() == null ? -1 : e.getMessage().indexOf(storeNotOpenExceptionClassName);
        
        if(pos != -1) {
            pos = e.getMessage().indexOf(" ", pos + storeNotOpenExceptionClassName.length());
        } 
        
        return pos;
        
    }
    
    private int getPosOrderInUseException(Exception e) {
        
        int pos = e.getMessage() == null ? -1 : e.getMessage().indexOf(orderInUseExceptionClassName);
        
        if(pos != -1) {
            pos = e.getMessage().indexOf(" ", pos + orderInUseExceptionClassName.length());
        } 
        
        return pos;
        
    }      
    
    /**
     * An order is removed only when it is no longer in orders and has no pending updates. The
     * check runs under collectionsLock, and the removal runs under the order's write lock.
     */
    private void releaseIfNeeded(CustomerOrder order) {
                
        orderSafe.lockWriteLock(order.getRemoteId());

        try {
            
            boolean remove = false;

            synchronized (collectionsLock) {
                remove = !orders.contains(order) && !isUpdated(order);
            }

            if(remove) {
                removeOrder(order);
            }
            
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
        
    }    
    
    private void getOrdersFromStorage() {
        
        Log.p("************ getOrdersFromStorage ************");

        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

        lock.lock();

        try {

            boolean synchAll = false;
            String[] list = fileSystemStorage.listFiles(Storage.getPath(ordersPathPrefix));

            if(list != null) {

                for (String file : list) {

                    if (file.indexOf("order_") != -1) {

                        // Set as soon as any order file is seen, even one that later fails to load
                        // or is discarded.
                        synchAll = true;
                        
                        try {

                            CustomerOrder order = Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + file, false);
                            
                            // Only orders from the store's current batch, or future orders still
                            // new, are loaded. Any other stored order is logged, deleted from
                            // storage and released.
                            if( order.getBatchId() == store.getBatchId() || (order.isFutureOrder() && order.isNew()) ) {
                                
                                addListeners(order);
                                addOrder(order, false, false, false, false);

                                int size = size();

                                // Progress is logged on every 100th loaded order.
                                if((size) % 100 == 0) {
                                    Log.p("************ OrderManager size: " + Manager.getOrderManager().size());
                                }

                            } else {
                            
                                try {
                                    
                                    String subject = "OrderManager.getOrdersFromStorage() wrong batchID (order batchID: " + order.getBatchId() + ", store batchID: " + store.getBatchId() + ")";
                                    
                                    ByteArrayOutputStream orderData = new ByteArrayOutputStream();                                    

                                    order.print(Selnoto.getResourceBundle(), store, this, new PrintStream(orderData), "US", false, true);

                                    Log.p("***** " + subject + " *****");
                                    order.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                                
                                    Storage.deleteObject(ordersPathPrefix + file);
                                
                                } catch(Exception e) {
                                    Log.e(e);
                                } finally {
                                    order.release();
                                }
                                
                            }
                            
                        } catch(Exception e) {

                            // An unreadable order file is deleted so later startups do not try it
                            // again.
                            Log.p("Failed Loading: " + file);

                            fileSystemStorage.delete(fileSystemStorage.getAppHomePath() + file);

                        }

                    }

                }

                Log.p("************ OrderManager size: " + Manager.getOrderManager().size());

                fireChange((CustomerOrder)null, false);

                if(synchAll) {

                    fireSynchronizeAllEvent();

                }
            
            }

        } catch (Exception e) {

            Log.e(e);

        } finally {

            lock.unlock();

        }

        // Set even when listing or loading failed, so the flag means an attempt finished, not that
        // orders were found.
        retrievedOrdersFromStorage = true;

        Log.p("************ getOrdersFromStorage done ************");

    }

          
    public boolean retrievedOrdersFromStorage() {
        return retrievedOrdersFromStorage;
    }    
    
    
    /**
     * The manager listens for deletes and writes on the order and on each selection, discount and
     * payment. The order itself listens only for deletes on its children.
     */
    protected void addListeners(CustomerOrder order) {
                
        order.getSerializer(Factory.getInstance()).addDeleteListener(this);
        order.getSerializer(Factory.getInstance()).addWriteListener(this);
            
        for(com.selnoto.MainSelection selection : order.getSelections()) {
            selection.getSerializer(Factory.getInstance()).addDeleteListener(order);
            selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
            selection.getSerializer(Factory.getInstance()).addWriteListener(this);
        }            

        for(com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
            discount.getSerializer(Factory.getInstance()).addDeleteListener(order);
            discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
            discount.getSerializer(Factory.getInstance()).addWriteListener(this);
        }            

        for(com.selnoto.Payment payment : order.getPayments()) {
            payment.getSerializer(Factory.getInstance()).addDeleteListener(order);
            payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
            payment.getSerializer(Factory.getInstance()).addWriteListener(this);
        }            
        
    }    
    
    /**
     * A file that fails to delete is logged, and the loop goes on to the others. The manager state
     * file and its backup are removed as well.
     */
    protected static void deleteOrdersFromStorage() {
        
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        
        try {

            String[] list = fileSystemStorage.listFiles(Storage.getPath(ordersPathPrefix));

            if(list != null) {
                
                for (String file : list) {
                    
                    if(file.indexOf("order_") != -1) {

                        try {
                            Storage.deleteObject(ordersPathPrefix + file);
                        } catch (Exception e) {
                            Log.e(e);
                        }

                    }
                    
                }
                
            }
            
        } catch(Exception e) {}
        
        try {
            Storage.deleteObject("orderManager.dat");
        } catch(Exception e) {
            Log.e(e);
        }

        try {
            Storage.deleteBackup("orderManager.dat");
        } catch(Exception e) {
            Log.e(e);
        }        
        
    }
    
    /**
     * Only files whose names contain "order_F" are deleted. Returns true when at least one was
     * deleted.
     */
    protected static boolean deleteFutureOrdersFromStorage() {
        
        boolean deleted = false;
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        
        try {

            String[] list = fileSystemStorage.listFiles(Storage.getPath(ordersPathPrefix));

            if(list != null) {
                
                for (String file : list) {
                    
                    if(file.indexOf("order_F") != -1) {

                        try {
                            Storage.deleteObject(ordersPathPrefix + file);
                            deleted = true;
                        } catch (Exception e) {
                            Log.e(e);
                        }
                        
                    }
                    
                }
                
            }
            
        } catch(Exception e) {}
        
        return deleted;
        
    }
    
    private CustomerOrder restoreOrder(String filename) {
        
        CustomerOrder o = null;

        lock.lock();

        try {
            
            // On any failure while restoring or wiring listeners, the file is deleted and null is
            // returned.
            o = Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + filename);

            // This wiring matches addListeners.
            o.getSerializer(Factory.getInstance()).addDeleteListener(this);
            o.getSerializer(Factory.getInstance()).addWriteListener(this);

            for(com.selnoto.MainSelection selection : o.getSelections()) {
                selection.getSerializer(Factory.getInstance()).addDeleteListener(o);
                selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
                selection.getSerializer(Factory.getInstance()).addWriteListener(this);
            }            

            for(com.selnoto.CustomerOrderDiscount discount : o.getDiscounts()) {
                discount.getSerializer(Factory.getInstance()).addDeleteListener(o);
                discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
                discount.getSerializer(Factory.getInstance()).addWriteListener(this);
            }            

            for(com.selnoto.Payment payment : o.getPayments()) {
                payment.getSerializer(Factory.getInstance()).addDeleteListener(o);
                payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
                payment.getSerializer(Factory.getInstance()).addWriteListener(this);
            }            

        } catch(Exception e) {
            Log.e(e);
            o = null;
            Storage.deleteObject(ordersPathPrefix + filename);            
        } finally {
            lock.unlock();
        }
        
        return o;
        
    }  
    

    /**
     * The payment-to-order index is tried first. Then the pending deleted and updated orders,
     * selections and discounts are scanned in that order, and the first match wins.
     */
    protected Payment getPayment(String remoteId) {
                
        synchronized(collectionsLock) {

            String oRemoteId = orderRemoteIdsByPaymentRemoteId.get(remoteId);
            Payment match = null;

            if(oRemoteId != null) {

                CustomerOrder o = (CustomerOrder)getOrder(oRemoteId);
                match = (Payment)o.getPayment(remoteId);

            }

            if(match == null) {
                match = getPayment(deletedOrders.elements(), remoteId);
            } 

            if(match == null) {
                match = getPayment(updatedOrders.elements(), remoteId);
            } 

            if(match == null) {
                match = getPayment(deletedSelections.keys(), remoteId);
            } 

            if(match == null) {
                match = getPayment(updatedSelections.keys(), remoteId);
            }

            if(match == null) {
                match = getPayment(deletedDiscounts.keys(), remoteId);
            } 

            if(match == null) {
                match = getPayment(updatedDiscounts.keys(), remoteId);
            }

            return match;

        }        

    }
    
    public String getOrderRemoteIdByPaymentRemoteId(String remoteId) {
        
        synchronized(collectionsLock) {
        
            return orderRemoteIdsByPaymentRemoteId.get(remoteId);
            
        }
        
    }    
    
    /**
     * Stops at the first order holding a payment with this remote id. Returns null when none does.
     */
    private Payment getPayment(Enumeration ordersEnum, String remoteId) {

        Payment payment = null;

        while(payment == null && ordersEnum.hasMoreElements()) {

            CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();

            for(com.selnoto.Payment p : o.getPayments()) {
                if(p.getRemoteId().equals(remoteId)) {
                    payment = (Payment)p;
                    break;
                }
            }
            
        }

        return payment;

    }

    /**
     * Orders are matched by remote id, not identity, in both the pending payments map and the
     * queue. The two locks are taken one after the other, never nested.
     */
    private boolean hasPaymentsPending(CustomerOrder order) {
        
        boolean found = false;
        
        synchronized(collectionsLock) {

            Enumeration ordersEnum = payments.keys();

            while(ordersEnum.hasMoreElements()) {

                CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();

                if(o.getRemoteId().equals(order.getRemoteId())) {

                    found = true;
                    break;

                }

            }
            
        }
        
        if(!found) {

            synchronized (paymentQueue) {

                Enumeration p = paymentQueue.elements();

                while(p.hasMoreElements()) {

                    Payment payment = (Payment)p.nextElement();

                    if(payment.getOrder().getRemoteId().equals(order.getRemoteId())) {

                        found = true;
                        break;

                    }

                }

            } 
        
        }
        
        return found;

    }
    
    /**
     * Entries are keyed and sorted by payment id, and a repeated id keeps the last payment put.
     * Payments on terminals sharing a batch with paymentTerminal are included, so paymentTerminal
     * must not be null.
     */
    public TreeMap<Long, com.selnoto.Payment> getPayments(PaymentTerminal paymentTerminal) {

        TreeMap<Long, com.selnoto.Payment> p;

        synchronized(collectionsLock) {

            p = new TreeMap<Long, com.selnoto.Payment>();

            for(com.selnoto.CustomerOrder o : orders) {

                for(com.selnoto.Payment payment : o.getPayments()) {
                    
                    if(payment.getPaymentTerminal() != null && (paymentTerminal.equals(payment.getPaymentTerminal()) || paymentTerminal.hasSharedBatch(payment.getPaymentTerminal()))) {
                        p.put(payment.getId(), payment);
                    }
                
                }                        

            }

            return p;

        }

    }

    public void log() {
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);

        print(out);
        
        Log.p(bout.toString());
        
    }     
    
    /**
     * An order that fails to print is logged and skipped, so one bad order does not cut the dump
     * short.
     */
    public void print(PrintStream out) {
        
        synchronized(collectionsLock) {

            out.println("************ DELETED ORDERS ************");
            Enumeration deletedOrdersEnum = deletedOrders.elements();
            while(deletedOrdersEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)deletedOrdersEnum.nextElement();
                try {
                    o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }
                out.println();
            }

            out.println("************ UPDATED ORDERS ************");
            Enumeration updatedOrdersEnum = updatedOrders.elements();
            while(updatedOrdersEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)updatedOrdersEnum.nextElement();
                try {
                    o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }
                out.println();
            }

            out.println("************ DELETED SELECTIONS ************");
            Enumeration deletedSelectionsEnum = deletedSelections.keys();
            while(deletedSelectionsEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)deletedSelectionsEnum.nextElement();
                try {
                    o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }
                out.println();
            }

            out.println("************ UPDATED SELECTIONS ************");
            Enumeration updatedSelectionsEnum = updatedSelections.keys();
            while(updatedSelectionsEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)updatedSelectionsEnum.nextElement();
                try {
                    o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }
                out.println();
            }

            out.println("************ DELETED DISCOUNTS ************");
            Enumeration deletedDiscountsEnum = deletedDiscounts.keys();
            while(deletedDiscountsEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)deletedDiscountsEnum.nextElement();
                try {
                    o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }
                out.println();
            }

            out.println("************ UPDATED DISCOUNTS ************");
            Enumeration updatedDiscountsEnum = updatedDiscounts.keys();
            while(updatedDiscountsEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)updatedDiscountsEnum.nextElement();
                try {
                    o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }
                out.println();
            }

            out.println("************ PAYMENTS ************");
            Enumeration paymentsEnum = payments.keys();
            while(paymentsEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)paymentsEnum.nextElement();
                try {
                    o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }
                out.println();
            }

        }        
        
    }    
    
    /**
     * Returns false when no order has this remote id.
     */
    public boolean isMaster(String remoteId) {
        
        boolean isMaster = false;
        CustomerOrder o = (CustomerOrder)getOrder(remoteId);
        
        if(o != null) {
            isMaster = o.isMaster();
        }
        
        return isMaster;
        
    }    

}
