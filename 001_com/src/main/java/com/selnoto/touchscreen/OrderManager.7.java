package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.net.Utils;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    private static boolean fireSynchronizeAllEventPending = false;

    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;
    protected Store store = null;
    protected StoreManager storeManager = null;
    protected long lastHttpsHostnameWrong = 0;

    protected final Hashtable<String, Integer> failureQueue = new Hashtable<String, Integer>();
    protected final Vector<String> tried = new Vector<String>();
    
    protected final Vector<OrderManagerChangeListener> changeListeners = new Vector<OrderManagerChangeListener>();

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

    public interface OrderManagerChangeListener {

        public void fireChange(EventObject event);
    }

    @Override
	public void fireEvent(EventMessage event) {
        if (event instanceof  ConnectEvent) {
            Terminal terminal = (Terminal)store.getTerminal(event.getSourceId());
            // Connect events from this terminal are ignored. For any other known terminal, its
            // address is updated before pulling its pending changes.
            if (terminal != null && terminal.getId() != Manager.getTerminal().getId()) {
            	String networkName = ((ConnectEvent)event).getSourceHostAddress();
                terminal.setNetworkName(networkName);
                if (isDebug()) {
                    Log.p("***** OrderManager.fireEvent ConnectEvent: processLater (" + terminal.getNetworkName() + ") *****");
                }
                processLater(terminal.getNetworkName());
            }
        } else if (event instanceof OrderChangeEvent) {
        	// An order change event without an order is a synchronize-all request, as sent by
        	// fireSynchronizeAllEvent.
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
     * Copies server ids into objects that are still new locally, matching selections and payments
     * by remote id. Returns true if any id was filled in, meaning the order must be saved. An
     * order id of -1 is never copied.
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
                // Only selections that implement SettableId can take a server id. Others are
                // skipped silently.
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
                        // When the master/version check rejects the event, the local order is kept
                        // and only server ids are copied into it. It is saved and broadcast only
                        // if at least one id was filled in.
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
                            
                            // Details are fetched only when the order is not a new local master
                            // order, has no unsent payments while this terminal is master, and is
                            // not flagged by isUpdated, so a remote copy never overwrites local
                            // changes this terminal still owns.
                            if ((!order.isNew() || !order.isMaster()) && (!order.containsNewPayments() || !order.isMaster()) && !isUpdated(order)) {
                                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                                OrderClient orderClient = new OrderClient();
                                // This relies on short-circuiting: if the payment check or the
                                // detail fetch fails, populateIds still runs, so server ids are
                                // merged even when the full details are not applied.
                                if ((checkPayments(store, order, eventOrder) && orderClient.getOrderDetails(factory, OrderManager.this, store, order, eventOrder, null)) || populateIds(order, eventOrder)) {
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + ") StoreOrder RemoteId: " + remoteId);
                                    saveOrder(order);
                                    fireEvent(order);
                                    fireChange(order, false);
                                }
                            }
                            // A new order must go through addOrder to be registered. An existing
                            // order gets a change notification even when nothing was saved.
                            if (newOrder) {
                                Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + hostAddress + ") AddOrder RemoteId: " + remoteId);
                                addOrder(order, false, false);
                            } else {
                                fireChange(order, false);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                        // A failed incremental update falls back to a full resynchronization with
                        // the sending host.
                        processLater(hostAddress);
                    } finally {
                        // The per-order write lock is always released here, even when processing
                        // throws. eventOrder is released by the outer finally, even if taking the
                        // lock fails.
                        orderSafe.unlockWriteLock(remoteId);
                    }
                } finally {
                    eventOrder.release();
                }
            }
        }, "processCustomerOrderDetailChangeLater");
    }
    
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
        try {
            Manager.sendMessage(generateOrderChangeEvent(Manager.getTerminal().getNetworkName()));
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    public void fireEvent(CustomerOrder order) {
        fireEvent(order, false);
    }
    
    public void fireEvent(CustomerOrder order, boolean force) {
        try {
            // An order with no master is claimed by this terminal before the check below, so it is
            // always broadcast.
            if (order.getMaster().length() == 0) {
                order.setMaster(Manager.getTerminal().getNetworkName());
            }
            // Only the master broadcasts the order unless force is set. Other terminals just
            // receive it.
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
                    // The flag is static, so a pending synchronize-all is shared by every
                    // OrderManager instance.
                    fireSynchronizeAllEventPending = true;
                }
            }
        }
    }  
    
    private void processFailure(CustomerOrder order, Exception exception) {
        // Every failed remote id is recorded, including repeats and wrong-master cases.
        tried.addElement(order.getRemoteId());
        if (!order.isMaster()) {
            // The exception message carries the address of the actual master, and this terminal
            // switches to it directly.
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
                // so the takeover check at 5 is reached on the fourth consecutive failure.
                Integer tries = failureQueue.get(order.getRemoteId());
                if (tries == null) {
                    tries = 1;
                }
                tries = tries + 1;
                failureQueue.put(order.getRemoteId(), tries);
                if (tries >= 5) {
                    try {
                        InetAddress localAddress = InetAddress.getLocalHost();
                        // Takeover happens only when this terminal has a valid local IP to record
                        // as the new master.
                        if (Utils.isValidIP(localAddress.getHostAddress())) {
                            boolean setMaster = false;
                            // For held orders, the current master must also be unknown,
                            // unreachable within 5000 ms, or fail to be looked up. Other orders
                            // are taken over right away.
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
                    // The counter is cleared whether or not a takeover happened, so the next
                    // failure starts a new cycle at 2.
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
        taskExecutor.processLater(hostAddress);
    }
        
    public void processLater() {
        processLater(false);
    }
    
    public void processLater(boolean force) {
        // Defaults to a single processing pass.
        processLater(1, force);
    }

    public void processLater(final int count, final boolean force) {
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Exceptions are logged here so they do not escape into the executor thread.
                    process(count, force);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        });
    }
    
    public static class OrderManagerChangeEvent extends EventObject {
        private String remoteId = null;
        private boolean insideOrder = false;
        
        public OrderManagerChangeEvent(String remoteId, boolean insideOrder) {
            // A null remote id (meaning all orders) becomes an empty source, while getRemoteId
            // still returns null.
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

    public void addChangeListener(OrderManagerChangeListener listener) {
        synchronized(changeListeners) {
            // The same listener is never added twice, so it receives each event only once.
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

    private void fireChange(CustomerOrder order, boolean insideOrder) {
        if (order != null) {
        	// With an order, only that order and its payments are reindexed. A null order rebuilds
        	// the indexes for every order.
        	ordersByRemoteId.put(order.getRemoteId(), order);
        	for (com.selnoto.Payment p : order.getPayments()) {
        		orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), order.getRemoteId());
        	}
        } else {
        	synchronized(collectionsLock) {
                Enumeration e = getOrders();
                while (e.hasMoreElements()) {
                	CustomerOrder o = (CustomerOrder)e.nextElement();
                    // Each order is re-read under its own read lock while collectionsLock is held,
                    // so the index reflects the stored copy rather than the enumerated one.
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
        // A null remote id tells listeners that all orders may have changed.
        fireChange(order == null ? null : order.getRemoteId(), insideOrder);
    }
    
    public void fireChange(String remoteId, boolean insideOrder) {
        for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
            ((OrderManagerChangeListener) e.nextElement()).fireChange(
                    new OrderManagerChangeEvent(remoteId, insideOrder));
        }
    }
}
