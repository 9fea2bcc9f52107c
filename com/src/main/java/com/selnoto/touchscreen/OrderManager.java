/*
 * Keeps this terminal's customer orders consistent across four places: an edited working clone,
 * the managed order set, per-order files on the device, and the terminals that master each order.
 * writeOrder and writePayment compare an edited clone with the managed instance and write the
 * changed parts through their serializers. They then save the order file and the pending-change
 * collections, which write and read map to orderManager.dat. process and synchronizeOrders send
 * those collections through OrderClient in a fixed sequence, and take over mastership after
 * repeated failures. Incoming OrderChangeEvent and ConnectEvent messages schedule pulls or merges
 * on executors. orderSafe holds per-remote-id write locks, collectionsLock guards the shared
 * collections, and orderLock guards the working order.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.StoreNotOpenException;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.ordyximpl.MalformedURLException;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TreeMap;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.net.Utils;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.util.DateUtils;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.RuleManager;
import java.util.Iterator;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.layout.AreaLocation;
import java.util.List;

/**
 * Adds to the base OrderManager the working-order handling, device persistence, pending-change
 * upload and master takeover for this terminal. It also receives network event messages through
 * EventMessageListener.fireEvent, which routes them to pulls, detail merges or batch changes.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    /**
     * Number of decimal digits in Long.MAX_VALUE (9223372036854775807), which is 19.
     */
    public static final int LONG_MAX_DIGITS = Long.toString(Long.MAX_VALUE).length();

    /**
     * Set to true at the end of getOrdersFromStorage, even when reading the orders directory
     * failed, so it means that a load was attempted.
     */
    protected boolean retrievedOrdersFromStorage = false;

    /**
     * Names the executor thread that runs processLater jobs and host pulls.
     */
    public OrderManager() {
        taskExecutor.setName("OrderManagerTaskExecutor");
    }

    /**
     * The store must be set before initOrderManager, because getOrdersFromStorage compares each
     * stored order's batch id with the store's.
     */
    public OrderManager(Store store) {
        this();
        this.store = store;
    }

    /**
     * Restores the pending-change collections that write saved. Each entry is resolved against
     * orders already loaded into the manager, so initOrderManager loads the order files first.
     * Entries whose order can no longer be found are skipped. Every entry has its own try block
     * with an empty catch, so one bad entry does not stop the rest from loading. All of it runs
     * under collectionsLock, so processing threads never see half-filled collections.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        synchronized(collectionsLock) {
            ArrayList<Map> list = (ArrayList<Map>)map.get("deletedOrders");
            for(Map m : list) {
                try {
                    // write keeps only id and serverId for deleted orders. When the order is no
                    // longer managed, a placeholder with just those two values is built so the
                    // deletion can still be sent.
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getLong(m, "id"));
                    if(o == null) {
                        o = new CustomerOrder(store, factory.getLong(m, "id"));
                        o.setServer(store.getUser(factory.getLong(m, "serverId")));
                    }
                    deletedOrders.addElement(o);
                } catch(Exception ex) {
                }
            }
    
            // Updated orders were saved as remote ids only. An id with no managed order is dropped
            // instead of rebuilt.
            ArrayList<String> stringList = (ArrayList<String>)map.get("updatedOrders");
            for(String remoteId : stringList) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(remoteId);
                    if(o != null) {
                        updatedOrders.addElement(o);
                    }
                } catch(Exception ex) {
                }
            }
    
            // Deleted selections are no longer on their order, so each one is rebuilt as a new
            // MainSelection from the id, remoteId and changedBy that write kept, and parented to
            // the order.
            list = (ArrayList<Map>)map.get("deletedSelections");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector selections = deletedSelections.get(o);
                        // The vector is created only when the saved list has entries. If it stays
                        // null, the loop below has nothing to add.
                        if(!((ArrayList<Map>)m.get("selections")).isEmpty() && selections == null) {
                            selections = new Vector();
                            deletedSelections.put(o, selections);
                        }
                        for(Map selection : (ArrayList<Map>)m.get("selections")) {
                            MainSelection sel = new MainSelection(o);
                            sel.setId(factory.getLong(selection, "id"));
                            sel.setRemoteId(factory.getString(selection, "remoteId"));
                            // write omits changedBy when it was null, so a missing key comes back
                            // as a null user.
                            sel.setChangedBy(factory.getLong(selection, "changedBy") == null ? null : store.getUser(factory.getLong(selection, "changedBy")));
                            sel.setParent(o);
                            selections.addElement(sel);
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
            // Updated selections are stored by remote id and resolved against the order's live
            // selections. Ids the order no longer has are skipped.
            list = (ArrayList<Map>)map.get("updatedSelections");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector selections = updatedSelections.get(o);
                        if(!((ArrayList<String>)m.get("selections")).isEmpty() && selections == null) {
                            selections = new Vector();
                            updatedSelections.put(o, selections);
                        }
                        for(String remoteId : (ArrayList<String>)m.get("selections")) {
                            com.selnoto.MainSelection selection = (com.selnoto.MainSelection)o.getSelection(remoteId);
                            if(selection != null) {
                                selections.addElement(selection);
                            }
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
            // Deleted discounts are rebuilt from id and remoteId alone, the only fields write
            // keeps for them.
            list = (ArrayList<Map>)map.get("deletedDiscounts");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector selections = deletedDiscounts.get(o);
                        if(!((ArrayList<String>)m.get("discounts")).isEmpty() && selections == null) {
                            selections = new Vector();
                            deletedDiscounts.put(o, selections);
                        }
                        for(Map discount : (ArrayList<Map>)m.get("discounts")) {
                            CustomerOrderDiscount disc = new CustomerOrderDiscount(o);
                            disc.setId(factory.getLong(discount, "id"));
                            disc.setRemoteId(factory.getString(discount, "remoteId"));
                            selections.addElement(disc);
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
            // Updated discounts are resolved by remote id against the order's current discounts.
            // Discounts not found are skipped.
            list = (ArrayList<Map>)map.get("updatedDiscounts");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector discounts = updatedDiscounts.get(o);
                        if(!((ArrayList<String>)m.get("discounts")).isEmpty() && discounts == null) {
                            discounts = new Vector();
                            updatedDiscounts.put(o, discounts);
                        }
                        for(String remoteId : (ArrayList<String>)m.get("discounts")) {
                            CustomerOrderDiscount discount = (CustomerOrderDiscount)o.getDiscount(remoteId);
                            if(discount != null) {
                                discounts.addElement(discount);
                            }
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
            // Pending payments are resolved on the live order, and duplicates are skipped through
            // the contains check. Each accepted payment is also added to
            // orderRemoteIdsByPaymentRemoteId, the index that newPayment uses for uniqueness
            // checks and getPayment uses for lookup.
            list = (ArrayList<Map>)map.get("payments");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector p = payments.get(o);
                        for(String remoteId : (ArrayList<String>)m.get("payments")) {
                            Payment payment = (Payment)o.getPayment(remoteId);
                            if(payment != null && (p == null || !p.contains(payment))) {
                                // The vector is created only once a payment is actually found, so
                                // orders whose payments have all disappeared get no empty entry.
                                if(p == null) {
                                    p = new Vector();
                                    payments.put(o, p);
                                }
                                p.addElement(payment);
                                orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), o.getRemoteId());
                            }
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
            // This is the only key checked for null, so state files written without a payment
            // queue still load.
            list = (ArrayList<Map>)map.get("paymentQueue");
            if(list != null) {
                for(Map m : list) {
                    CustomerOrder o = new CustomerOrder();
                    o.setId(factory.getLong(m, "orderId"));
                    o.setRemoteId(factory.getString(m, "orderRemoteId"));
                    o.setType(factory.getInteger(m, "orderType"));
                    o.setDummy(true);
                    Payment payment = new Payment(o);
                    // The payment's own fields come from the nested map that payment.write
                    // produced.
                    payment.read(factory, (Map)m.get("payment"));
                    paymentQueue.addElement(payment);
                }
            }
        }
    }

    /**
     * Writes the pending-change collections in the shape read expects. Orders are referenced only
     * by remote id, or by id and server id for deleted orders, because saveOrder stores full order
     * contents in separate per-order files. Runs under collectionsLock so each collection is
     * written in a consistent state.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        synchronized(collectionsLock) {
            ArrayList<Map> list = new ArrayList<>();
            map.put("deletedOrders", list);
            for(com.selnoto.CustomerOrder o : deletedOrders) {
                Map m = new HashMap();
                list.add(m);
                factory.put(m, "id", o.getId());
                // Requires every deleted order to have a server. read uses serverId to rebuild the
                // placeholder.
                factory.put(m, "serverId", o.getServer().getId());
            }

            ArrayList<String> stringList = new ArrayList<>();
            map.put("updatedOrders", stringList);
            for(com.selnoto.CustomerOrder o : updatedOrders) {
                stringList.add(o.getRemoteId());
            }

            list = new ArrayList<>();
            map.put("deletedSelections", list);
            // For each order, only the identity of each deleted selection is saved: id, remote id
            // and, when set, the changing user.
            for(Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.MainSelection>> entry : deletedSelections.entrySet()) {
                Map m = new HashMap();
                list.add(m);
                factory.put(m, "remoteId", entry.getKey().getRemoteId());
                ArrayList<Map> selections = new ArrayList<>();
                m.put("selections", selections);
                for(com.selnoto.MainSelection sel : entry.getValue()) {
                    Map selection = new HashMap();
                    selections.add(selection);
                    factory.put(selection, "id", sel.getId());
                    factory.put(selection, "remoteId", sel.getRemoteId());
                    // The key is left out rather than stored as null. read turns its absence back
                    // into a null changedBy.
                    if(sel.getChangedBy() != null) {
                        factory.put(selection, "changedBy", sel.getChangedBy().getId());
                    }
                }
            }

            list = new ArrayList<>();
            map.put("updatedSelections", list);
            // Updated selections need only their remote ids, because read finds them on the
            // reloaded order.
            for(Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.MainSelection>> entry : updatedSelections.entrySet()) {
                Map m = new HashMap();
                list.add(m);
                factory.put(m, "remoteId", entry.getKey().getRemoteId());
                ArrayList<String> selections = new ArrayList<>();
                m.put("selections", selections);
                for(com.selnoto.MainSelection sel : entry.getValue()) {
                    selections.add(sel.getRemoteId());
                }
            }

            list = new ArrayList<>();
            map.put("deletedDiscounts", list);
            // Deleted discounts keep id and remote id, enough for read to rebuild a discount to
            // delete.
            for(Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.CustomerOrderDiscount>> entry : deletedDiscounts.entrySet()) {
                Map m = new HashMap();
                list.add(m);
                factory.put(m, "remoteId", entry.getKey().getRemoteId());
                ArrayList<Map> discounts = new ArrayList<>();
                m.put("discounts", discounts);
                for(com.selnoto.CustomerOrderDiscount disc : entry.getValue()) {
                    Map discount = new HashMap();
                    discounts.add(discount);
                    factory.put(discount, "id", disc.getId());
                    factory.put(discount, "remoteId", disc.getRemoteId());
                }
            }

            list = new ArrayList<>();
            map.put("updatedDiscounts", list);
            // Updated discounts are saved by remote id and looked up on the reloaded order by
            // read.
            for(Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.CustomerOrderDiscount>> entry : updatedDiscounts.entrySet()) {
                Map m = new HashMap();
                list.add(m);
                factory.put(m, "remoteId", entry.getKey().getRemoteId());
                ArrayList<String> discounts = new ArrayList<>();
                m.put("discounts", discounts);
                for(com.selnoto.CustomerOrderDiscount disc : entry.getValue()) {
                    discounts.add(disc.getRemoteId());
                }
            }

            list = new ArrayList<>();
            map.put("payments", list);
            // Pending payments are saved by remote id per order. read drops any it can no longer
            // find on the order.
            for(Map.Entry<com.selnoto.CustomerOrder, Vector<com.selnoto.Payment>> entry : this.payments.entrySet()) {
                Map m = new HashMap();
                list.add(m);
                factory.put(m, "remoteId", entry.getKey().getRemoteId());
                ArrayList<String> paymentRemoteIds = new ArrayList<>();
                m.put("payments", paymentRemoteIds);
                for(com.selnoto.Payment payment : entry.getValue()) {
                    paymentRemoteIds.add(payment.getRemoteId());
                }
            }

            list = new ArrayList<>();
            map.put("paymentQueue", list);
            for(com.selnoto.Payment payment : paymentQueue) {
                Map m = new HashMap();
                list.add(m);
                factory.put(m, "orderId", payment.getOrder().getId());
                factory.put(m, "orderRemoteId", payment.getOrder().getRemoteId());
                factory.put(m, "orderType", payment.getOrder().getType());
                m.put("payment", payment.write(factory, forStorage));
            }
        }
        return map;
    }

    /**
     * Callback for order-list changes. fireChange(String, boolean) calls it with an
     * OrderManagerChangeEvent that carries the affected remote id, or null for a change to the
     * whole list.
     */
    public interface OrderManagerChangeListener {
        void fireChange(EventObject event);
    }

    /**
     * Fully qualified class names, taken from throwaway instances. They are searched for in
     * exception message text, because the failure can come back as text rather than as a typed
     * exception.
     */
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    private static String orderInUseExceptionClassName = new OrderInUseException().getClass().getName();
    /**
     * Timeout passed to orderSafe.tryLockWriteLock in the processing steps and in addPayment. An
     * order locked longer than this is left for a later pass.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;
    /**
     * doTask wraps checkGatewayCounter back to zero when it reaches this value.
     */
    private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;
    
    /**
     * Storage name of the serialized manager state. The load, save and delete code writes the same
     * literal.
     */
    private static final String filename = "orderManager.dat";

    // **** Work Order Related Variables **** 
    protected final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);
    /**
     * lock guards lastRunSuccessful and the loading of orders and state from storage. orderLock
     * guards the working-order fields order, orderRemoteId and lastOrderRemoteId.
     */
    protected final ReentrantLock orderLock = NativeLookup.create(ReentrantLock.class);
    /**
     * Per-order read and write locks keyed by remote id. batchIdChange also takes the lock that
     * covers all orders.
     */
    protected ObjectSafe orderSafe = new ObjectSafe();
    /**
     * The order currently being edited. setOrder normally stores a clone, so edits reach the
     * managed instance only through writeOrder.
     */
    protected CustomerOrder order;
    /**
     * orderRemoteId is "" when there is no working order, so equality checks against it never meet
     * null. lastOrderRemoteId remembers the previous working order, as maintained by setOrder.
     */
    protected String orderRemoteId = "", lastOrderRemoteId;
    protected Store store;
    protected CustomerOrder currentOrder;
    protected StoreManager storeManager;
    /**
     * Starts true, is set to false after a pass without exceptions, and after a failed pass is
     * true only when the message names StoreNotOpenException.
     */
    protected boolean forceCallProcess = true;
    /**
     * First failure met while writing an order this terminal masters. It stops further master
     * uploads for the rest of the pass and is rethrown when the pass ends.
     */
    protected Exception masterOrderException;
    protected int checkGatewayCounter;
    protected boolean debug;
    protected long lastHttpsHostnameWrong;
    /**
     * Payments that addPayment could not lock in time. processPaymentQueue retries them, and write
     * and read persist them.
     */
    protected final Vector<Payment> paymentQueue = new Vector();
    /**
     * Maps an order remote id to the host address to fetch it from. processOrderQueue drains it,
     * and isOrdersSynchronized treats it as pending work.
     */
    protected final Hashtable<String, String> orderQueue = new Hashtable();
    /**
     * Counts failures per order remote id. processFailure uses the count to decide on a master
     * takeover, and successful uploads clear it.
     */
    protected final Hashtable<String, Integer> failureQueue = new Hashtable();
    /**
     * Remote ids that failed in the current pass. It is cleared at the start of each pass, and
     * later steps skip these orders until the next pass.
     */
    protected final Vector<String> tried = new Vector();
    protected final Vector<OrderManagerChangeListener> changeListeners = new Vector();

    /**
     * Worker for processLater(host). Outside demo mode it pulls all regular orders from the given
     * host, or from the store URL when the host is null or empty. Terminals marked disabled are
     * skipped. A host with no matching terminal is still pulled. Exceptions are logged and
     * rethrown so the executor sees the failure.
     */
    protected TaskExecutor taskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostAddress) throws Exception {
            if (!Selnoto.isDemoMode()) {
                Terminal terminal = Manager.getStore().getTerminal(hostAddress);
                if (isDebug()){
                    Log.p("***** Orders SYNCHRONIZE ALL: " + hostAddress + " *****");
                }
                // Only an explicit disabled flag stops the pull. An unknown host, which gives a
                // null terminal, is still contacted.
                if (terminal == null || !terminal.isDisabled()) {
                    try {
                        OrderClient orderClient = new OrderClient();
                        String url = hostAddress == null || hostAddress.equals("") ? RestClient.getUrl(store) : RestClient.getUrl(hostAddress);
                        orderClient.getOrdersByRemoteId(url, store, CustomerOrderRest.ORDERS_BY_REMOTE_ID_REGULAR_ORDERS);
                    } catch (Exception e) {
                        Log.e(e);
                        throw e;
                    }
                } else {
                    Log.p("***** OrderManager taskExecutor Terminal disabled: " + hostAddress + " *****");
                }
            }
        }
    };

    /**
     * Static, so it is shared by every instance. doTask retries the synchronize-all broadcast
     * while this is set and clears it after a send that does not throw.
     */
    private static boolean fireSynchronizeAllEventPending = false;
    /**
     * Serializes generateOrderRemoteId and resetOrderRemoteId, so no two orders get the same
     * sequence number.
     */
    private final static Object generateOrderRemoteIdLock = new Object();
    /**
     * -1 means the sequence has not yet been read from orderId.dat in this process.
     * resetOrderRemoteId sets it to 0, so the next id starts at 1.
     */
    private static int lastOrderRemoteIdSeq = -1;
    private final static String orderRemoteIdSeqFilename = "orderId.dat";
    public static final int MAX_TRIES_BEFORE_MASTER_CHANGE = 5;
    /**
     * Per-order files live in an "orders" directory, joined with the platform's file-system
     * separator.
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();    
 
    /**
     * Order files are loaded before the manager state, because read resolves each pending entry
     * against the orders already in the manager.
     */
    public void initOrderManager() {
        getOrdersFromStorage();
        loadOrderManager();
    }    

    /**
     * Reassigns orders whose master is not among the terminal network names reported by
     * storeManager. setStoreManager must have been called first.
     */
    protected TaskExecutor verifyOrderTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostName) throws Exception {
            if(!Selnoto.isDemoMode()) {
                verifyOrders(storeManager.getTerminalNetworkNames()); 
            }
        }
    };

    /**
     * True only when no remote ids are waiting in orderQueue and the executor has no queued host
     * tasks. Pending outgoing changes in the other collections are not considered.
     */
    public boolean isOrdersSynchronized(){
        return orderQueue.isEmpty() && !taskExecutor.hasQueue();
    }    
    
    /**
     * The store parameter USE_SYNCHRONIZE_ALL_ORDERS chooses between a full synchronizeAllOrders
     * through StoreManager and the local check. Only the local path writes the localized
     * ORDER_MANAGER_TASK_EXECUTOR_PENDING error into status. Parameters that are missing or not
     * "true" select the local path, because Boolean.parseBoolean returns false for them.
     */
    public boolean confirmIsOrdersSynchronized(Status status){
        boolean isOrdersSynchronized;
        if (Boolean.parseBoolean(store.getParam("USE_SYNCHRONIZE_ALL_ORDERS"))){
            isOrdersSynchronized = Manager.getStoreManager().synchronizeAllOrders(status, false);
        } else {
            isOrdersSynchronized = isOrdersSynchronized();
            if (!isOrdersSynchronized){
                ResourceBundle resource = Selnoto.getResourceBundle();
                String message = resource.getString("ORDER_MANAGER_TASK_EXECUTOR_PENDING");
                status.setError(true);
                status.setMessage(message);
            }    
        }
        return isOrdersSynchronized;
    }    
    
    public int size(){
        return orders.size();
    }
    
    public boolean isDebug(){
        return this.debug;
    }
    
    public void setDebug(boolean debug){
        this.debug = debug;
    }
    
    public ReentrantLock getLock(){
        return lock;
    }

    public ReentrantLock getOrderLock() {
        return orderLock;
    }

    public ObjectSafe getOrderSafe() {
        return orderSafe;
    }

    public CustomerOrder setOrder(CustomerOrder order) {
        return setOrder(order, true);
    }

    public CustomerOrder setOrder(CustomerOrder order, boolean clone) {
        return setOrder(order, clone, true);
    }

    /**
     * Makes order the working order. Under orderLock and the incoming order's read lock, a
     * different instance that shares a managed remote id is swapped for the managed instance, and
     * that instance is then cloned when clone is true. When process is true and a non-null working
     * order is cleared to null, a sync pass is triggered after the locks are released: inline on
     * iOS, through processLater elsewhere. Returns the object now held as the working order.
     */
    public CustomerOrder setOrder(CustomerOrder order, boolean clone, boolean process) {
        // Captured before any change, so the move from non-null to null that triggers processing
        // can be detected.
        boolean wasNull = this.order == null;
        CustomerOrder setOrder = null;
        String readLocked = null;

        // Debug aid: with DEBUG_SET_ORDER_NULL on, logs a stack trace for each call that clears
        // the working order.
        if(order == null && Boolean.parseBoolean(store.getParam("DEBUG_SET_ORDER_NULL"))) {
            Log.e(new Exception("setOrder(null, " + clone + ")"));
        }

        orderLock.lock();
        try {
            if(order != null) {
                // The read lock is keyed by the incoming remote id and released by the same string
                // in finally, even though order may be reassigned below.
                readLocked = order.getRemoteId();
                orderSafe.lockReadLock(readLocked);
            }
            try {
                // An order that is not the managed instance but shares its remote id is swapped for the managed one
                if(order != null && !contains(order) && contains(order.getRemoteId())
                && (order = (CustomerOrder)getOrder(order.getRemoteId())) == null) {
                    // Reached only when the remote id counts as contained but getOrder returns
                    // null for it.
                    String str = "CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new";
                    Log.p("***** OrderManager.setOrder FAILED: " + str + " *****");
                    throw new RuntimeException(str);
                }

                // Once lastOrderRemoteId has a value, it is updated whenever the working order is
                // replaced by a different one or cleared. Before that, only clearing records it.
                // Example: with A working and lastOrderRemoteId null, setOrder(B) records nothing,
                // and setOrder(null) then records B.
                if(lastOrderRemoteId != null) {
                    if(this.order != null && (order == null || !this.order.getRemoteId().equals(order.getRemoteId()))) {
                        lastOrderRemoteId = this.order.getRemoteId();
                    }
                } else if(order == null && this.order != null) {
                    lastOrderRemoteId = this.order.getRemoteId();
                }

                // Kept as "" rather than null, because isWorkingOrder and the processing steps
                // call equals on it.
                orderRemoteId = order == null ? "" : order.getRemoteId();
                // The clone is taken from the managed instance after the swap above, so edits go
                // to a private copy and the managed order is untouched until writeOrder.
                this.order = clone && order != null ? cloneOrder(order) : order;
                if(clone && order != null) {
                    // The clone starts with no activity logs, so writeOrder's log comparison sees
                    // only entries added during editing. writeOrder copies the managed order's
                    // logs back when it replaces the instance.
                    this.order.removeAllActivityLogs();
                }
                setOrder = this.order;
            } finally {
                if(readLocked != null) {
                    orderSafe.unlockReadLock(readLocked);
                }
            }
        } finally {
            orderLock.unlock();
        }

        if(process && order == null && !wasNull) {
            // On iOS the pass runs on the calling thread and failures are only logged. Other
            // platforms queue it on the task executor.
            if(Configuration.isIOS()) {
                try {
                    process();
                } catch(Exception e) {
                    Log.e(e);
                }
            } else {
                processLater();
            }
        }
        return setOrder;
    }

    /**
     * Returns the working order itself, not a copy, after clearing its cache under orderLock.
     */
    public CustomerOrder getOrder() {
        orderLock.lock();
        try {
            if(order != null) {
                order.clearCache();
            }
            return order;
        } finally {
            orderLock.unlock();
        }
    }

    public String getOrderRemoteId() {
        orderLock.lock();
        try {
            return orderRemoteId;
        } finally {
            orderLock.unlock();
        }
    }

    public String getLastOrderRemoteId() {
        return lastOrderRemoteId;
    }

    public boolean hasWorkingOrder() {
        orderLock.lock();
        try {
            return order != null;
        } finally {
            orderLock.unlock();
        }
    }

    /**
     * Compares against "" when there is no working order, so a null argument returns false.
     */
    public boolean isWorkingOrder(String orderRemoteId) {
        orderLock.lock();
        try {
            return this.orderRemoteId.equals(orderRemoteId);
        } finally {
            orderLock.unlock();
        }
    }
    
    /**
     * Refreshes one managed order from the terminal that OrderClient.getUrl selects for it, under
     * that order's write lock, and returns OrderClient's status code. processOrderQueue calls it
     * after adding shells, and verifyOrders checks its result for ORDER_NOT_FOUND.
     */
    public int getOrder(CustomerOrder order) throws Exception {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            OrderClient orderClient = new OrderClient();
            int ret;
            // ORDER_NOT_UPDATED is returned without contacting the server when the local order has
            // changes to push: a new master, a master with new payments, or an order marked
            // updated.
            if(order.isNew() && order.isMaster()) {
                ret = OrderClient.ORDER_NOT_UPDATED;
            } else {
                if((order.containsNewPayments() && order.isMaster())
                || isUpdated(order)) {
                    ret = OrderClient.ORDER_NOT_UPDATED;
                } else {
                    ret = orderClient.getOrderByRemoteId(OrderClient.getUrl(store, order), this, store, order, order.getDateUpdated());
                    // When the server answers ORDER_NOT_FOUND, the local order is removed.
                    if(ret == OrderClient.ORDER_NOT_FOUND) {
                        removeOrder(order);
                    }
                }
            }
            // The same remote id is used to unlock, which is safe because the remote id of order
            // is not changed in this method.
            return ret;
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    public boolean forceCallProcess(){
        return forceCallProcess;
    }
    
    /**
     * Written under lock, which process takes after each pass to record whether the pass
     * succeeded.
     */
    @Override
    public void setLastRunSuccessful(boolean lastRunSuccessful) {
        lock.lock();
        try {
            this.lastRunSuccessful = lastRunSuccessful;
        } finally {
            lock.unlock();
        }
    }
 
    /**
     * Queued payments that addPayment could not write yet also count as unsent work.
     */
    @Override
    public boolean isUpdated() {
        return super.isUpdated() || paymentQueue.size() > 0;
    }

    public boolean isUpdated(boolean pendingMasterUpdatesOnly) {
        return isUpdated(null, pendingMasterUpdatesOnly);
    }

    /**
     * With no user and no master filter, this falls back to isUpdated(). Otherwise it scans
     * updated orders, deleted orders and then the selection, discount and payment collections,
     * stopping at the first order that passes both filters. pendingMasterUpdatesOnly keeps only
     * orders this terminal does not master. A user keeps only orders they own or hold a payment
     * they created. paymentQueue is not scanned in this mode. Example: user U, no master filter,
     * and one updated order owned by someone else but carrying a payment created by U gives true.
     */
    public boolean isUpdated(User user, boolean pendingMasterUpdatesOnly) {
        if(user == null && !pendingMasterUpdatesOnly) {
            return isUpdated();
        }
        
        synchronized(collectionsLock) {
            boolean updated = false;
            Enumeration orders = updatedOrders.elements();
            while(orders.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)orders.nextElement();
                if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                    updated = true;
                    break;
                }
            }
            if(!updated) {
                Enumeration deletedOrders = this.deletedOrders.elements();
                while(deletedOrders.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)deletedOrders.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }

            if(!updated) {
                Enumeration deletedSelections = this.deletedSelections.keys();
                while(deletedSelections.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)deletedSelections.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration updatedSelections = this.updatedSelections.keys();
                while(updatedSelections.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)updatedSelections.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration deletedDiscounts = this.deletedDiscounts.keys();
                while(deletedDiscounts.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)deletedDiscounts.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration updatedDiscounts = this.updatedDiscounts.keys();
                while(updatedDiscounts.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)updatedDiscounts.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration payments = this.payments.keys();
                while(payments.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)payments.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            return updated;
        }
    }
    
    // An order is associated with a user who owns it or created one of its payments.
    private boolean isAssociated(CustomerOrder order, User user) {
        boolean associated = false;
        // Ownership decides first. Payments are scanned only when the order has no owner or a
        // different one, and any payment created by user is enough.
        if(order.getOwner() == null || !order.getOwner().equals(user)) {
            for(com.selnoto.Payment payment : order.getPayments()) {
                if(payment.getCreatedBy().equals(user)) {
                    associated = true;
                    break;
                }
            }
        } else {
            associated = true;
        }
        return associated;
    }
    
    public void setStoreManager(StoreManager storeManager) {
        this.storeManager = storeManager;
    }

    public StoreManager getStoreManager() {
        return storeManager;
    }

    /**
     * Builds a locally created master order with a fresh sequence-based remote id and the store's
     * current batch id. Tax and tip flags come from store parameters, and a missing parameter
     * gives false. Gratuity values are set only when MODULE_GRATUITY is on. A missing GRATUITY or
     * GRATUITY_MIN_SEATS gives 0, and a non-numeric one throws NumberFormatException. This manager
     * is registered as delete and write listener on the order's serializer.
     */
    public CustomerOrder newOrder() {
        CustomerOrder o = new CustomerOrder(store);
        o.setLocalCreated();        
        o.setRemoteId(generateOrderRemoteId(Manager.getTerminal()));
        o.setBatchId(store.getBatchId());
        o.setTipAndGratuityAfterTax(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_AFTER_TAX")));
        o.setTipAndGratuityBeforeCompAndDisc(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_BEFORE_COMP_AND_DISC")));
        o.setMaster();
        o.setDateUpdated(new Date(1L));
        o.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
        if(Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"))) {
            o.setGratuityPercentage(store.getParam("GRATUITY") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY")));
            o.setGratuityMinSeats(store.getParam("GRATUITY_MIN_SEATS") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY_MIN_SEATS")));
        }
        o.getSerializer(Factory.getInstance()).addDeleteListener(this);
        o.getSerializer(Factory.getInstance()).addWriteListener(this);
        return o;
    }
    
    /**
     * Adds a copy of selection to order o, rebuilt from the current menu entry for item. For combo
     * items, the combo is checked first and each active child is rebuilt and attached. Children
     * whose item is gone, or a combo that fails the check, add their names to dataNotFound. A
     * failed combo check returns null. The item's selection charge rule, if any, is attached to
     * the new selection.
     */
    private com.selnoto.MainSelection reOrderSelection(User user, com.selnoto.MainItem item, CustomerOrder o, com.selnoto.MainSelection selection, TreeSet<String> dataNotFound) {
        Menu menu = (Menu)store.getMenu(item);
        com.selnoto.MainSelection clone = null;
        if(item instanceof ComboItem) {
            if(((ComboSelection)selection).verifyComboItem(store, true, false)) {
                clone = (ComboSelection)o.newSelection(item, store, menu, Manager.getUser(), selection.getSeat(), selection.getCourse(), selection.getQuantity());
                reOrderSelection(user, selection, item, clone, o, menu, dataNotFound);
                for(com.selnoto.MainSelection s : ((ComboSelection)selection).getActiveSelections()) {
                    Item i = s.getItem(store, false);
                    if(i != null) {
                        menu = (Menu)store.getMenu(i);
                        com.selnoto.MainSelection mainSelection = o.newSelection(i, store, menu, user, s.getSeat(), s.getCourse(), s.getQuantity());
                        reOrderSelection(user, s, i, mainSelection, o, menu, dataNotFound);
                        ((ComboSelection)clone).add(mainSelection);
                    } else {
                        dataNotFound.add(s.getName());
                    }
                }
            } else {
                dataNotFound.add(selection.getName());
            }
        } else {
            clone = o.newSelection(item, store, menu, user, selection.getSeat(), selection.getCourse(), selection.getQuantity());
            reOrderSelection(user, selection, item, clone, o, menu, dataNotFound);
        }
        // item is declared as MainItem, so the instanceof check only filters out null.
        Rule rule = item instanceof com.selnoto.MainItem ? store.getSelectionChargeRule(item) : null;
        if(rule != null && clone != null) {
            o.add(rule.cloneRule(), clone);
        }
        return clone;
    }
    
    /**
     * Re-prices each preparation on selection against the store's current data, matching first by
     * id and then by name. A preparation that cannot be matched, or that the item no longer
     * allows, is removed and its name recorded. One matched by name under a different id is
     * replaced by the new one, carrying over the old charges. Then the charge is reset from the
     * current preparation charge, or 0 when there is none, and tax amounts are rebuilt from the
     * order's taxes matched by name.
     */
    private void reOrderPreparations(Selection selection, CustomerOrder o, TreeSet<String> dataNotFound) {
        if(selection.getPreparations().iterator().hasNext()) {
            for(com.selnoto.Preparation prep : selection.getPreparations()) {
                Preparation newPrep = (Preparation)store.getPreparation(prep.getId());
                if(newPrep == null) {
                    newPrep = (Preparation)store.getPreparation(prep.getName());
                }
                if(newPrep != null) {
                    Menu m = (Menu)store.getMenu(selection.getMenuId());
                    Item i = m == null ? null : m.getItem(selection.getRecipe());
                    Section s = (i != null && m != null) ? (Section)m.getSection(i) : null;
                    // i is null when the selection's menu or recipe item no longer exists, and
                    // that counts as unavailable.
                    if(i == null || !i.isAvailable(store, newPrep)) {
                        selection.remove(prep);
                        dataNotFound.add(prep.getName());
                    } else {
                        Selection.PreparationCharge spc = selection.getPreparationCharge(prep);
                        // Ids differ only when the preparation was matched by name. Swapping keeps
                        // the selection pointing at the store's current preparation object.
                        if(spc.getPreparation().getId() != newPrep.getId()) {
                            selection.remove(prep);
                            selection.add(newPrep, spc.getCharge(), spc.getChargeCash(), spc.getChargeCredit());
                            spc = selection.getPreparationCharge(newPrep);
                        }
                        com.selnoto.Preparation.PreparationCharge pc = newPrep.getPreparationCharge(i, s, m);
                        spc.setCharge(pc == null ? 0L : pc.getPrice());
                        spc.removeAllTaxAmounts();
                        
                        if(pc != null) {
                            // Taxes the order does not carry under the same name are ignored. A
                            // null amount removes any earlier cash or credit amount for that tax.
                            for(com.selnoto.Tax t : pc.getTaxAmounts()) {
                                CustomerOrderTax tax = (CustomerOrderTax)o.getTax(t.getName());
                                if(tax != null) {
                                    Long amount = pc.getTaxAmount(t);
                                    if(amount != null) {
                                        selection.addTaxAmount(prep, tax, amount.longValue());
                                        selection.addTaxAmountCash(prep, tax, amount);
                                    } else {
                                        selection.removeTaxAmount(prep, tax);
                                        selection.removeTaxAmountCash(prep, tax);
                                    }
                                }
                            }
                            for(com.selnoto.Tax t : pc.getTaxAmountsCredit()) {
                                CustomerOrderTax tax = (CustomerOrderTax)o.getTax(t.getName());
                                if(tax != null) {
                                    Long amount = pc.getTaxAmountCredit(t);
                                    if(amount != null) {
                                        selection.addTaxAmountCredit(prep, tax, amount);
                                    } else {
                                        selection.removeTaxAmountCredit(prep, tax);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    dataNotFound.add(prep.getName());
                }
            }
        }
    }
    
    /**
     * Additional-ingredient changes are re-priced from the current item, the cash price taken from
     * getPrice. Other changes survive only if the recipe still contains the ingredient. Unmatched
     * changes are collected first and removed in a second loop, after the loop over getChanges has
     * finished. Each one records its recipe name in dataNotFound.
     */
    private void reOrderChanges(com.selnoto.MainSelection selection, Menu menu, TreeSet<String> dataNotFound) {
        ArrayList<Selection.Change> notFound = new ArrayList<>();
        for(Selection.Change change : selection.getChanges()) {
            Item item = menu.getItem(change.getRecipe());
            if(item != null) {
                if(item instanceof AdditionalIngredient) {
                    change.setCharge(item.getPrice());
                    change.setChargeCash(item.getPrice());
                    change.setChargeCredit(item.getPriceCredit());
                } else if(!item.getRecipe().contains(change.getIngredient())) {
                    notFound.add(change);
                }
            } else {
                notFound.add(change);
            }
        }
        for(Selection.Change change : notFound) {
            dataNotFound.add(change.getRecipe().getName());
            selection.remove(change.getIngredient());
        }
    }
    
    /**
     * Copies each side whose menu still exists onto destSelection as a new side selection. A side
     * is refused, with its name recorded, when its side item is gone, the menu is disabled or
     * invalid, or the available count is below 100 times the quantity. Example: quantity 2 and
     * available 150 means 150 < 200, so it is refused. A side whose menu is missing is dropped
     * without a record.
     */
    private void reOrderSides(User user, com.selnoto.MainSelection sourceSelection, com.selnoto.MainSelection destSelection, CustomerOrder o, TreeSet<String> dataNotFound) {
        if(sourceSelection.getSides().iterator().hasNext()) {
            for(com.selnoto.MainSelection.Side side : sourceSelection.getSides()) {
                Menu menu = (Menu)store.getMenu(side.getSelection().getMenuId());
                if(menu != null) {
                    SideItem sideItem = (SideItem)menu.getSideItem(side.getSelection().getRecipe());
                    if(sideItem == null || menu.isDisabled() || !menu.isValid() ||
                        (side.getSelection().getAvailable() != null && side.getSelection().getAvailable() < 100 * side.getSelection().getQuantity())) {
                        dataNotFound.add(side.getSelection().getName());                                    
                    } else {
                        SideSelection clone = o.newSideSelection(destSelection, sideItem, menu, user);
                        clone.copySelectionProperties(side.getSelection());
                        reOrderPreparations(clone, o, dataNotFound);
                        destSelection.add(clone);
                    }
                }
            }
        }        
    }
    
    /**
     * Fills destSelection from sourceSelection, then refreshes preparations, sides and ingredient
     * changes against the current menu and resets prices. Combo items take the item's prices and
     * its id as reference. Children of a combo are priced from the combo group's main-item
     * addition prices, and only when a reference id is set and the group entry exists. Other
     * selections take the item's regular prices.
     */
    private void reOrderSelection(User user, com.selnoto.MainSelection sourceSelection,
                                    Item item, com.selnoto.MainSelection destSelection,
                                    CustomerOrder o, Menu menu, TreeSet<String> dataNotFound) {
        destSelection.copySelectionProperties(sourceSelection);
        
        // copySelectionProperties may bring the source's sides along. They are released and
        // removed so reOrderSides can rebuild them from the current menu.
        for(com.selnoto.MainSelection.Side side : destSelection.getSides()) {
            side.getSelection().release();
        }

        destSelection.removeAllSides();
        reOrderPreparations(destSelection, o, dataNotFound);
        
        destSelection.setSideCount(item.getSideCount());
        reOrderSides(user, sourceSelection, destSelection, o, dataNotFound);
        reOrderChanges(destSelection, menu, dataNotFound);
        
        if(item instanceof ComboItem) {
            destSelection.setPrice(item.getPrice());
            destSelection.setPriceCash(item.getPrice());
            destSelection.setPriceCredit(item.getPriceCredit());
            
            destSelection.setAdditionPrice(item.getAdditionPrice());
            destSelection.setAdditionPriceCash(item.getAdditionPrice());
            destSelection.setAdditionPriceCredit(item.getAdditionPriceCredit());
            ((ComboSelection)destSelection).setRefId(item.getId());
            
            
        } else
        if (sourceSelection.getParent() instanceof ComboSelection) {
            // -1 means no combo group reference, so the copied prices stay unchanged.
            if(destSelection.getRefId() != -1) {
                com.selnoto.ComboGroup.ComboGroupMainItem main = store.getComboGroup(destSelection.getRefId()) == null ? null : store.getComboGroup(destSelection.getRefId()).getComboGroupMainItem(item.getId());
                if(main != null) {
                    destSelection.setPrice(main.getAdditionPrice());
                    destSelection.setPriceCash(main.getAdditionPrice());
                    destSelection.setPriceCredit(main.getAdditionPriceCredit());
                }
            }
        } else {
            destSelection.setPrice(item.getPrice());
            destSelection.setPriceCash(item.getPrice());
            destSelection.setPriceCredit(item.getPriceCredit());
            
            destSelection.setAdditionPrice(item.getAdditionPrice());
            destSelection.setAdditionPriceCash(item.getAdditionPrice());
            destSelection.setAdditionPriceCredit(item.getAdditionPriceCredit());
        }
    }
    
    /**
     * Copies selections, rules and customer from o into the current working order and returns the
     * names that could not be carried over. An o that is null or has no active selections sets
     * ORDER_NO_ITEMS in status. With no working order nothing is copied and no error is set.
     * System selections and three special selection types are skipped. Any exception is logged,
     * and selections already added stay in place.
     */
    public TreeSet<String> reOrder(User user, CustomerOrder o, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        TreeSet<String> dataNotFound = new TreeSet<>();
        if(o != null && o.getActiveSelections().iterator().hasNext()) {
            orderLock.lock();
            try {
                if(order != null) {
                    for(com.selnoto.MainSelection sel : o.getActiveSelections()) {
                        if(!sel.isSystemSelection() && !(sel instanceof WineEmotionSelection) && !(sel instanceof EBeerSelection) && !(sel instanceof SacoaSelection)) {
                            Integer available = sel.getAvailable();
                            // A null availability passes. Otherwise at least 100 times the
                            // quantity must be available, so quantity 1 needs 100.
                            if(available == null || available >= 100 * sel.getQuantity()) {
                                com.selnoto.MainItem item = (com.selnoto.MainItem)sel.getItem(store);
                                if(item != null) {
                                    com.selnoto.MainSelection selection = reOrderSelection(user, item, order, sel, dataNotFound);
                                    if(selection != null) {
                                        Manager.fireAddItemActivity(selection, selection.getQuantity(), store, Manager.getTerminal(), user, true);
                                        // Each rebuilt selection is reported as an add-item
                                        // activity and then added through OrderRest, which updates
                                        // status.
                                        OrderRest.addSelection(store, order, selection, true, true, status);
                                    }
                                } else {
                                    dataNotFound.add(sel.getName());
                                }
                            } else {
                                dataNotFound.add(sel.getName());
                            }
                        }                        
                    }
                    // A rule already on the working order keeps its object and has the source's
                    // parameters written over it key by key. Otherwise a clone is added.
                    for(Rule r : o.getRules()) {
                        Rule rule = order.getRule(r.getName());
                        if(rule == null) {
                            rule = r.cloneRule();
                        } else {
                            for(String key : r.getParamKeys()) {
                                rule.addParam(key, r.getParam(key));
                            }
                        }
                        order.add(rule);
                    }
                    order.setCustomer(o.getCustomer());
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                orderLock.unlock();
            }
        } else {
            status.setError(true);
            status.setMessage(resource.getString("ORDER_NO_ITEMS"));
        }
        return dataNotFound;
    }
    
    /**
     * Creates an empty order shell that is filled later from a server response or event. It has no
     * remote id and no store, and this manager is attached as delete and write listener.
     */
    public CustomerOrder newOrderFromServer() {
        CustomerOrder o = new CustomerOrder();
        o.setDateUpdated(new Date(1L));
        o.getSerializer(Factory.getInstance()).addDeleteListener(this);
        o.getSerializer(Factory.getInstance()).addWriteListener(this);
        return o;
    }
    
    /**
     * Marks the selection as created locally and, when asked, gives it a random remote id,
     * regenerated until no selection of the same order uses it. The order is a write listener and
     * this manager is a delete and write listener on the serializer.
     */
    public void initSelection(com.selnoto.MainSelection selection, boolean generateRemoteId) {
        selection.setLocalCreated();
        if(generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            while(selection.getOrder().getSelection(remoteId, true) != null) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            selection.setRemoteId(remoteId);
        }
        selection.getSerializer(Factory.getInstance()).addWriteListener(selection.getOrder());
        selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
        selection.getSerializer(Factory.getInstance()).addWriteListener(this);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrder order) {
        return newDiscount(order, true);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrder order, boolean generateRemoteId) {
        CustomerOrderDiscount discount = new CustomerOrderDiscount(order);
        return newDiscount(discount, generateRemoteId);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount) {
        return newDiscount(discount,true);
    }
    
    /**
     * Remote ids are checked for uniqueness only within the discount's own order. The order
     * becomes a write listener, and this manager a delete and write listener.
     */
    public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount, boolean generateRemoteId) {
        if(generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            while(discount.getOrder().getDiscount(remoteId) != null) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            discount.setRemoteId(remoteId);
        }
        discount.getSerializer(Factory.getInstance()).addWriteListener(discount.getOrder());
        discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
        discount.getSerializer(Factory.getInstance()).addWriteListener(this);
        return discount;
    }
    
    public Payment newPayment(CustomerOrder order) {
        return newPayment(order, true);
    }
    
    /**
     * Unlike selections and discounts, payment remote ids are checked against
     * orderRemoteIdsByPaymentRemoteId, so they are unique across every indexed order. clonePayment
     * passes false and keeps the source's remote id.
     */
    public Payment newPayment(CustomerOrder order, boolean generateRemoteId) {
        Payment payment = new Payment(order);
        if(generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            while(orderRemoteIdsByPaymentRemoteId.containsKey(remoteId)) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            payment.setRemoteId(remoteId);
        }
        payment.getSerializer(Factory.getInstance()).addWriteListener(order);
        payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
        payment.getSerializer(Factory.getInstance()).addWriteListener(this);
        return payment;
    }
    
    /**
     * Returns false both when no order has that id and when the lookup throws, which is logged.
     */
    public boolean isUpdated(long orderId) {
        CustomerOrder o = null;
        try {
            o = (CustomerOrder)super.getOrder(orderId);
        } catch(Exception e) {
            Log.e(e);
        }
        return o == null ? false : super.isUpdated(o);
    }
    
    public boolean isUpdated(String orderRemoteId) {
        CustomerOrder o =  null;
        try {
            o = (CustomerOrder)super.getOrder(orderRemoteId);
        } catch(Exception e) {
            Log.e(e);
        }
        return o == null ? false : super.isUpdated(o);
    }
    
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean insideOrder) throws Exception {
        return writeOrder(order, orderBackupManager, user, fireEvent, insideOrder, true);
    }
    
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean insideOrder, boolean setLastUpdated) throws Exception {
        return writeOrder(order, orderBackupManager, user, fireEvent, insideOrder, setLastUpdated, true);
    }
    
    /**
     * Merges an edited copy, usually the working clone, back into the managed orders. The managed
     * instance is found by remote id, and its ids, version and dates are copied onto the copy.
     * Order, selection and discount writes are made when the backup reports a change or the part
     * is already pending. Removed parts are deleted. If anything was written, pending deletions
     * and payments, logs, rules and master are carried over and the copy replaces the managed
     * instance. If nothing changed, the copy is released and the managed instance is returned.
     * Afterwards the manager state is saved and a pass is scheduled.
     */
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean insideOrder, boolean setLastUpdated, boolean processLater) throws Exception {
        boolean save = false;        
        // Cleared first so the backup comparisons below use fresh values.
        order.clearCache(); 
        // The order's write lock is held for the whole merge, and collectionsLock is nested inside
        // it.
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            synchronized (collectionsLock) {  
                boolean orderUpdated = false;
                CustomerOrder originalOrder = (CustomerOrder)getOrder(order.getRemoteId());
                // Pending selection and discount updates of the managed instance are fetched now,
                // before the instance may be replaced below.
                Vector updatedSels = originalOrder == null ? null : (Vector)updatedSelections.get(originalOrder);
                Vector updatedDiscs = originalOrder == null ? null : (Vector)updatedDiscounts.get(originalOrder);
                boolean orderPropertiesUpdated = orderBackupManager.isUpdated(order, false, false, true, true, true);
                boolean moduleLoyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
                
                // Passing the managed instance itself is treated like a new order: originalOrder
                // becomes null, so the order-level write always happens and the replace step is
                // skipped.
                if (originalOrder == order) {
                    originalOrder = null;
                } else if (originalOrder != null) {
                    // The copy takes over the managed instance's id, version and update date, and
                    // also lastUpdated when setLastUpdated is set.
                    order.setId(originalOrder.getId()); 
                    if (setLastUpdated) {
                        order.setLastUpdated(originalOrder.getLastUpdated());
                    }
                    order.setVersion(originalOrder.getVersion());
                    order.setDateUpdated(originalOrder.getDateUpdated());
                    // Loyalty points from the original order are backed out: points earned are
                    // subtracted and points redeemed are added back. After the merge, the
                    // resulting order's points are applied again. Example: a balance of 500, an
                    // original order earning 40 and redeeming 10, and an edited order earning 60
                    // and redeeming 10 gives 470 and then 520.
                    if (moduleLoyalty && originalOrder.getCustomer() != null) {
                        int points = store.getLoyalty().getPoints(originalOrder);
                        int pointsRedeemed = store.getLoyalty().getPointsRedeemed(originalOrder);
                        originalOrder.getCustomer().setLoyaltyPoints(store, originalOrder.getCustomer().getLoyaltyPoints(store) - points + pointsRedeemed);
                        // Applied again when the copy carries a different Customer object with the
                        // same id, so both objects end with the same balance.
                        if (order.getCustomer() != null && order.getCustomer().getId() == originalOrder.getCustomer().getId() && order.getCustomer() != originalOrder.getCustomer()) {
                            order.getCustomer().setLoyaltyPoints(store, order.getCustomer().getLoyaltyPoints(store) - points + pointsRedeemed); 
                        }
                    }
                }
                
                if (Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"))) {
                    order.checkHoldBasedOnPrepTimes(store, true);
                }

                // The order-level write happens for a new order, an order already pending as
                // updated, or changed properties. lastUpdated is refreshed only for new or changed
                // orders, not for ones merely pending.
                if (originalOrder == null || (updatedOrders != null && updatedOrders.contains(originalOrder)) || orderPropertiesUpdated) {
                    if (setLastUpdated && (originalOrder == null || orderPropertiesUpdated)) {
                        order.setLastUpdated();
                    }
                    order.getSerializer(Factory.getInstance()).write();
                    orderUpdated = true;
                }
                // Each selection takes its managed counterpart's id and lastUpdated, so the write
                // updates the existing record.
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
                    // && binds tighter than ||, so this means "already pending as updated in the
                    // original" or "changed according to the backup".
                    if (updatedSels != null && originalSelection != null && updatedSels.contains(originalSelection) || selectionPropertiesUpdated) {
                        if (setLastUpdated && selectionPropertiesUpdated) {
                            selection.setLastUpdated();
                        }      
                        // The editing user is recorded on each selection that is written.
                        selection.setChangedBy(user);
                        selection.getSerializer(Factory.getInstance()).write();
                        orderUpdated = true;
                    }
                }
                // Discounts follow the same rule as selections: the counterpart's id is adopted,
                // and the discount is written if pending or changed.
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
                // Payments only have their ids and lastUpdated aligned. They are not written here,
                // because writePayment and addPayment handle payment writes.
                for (com.selnoto.Payment p : order.getPayments()) {        
                    Payment originalPayment = originalOrder == null ? null : (Payment)originalOrder.getPayment(p.getRemoteId());
                    if (originalPayment != null) {
                        if (setLastUpdated) {
                            p.setLastUpdated(originalPayment.getLastUpdated());
                        }
                        ((Payment)p).setId(originalPayment.getId());
                    }
                }
                // Selections that the backup reports as removed are deleted through the
                // serializer, with the editing user recorded.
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
                        // Lists each managed order that contains the vetoed selection, to show
                        // where it is still referenced.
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
                        order.setDateUpdated(new Date(0));
                    }
                }
                // Deleted discounts are handled like deleted selections, with the same logging,
                // email and date reset on a veto.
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
                
                // Collects the remote ids of logs on the copy that the managed instance does not
                // have. Because setOrder clears the clone's logs, these are the entries added
                // during editing.
                Vector logsRemoteIds = new Vector();

                for (Enumeration l = order.getActivityLogs(); l.hasMoreElements();) {                    
                    logsRemoteIds.addElement(((OrderActivityLog)l.nextElement()).getRemoteId());
                }

                if (originalOrder != null) {
                    for (Enumeration l = originalOrder.getActivityLogs(); l.hasMoreElements();) {                    
                        logsRemoteIds.remove(((OrderActivityLog)l.nextElement()).getRemoteId());
                    }
                }

                // New activity logs alone are enough to rewrite the order.
                if (logsRemoteIds.size() > 0) {
                    order.getSerializer(Factory.getInstance()).write();
                    orderUpdated = true;
                }

                if (orderUpdated) {
                    // setVersion's result feeds wasMaster below.
                    boolean setVersion = order.setVersion(Manager.getTerminal());

                    // Replacing a managed instance. Deletions still pending against the original
                    // are run again on the copy, which is reparented first. Pending payments are
                    // rewritten from the copy, and payments missing from the copy are cloned into
                    // it. The original's logs and rules are added, and mastership is kept. Then
                    // the original is removed and the copy added.
                    if (originalOrder != null) {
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
                                                            
                        Vector ps = (Vector)payments.get(originalOrder);
                        if (ps != null) {
                            for (Enumeration p = ps.elements(); p.hasMoreElements();) {                            
                                Payment originalPayment = (Payment)p.nextElement();  
                                // Pending payments are rewritten from the copy's version when the
                                // copy has one. Payments missing from the copy are handled by the
                                // next loop.
                                Payment payment = (Payment)order.getPayment(originalPayment.getRemoteId());
                                if (payment != null) {
                                    payment.getSerializer(Factory.getInstance()).write();
                                }
                            }
                        }

                        for (com.selnoto.Payment originalPayment : originalOrder.getPayments()) {                                    
                            Payment payment = (Payment)order.getPayment(originalPayment.getRemoteId());
                            if (payment == null) {
                                payment = clonePayment(order, (Payment)originalPayment);                        
                                payment.getSerializer(Factory.getInstance()).write();                                 
                            }
                        }

                        // Returns the logs that the clone dropped in setOrder, so the merged order
                        // keeps its full history.
                        for (Enumeration l1 = originalOrder.getActivityLogs(); l1.hasMoreElements();) {                                
                            order.add((OrderActivityLog)l1.nextElement());
                        }         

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
                        
                        // The copy keeps the managed instance's master, whatever master the clone
                        // carried.
                        order.setMaster(originalOrder.getMaster()); 
                        // true if the original had been master or this write set a new version.
                        order.setWasMaster(originalOrder.wasMaster() || setVersion);
                        
                        // A held order mastered by an iOS handheld is moved to a randomly chosen
                        // terminal.
                        verifyMasterOnHoldOrder(order);
                        
                        // The original is removed first, which also deletes its file, so addOrder
                        // sees the remote id as free and saves the copy.
                        removeOrder(originalOrder);            
                        if (order.isClosed() && order.getBalanceDue() != 0) {
                            // A closed order with a balance still due is reopened
                            order.reOpen();
                            order.getSerializer(Factory.getInstance()).write();
                        }
                        addOrder(order, fireEvent, insideOrder);

                    } else {
                        // Reached when the order was new to the manager or the managed instance
                        // itself was passed. It is saved and announced without addOrder.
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
                if (moduleLoyalty && order.getCustomer() != null) {                
                    order.getCustomer().setLoyaltyPoints(store, order.getCustomer().getLoyaltyPoints(store) +
                            store.getLoyalty().getPoints(order) - store.getLoyalty().getPointsRedeemed(order));
                }
            } 
        } finally {
            // order may now be the original, but the remote id is the same, so the lock taken
            // above is released.
            orderSafe.unlockWriteLock(order.getRemoteId());
        } 
        // The manager state is saved and processing is scheduled after the order lock is released.
        if (save) {
            saveOrderManager();
        }    
        if (processLater) {
            processLater();
        }
        return order;
    }    
    
    /**
     * Moves a qualifying held order to a random terminal and stamps the version as "<terminal
     * id>-<timestamp>". Example: terminal id 7 and timestamp 123 give "7-123". No change is made
     * if no terminal is returned.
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
     * true only for orders on hold whose master terminal exists, is a handheld and reports an SDK
     * version of "ios", ignoring case.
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
     * Writes a batch of payments. All of them are taken to belong to the order of the first one,
     * whose remote id is locked. If the payments' order is not the managed instance, each payment
     * is merged into the managed order, cloned when new and copied otherwise, and the incoming
     * payment and order are released. Then each is written, the version is bumped, and the order
     * is saved and announced. An empty vector does nothing and returns null.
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
                // A version set by this terminal marks the order as having been mastered here.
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
            // The manager state is saved outside the order lock. A follow-up pass is scheduled
            // only when events were fired.
            saveOrderManager();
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
     * Builds a new order shell and copies taxes, which are always included, and properties. ids
     * chooses between the source's ids and a new remote id with a fresh creation time. The
     * remaining flags select which children are cloned. When selections are excluded, the
     * tax-adjustment selection is still carried over. Exceptions from adding payments are ignored.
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
                // clonePayment keeps the source's id and remote id whatever ids says.
                Payment p = clonePayment(clone, (Payment)payment);
                try {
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

    /**
     * Copies order-level fields from source to destination. The customer is copied into a new
     * Customer with the same id rather than shared. Activity logs go into a new Hashtable that
     * shares the entries. Close state follows source: a closed source sets the close date, and an
     * open source reopens a closed destination.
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
        destination.activityLogs = new Hashtable<>(source.activityLogs);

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

    /**
     * Copies customer fields, including store-scoped values read and written through store. Comps
     * are added, so any comps already on clone are kept.
     */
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

    /**
     * Clones a selection by writing it to a map and creating a new MainSelection from it. The
     * "customerOrder" key ties the result to order. Without includingIds, the clone, its sides,
     * combo children and their sides get new remote ids that are unique within order, and id -1.
     * With moveRemoteIdsToReferenceNumber, source remote ids are kept as reference numbers.
     * Exceptions are logged, and whatever clone exists at that point, possibly null, is returned.
     */
    public com.selnoto.MainSelection cloneSelection(CustomerOrder order, com.selnoto.MainSelection selection, boolean includingIds, boolean moveRemoteIdsToReferenceNumber) {
        com.selnoto.MainSelection clone = null;
        try {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = selection.write(factory, false);
            map.put("customerOrder", order);
            clone = factory.create(MainSelection.class, map);
            if (moveRemoteIdsToReferenceNumber) {
                // The source's remote id is stored before resetIds replaces the clone's.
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
                    // The reference number is set before resetIds, so it holds the child's copied
                    // remote id.
                    if (moveRemoteIdsToReferenceNumber) {
                        c.setReferenceNumber(c.getRemoteId());
                    }
                    if (!includingIds) {
                        resetIds(c);
                    }
                    for (com.selnoto.MainSelection.Side side : c.getSides()) {
                        SideSelection cs = (SideSelection) side.getSelection();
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
     * Gives the selection a new remote id, unique within its order, and a fresh creation time. The
     * id is set to -1 when the selection type allows setting it.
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

    /**
     * newDiscount generates a remote id only when ids are not kept. When they are,
     * copyDiscountProperties writes the source's id and remote id over the new discount.
     */
    public CustomerOrderDiscount cloneDiscount(CustomerOrder order, CustomerOrderDiscount discount, boolean includingIds) {
        CustomerOrderDiscount d = newDiscount(order, !includingIds);
        copyDiscountProperties(d, discount, includingIds);
        return d;
    }

    public void copyDiscountProperties(CustomerOrderDiscount destination, CustomerOrderDiscount source, boolean includingIds) {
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

    /**
     * Creates a new instance of the rule's own class through its no-argument constructor, then
     * copies name and parameters. A failed instantiation is logged.
     */
    public Rule cloneRule(CustomerOrder order, Rule rule) {
        Rule r = null;
        try {
            r = (Rule) rule.getClass().newInstance();
        } catch (Exception e) {
            Log.e(e);
        }
        copyRuleProperties(r, rule);
        return r;
    }

    public void copyRuleProperties(Rule destination, Rule source) {
        destination.setName(source.getName());
        for (String key : source.getParamKeys()) {
            destination.addParam(key, source.getParam(key));
        }
    }

    /**
     * The copy keeps the source's id and remote id and registers the same listeners as newPayment.
     */
    public Payment clonePayment(CustomerOrder order, Payment payment) {
        Payment p = newPayment(order, false);
        copyPaymentProperties(p, payment, true);
        return p;
    }

    /**
     * Copies the listed payment fields, including card, amount, gateway response and terminal
     * data. ids are copied only when includingIds is set.
     */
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

    /**
     * Outside demo mode, writes the order to its file when it is new or managed by id. If saving
     * throws, the file is deleted so a partial file is not restored later. The integration manager
     * is notified even when nothing was written.
     */
    public void saveOrder(CustomerOrder order) {
        if(!Selnoto.isDemoMode()) {
            if (order.getServer() == null) {
            }
            try {
                if (order.isNew() || isManaged(order.getId())) {
                    Storage.saveObject(order, ordersPathPrefix + order.getFilename());
                }
            } catch (Exception e) {
                Selnoto.getResourceBundle();
                Log.e(e);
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

    /**
     * Accepts an order only if it is new, from the current or a later batch, or a future order.
     * Otherwise it is removed, which also deletes its file. Example: with store batch 12, a saved
     * order from batch 11 is removed. On first insertion the remote-id and payment indexes are
     * filled, delete-veto listeners are attached, and new parts are written at once when this
     * terminal is master. SQLExceptions are only logged. Saving and events are optional.
     */
    public void addOrder(CustomerOrder order, boolean fireEvent, boolean fireChange, boolean insideOrder, boolean storeOrder) {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            // Future orders pass whatever their batch id.
            if (order.isNew() || order.getBatchId() >= store.getBatchId() || order.isFutureOrder()) {
                boolean found = true;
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
                // Listeners are attached and write-through happens only on first insertion. A
                // second add only saves and fires events.
                if (!found) {
                    boolean isMaster = order.isMaster();
                    order.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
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

    /**
     * Adds or updates a payment while waiting at most WRITE_LOCK_TIMEOUT for the order lock. On
     * timeout the payment is queued once for processPaymentQueue. When a different managed
     * instance exists, an existing payment gets only the gateway and amount fields, and a new one
     * is cloned in. Otherwise the payment's own order is flagged dummy and the payment written
     * directly.
     */
    public void addPayment(Payment payment, boolean insideOrder) throws Exception {
        boolean save = false;
        CustomerOrder o = (CustomerOrder)payment.getOrder();
        if(orderSafe.tryLockWriteLock(o.getRemoteId(), WRITE_LOCK_TIMEOUT)) {
            try {
                CustomerOrder originalOrder = (CustomerOrder)getOrder(o.getRemoteId());
                if(originalOrder != null && originalOrder != o) {
                    Payment originalPayment = (Payment)originalOrder.getPayment(payment.getRemoteId());
                    if(originalPayment != null) {
                        // Only gateway result and amount fields are copied, so the rest of the
                        // managed payment stays as it was.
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
                    // The incoming payment is released once its data has been merged into the
                    // managed order.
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
                 // contains keeps a payment from being queued twice, because processPaymentQueue
                 // may send it back here.
                 if(!paymentQueue.contains(payment)) {
                     paymentQueue.addElement(payment);
                     payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
                 }
            }
        }
        if(save) {
            saveOrderManager();
        }
    }

    /**
     * Resolves the order by id, then re-fetches it by remote id under that order's write lock,
     * because the instance may have been replaced. Exceptions are ignored.
     */
    @Override
    protected void removeOrder(long orderId) {
        try {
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

    /**
     * Looks the order up under its write lock and removes it if present.
     */
    @Override
    protected void removeOrder(String orderRemoteId) {
        orderSafe.lockWriteLock(orderRemoteId);
        try {
            CustomerOrder o = (CustomerOrder)super.getOrder(orderRemoteId);
            if(o != null) {
                removeOrder(o);
            }
        } finally {
            orderSafe.unlockWriteLock(orderRemoteId);
        }
    }

    /**
     * Removes the order from the base collections, clears its queued pull and failure count, and
     * deletes its file.
     */
    protected void removeOrder(CustomerOrder order) {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            super.removeOrder(order);
            orderQueue.remove(order.getRemoteId());
            failureQueue.remove(order.getRemoteId());
            Storage.deleteObject(ordersPathPrefix + order.getFilename());
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    /**
     * Periodic task. checkGatewayCounter wraps to zero every CHECK_GATEWAY_EVERY_N_TH_TIME calls.
     * The sync pass then runs, and a synchronize-all broadcast that failed earlier is retried. If
     * synchronizeOrders throws, the rest is skipped for this run.
     */
    @Override
    public void doTask() throws Exception {
        checkGatewayCounter++;
        if (checkGatewayCounter == CHECK_GATEWAY_EVERY_N_TH_TIME) {
            checkGatewayCounter = 0;
        }
        synchronizeOrders();
        checkExecutorStatus();
        synchronized (this) {
            // The flag is cleared only after a broadcast that did not throw, so a failing
            // broadcast is tried again on the next run.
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

    /**
     * Runs the same step sequence as process and yields between steps, but does not record
     * lastRunSuccessful. A master failure is rethrown after all steps, and the field is cleared in
     * finally, so each pass starts without it.
     */
    public void synchronizeOrders() throws Exception {
        if(!Selnoto.isDemoMode()) {
            boolean exception = false;
            // tried is cleared for every pass, so orders that failed last time are tried again.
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
                // Keeps forcing a pass only when the failure text names StoreNotOpenException.
                forceCallProcess = getPosStoreNotOpenException(e) != -1;
                exception = true;
                throw e;
            } finally {
                if (!exception) {
                    forceCallProcess = false;
                }
            }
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

    /**
     * One pass over all pending work. forceWorkingOrder includes the order currently in use as
     * working order. Without it, the steps skip that order while this terminal masters it.
     * lastRunSuccessful records the outcome. URL and IO errors are rethrown without touching
     * forceCallProcess.
     */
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
            // A master failure recorded during the steps is rethrown after the pass.
            if (masterOrderException != null) {
                throw masterOrderException;
            }
        }
    }

    /**
     * Runs count back-to-back passes and stops at the first exception.
     */
    public void process(int count, boolean forceWorkingOrder) throws Exception, MalformedURLException, IOException {
        for(int i = 0; i < count; i++) {
            process(forceWorkingOrder);
        }
    }

    /**
     * Uploads the pending changes of one order and returns true only when OrderClient reports the
     * write succeeded, which lets the caller clear the order's pending collections. Orders with
     * pending payments are skipped, so payments go up first. A non-master order may be taken over
     * first. Copies of the change vectors are sent. On failure, processFailure runs, and for
     * master orders the exception is kept as masterOrderException.
     */
    private boolean modifyOrder(CustomerOrder order, TreeSet<String> setMasterIPs) {
        boolean clean = false;
        if(!hasPaymentsPending(order)) {
            boolean isMaster = order.isMaster();
            if(!isMaster && setMaster(order, setMasterIPs)) {
                order.setMaster();
            }
            // isMaster was read before any takeover, so an order just taken over still uploads. A
            // new order that was already master is left to processOrders.
            if((!order.isNew() && masterOrderException == null) || !isMaster) {
                try {
                    OrderClient orderClient = new OrderClient();
                    if (orderClient.writeOrder(OrderClient.getUrl(store, order), this, store, order,
                            deletedSelections.get(order) == null ? null : new Vector(deletedSelections.get(order)),
                            updatedSelections.get(order) == null ? null : new Vector(updatedSelections.get(order)),
                            deletedDiscounts.get(order) == null ? null : new Vector(deletedDiscounts.get(order)),
                            updatedDiscounts.get(order) == null ? null : new Vector(updatedDiscounts.get(order)))) {
                        clean = true;
                    }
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
     * Removes every pending change entry for the order except payments, then releases the order if
     * it is no longer managed and has nothing left pending.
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
     * Removes one sent payment. The order's entry is dropped when it becomes empty, so
     * hasPaymentsPending stops reporting the order.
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
     * Decides whether this terminal takes over a non-master order whose version id is this
     * terminal's id. A master already found unreachable during this pass, and recorded in
     * setMasterIPs, causes a takeover without another probe. Otherwise a null or unreachable
     * master is taken over and recorded. Example: two orders mastered by the same host trigger
     * only one reachability probe.
     */
    private boolean setMaster(CustomerOrder order, TreeSet<String> setMasterIPs) {
        boolean setMaster = false;
        if (!order.isMaster() && order.getVersionId() == Manager.getTerminal().getId()) {
            if(setMasterIPs.contains(order.getMaster())) {
                Log.p("setMaster (oldMaster: " + order.getMaster() + "): " + order.getName() + " (Remote ID: " + order.getRemoteId() + ", ID: " + order.getId() + ")");
                setMaster = true;
            } else {
                try {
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

    /**
     * Walks a snapshot of the orders from the end and stops once a master failure is recorded. New
     * orders that this terminal versioned and can take over are claimed. The dynamic master also
     * claims orders whose versioning terminal is missing or disabled by the administrator, and
     * rewrites them. New master orders are uploaded without change vectors. Master orders with new
     * payments only have those payments rewritten locally.
     */
    private synchronized void processOrders(boolean forceWorkingOrder) throws Exception {
        boolean save = false;
        OrderClient orderClient = new OrderClient();
        Vector currentOrders;
        synchronized (collectionsLock){
            currentOrders = new Vector<>(orders);
        }
        int size = currentOrders.size();
        TreeSet<String> setMasterIPs = new TreeSet<>();
        for(int i = size -1; i >= 0 && masterOrderException == null; i--) {
            CustomerOrder o = (CustomerOrder)currentOrders.elementAt(i);
            boolean setMaster = (o.isNew() && setMaster(o, setMasterIPs));
            boolean touchOrder = false;
            // Applies only when this terminal is the dynamic master, the order was not just
            // claimed, the order is not both new and already master, and this terminal is enabled.
            if(Manager.getDynamicMasterSlave().isMaster() && !setMaster
                    && ((!o.isNew() || !o.isMaster()) && !Manager.getTerminal().isDisabled())) {
                Terminal master = store.getTerminal(o.getVersionId());
                if(master == null || master.isDisabledByAdministrator()) {
                    setMaster = true;
                    touchOrder = true;
                }
            }
            // The working order is skipped unless forced. tryLock lets an order busy elsewhere
            // wait for a later pass instead of blocking the whole pass.
            if((setMaster || (o.isNew() && o.isMaster())) && (forceWorkingOrder || !orderRemoteId.equals(o.getRemoteId()))) {
                String remoteId = o.getRemoteId();
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        // The order is re-fetched under the lock, because the snapshot instance
                        // may have been replaced in the meantime.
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
                                // Whether the order was closed is noted before the upload. A
                                // closed order is closed again and queued as updated afterwards,
                                // and resetUpdated is skipped so it stays pending.
                                boolean forceCloseLater = o.isClosed();
                                // A false return with no exception means the server refused the
                                // order. It is removed rather than retried.
                                if(!orderClient.writeOrder(OrderClient.getUrl(store, o), this, store, o, null, null, null, null)) {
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
     * Sends pending payments from a snapshot. Orders that already failed this pass and master
     * orders in use as working order are skipped unless forced. Each payment is sent separately,
     * so one failure does not stop the others of the same order. Sent payments are removed from
     * the pending set after the loop, and the order is released once none remain.
     */
    private synchronized void processPayments(boolean forceWorkingOrder) throws Exception {
        boolean save = false;
        OrderClient orderClient = new OrderClient();
        Hashtable<CustomerOrder, Vector<Payment>> paymentsClone;
        synchronized (collectionsLock){
            paymentsClone = new Hashtable(payments);
        }
        TreeSet<String> setMasterIPs = new TreeSet<>();
        for(CustomerOrder o : paymentsClone.keySet()) {
            String remoteId = o.getRemoteId();
            if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())){
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        o = (CustomerOrder)getOrder(remoteId);
                        if(o == null) {
                            // continue still runs the finally block, so the lock is released.
                            continue;
                        }
                        boolean isMaster = o.isMaster();
                        if(!isMaster && setMaster(o, setMasterIPs)) {
                            o.setMaster();
                        }
                        // Payments of a new master order wait for processOrders to create the
                        // order. A master failure stops master uploads but not uploads to other
                        // masters.
                        if((!o.isNew() && masterOrderException == null) || !isMaster) {
                            Vector<Payment> p = paymentsClone.get(o);
                            if(p != null) {
                                Vector<Payment> removable = new Vector<>();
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
                                for(Payment payment : removable) {
                                    cleanPayment(o, payment);
                                    p.remove(payment);
                                }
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

    /**
     * Handles orders pending as updated, in reverse snapshot order. Orders still pending and not
     * blocked by a master failure are uploaded when they report isUpdated and cleared on success.
     * Those that report no update are logged and simply dropped from the pending set. If the order
     * is gone or was replaced, the snapshot instance is checked instead.
     */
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
                        if(o != null && updatedOrders.contains(o)) {
                            if((masterOrderException == null || !o.isMaster())) {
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
                            // o may be null here, so the snapshot instance is used again.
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
        try {
            for(Enumeration ordersEnum = updatedSelectionsClone.keys();ordersEnum.hasMoreElements();) {
                CustomerOrder o = (CustomerOrder)ordersEnum.nextElement();
                String remoteId = o.getRemoteId();
                if(!tried.contains(remoteId) && (forceWorkingOrder || !orderRemoteId.equals(remoteId) || !o.isMaster())){
                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                        try {
                            o = (CustomerOrder)getOrder(remoteId);
                            // cleanOrder clears every collection for an order, so an order that an
                            // earlier step already sent fails this check and is not sent twice in
                            // one pass.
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

    /**
     * Same flow as processUpdatedSelections, driven by orders with selection deletions pending.
     * modifyOrder sends all of an order's pending changes together.
     */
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

    /**
     * Same flow, driven by orders with discount updates pending. Success clears every pending
     * collection of the order through cleanOrder.
     */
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

    /**
     * Same flow, driven by orders with discount deletions pending, the last change type in the
     * sequence.
     */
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
    
    /**
     * Drains the payment queue from the end and hands each payment back to addPayment. A payment
     * that still cannot be locked is queued again. Walking from the end keeps positions below the
     * current index valid even when addPayment appends the payment again. Java monitors are
     * reentrant, so addPayment can enter synchronized(paymentQueue) on this thread.
     */
    private synchronized void processPaymentQueue() throws Exception {

        synchronized (paymentQueue) {

            int size = paymentQueue.size();

            for (int i = size - 1; i >= 0; i--) {

                Payment payment = paymentQueue.elementAt(i);

                paymentQueue.remove(payment);

                addPayment(payment, false);

            }  
            
        } 
        
    }    
    
    /**
     * Fetches orders named in orderQueue. With more than one entry, hosts owning two or more ids
     * get a single full pull through processLater instead. Example: {A: h1, B: h1, C: h2} gives
     * one pull from h1 and a direct fetch of C. Each remaining id is fetched under its lock.
     * Unknown ids become shells mastered by that host and are added after getOrder fills them.
     * Known ones are refreshed. Failures schedule a full pull from the host.
     */
    private synchronized void processOrderQueue() throws InterruptedException {
        
        Hashtable clone = new Hashtable(orderQueue);
        Hashtable byIp = new Hashtable();
        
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
            
            // If the lock is not obtained, the entry stays in orderQueue, because it is only
            // removed inside the try, so a later pass tries again.
            if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
            
                try {
                    
                    CustomerOrder o = (CustomerOrder)getOrder(remoteId);
                    boolean newOrder = false;

                    orderQueue.remove(remoteId);

                    if(o == null) {

                        o = newOrderFromServer();
                        o.setMaster(hostAddress);

                        o.setRemoteId(remoteId);

                        newOrder = true;

                    }

                    // getOrder skips the server call for orders with local changes to push and
                    // removes an order the server reports as not found.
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
    
    /**
     * Restores this manager's pending collections from the state file through read. If that
     * throws, the file is deleted and the backup, when one exists, is restored and loading
     * retried. If restoring the backup throws, the backup is deleted.
     */
    private void loadOrderManager() {

        Log.p("************ OrderManager.loadOrderManager ************");

        lock.lock();

        try {

            Storage.restoreObject(this, "orderManager.dat");

        } catch (Exception e) {

            Storage.deleteObject("orderManager.dat");

            if (Storage.hasBackup("orderManager.dat")) {

                try {

                    Storage.restoreBackup("orderManager.dat");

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

    /**
     * Outside demo mode, under collectionsLock, copies the current state file to the backup and
     * then saves this manager. On failure, the backup is restored, an exception email is sent and
     * the full pending state is logged through log().
     */
    private void saveOrderManager() {

        Log.p("************ OrderManager.saveOrderManager ************");

        if (!Selnoto.isDemoMode()) {

            synchronized (collectionsLock) {

                try {
                    
                    Storage.backup("orderManager.dat");

                    Storage.saveObject(this, "orderManager.dat");

                } catch (Exception e) {

                    try {

                        Storage.restoreBackup("orderManager.dat");

                    } catch (Exception ex) {

                        Log.e(ex);

                    }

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
    
    /**
     * Returns the position of the first space after StoreNotOpenException's class name in the
     * message, or -1 when the name does not appear or no space follows it. Callers only test for
     * -1.
     */
    private int getPosStoreNotOpenException(Exception e) {
        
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
     * Removes an order that is neither in the managed orders nor pending in any collection. This
     * clears instances that were kept alive only by pending entries.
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
    
    /**
     * Loads every file in the orders directory whose name contains "order_". Orders from the
     * current batch, and new future orders, get listeners and are added without saving or events.
     * Orders from other batches are logged and their files deleted. Unreadable files are deleted.
     * Afterwards a change for the whole list is fired, and if any order file was seen a
     * synchronize-all broadcast is sent.
     */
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

                        synchAll = true;
                        
                        try {

                            CustomerOrder order = Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + file, false);
                            
                            // Only equality with the store batch is accepted here, while addOrder
                            // also accepts later batches and every future order.
                            if( order.getBatchId() == store.getBatchId() || (order.isFutureOrder() && order.isNew()) ) {
                                
                                addListeners(order);
                                addOrder(order, false, false, false, false);

                                int size = size();

                                // Progress is logged every 100 loaded orders.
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

                            Log.p("Failed Loading: " + file);

                            Storage.deleteObject(ordersPathPrefix + file);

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

        retrievedOrdersFromStorage = true;

        Log.p("************ getOrdersFromStorage done ************");

    }

          
    public boolean retrievedOrdersFromStorage() {
        return retrievedOrdersFromStorage;
    }    
    
    
    /**
     * Registers this manager as delete and write listener on the order and on every child. Each
     * selection, discount and payment also gets the order as delete listener.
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
     * Deletes every file in the orders directory whose name contains "order_", plus the manager
     * state file and its backup. Errors while listing are ignored, and each delete failure is
     * logged.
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
     * Deletes only files whose names contain "order_F" and returns true when at least one was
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
    
    /**
     * Restores a single order file and attaches the same listeners as addListeners. On failure,
     * the file is deleted and null is returned.
     */
    private CustomerOrder restoreOrder(String filename) {
        
        CustomerOrder o = null;

        lock.lock();

        try {
            
            o = Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + filename);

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
     * Finds a payment by remote id, first through the payment-to-order index, then by scanning
     * orders in the pending collections. Those may hold instances that are no longer in the
     * managed set.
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
     * Returns the first payment with that remote id across the enumerated orders, or null.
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
     * Checks both the pending payments and the payment queue, matching orders by remote id rather
     * than identity, so an older instance of the same order also counts.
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
     * Collects payments taken on this payment terminal or on one sharing its batch, keyed by
     * payment id. Payments without a terminal are skipped, and a later payment with the same id
     * replaces an earlier one.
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

    /**
     * Writes the print output to the log as one string.
     */
    public void log() {
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);

        print(out);
        
        Log.p(bout.toString());
        
    }     
    
    /**
     * Prints each pending collection under its own heading, with the full contents of every listed
     * order. A print failure for one order is logged and the rest continue.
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
     * false when the remote id is not managed.
     */
    public boolean isMaster(String remoteId) {
        
        boolean isMaster = false;
        CustomerOrder o = (CustomerOrder)getOrder(remoteId);
        
        if(o != null) {
            isMaster = o.isMaster();
        }
        
        return isMaster;
        
    }    

    /**
     * Order change message that also carries the sender's latestElapsed for the order.
     * checkMasterAndVersion uses it to compare versions. With no payload it asks receivers to pull
     * from the sending host.
     */
    public static class OrderChangeEvent extends EventMessage {

        protected long latestElapsed;

        @Override
		public void read(MappingFactory factory, Map map) throws Exception {
        	super.read(factory, map);
            setLatestElapsed(factory.getLong(map, "latestElapsed"));
        }
        
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
        	Map map = super.write(factory, forStorage);
        	factory.put(map, "latestElapsed", getLatestElapsed());
        	return map;
        }

        public long getLatestElapsed() {
            return latestElapsed;
        }

        public void setLatestElapsed(long latestElapsed) {
            this.latestElapsed = latestElapsed;
        }
    }

    /**
     * Routes incoming messages. A ConnectEvent from another known terminal updates its network
     * name and schedules a pull from it. An OrderChangeEvent without payload schedules a pull from
     * the sender. One carrying an order is merged on the executor. A store status change runs
     * batchIdChange on the executor. Other messages are ignored.
     */
    @Override
	public void fireEvent(EventMessage event) {
        if (event instanceof  ConnectEvent) {
            Terminal terminal = store.getTerminal(event.getSourceId());
            // Connect messages from this terminal, and from unknown terminals, are ignored.
            if (terminal != null && terminal.getId() != Manager.getTerminal().getId()) {
            	String networkName = ((ConnectEvent)event).getSourceHostAddress();
                terminal.setNetworkName(networkName);
                if (isDebug()) {
                    Log.p("***** OrderManager.fireEvent ConnectEvent: processLater (" + terminal.getNetworkName() + ") *****");
                }
                processLater(terminal.getNetworkName());
            }
        } else if (event instanceof OrderChangeEvent) {
        	if (event.getMappable() == null) {
	            if (isDebug()) {
	                Log.p("***** OrderManager.fireEvent OrderChangeEvent: processLater (" + event.getHostAddress() + ") *****");
	            }
	            processLater(event.getHostAddress());
        	} else if (event.getMappable() instanceof com.selnoto.CustomerOrder) {
        		processCustomerOrderDetailChangeLater((OrderChangeEvent)event);
        	}
        } else if (event instanceof StoreManager.StoreChangeEvent) {
            if (((StoreManager.StoreChangeEvent)event).getMappable() instanceof StoreManager.StoreStatusChange) {
                processStoreStatusChangeLater((StoreManager.StoreStatusChange)((StoreManager.StoreChangeEvent)event).getMappable());
            }
        } else if (event instanceof ResponseEventMessage) {
        }
    }
    
    /**
     * Copies ids assigned elsewhere from source onto parts of order that are still new, matched by
     * remote id, and returns true if any id was set. Only source's active selections are
     * considered. Example: a new order with id -1 and a source with id 42 gives the order id 42
     * and returns true.
     */
    public static boolean populateIds(CustomerOrder order, CustomerOrder source) {
        boolean populatedId = false;
        
        long orderId = source.getId();
        if (order.isNew() && orderId != -1) {
            order.setId(orderId);
            populatedId = true;
        }

        for (com.selnoto.MainSelection sourceSelection : source.getActiveSelections()) {
            if (!sourceSelection.isNew()) {
                com.selnoto.MainSelection selection = (com.selnoto.MainSelection)order.getSelection(sourceSelection.getRemoteId());
                if (selection != null && selection.isNew() && selection instanceof SettableId) {
                    ((SettableId)selection).setId(sourceSelection.getId());
                    populatedId = true;
                }
            }
        }
        for (com.selnoto.Payment sourcePayment : source.getPayments()) {
            if (!sourcePayment.isNew()) {
                Payment payment = (Payment)order.getPayment(sourcePayment.getRemoteId());
                if (payment != null && payment.isNew()) {
                    payment.setId(sourcePayment.getId());
                    populatedId = true;
                }
            }
        }
        return populatedId;
    }

    /**
     * Merges an incoming order on the executor under its write lock. If the local order exists and
     * checkMasterAndVersion says no sync, only ids are copied. Otherwise a missing order becomes a
     * shell. When the local order has nothing to push, payments are checked and details pulled, or
     * at least ids copied. New shells are then added. Failures schedule a full pull from the
     * sender. The event's order is always released.
     */
    private void processCustomerOrderDetailChangeLater(final OrderChangeEvent event) {
        execute(new Runnable()  {
            @Override
            public void run() {
                CustomerOrder eventOrder = (CustomerOrder)event.getMappable();
                try {
                    String remoteId = eventOrder.getRemoteId();
                    String hostAddress = event.getHostAddress();
                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + ") RemoteId: " + remoteId);
                    if (isDebug()) {
                        Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + "): " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(event));
                    }
                    orderSafe.lockWriteLock(remoteId);
                    try {
                        CustomerOrder originalOrder = (CustomerOrder)getOrder(remoteId);
                        String master = eventOrder.getMaster();
                        String version = eventOrder.getVersion();
                        long latestElapsed = event.getLatestElapsed();
                        Date dateUpdated = eventOrder.getDateUpdated();
                        if (originalOrder != null && !checkMasterAndVersion(originalOrder, master, version, latestElapsed, dateUpdated)) {
                            if (originalOrder != null && populateIds(originalOrder, eventOrder)) {
                                Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + ") PopulatedIds RemoteId: " + remoteId);
                                saveOrder(originalOrder);
                                fireEvent(originalOrder);
                                fireChange(originalOrder, false);
                            }
                        } else {
                            CustomerOrder order = originalOrder;
                            boolean newOrder = false;
                            if (order == null) {
                                order = newOrderFromServer();
                                order.setMaster(master);
                                order.setRemoteId(remoteId);
                                newOrder = true;
                                Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + ") NewOrder RemoteId: " + remoteId);
                            }
                            
                            // The same guard as getOrder(CustomerOrder): a new master order, a
                            // master with new payments or an order pending as updated is not
                            // overwritten.
                            if ((!order.isNew() || !order.isMaster()) && (!order.containsNewPayments() || !order.isMaster()) && !isUpdated(order)) {
                                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                                OrderClient orderClient = new OrderClient();
                                // && short-circuits: when checkPayments finds local payments
                                // missing from the event, getOrderDetails is skipped and only
                                // populateIds runs.
                                if ((checkPayments(store, order, eventOrder) && orderClient.getOrderDetails(factory, OrderManager.this, store, order, eventOrder, null)) || populateIds(order, eventOrder)) {
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + ") StoreOrder RemoteId: " + remoteId);
                                    saveOrder(order);
                                    fireEvent(order);
                                    fireChange(order, false);
                                }
                            }
                            if (newOrder) {
                                Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + ") AddOrder RemoteId: " + remoteId);
                                addOrder(order, false, false);
                            } else {
                                fireChange(order, false);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                        processLater(hostAddress);
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                } finally {
                    eventOrder.release();
                }
            }
        }, "processCustomerOrderDetailChangeLater");
    }
    
    /**
     * Applies the new batch id on the executor rather than on the thread that delivered the
     * message.
     */
    private void processStoreStatusChangeLater(final StoreManager.StoreStatusChange status) {
        execute(new Runnable()  {
            @Override
            public void run() {
                batchIdChange(status.getBatchId());
            }
        }, "processStoreStatusChangeLater (OrderManager)");
        
    }
    
    /*
     * Sends an order change event without an order, asking the other terminals to synchronize everything.
     */
    public void fireSynchronizeAllEvent() {
        // Failures are only logged here.
        try {
            Manager.sendMessage(generateOrderChangeEvent(Manager.getTerminal().getNetworkName()));
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    public void fireEvent(CustomerOrder order) {
        fireEvent(order, false);
    }
    
    /**
     * An order with an empty master is claimed for this terminal. The change is broadcast only
     * when this terminal is master or force is set. StoreManager is told about pending store
     * changes. If anything throws, a synchronize-all broadcast is sent instead.
     */
    public void fireEvent(CustomerOrder order, boolean force) {
        try {
            if (order.getMaster().length() == 0) {
                order.setMaster(Manager.getTerminal().getNetworkName());
            }
            if (force || order.getMaster().equals(Manager.getTerminal().getNetworkName())) {
                if (isDebug()) {
                    Log.p("***** CustomerOrderChangeEvent (" + order.getName() + ", " + order.getRemoteId() + ", " + order.getMaster() + ", " + order.getLatestElapsed() + ", " + order.getDateUpdated() + ", force: " + force + ") *****");
                }
                Manager.sendMessage(generateOrderChangeEvent(order));
            }
            if (store.hasStoreChangesPending() && storeManager != null) {
                if (isDebug()) {
                    Log.p("***** StoreChangeEvent (STORE_CHANGE_NOTIFY_PENDING) *****");
                }
                storeManager.notifyPendingChange(order.getDateUpdated());
            }
        } catch (Exception e) {
            Log.e(e);
            // if we failed trying to fire a CustomerOrderDetailChangeEvent we need to fire synchronizeAll
            try {
                fireSynchronizeAllEvent();
            } catch (Exception ex) {
                Log.e(ex);
                // we failed to send a synchronizeAllEvent, remember that it is still pending
                synchronized (this) {
                    fireSynchronizeAllEventPending = true;
                }
            }
        }
    }  
    
    /**
     * Records the failure for this pass. Master orders get no further handling. For others, a
     * WrongMasterException carrying a host adopts that host as master, bumps the version and
     * rewrites the order. Other failures add to the counter. When it reaches
     * MAX_TRIES_BEFORE_MASTER_CHANGE and the local address is valid, an order that
     * PrinterManager.isHold reports as not held is taken over at once, while a held order is taken
     * over only after its master terminal is checked.
     */
    private void processFailure(CustomerOrder order, Exception exception) {
        tried.addElement(order.getRemoteId());
        if (!order.isMaster()) {
            if (exception instanceof WrongMasterException && exception.getMessage() != null) {
                String newMaster = exception.getMessage();
                try {
                    if (isDebug()) {
                        Log.p("***** MASTER CHANGED (WrongMasterException) from " + order.getMaster() + " to " + newMaster + " (" + order.getName() + ", " + order.getRemoteId() + ") *****");
                    }
                    order.setMaster(newMaster);
                    order.setVersion(Manager.getTerminal());
                    order.setWasMaster(true);
                    touchOrder(order);
                } catch (Exception e) {
                    Log.e(e);
                }
                failureQueue.remove(order.getRemoteId());
            } else {
                // The counter starts at 2 on the first failure (null becomes 1, then 1 is added),
                // so the takeover check at MAX_TRIES_BEFORE_MASTER_CHANGE (5) is reached on the
                // fourth consecutive failure.
                Integer tries = failureQueue.get(order.getRemoteId());
                if (tries == null) {
                    tries = 1;
                }
                tries = tries + 1;
                failureQueue.put(order.getRemoteId(), tries);
                // Once the threshold is reached the counter is cleared, whether or not a takeover
                // happened.
                if (tries >= MAX_TRIES_BEFORE_MASTER_CHANGE) {
                    try {
                        InetAddress localAddress = InetAddress.getLocalHost();
                        if (Utils.isValidIP(localAddress.getHostAddress())) {
                            boolean setMaster = false;
                            if (PrinterManager.isHold(store, Manager.getTerminal(), order.getRemoteId(), true, true)) {
                                long masterLastEventTime = 0;
                                if (DateUtils.getElapsed(masterLastEventTime) > (Manager.getDynamicMasterSlave().getHeartBeatInterval() * 2.5)) {
                                    try {
                                        Terminal terminal = StoreManager.getTerminal(store, order.getMaster());
                                        if (terminal == null) {
                                            setMaster = true;
                                        } else if (!Manager.isReachable(terminal.getNetworkName(), 5000)) {
                                            setMaster = true;
                                        }
                                    } catch (Exception e) {
                                        // a failed lookup is treated like an unreachable master
                                        setMaster = true;
                                    }
                                }
                            } else {
                                setMaster = true;
                            }
                            
                            if (setMaster) {
                                if (isDebug()) {
                                    Log.p("***** MASTER CHANGED (processFailure) from " + order.getMaster() + " to " + localAddress.getHostAddress() + " (" + order.getName() + ", " + order.getRemoteId() + ") *****");
                                }
                                order.setMaster(localAddress.getHostAddress());
                                order.setVersion(Manager.getTerminal());
                                order.setWasMaster(true);
                                touchOrder(order);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                    failureQueue.remove(order.getRemoteId());
                }
            }
        }
    }
    
    private void isHttpsHostnameWrong(Exception e) {
        if (e.getMessage() != null) {
            if (e.getMessage().contains("HTTPS hostname wrong")) {
                long now = new Date().getTime();
                if (lastHttpsHostnameWrong < now - 300000) {
                    lastHttpsHostnameWrong = now;

                }
            }
        }
    }
    
    /*
     * Schedules processing of the updates from the specified host.
     */
    public void processLater(String hostAddress) {
        // Queues a pull from that host. The executor's workerRun performs it.
        taskExecutor.processLater(hostAddress);
    }
        
    public void processLater() {
        processLater(false);
    }
    
    public void processLater(boolean force) {
        processLater(1, force);
    }

    /**
     * Runs count passes on the task executor, and logs rather than rethrows any failure.
     */
    public void processLater(final int count, final boolean force) {
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    process(count, force);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        });
    }
    
    /**
     * Change notification for the order list. The event source is never null: "" is used when
     * remoteId is null, while getRemoteId returns the raw value, where null means the whole list
     * changed.
     */
    public static class OrderManagerChangeEvent extends EventObject {
        private String remoteId = null;
        private boolean insideOrder = false;
        
        public OrderManagerChangeEvent(String remoteId, boolean insideOrder) {
            super(remoteId == null ? "" : remoteId);
            this.remoteId = remoteId;
            this.insideOrder = insideOrder;
        }
        
        public String getRemoteId() {
            return remoteId;
        }
        
        public boolean isInsideOrder() {
            return insideOrder;
        }
    }    

    /**
     * A listener is registered at most once.
     */
    public void addChangeListener(OrderManagerChangeListener listener) {
        synchronized(changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.addElement(listener);
            }
        }
    }

    public boolean removeChangeListener(OrderManagerChangeListener listener) {
        synchronized(changeListeners) {
            return changeListeners.remove(listener);
        }
    }

    /**
     * Updates the lookup indexes before notifying listeners. With an order, only its remote-id and
     * payment entries are refreshed. With null, every managed order is re-fetched under its read
     * lock and indexed, all under collectionsLock.
     */
    private void fireChange(CustomerOrder order, boolean insideOrder) {
        if (order != null) {
        	ordersByRemoteId.put(order.getRemoteId(), order);
        	for (com.selnoto.Payment p : order.getPayments()) {
        		orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), order.getRemoteId());
        	}
        } else {
        	synchronized(collectionsLock) {
                Enumeration e = getOrders();
                while (e.hasMoreElements()) {
                	CustomerOrder o = (CustomerOrder)e.nextElement();
                    orderSafe.lockReadLock(o.getRemoteId());
                    try {
		            o = (CustomerOrder)getOrder(o.getRemoteId());
		        	ordersByRemoteId.put(o.getRemoteId(), o);
		        	for (com.selnoto.Payment p : o.getPayments()) {
		        		orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), o.getRemoteId());
		        	}
                    } finally {
    	                orderSafe.unlockReadLock(o.getRemoteId());
    	            }
                }
        	}
        }
        fireChange(order == null ? null : order.getRemoteId(), insideOrder);
    }
    
    /**
     * Listeners are called on the caller's thread, in registration order.
     */
    public void fireChange(String remoteId, boolean insideOrder) {
        for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
            ((OrderManagerChangeListener) e.nextElement()).fireChange(
                    new OrderManagerChangeEvent(remoteId, insideOrder));
        }
    }

    /**
     * Moves every selection and discount of source into dest as clones. New remote ids are
     * generated, and the old ones are kept as reference numbers. Percentage selections are
     * skipped, and so is a tax adjustment when dest already has one. Auth requests, printer
     * announcer status and rules follow each selection. Both orders get log entries. Source is
     * renamed "<source> -> <dest>", for example "T5 -> T3", closed and announced. Both are written
     * through writeOrder. Missing, closed or future orders, or a source with payments, throw a
     * plain Exception.
     */
    public CustomerOrder mergeOrders(User user, Terminal terminal, User forcedBy, String destRemoteId, String sourceRemoteId) throws Exception {
        CustomerOrder destOrder = null;

        // dest is locked before source. Two merges in opposite directions would take the two locks
        // in opposite order.
        orderSafe.lockWriteLock(destRemoteId);

        try {
            orderSafe.lockWriteLock(sourceRemoteId);

            try {
                OrderBackupManager destBackup = new OrderBackupManager();
                OrderBackupManager sourceBackup = new OrderBackupManager();

                try {
                    destOrder = (CustomerOrder) getOrder(destRemoteId);
                    CustomerOrder sourceOrder = (CustomerOrder) getOrder(sourceRemoteId);
                    if (destOrder == null || sourceOrder == null || destOrder.isClosed() || destOrder.isFutureOrder() || sourceOrder.isClosed() ||
                            sourceOrder.isFutureOrder() || sourceOrder.hasPayments()) {
                        throw new Exception();
                    }

                    Vector selections = new Vector();
                    Vector<com.selnoto.CustomerOrderDiscount> discounts = new Vector<com.selnoto.CustomerOrderDiscount>();
                    Hashtable authRequests = new Hashtable();
                    TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<AnnouncerStatus>();

                    // Read before cloning, so the original dest decides whether source's tax
                    // adjustment is skipped.
                    boolean hasTaxAdjustment = destOrder.hasTaxAdjustmentSelection();

                    destOrder = cloneOrder(destOrder);
                    sourceOrder = cloneOrder(sourceOrder);

                    // Backups are taken of the unmodified clones, so writeOrder's comparison sees
                    // every change made below.
                    destBackup.setOrder(destOrder);
                    sourceBackup.setOrder(sourceOrder);

                    destOrder.setSeats(destOrder.getSeats() + sourceOrder.getSeats());

                    @SuppressWarnings("rawtypes")
                    Enumeration a = store.getAuthRequests("ORDER_REMOTE_ID", sourceOrder.getRemoteId());
                    while (a.hasMoreElements()) {
                        AuthRequest authRequest = (AuthRequest) a.nextElement();
                        String selectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");
                        if (selectionRemoteId != null) {
                            authRequests.put(selectionRemoteId, authRequest);
                        }
                    }

                    for (com.selnoto.MainSelection s : sourceOrder.getSelections()) {
                        selections.addElement(s);
                    }

                    @SuppressWarnings("rawtypes")
                    Enumeration s = selections.elements();
                    while (s.hasMoreElements()) {
                        com.selnoto.MainSelection selection = (com.selnoto.MainSelection) s.nextElement();
                        if (selection instanceof TaxAdjustmentSelection && hasTaxAdjustment) {
                            continue;
                        }
                        if (selection instanceof PercentageSelection) {
                            continue;
                        }

                        // Clones get new ids, and the source remote ids move into reference
                        // numbers, so the clones stay traceable to the source.
                        com.selnoto.MainSelection clone = cloneSelection(destOrder, selection, false, true);
                        AuthRequest authRequest = (AuthRequest) authRequests.get(selection.getRemoteId());
                        // An auth request tied to the moved selection is pointed at the clone,
                        // broadcast and saved.
                        if (authRequest != null) {
                            authRequest.addParam("ORDER_REMOTE_ID", destOrder.getRemoteId());
                            authRequest.addParam("SELECTION_REMOTE_ID", clone.getRemoteId());
                            storeManager.fireEvent(authRequest);
                            Manager.getStoreManager().saveStoreLater(authRequest);
                        }
                        for (Announcer announcer : store.getAnnouncers()) {
                            if (announcer instanceof Printer) {
                                if (!announcer.isDisabled()) {
                                    announcerStatus.addAll(clone.copyReferencedAnnouncerStatus(store, announcer));
                                }
                            }
                        }
                        @SuppressWarnings("rawtypes")
                        Enumeration e = sourceOrder.getRules(selection).elements();
                        while (e.hasMoreElements()) {
                            Rule rule = (Rule) e.nextElement();
                            destOrder.add(rule.cloneRule(), clone);
                            sourceOrder.remove(rule, selection);
                        }
                        sourceOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, sourceOrder.getId(),
                                terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.MERGE_INTO_ORDER,
                                selection.getQuantity(), 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), destOrder.getName()));
                        sourceOrder.remove(selection);
                        selection.release();
                        destOrder.add(clone);
                        destOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, sourceOrder.getId(),
                                terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), OrderActivityLog.MERGE_ORDER, 0,
                                clone.getQuantity(), 0, clone.getCharge(), clone.getNameIncludingMultiplierAndPrefix(), sourceOrder.getName()));
                    }

                    addAnnouncerStatus(announcerStatus, true);

                    for (com.selnoto.CustomerOrderDiscount discount : sourceOrder.getDiscounts()) {
                        discounts.addElement(discount);
                    }

                    for (com.selnoto.CustomerOrderDiscount d : discounts) {
                        CustomerOrderDiscount discount = (CustomerOrderDiscount) d;

                        CustomerOrderDiscount clone = cloneDiscount(destOrder, discount, false);

                        sourceOrder.remove(discount);
                        destOrder.add(clone);
                    }
                    sourceOrder.setName(sourceOrder.getName() + " -> " + destOrder.getName());
                    sourceOrder.close();
                    AlertManager.sendOrderClosed(store, sourceOrder);

                    Manager.fireActivity(new ActivityEvent(ActivityEvent.CLOSE_ORDER, sourceOrder));

                    // Written through writeOrder, which replaces each managed instance, saves
                    // files and fires events.
                    destOrder = writeOrder(destOrder, destBackup, user, true, false);
                    sourceOrder = writeOrder(sourceOrder, sourceBackup, user, true, false);
                } finally {
                    destBackup.release();
                    sourceBackup.release();
                }
            } finally {
                orderSafe.unlockWriteLock(sourceRemoteId);
            }
        } finally {
            orderSafe.unlockWriteLock(destRemoteId);
        }
        return destOrder;
    }

    /**
     * Hands each status to its printer or kitchen display without firing per item, then fires one
     * store event for the whole set when asked and not empty.
     */
    public void addAnnouncerStatus(TreeSet<AnnouncerStatus> announcerStatus, boolean fireEvent) {
        @SuppressWarnings("rawtypes")
        Iterator i = announcerStatus.iterator();
        while (i.hasNext()) {
            AnnouncerStatus as = (AnnouncerStatus) i.next();
            if (as.getAnnouncer() instanceof Printer) {
                ((Printer) as.getAnnouncer()).add(as, false);
            } else if (as.getAnnouncer() instanceof KitchenDisplay) {
                ((KitchenDisplay) as.getAnnouncer()).add(as, false, false);
            }
        }
        if (fireEvent && ! announcerStatus.isEmpty()) {
            Manager.getStoreManager().fireEvent(announcerStatus);
        }
    }

    public void touchOrder(String remoteId) throws Exception {
        orderSafe.lockWriteLock(remoteId);

        try {
            CustomerOrder o = (CustomerOrder) getOrder(remoteId);
            if (o != null) {
                touchOrder(o);
            }
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }
    }

    public void touchOrder(CustomerOrder order) throws Exception {
        touchOrder(order, true);
    }

    /**
     * Rewrites the order and every selection, discount and payment through their serializers, then
     * saves the order file and, when asked, the manager state.
     */
    public void touchOrder(CustomerOrder order, boolean saveOrderManager) throws Exception {
        order.getSerializer(Factory.getInstance()).write();
        for (com.selnoto.MainSelection selection : order.getSelections()) {
            selection.getSerializer(Factory.getInstance()).write();
        }
        for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
            discount.getSerializer(Factory.getInstance()).write();
        }
        for (com.selnoto.Payment payment : order.getPayments()) {
            payment.getSerializer(Factory.getInstance()).write();
        }
        saveOrder(order);
        if (saveOrderManager) {
            saveOrderManager();
        }
    }

    /**
     * Claims every managed order as master and rewrites it under its lock. The try surrounds the
     * whole loop, so an exception logged there also ends it.
     */
    @SuppressWarnings("rawtypes")
    public void touchOrders() {
        try {
            Enumeration ordersEnum = getOrders();
            while (ordersEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder) ordersEnum.nextElement();
                String remoteId = o.getRemoteId();
                orderSafe.lockWriteLock(remoteId);

                try {
                    o = (CustomerOrder) getOrder(remoteId);
                    if (o != null) {
                        o.setMaster();
                        o.setWasMaster(true);
                        touchOrder(o);
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Claims and rewrites every new order, runs one pass, and returns false with a
     * TERMINAL_HAS_UPDATES_PENDING message in status when new orders still remain.
     */
    @SuppressWarnings("rawtypes")
    public boolean forceProcessNewOrders(Status status) throws Exception, MalformedURLException, IOException {
        Enumeration ordersEnum = getOrders();
        while (ordersEnum.hasMoreElements()) {
            CustomerOrder o = (CustomerOrder) ordersEnum.nextElement();
            String remoteId = o.getRemoteId();
            orderSafe.lockWriteLock(remoteId);

            try {
                o = (CustomerOrder) getOrder(remoteId);
                if (o != null && o.isNew()) {
                    o.setMaster();
                    o.setWasMaster(true);
                    touchOrder(o);
                }
            } finally {
                orderSafe.unlockWriteLock(remoteId);
            }
        }
        process();
        boolean containsNewOrders = containsNewOrders();
        if (containsNewOrders) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String[] params = new String[]{Manager.getTerminal().getNameAndArea()};
            String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
            status.setError(true);
            status.setMessage(message);
        }
        return !containsNewOrders;
    }

    /**
     * Applies a new batch. Under the lock covering all orders, non-future orders from older
     * batches are removed, with a notice email for those still new, and each one's lock entry is
     * removed. It also checks whether any remaining order's remote id ends with this terminal's
     * number string. When there are no orders, or none such, and no working order, the remote-id
     * sequence is reset.
     */
    @SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
    public void batchIdChange(long batchId) {
        Log.p("batchIdChange");
        boolean fireChange = false;
        boolean remoteIdContainsTerminalNumber = false;
        orderSafe.lock();
        Log.p("writeLocked all orders");
        try {
            Vector ordersClone = new Vector(orders);
            int size = ordersClone.size();
            for (int i = size - 1; i >= 0; i--) {
                CustomerOrder o = (CustomerOrder) ordersClone.elementAt(i);
                String remoteId = o.getRemoteId();
                if (! o.isFutureOrder()) {
                    if (o.getBatchId() < batchId) {
                        // Debug Email
                        if (o.isNew()) {
                            Log.p("NEW ORDER: " + o.getRemoteId());
                            try {
                                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                PrintStream out = new PrintStream(bout);
                                o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                                Log.p(bout.toString());
                                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                                        Manager.getStore().getName() + ": " + "NEW ORDER AT CLOSING - " + (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "");
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        try {
                            Log.p("remove order: " + o.getRemoteId());
                            removeOrder(o);
                            fireChange = true;
                        } finally {
                            Log.p("remove writeLock");
                            orderSafe.remove(remoteId).unlockWriteLock();
                            Log.p("removed writeLock");
                        }
                    } else {
                        if (! remoteIdContainsTerminalNumber) {
                            // generateOrderRemoteId appends this terminal's number string, so a
                            // match means an order from this terminal's sequence survives the
                            // batch change.
                            remoteIdContainsTerminalNumber = o.getRemoteId().endsWith(Manager.getTerminal().getNumberString());
                        }
                    }
                }
            }
        } finally {
            Log.p("unlock all orders");
            orderSafe.unlock();
            Log.p("unlocked all orders");
        }
        Log.p("lock order");
        orderLock.lock();
        try {
            Log.p("locked order");
            if ((orders.isEmpty() || ! remoteIdContainsTerminalNumber) && getOrder() == null) {
                Log.p("before resetOrderRemoteId");
                resetOrderRemoteId();
                Log.p("after resetOrderRemoteId");
            }
        } finally {
            Log.p("unlock order");
            orderLock.unlock();
            Log.p("unlocked order");
        }
        if (fireChange) {
            fireChange((CustomerOrder) null, false);
        }
    }

    /**
     * Sends inventory corrections for ordered quantities. A changed selection is sent the negative
     * difference between current and backed-up quantity times multiplier, each multiplied by 100.
     * Example: current 3 and backup 1, multiplier 1, give -(300 - 100) = -200. A selection with no
     * backup and quantity 2 gives -200. Deleted selections are sent their backed-up amount as a
     * positive value. Changed selections of one special type are also cancelled.
     */
    private static void undoOrderedSelections(Store store, CustomerOrder order) {
        for (com.selnoto.MainSelection sel : order.getSelections()) {
            if (Manager.getOrderBackupManager().isUpdated(sel, false, false, false, true, false, false, false, false, false)) {
                com.selnoto.MainSelection origMainSel = (com.selnoto.MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                int amount;
                if (origMainSel == null) {
                    amount = -(int) Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation());
                } else {
                    amount = -((int) Math.round(100.0 * (sel.getQuantity() * sel.getMultiplierForCalculation())) - (int) Math.round(100.0 * (origMainSel.getQuantity() * origMainSel.getMultiplierForCalculation())));
                }
                if (amount != 0) {
                    OrderRest.order(sel, amount);
                }
                if (sel instanceof SacoaSelection) {
                    ((SacoaSelection) sel).cancel(store, Manager.getUser());
                }
            }
        }
        @SuppressWarnings("rawtypes")
        Enumeration s = Manager.getOrderBackupManager().getDeletedMainSelections(order);
        while (s.hasMoreElements()) {
            Selection sel = (Selection) s.nextElement();
            sel = Manager.getOrderBackupManager().getBackupOrderSelection(sel);
            if (sel != null) {
                OrderRest.order(sel, (int) Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
            }
            if (sel instanceof SacoaSelection) {
            }
        }
    }

    /**
     * Replaces the working order with the managed order's current version, then re-applies the
     * changes made on the screen. A selection or discount changed locally is re-applied unless the
     * stored one was also changed. Rules are merged. Returns a new backup manager for the new
     * working order, or an empty one when there is no working order.
     */
    public OrderBackupManager mergeOrderChange(OrderBackupManager orderBackupManager, User forcedBy, Status status) {
        OrderBackupManager newOrderBackupManager = new OrderBackupManager();
        CustomerOrder setOrder = null;

        // Checked again after orderLock is taken, because another thread may clear the working
        // order in between.
        if (order != null) {
            orderLock.lock();
            try {
                if (order != null) {
                    orderSafe.lockWriteLock(order.getRemoteId());
                    try {
                        // Ordered quantities are undone before switching, while the backup still
                        // describes the old working order.
                        undoOrderedSelections(store, order);
                        CustomerOrder current = (CustomerOrder) getOrder(order.getRemoteId());

                        CustomerOrder guiOrder = order;
                        // setOrder clones current. Because the new order is not null, no
                        // processing pass is triggered.
                        setOrder(current);
                        newOrderBackupManager.setOrder(order);

                        for (com.selnoto.MainSelection guiSelection : guiOrder.getSelections()) {
                            com.selnoto.MainSelection currentSelection = current == null ? null : (com.selnoto.MainSelection) current.getSelection(guiSelection.getRemoteId());

                            // Re-apply a locally changed selection unless the stored one was changed as well
                            if (orderBackupManager.isUpdated(guiSelection, true, true, true, true, true, true, true, true, true)) {
                                if (currentSelection == null || ! orderBackupManager.isUpdated(currentSelection, true, true, true, true, true, true, true, true, true)) {
                                    com.selnoto.MainSelection selection = (com.selnoto.MainSelection) order.getSelection(guiSelection.getRemoteId());
                                    com.selnoto.MainSelection clone = cloneSelection(order, guiSelection, true);
                                    if (selection != null) {
                                        OrderRest.removeSelection(order, selection, forcedBy, "");
                                    }
                                    OrderRest.addSelection(store, order, clone, status);
                                }
                            }
                        }

                        for (com.selnoto.CustomerOrderDiscount g : guiOrder.getDiscounts()) {
                            CustomerOrderDiscount guiDiscount = (CustomerOrderDiscount) g;
                            CustomerOrderDiscount currentDiscount = current == null ? null : (CustomerOrderDiscount) current.getDiscount(guiDiscount.getRemoteId());
                            if (orderBackupManager.isUpdated(guiDiscount)) {
                                if (currentDiscount == null || ! orderBackupManager.isUpdated(currentDiscount)) {
                                    CustomerOrderDiscount discount = (CustomerOrderDiscount) order.getDiscount(guiDiscount.getRemoteId());
                                    CustomerOrderDiscount clone = cloneDiscount(order, guiDiscount, true);
                                    if (discount != null) {
                                        Selnoto.removeDiscount(order, discount);
                                    }
                                    Selnoto.addDiscount(order, clone);
                                }
                            }
                        }

                        for (Rule r : guiOrder.getRules()) {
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
                        guiOrder.release();
                    } finally {
                        orderSafe.unlockWriteLock(order.getRemoteId());
                    }
                }
            } finally {
                orderLock.unlock();
            }
        }
        return newOrderBackupManager;
    }

    public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder order) {
        return splitOrderBySeats(null, order);
    }

    /**
     * Splits an order into one new order per seat, keyed and sorted by seat. Each one gets a new
     * remote id, the rules, the tax-adjustment selection and a name "<name>-<SEAT text>: <seat>".
     * It has 1 seat for dine-in and 0 otherwise, no logs, and is mastered here. Selections other
     * than percentage ones are cloned with new ids, and a reference number is kept when origOrder
     * holds them. Donation rules are then re-evaluated and the percentage default applied.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder origOrder, CustomerOrder order) {
        Log.p("********** START splitOrderBySeats **********");
        TreeMap<Integer, CustomerOrder> result = new TreeMap<Integer, CustomerOrder>();
        if (order != null) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            boolean gratuity = order.getGratuitySuggested() != 0L;
            for (com.selnoto.MainSelection selection : order.getSelections()) {
                if (! (selection instanceof PercentageSelection)) {
                    Integer seat = selection.getSeat();
                    CustomerOrder o = result.get(seat);
                    if (o == null) {
                        o = cloneOrder(order, false, false, false, false, true);
                        o.setName(order.getName() + "-" + resource.getString("SEAT") + ": " + seat);
                        Log.p("Order: " + o.getName() + " (RemoteID: " + o.getRemoteId() + ")"); 
                        o.setTerminal(Manager.getTerminal());
                        o.setSeats(o.getType() == CustomerOrder.TYPE_DINE_IN ? 1 : 0);
                        o.activityLogs.clear();
                        // When the source suggests gratuity, each seat order's minimum-seat
                        // requirement is zeroed.
                        if (gratuity) {
                            o.setGratuityMinSeats(0);
                        }
                        o.setMaster();
                        result.put(seat, o);
                    }
                    com.selnoto.MainSelection clone = cloneSelection(o, selection, false, origOrder != null && origOrder.getSelection(selection.getRemoteId()) != null);
                    Enumeration e = order.getRules(selection).elements();
                    while (e.hasMoreElements()) {
                        Rule rule = (Rule) e.nextElement();
                        o.add(rule.cloneRule(), clone);
                    }
                    o.add(clone);
                }
            }
            for (CustomerOrder o : result.values()) {
                for (Rule rule : o.getRules(Donation.class.getName())) {
                    Donation donation = (Donation) rule;
                    donation.isSendable(store, o, new Status());
                }
                RuleManager.applyPercentageDefaultItem(store, o);
            }
        }
        Log.p("********** END splitOrderBySeats **********");
        return result;
    }

    public void getOrdersByRemoteId(String url) throws Exception {
        getOrdersByRemoteId(url, true);
    }

    public void getOrdersByRemoteId(String url, boolean fireEvent) throws Exception {
        if (! Selnoto.isDemoMode()) {
            OrderClient orderClient = new OrderClient();
            orderClient.getOrdersByRemoteId(url, store, CustomerOrderRest.ORDERS_BY_REMOTE_ID_REGULAR_ORDERS, fireEvent);
        }
    }

    public void getNewOrdersByRemoteId(String url, boolean fireEvent) throws Exception {
        if (! Selnoto.isDemoMode()) {
            OrderClient orderClient = new OrderClient();
            orderClient.getNewOrdersByRemoteId(url, store, CustomerOrderRest.ORDERS_BY_REMOTE_ID_REGULAR_ORDERS, fireEvent);
        }
    }

    /**
     * Fetches in pages of 250, starting at the number of orders already held.
     */
    public void getOrdersByOffset(String url, boolean fireEvent) throws Exception {
        if(!Selnoto.isDemoMode()) {
            OrderClient orderClient = new OrderClient();
            orderClient.getOrdersByOffset(url, store, size(), 250, fireEvent);
        }
    }

    public void getOnlineOrdersByRemoteId() throws Exception  {
        getOnlineOrdersByRemoteId(OrderClient.getServerUrl(store));
    }

    public void getOnlineOrdersByRemoteId(String url) throws Exception  {
        if(!Selnoto.isDemoMode()) {
            OrderClient orderClient = new OrderClient();
            orderClient.getOrdersByRemoteId(url, store, CustomerOrderRest.ORDERS_BY_REMOTE_ID_ONLINE_ORDERS);
        }
    }

    /**
     * ALL_ORDERS grants every order, ALL_AREA_ORDERS the orders of the given area, and otherwise
     * only the user's own orders. A null result becomes an empty enumeration.
     */
    public Enumeration getOrdersByPermission(User user, Area area) {
        Enumeration o;
        if (user.isGranted("ALL_ORDERS")) {
            o = getOrders();
        } else if(area != null && user.isGranted("ALL_AREA_ORDERS")) {
            o = getOrders(user, area);
        } else {
            o = getOrders(user);
        }
        if (o == null) {
            o = new Vector<CustomerOrder>().elements();
        }
        return o;
    }

    /**
     * The owner is always allowed. For an order in the caller's area, either permission in the
     * list is checked through the request message, and otherwise ALL_ORDERS is required.
     */
    public boolean canHandleOrder(UIRequestEventMessage requestEventMessage, User user, Area area, CustomerOrder order, Status status) throws Exception {
        boolean allowed = false;
        if (order.getOwner() != null && order.getOwner().equals(user)) {
            allowed = true;
        } else if (area != null && order.getArea() != null && order.getArea().getId() == area.getId()) {
            Vector permissions = new Vector();
            permissions.addElement("ALL_ORDERS");
            permissions.addElement("ALL_AREA_ORDERS");
            if(requestEventMessage.isGranted(store, permissions, status)) {
                allowed = true;
            }
        } else if(requestEventMessage.isGranted(store, "ALL_ORDERS", status)) {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Open, non-future orders at exactly this location, copied into a new vector under
     * collectionsLock.
     */
    public Vector<CustomerOrder> getOpenOrders(AreaLocation location) {
        Vector<CustomerOrder> result;
        synchronized (collectionsLock) {
            result = new Vector<CustomerOrder>();
            CustomerOrder o;
            for (Enumeration e = orders.elements(); e.hasMoreElements(); ) {
                o = (CustomerOrder)e.nextElement();
                if (!o.isClosed() && o.getAreaLocation() != null && o.getAreaLocation().equals(location) && !o.isFutureOrder()) {
                    result.addElement(o);
                }
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getOpenOrders(String name) {
        Vector<CustomerOrder> result;
        synchronized (collectionsLock) {
            result = new Vector<CustomerOrder>();
            CustomerOrder o;
            for (Enumeration e = orders.elements(); e.hasMoreElements(); ) {
                o = (CustomerOrder)e.nextElement();
                if (!o.isClosed() && !o.isFutureOrder() && o.getName().equals(name)) {
                    result.addElement(o);
                }
            }
        }
        return result;
    }

    public Vector<CustomerOrder> getOpenOrdersByPermission(User user, Area area, AreaLocation location) {
        Vector<CustomerOrder> ordersVector = new Vector<CustomerOrder>();
        for (Enumeration oEnum = getOrdersByPermission(user, area); oEnum.hasMoreElements();) {
            CustomerOrder o = (CustomerOrder)oEnum.nextElement();
            if (!o.isClosed() && !o.isFutureOrder() && o.getAreaLocation() != null && o.getAreaLocation().equals(location)) {
                ordersVector.addElement(o);
            }
        }
        return ordersVector;
    }

    /**
     * Closed orders not yet cleared at this location, returned only when SHOW_UNCLEARED_ORDERS is
     * on, and an empty vector otherwise.
     */
    public Vector<CustomerOrder> getUnclearedOrders(AreaLocation location) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();
        if (Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS"))) {
            synchronized (collectionsLock) {
                CustomerOrder o;
                for (Enumeration e = orders.elements(); e.hasMoreElements(); ) {
                    o = (CustomerOrder)e.nextElement();
                    if (o.isClosed() && !o.isCleared() && o.getAreaLocation() != null && o.getAreaLocation().equals(location)) {
                        result.addElement(o);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the local order should be refreshed from the remote one. If the local
     * order is newer, nothing is refreshed, and it is re-announced when masters differ. If it is
     * older, the remote master is adopted. On a version tie, the master that sorts lower as a
     * string wins. Example: remote "hostA" against local "hostB" adopts hostA. Because the
     * comparison is by string, "term10" sorts before "term9".
     */
    public boolean checkMasterAndVersion(CustomerOrder order, String master, String version, long latestElapsed, Date dateUpdated) {
        boolean synchronize = false;
        boolean differentMaster = !order.getMaster().equals(master);
        if (order.isNewer(version, latestElapsed, dateUpdated)) {
            // Do not update; re-announce the local order instead.
            if (differentMaster) {
                if (isDebug()) {
                    Log.p("***** HAVE NEWER VERSION (" + order.getName() + ", " + order.getRemoteId() + ", " + order.getMaster() + ", " + order.getVersion() + ", " + order.getLatestElapsed() + ", " + order.getDateUpdated() + ", " + master + ", " + version + ", " + latestElapsed + ", " + dateUpdated + ") *****");
                }
                fireEvent(order, true);
            }
        } else if(order.isOlder(version, latestElapsed,dateUpdated)) {
            // Update the order obtaining a new version
            if (differentMaster) {
                String currentMaster = order.getMaster();
                if (isDebug()) {
                    Log.p("***** MASTER CHANGED from " + currentMaster + " to " + master + " (" + order.getName() + ", " + order.getRemoteId() + ", " + order.getVersion() + ", " + order.getLatestElapsed() + ", " + order.getDateUpdated() + ", " + master + ", " + version + ", " + latestElapsed + ", " + dateUpdated + ") *****");
                }
                order.setMaster(master);
                if (order.isMaster()) {
                }
            }
            synchronize = true;
        } else if (master.compareTo(order.getMaster()) < 0) {
            // Same version on both sides: the lowest master wins.
            if (isDebug()) {
                Log.p("***** MASTER CHANGED (lowest IP) from " + order.getMaster() + " to " + master + " (" + order.getName() + ", " + order.getRemoteId() + ", " + order.getVersion() + ", " + order.getLatestElapsed() + ", " + order.getDateUpdated() + ", " + master + ", " + version + ", " + latestElapsed + ", " + dateUpdated + ") *****");
            }
            // Change master
            order.setMaster(master);
            synchronize = true;
        }
        return synchronize;
    }

    public boolean hasOpenOrders() {
        synchronized (collectionsLock) {
            boolean openOrders = false;
            for(com.selnoto.CustomerOrder o: orders) {
                if (!o.isClosed() && !o.isFutureOrder()) {
                    openOrders = true;
                    break;
                }
            }
            return openOrders;
        }
    }

    public boolean hasUnfinalizedNosherPayments() {
        synchronized (collectionsLock) {
            boolean unfinalizedNosherPayments = false;
            for(com.selnoto.CustomerOrder o: orders) {
                if (o.hasUnfinalizedNosherPayments()) {
                    unfinalizedNosherPayments = true;
                    break;
                }
            }
            return unfinalizedNosherPayments;
        }
    }

    /**
     * For each order flagged by the unfinalized-payment check, the order is made the working order
     * and reopened. A RE_OPEN_ORDER log entry is added, the order is written through
     * CustomerOrder.writeOrder, an activity is fired, and the working order is cleared.
     * collectionsLock, orderLock and the order's write lock are all held while this happens.
     */
    public boolean reOpenUnfinalizedNosherPaymentOrders(User user, Terminal terminal) {
        synchronized (collectionsLock) {
            boolean unfinalizedNosherPayments = false;
            Vector<com.selnoto.CustomerOrder> ordersClone = new Vector<com.selnoto.CustomerOrder>(orders);
            for(com.selnoto.CustomerOrder o: ordersClone) {
                if (o.hasUnfinalizedNosherPayments()) {
                    unfinalizedNosherPayments = true;
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        orderSafe.lockWriteLock(o.getRemoteId());
                        try {
                            CustomerOrder current = (CustomerOrder) Manager.getOrderManager().getOrder(o.getRemoteId());
                            if (current != null) {
                                current = Manager.getOrderManager().setOrder(current);
                                Manager.getOrderBackupManager().setOrder(current);
                                current.reOpen();
                                current.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, current.getId(), terminal.getId(), user.getId(), -1L, OrderActivityLog.RE_OPEN_ORDER, 0, 0, current.getTotal(), current.getTotal(), "", ""));
                                current = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, current, Manager.getOrderBackupManager(), false, true, true));
                                Manager.fireActivity(new ActivityEvent(ActivityEvent.RE_OPEN_ORDER, current));
                                current.release();
                                Manager.getOrderManager().setOrder(null);
                            }
                        } finally {
                            orderSafe.unlockWriteLock(o.getRemoteId());
                        }
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                }
            }
            return unfinalizedNosherPayments;
        }
    }

    public boolean hasOpenOrders(User user) {
        synchronized (collectionsLock) {
            boolean openOrders = false;
            for(com.selnoto.CustomerOrder o: orders) {
                if (o.getOwner() != null && o.getOwner().equals(user) && !o.isClosed() && !o.isFutureOrder()) {
                    openOrders = true;
                    break;
                }
            }
            return openOrders;
        }
    }

    public CustomerOrder hasOpenOrders(CashDrawer cashDrawer) {
        synchronized (collectionsLock) {
            CustomerOrder openOrder = null;
            for(com.selnoto.CustomerOrder o: orders) {
                if (!o.isClosed() && !o.isFutureOrder()) {
                    for(com.selnoto.Payment payment: o.getPayments()) {
                        if (payment.getCashDrawer() != null && payment.getCashDrawer().equals(cashDrawer)) {
                            openOrder = (CustomerOrder)o;
                            break;
                        }
                    }
                }
                if (openOrder != null) {
                    break;
                }
            }
            return openOrder;
        }
    }

    /**
     * Refund orders are ignored. One order whose tips are not adjusted is enough.
     */
    public boolean hasUnadjustedTips() {
        boolean unadjustedTips = false;
        for(com.selnoto.CustomerOrder o: orders) {
            if (o.getType() != CustomerOrder.TYPE_REFUND && !o.isTipAdjusted(store)) {
                unadjustedTips = true;
                break;
            }
        }
        return unadjustedTips;
    }

    /**
     * Counts payments whose tips are not adjusted across non-refund orders.
     */
    public int getUnadjustedTipsCount() {
        int unadjustedTipsCount = 0;
        for(com.selnoto.CustomerOrder o: orders) {
            if (o.getType() != CustomerOrder.TYPE_REFUND) {
                for(com.selnoto.Payment payment: o.getPayments()) {
                    if (!payment.isTipAdjusted(store)) {
                        unadjustedTipsCount++;
                    }
                }
            }
        }
        return unadjustedTipsCount;
    }

    /**
     * Counts only payments taken on the given payment terminal.
     */
    public int getUnadjustedTipsCount(PaymentTerminal paymentTerminal) {
        int unadjustedTipsCount = 0;
        for(com.selnoto.CustomerOrder o: orders) {
            if (o.getType() != CustomerOrder.TYPE_REFUND) {
                for(com.selnoto.Payment payment: o.getPayments()) {
                    if (payment.getPaymentTerminal() != null && payment.getPaymentTerminal().equals(paymentTerminal) && !payment.isTipAdjusted(store)) {
                        unadjustedTipsCount++;
                    }
                }
            }
        }
        return unadjustedTipsCount;
    }

    public void notifyIntegrationManager(CustomerOrder order) {
        if (Manager.getIntegrationManager() != null) {
            Manager.getIntegrationManager().add(order, order.isMaster());
        }
    }

    /**
     * Builds "<sequence><terminal number string>". The sequence is read from orderId.dat on first
     * use (saved value plus 1, or 1 if unreadable), wraps to 1 after Integer.MAX_VALUE, and
     * advances past ids already in use. Example: last sequence 41 and number string "03" give
     * "4203", or "4303" if "4203" is taken. The new sequence is saved. A null terminal gives ""
     * and queues an alert email.
     */
    public String generateOrderRemoteId(Terminal terminal) {
        synchronized (generateOrderRemoteIdLock) {
            String remoteId = "";
            if (terminal != null) {
                int seq;
                if (lastOrderRemoteIdSeq == -1) {
                    try {
                        seq = Integer.parseInt((String)Storage.restoreObject(Map.class, "orderId.dat").get("seq")) + 1;
                    } catch (Exception e) {
                        seq = 1;
                    }
                } else if (lastOrderRemoteIdSeq == Integer.MAX_VALUE) {
                    seq = 1;
                } else {
                    seq = lastOrderRemoteIdSeq + 1;
                }
                remoteId = Integer.toString(seq);
                remoteId = new StringBuilder().append(remoteId).append(terminal.getNumberString()).toString();
                lastOrderRemoteIdSeq = seq;
                while (getOrder(remoteId) != null) {
                    if (lastOrderRemoteIdSeq == Integer.MAX_VALUE) {
                        seq = 1;
                    } else {
                        seq = lastOrderRemoteIdSeq + 1;
                    }
                    remoteId = Integer.toString(seq);
                    remoteId = new StringBuilder().append(remoteId).append(terminal.getNumberString()).toString();
                    lastOrderRemoteIdSeq = seq;
                }
                try {
                    Map map = new HashMap();
                    map.put("seq", Integer.toString(lastOrderRemoteIdSeq));
                    Storage.saveObject(map, "orderId.dat");
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            if (remoteId == null || remoteId.length() == 0) {
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                        Manager.getStore().getName() + ": orderRemoteId generation failed" + ((terminal == null) ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "");
            }
            return remoteId;
        }
    }

    /**
     * Sets the sequence to 0 and saves it, so the next id starts at 1.
     */
    public void resetOrderRemoteId() {
        synchronized (generateOrderRemoteIdLock) {
            lastOrderRemoteIdSeq = 0;
            try {
                Map map = new HashMap();
                map.put("seq", Integer.toString(lastOrderRemoteIdSeq));
                Storage.saveObject(map, "orderId.dat");
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Among orders visible to the user, picks the open, non-future order of that type with the
     * smallest local creation time.
     */
    public String getOldestOpenOrderRemoteId(User user, Area area, int orderType) {
        CustomerOrder oldest = null;
        for (Enumeration ordersEnum = getOrdersByPermission(user, area); ordersEnum.hasMoreElements();) {
            CustomerOrder o = (CustomerOrder) ordersEnum.nextElement();
            if (!o.isClosed() && !o.isFutureOrder() && o.getType() == orderType && (oldest == null || oldest.getLocalCreated() > o.getLocalCreated())) {
                oldest = o;
            }
        }
        return oldest == null ? null: oldest.getRemoteId();
    }

    /**
     * When the order holds new payments, every payment whose remote id is missing from the map's
     * payment list is rewritten through its serializer, and false is returned. Example: local P1
     * and P2 with only P1 in the map rewrites P2 and returns false.
     */
    public boolean checkPayments(MappingFactoryAdapter factory, Store store, CustomerOrder order, Map orderMap) throws Exception {
        boolean result = true;
        Payment p;
        if (order.containsNewPayments()) {
            Vector remoteIds = new Vector();
            for(com.selnoto.Payment p0: order.getPayments()) {
                remoteIds.addElement(p0.getRemoteId());
            }
            List<Map> payments = (List<Map>)orderMap.get("payments");
            if (payments != null && !payments.isEmpty()) {
                for (Map m : payments) {
                    remoteIds.remove(factory.getString(m, "remoteId"));
                }
            }
            if (remoteIds.size() > 0) {
                Enumeration e = remoteIds.elements();
                while (e.hasMoreElements()) {
                    p = (Payment) order.getPayment((String)e.nextElement());
                    Manager.getEmailManager();
                    try {
                        p.getSerializer(Factory.getInstance()).write();
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Same check as the map variant, comparing against another order object's payments.
     */
    public boolean checkPayments(Store store, CustomerOrder order, com.selnoto.CustomerOrder mappable) {
        boolean result = true;
        Payment p;
        if (order.containsNewPayments()) {
            Vector remoteIds = new Vector();
            for(com.selnoto.Payment p0: order.getPayments()) {
                remoteIds.addElement(p0.getRemoteId());
            }
            for(com.selnoto.Payment p0: mappable.getPayments()) {
                remoteIds.remove(p0.getRemoteId());
            }
            if (remoteIds.size() > 0) {
                Enumeration e = remoteIds.elements();
                while (e.hasMoreElements()) {
                    p = (Payment) order.getPayment((String)e.nextElement());
                    Manager.getEmailManager();
                    try {
                        p.getSerializer(Factory.getInstance()).write();
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Any order whose master is not in the given host set is reassigned through setMaster(),
     * unless getOrder(o) returns ORDER_NOT_FOUND. An exception is logged per order so the remaining
     * orders are still checked.
     */
    public void verifyOrders(TreeSet<String> terminalHostNames) {
        for (Enumeration ordersEnum = getOrders(); ordersEnum.hasMoreElements();) {
            CustomerOrder o = (CustomerOrder) ordersEnum.nextElement();
            String remoteId = o.getRemoteId();
            orderSafe.lockWriteLock(remoteId);
            try {
                if ((o = (CustomerOrder) getOrder(remoteId)) != null && !terminalHostNames.contains(o.getMaster())) {
                    String currentMaster = o.getMaster();
                    // getOrder returns ORDER_NOT_UPDATED without a server call for orders with
                    // local changes to push, so those are claimed as well.
                    if (getOrder(o) != OrderClient.ORDER_NOT_FOUND) {
                        o.setMaster();
                        if (isDebug()) {
                            Log.p("***** MASTER CHANGED from " + currentMaster + " to " + o.getMaster() + " (" + o.getName() + ", " + o.getRemoteId() + ") *****");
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

    @Override
    public void shutdown() {
        super.shutdown();
    }

    private void checkExecutorStatus() {
    }

    /**
     * Builds a name for another order at a location. If an open order there starts with name, a
     * trailing "-<number>" is stripped from it and "-<count of open orders at the location>" is
     * appended. Example: open orders "Table 5-1" and "Bar" give "Table 5-2". If none matches, name
     * is returned unchanged.
     */
    public String getNextOrderName(AreaLocation location, String name) {
        String n = name;
        if (location != null) {
            Vector openOrdersOnLocation = getOpenOrders(location);
            for (Enumeration e = openOrdersOnLocation.elements(); e.hasMoreElements(); ) {
                CustomerOrder o = (CustomerOrder)e.nextElement();
                if(o.getName().startsWith(name)) {
                    n = o.getName();
                    int pos = n.lastIndexOf("-");
                    if (pos != -1 && pos < n.length()) {
                        try {
                            Long.parseLong(n.substring(pos + 1));
                            n = n.substring(0, pos);
                        } catch (NumberFormatException e1) {
                            // do nothing
                        }
                    }
                    n = n + "-" + openOrdersOnLocation.size();
                    break;
                }
            }
        }
        return n;
    }

    public static class UpdatePending extends MappableAdapter {

    }

    /**
     * Stamps the event with this terminal's id, network name and the current date. For a customer
     * order it also carries latestElapsed, which checkMasterAndVersion uses on the receiving side.
     */
    public static OrderChangeEvent generateOrderChangeEvent(Mappable mappable) {
        OrderChangeEvent orderChangeEvent = new OrderChangeEvent();
        orderChangeEvent.setSourceId(Manager.getTerminal().getId());
        orderChangeEvent.setHostAddress(Manager.getTerminal().getNetworkName());
        orderChangeEvent.setDate( new Date());
        if (mappable != null) {
            orderChangeEvent.setMappable(mappable);
            if (mappable instanceof CustomerOrder) {
                orderChangeEvent.setLatestElapsed(((CustomerOrder)mappable).getLatestElapsed());
            }
        }
        return orderChangeEvent;
    }

    /**
     * Carries no payload, so receivers treat it as a request to pull everything from hostAddress.
     */
    public static OrderChangeEvent generateOrderChangeEvent(String hostAddress) {
        OrderChangeEvent orderChangeEvent = new OrderChangeEvent();
        orderChangeEvent.setSourceId(Manager.getTerminal().getId());
        orderChangeEvent.setHostAddress(hostAddress);
        orderChangeEvent.setDate( new Date());
        return orderChangeEvent;
    }
}
