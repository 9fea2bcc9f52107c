package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.StoreNotOpenException;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    /**
     * Long.MAX_VALUE is 9223372036854775807, so this is 19, the most digits a positive long can
     * print with.
     */
    public static final int LONG_MAX_DIGITS = Long.toString(Long.MAX_VALUE).length();

    protected boolean retrievedOrdersFromStorage = false;

    public OrderManager() {
        taskExecutor.setName("OrderManagerTaskExecutor");
    }

    public OrderManager(Store store) {
        this();
        this.store = store;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The base state is read first so that super.getOrder can resolve the orders referenced by
        // the lists below.
        super.read(factory, map);
        synchronized(collectionsLock) {
            // This key and the five below must be present: a missing list throws before any
            // per-entry try is reached. Only paymentQueue is optional.
            ArrayList<Map> list = (ArrayList<Map>)map.get("deletedOrders");
            for(Map m : list) {
                // Each entry has its own try, so one bad entry is skipped without aborting the
                // rest of the restore.
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getLong(m, "id"));
                    // An order this manager no longer holds is rebuilt as a stub with only its id
                    // and server, which is all that write stores for it.
                    if(o == null) {
                        o = new CustomerOrder(store, factory.getLong(m, "id"));
                        o.setServer(store.getUser(factory.getLong(m, "serverId")));
                    }
                    deletedOrders.addElement(o);
                } catch(Exception ex) {
                }
            }
    
            ArrayList<String> stringList = (ArrayList<String>)map.get("updatedOrders");
            for(String remoteId : stringList) {
                try {
                    // Updated orders are kept only if they still resolve by remote id. Unknown
                    // ones are dropped.
                    CustomerOrder o = (CustomerOrder)super.getOrder(remoteId);
                    if(o != null) {
                        updatedOrders.addElement(o);
                    }
                } catch(Exception ex) {
                }
            }
    
            list = (ArrayList<Map>)map.get("deletedSelections");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector selections = deletedSelections.get(o);
                        // A list entry is created only when there is something to add, so an empty
                        // saved list leaves no entry. The loop below then never runs, so the null
                        // vector is never touched.
                        if(!((ArrayList<Map>)m.get("selections")).isEmpty() && selections == null) {
                            selections = new Vector();
                            deletedSelections.put(o, selections);
                        }
                        for(Map selection : (ArrayList<Map>)m.get("selections")) {
                            // Deleted selections no longer exist on the order, so they are rebuilt
                            // from the id, remoteId and changedBy that write saved.
                            MainSelection sel = new MainSelection(o);
                            sel.setId(factory.getLong(selection, "id"));
                            sel.setRemoteId(factory.getString(selection, "remoteId"));
                            // A missing changedBy stays null, matching write, which leaves the key
                            // out when there is no user.
                            sel.setChangedBy(factory.getLong(selection, "changedBy") == null ? null : store.getUser(factory.getLong(selection, "changedBy")));
                            sel.setParent(o);
                            selections.addElement(sel);
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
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
                            // Selections that no longer resolve on the order are skipped.
                            com.selnoto.MainSelection selection = (com.selnoto.MainSelection)o.getSelection(remoteId);
                            if(selection != null) {
                                selections.addElement(selection);
                            }
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
            list = (ArrayList<Map>)map.get("deletedDiscounts");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector selections = deletedDiscounts.get(o);
                        // Only emptiness is checked here. The elements are read as maps below.
                        if(!((ArrayList<String>)m.get("discounts")).isEmpty() && selections == null) {
                            selections = new Vector();
                            deletedDiscounts.put(o, selections);
                        }
                        for(Map discount : (ArrayList<Map>)m.get("discounts")) {
                            // As with selections, deleted discounts are rebuilt from the saved id
                            // and remoteId alone.
                            CustomerOrderDiscount disc = new CustomerOrderDiscount(o);
                            disc.setId(factory.getLong(discount, "id"));
                            disc.setRemoteId(factory.getString(discount, "remoteId"));
                            selections.addElement(disc);
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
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
    
            list = (ArrayList<Map>)map.get("payments");
            for(Map m : list) {
                try {
                    CustomerOrder o = (CustomerOrder)super.getOrder(factory.getString(m, "remoteId"));
                    if(o != null) {
                        Vector p = payments.get(o);
                        for(String remoteId : (ArrayList<String>)m.get("payments")) {
                            Payment payment = (Payment)o.getPayment(remoteId);
                            // The vector is created only once a payment resolves, and a payment
                            // already listed is not added twice.
                            if(payment != null && (p == null || !p.contains(payment))) {
                                if(p == null) {
                                    p = new Vector();
                                    payments.put(o, p);
                                }
                                p.addElement(payment);
                                // Rebuilds the payment-to-order index for each restored payment.
                                orderRemoteIdsByPaymentRemoteId.put(payment.getRemoteId(), o.getRemoteId());
                            }
                        }
                    }
                } catch(Exception ex) {
                }
            }
    
            list = (ArrayList<Map>)map.get("paymentQueue");
            // Unlike the lists above, entries here have no try, so one bad queued payment aborts
            // the whole read.
            if(list != null) {
                for(Map m : list) {
                    // A queued payment gets a dummy order carrying only the id, remote id and type
                    // that write saved, not the live order.
                    CustomerOrder o = new CustomerOrder();
                    o.setId(factory.getLong(m, "orderId"));
                    o.setRemoteId(factory.getString(m, "orderRemoteId"));
                    o.setType(factory.getInteger(m, "orderType"));
                    o.setDummy(true);
                    Payment payment = new Payment(o);
                    payment.read(factory, (Map)m.get("payment"));
                    paymentQueue.addElement(payment);
                }
            }
        }
    }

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
                // Deleted orders must have a server, because its id is stored so that read can
                // restore it.
                factory.put(m, "serverId", o.getServer().getId());
            }

            ArrayList<String> stringList = new ArrayList<>();
            map.put("updatedOrders", stringList);
            for(com.selnoto.CustomerOrder o : updatedOrders) {
                stringList.add(o.getRemoteId());
            }

            list = new ArrayList<>();
            map.put("deletedSelections", list);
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
                    // The key is omitted when nobody is recorded, and read maps its absence back
                    // to null.
                    if(sel.getChangedBy() != null) {
                        factory.put(selection, "changedBy", sel.getChangedBy().getId());
                    }
                }
            }

            list = new ArrayList<>();
            map.put("updatedSelections", list);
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

    public interface OrderManagerChangeListener {
        void fireChange(EventObject event);
    }

    /**
     * The class names are taken from throwaway instances so they can be compared as strings.
     */
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    private static String orderInUseExceptionClassName = new OrderInUseException().getClass().getName();
    private static int WRITE_LOCK_TIMEOUT = 500;
    private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;
    
    private static final String filename = "orderManager.dat";

    // **** Work Order Related Variables **** 
    protected final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);
    protected final ReentrantLock orderLock = NativeLookup.create(ReentrantLock.class);
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order;
    /**
     * orderRemoteId is set to an empty string rather than null when no working order is set, so
     * isWorkingOrder can call equals on it.
     */
    protected String orderRemoteId = "", lastOrderRemoteId;
    protected Store store;
    protected CustomerOrder currentOrder;
    protected StoreManager storeManager;
    protected boolean forceCallProcess = true;
    protected Exception masterOrderException;
    protected int checkGatewayCounter;
    protected boolean debug;
    protected long lastHttpsHostnameWrong;
    protected final Vector<Payment> paymentQueue = new Vector();
    protected final Hashtable<String, String> orderQueue = new Hashtable();
    protected final Hashtable<String, Integer> failureQueue = new Hashtable();
    protected final Vector<String> tried = new Vector();
    protected final Vector<OrderManagerChangeListener> changeListeners = new Vector();

    protected TaskExecutor taskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostAddress) throws Exception {
            // Demo mode never synchronizes. An unknown terminal is still synchronized; only a
            // known, disabled one is skipped.
            if (!Selnoto.isDemoMode()) {
                Terminal terminal = Manager.getStore().getTerminal(hostAddress);
                if (isDebug()){
                    Log.p("***** Orders SYNCHRONIZE ALL: " + hostAddress + " *****");
                }
                if (terminal == null || !terminal.isDisabled()) {
                    try {
                        OrderClient orderClient = new OrderClient();
                        // A null or empty host address falls back to the store's own URL.
                        String url = hostAddress == null || hostAddress.equals("") ? RestClient.getUrl(store) : RestClient.getUrl(hostAddress);
                        orderClient.getOrdersByRemoteId(url, store, 1);
                    } catch (Exception e) {
                        Log.e(e);
                        // The error is logged and then rethrown, so the executor still sees the
                        // run as failed.
                        throw e;
                    }
                } else {
                    Log.p("***** OrderManager taskExecutor Terminal disabled: " + hostAddress + " *****");
                }
            }
        }
    };

    private static boolean fireSynchronizeAllEventPending = false;
    private final static Object generateOrderRemoteIdLock = new Object();
    private static int lastOrderRemoteIdSeq = -1;
    private final static String orderRemoteIdSeqFilename = "orderId.dat";
    public static final int MAX_TRIES_BEFORE_MASTER_CHANGE = 5;
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();    
 
    public void initOrderManager() {
        getOrdersFromStorage();
        loadOrderManager();
    }    

    protected TaskExecutor verifyOrderTaskExecutor = new TaskExecutor() {
        @Override
        public void workerRun(String hostName) throws Exception {
            if(!Selnoto.isDemoMode()) {
                verifyOrders(storeManager.getTerminalNetworkNames()); 
            }
        }
    };

    public boolean isOrdersSynchronized(){
        // Synchronized only when no order is queued and the executor has no pending work.
        return orderQueue.isEmpty() && !taskExecutor.hasQueue();
    }    
    
    public boolean confirmIsOrdersSynchronized(Status status){
        boolean isOrdersSynchronized;
        // A missing parameter, or any value other than "true" in any case, takes the local check
        // below.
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
     * Takes orderLock, then the read lock for the incoming order's remote id, and releases them in
     * reverse order.
     */
    public CustomerOrder setOrder(CustomerOrder order, boolean clone, boolean process) {
        boolean wasNull = this.order == null;
        CustomerOrder setOrder = null;
        String readLocked = null;

        // Logs a stack trace for clearing the order only when the debug parameter is on. Clearing
        // still proceeds.
        if(order == null && Boolean.parseBoolean(store.getParam("DEBUG_SET_ORDER_NULL"))) {
            Log.e(new Exception("setOrder(null, " + clone + ")"));
        }

        orderLock.lock();
        try {
            if(order != null) {
                readLocked = order.getRemoteId();
                orderSafe.lockReadLock(readLocked);
            }
            try {
                // An order that is not the managed instance but shares its remote id is swapped for the managed one
                if(order != null && !contains(order) && contains(order.getRemoteId())
                && (order = (CustomerOrder)getOrder(order.getRemoteId())) == null) {
                    String str = "CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new";
                    Log.p("***** OrderManager.setOrder FAILED: " + str + " *****");
                    throw new RuntimeException(str);
                }

                // Once lastOrderRemoteId is set, it follows every switch away from the current
                // order. Before that, only clearing the order records it.
                if(lastOrderRemoteId != null) {
                    if(this.order != null && (order == null || !this.order.getRemoteId().equals(order.getRemoteId()))) {
                        lastOrderRemoteId = this.order.getRemoteId();
                    }
                } else if(order == null && this.order != null) {
                    lastOrderRemoteId = this.order.getRemoteId();
                }

                orderRemoteId = order == null ? "" : order.getRemoteId();
                // By default the working order is a copy without activity logs, so edits do not
                // touch the managed instance until saved.
                this.order = clone && order != null ? cloneOrder(order) : order;
                if(clone && order != null) {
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

        // Processing runs only when an existing working order is cleared, and only after both
        // locks are released. iOS runs it inline and logs failures; other platforms defer it.
        if(process && order == null && !wasNull) {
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

    public CustomerOrder getOrder() {
        orderLock.lock();
        try {
            if(order != null) {
                // The cache is cleared on every read, so callers see values recomputed from the
                // current order.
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

    /**
     * Read without orderLock, unlike the other working-order getters.
     */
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

    public boolean isWorkingOrder(String orderRemoteId) {
        orderLock.lock();
        try {
            return this.orderRemoteId.equals(orderRemoteId);
        } finally {
            orderLock.unlock();
        }
    }
    
    /**
     * Holds the write lock for this remote id for the whole call. The remote id must not change
     * meanwhile, or the unlock would target a different key.
     */
    public int getOrder(CustomerOrder order) throws Exception {
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            OrderClient orderClient = new OrderClient();
            int ret;
            // 3 is returned without contacting the server when the local order has changes to
            // push: a new master, a master with new payments, or an order marked updated.
            if(order.isNew() && order.isMaster()) {
                ret = 3;
            } else {
                if((order.containsNewPayments() && order.isMaster())
                || isUpdated(order)) {
                    ret = 3;
                } else {
                    ret = orderClient.getOrderByRemoteId(OrderClient.getUrl(store, order), this, store, order, order.getDateUpdated());
                    // When the server answers 1, the local order is removed.
                    if(ret == 1) {
                        removeOrder(order);
                    }
                }
            }
            return ret;
        } finally {
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }

    public boolean forceCallProcess(){
        return forceCallProcess;
    }
    
    @Override
    public void setLastRunSuccessful(boolean lastRunSuccessful) {
        // The flag is written under lock so it is not changed while another holder of the lock is
        // using it.
        lock.lock();
        try {
            this.lastRunSuccessful = lastRunSuccessful;
        } finally {
            lock.unlock();
        }
    }
 
    @Override
    public boolean isUpdated() {
        // Queued payments alone count as pending updates.
        return super.isUpdated() || paymentQueue.size() > 0;
    }

    public boolean isUpdated(boolean pendingMasterUpdatesOnly) {
        return isUpdated(null, pendingMasterUpdatesOnly);
    }

}
