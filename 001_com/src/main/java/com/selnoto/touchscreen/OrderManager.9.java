package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.layout.AreaLocation;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

// This file is an excerpt of a larger class. It holds the order-listing, permission,
// payment and tip checks, order remote-id generation, and change-event factories.
// Members used here but declared elsewhere in the class:
//   public int size()
//   public boolean isDebug()
//   public int getOrder(CustomerOrder order) throws Exception
//   public void fireEvent(CustomerOrder order, boolean force)
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {

    private static final Object generateOrderRemoteIdLock = new Object();
    private static int lastOrderRemoteIdSeq = -1;

    public interface OrderManagerChangeListener {
        void fireChange(EventObject event);
    }

    /**
     * Locks are keyed by order remote id, so writers to different orders do not block each other.
     */
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected Store store = null;

    /**
     * Pages through the server 250 orders at a time, starting at the number of orders already
     * held. In demo mode this does nothing.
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
            orderClient.getOrdersByRemoteId(url, store, 2);
        }
    }

    /**
     * Checks permissions from widest to narrowest: ALL_ORDERS, then ALL_AREA_ORDERS (only when an
     * area is given), then the user's own orders. Never returns null.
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
     * The owner is always allowed. For an order in the caller's area, either permission is enough.
     * Any other order needs ALL_ORDERS. Areas are matched by id, not by object identity.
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
     * Future orders are excluded, and so are orders with no location.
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

    /**
     * Exact name match. Every open order must have a non-null name.
     */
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

    public Vector<CustomerOrder> getUnclearedOrders(AreaLocation location) {
        Vector<CustomerOrder> result = new Vector<CustomerOrder>();
        // A missing parameter parses as false, so this returns an empty list unless the store opts
        // in.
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
     * Returns true when the caller should apply the incoming copy. If the local copy is newer,
     * nothing is applied, and a forced event re-announces it only when the sender names another
     * master. If the local copy is older, the incoming master is adopted. On equal versions, the
     * lower master string wins.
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
     * Lock order is collectionsLock, then the shared order lock, then the per-order write lock,
     * and they are released in reverse through the finally blocks. Keep this order anywhere these
     * locks are combined.
     */
    public boolean reOpenUnfinalizedNosherPaymentOrders(User user, Terminal terminal) {
        synchronized (collectionsLock) {
            boolean unfinalizedNosherPayments = false;
            // Iterates over a copy because setOrder, writeOrder and release below may change the
            // live collection during the loop.
            Vector<com.selnoto.CustomerOrder> ordersClone = new Vector<com.selnoto.CustomerOrder>(orders);
            for(com.selnoto.CustomerOrder o: ordersClone) {
                if (o.hasUnfinalizedNosherPayments()) {
                    unfinalizedNosherPayments = true;
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        orderSafe.lockWriteLock(o.getRemoteId());
                        try {
                            // The order is re-fetched by remote id under its write lock, since the
                            // copied reference may be stale or the order may already be gone.
                            CustomerOrder current = (CustomerOrder) Manager.getOrderManager().getOrder(o.getRemoteId());
                            if (current != null) {
                                current = Manager.getOrderManager().setOrder(current);
                                Manager.getOrderBackupManager().setOrder(current);
                                current.reOpen();
                                // The before and after totals are identical because reopening does
                                // not change the amount.
                                current.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, current.getId(), terminal.getId(), user.getId(), -1L, 7, 0, 0, current.getTotal(), current.getTotal(), "", ""));
                                current = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, current, Manager.getOrderBackupManager(), false, true, true));
                                Manager.fireActivity(new ActivityEvent(48, current));
                                current.release();
                                // Clears the manager's current order so it is not left pointing at
                                // the released one.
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

    /**
     * Returns the first open order holding a payment on this drawer, or null. The inner break only
     * leaves the payment loop, so the check below also ends the outer loop.
     */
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

    public boolean hasUnadjustedTips() {
        boolean unadjustedTips = false;
        for(com.selnoto.CustomerOrder o: orders) {
            if (o.getType() != -9 && !o.isTipAdjusted(store)) {
                unadjustedTips = true;
                break;
            }
        }
        return unadjustedTips;
    }

    /**
     * Counts unadjusted payments, not orders, so one order can add several.
     */
    public int getUnadjustedTipsCount() {
        int unadjustedTipsCount = 0;
        for(com.selnoto.CustomerOrder o: orders) {
            if (o.getType() != -9) {
                for(com.selnoto.Payment payment: o.getPayments()) {
                    if (!payment.isTipAdjusted(store)) {
                        unadjustedTipsCount++;
                    }
                }
            }
        }
        return unadjustedTipsCount;
    }

    public int getUnadjustedTipsCount(PaymentTerminal paymentTerminal) {
        int unadjustedTipsCount = 0;
        for(com.selnoto.CustomerOrder o: orders) {
            if (o.getType() != -9) {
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
     * Builds an order remote id from a sequence number followed by the terminal's number string,
     * e.g. sequence 42 on a terminal whose number string is "03" gives "4203". The lock and the
     * counter are static, so every instance in the process shares one sequence. A null terminal
     * yields "" and triggers the failure email below.
     */
    public String generateOrderRemoteId(Terminal terminal) {
        synchronized (generateOrderRemoteIdLock) {
            String remoteId = "";
            if (terminal != null) {
                int seq;
                // -1 means the counter has not yet been loaded in this process. The next value is
                // then the persisted "seq" plus one, or 1 if the file is missing or unreadable.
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
                // Skips any id already held by a loaded order, so a wrapped, reset or restored
                // sequence never reuses a live id. Each skip moves the shared counter on as well.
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
                // Persisted after every call so a restart continues from the last issued sequence.
                // A failed save is only logged, and the in-memory counter still advances.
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
     * Sets the counter to 0 rather than -1, so the next id uses sequence 1 without rereading the
     * file.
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
     * Picks the smallest local creation time. On a tie, the first order enumerated is kept because
     * the comparison is strict. Returns null when nothing matches.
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
     * Every local payment whose remote id is absent from the incoming "payments" list is written
     * to storage, and the method then returns false. A missing or empty list counts as absent for
     * all of them. Returns true when the order has no new payments.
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
                    // Vector.remove(Object) drops only the first occurrence of each id.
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
     * Does the same as the map-based check, but compares against an already-read order.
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
     * unless getOrder(o) returns 1. An exception is logged per order so the remaining orders are
     * still checked.
     */
    public void verifyOrders(TreeSet<String> terminalHostNames) {
        for (Enumeration ordersEnum = getOrders(); ordersEnum.hasMoreElements();) {
            CustomerOrder o = (CustomerOrder) ordersEnum.nextElement();
            String remoteId = o.getRemoteId();
            orderSafe.lockWriteLock(remoteId);
            try {
                // Re-fetched under the write lock, because the enumerated order may have been
                // replaced or removed meanwhile.
                if ((o = (CustomerOrder) getOrder(remoteId)) != null && !terminalHostNames.contains(o.getMaster())) {
                    String currentMaster = o.getMaster();
                    if (getOrder(o) != 1) {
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
     * If an open order at the location has a name starting with the given name, the result is that
     * name with any numeric "-n" suffix removed, followed by "-" and the count of open orders
     * there. For example, with "Table 5-2" among 3 open orders, the result is "Table 5-3". A
     * non-numeric suffix is kept, so "Table 5-A" gives "Table 5-A-3". Only the first match counts,
     * and the match is by prefix, so "Table 50" also matches "Table 5". With no match or no
     * location, the name is returned unchanged.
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
     * Adds latestElapsed to the base message under the "latestElapsed" key, so read and write must
     * keep that key in step.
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
     * latestElapsed is set only for a CustomerOrder and stays 0 otherwise. A null mappable gives
     * an event with no payload.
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
     * Carries no mappable, so latestElapsed stays 0.
     */
    public static OrderChangeEvent generateOrderChangeEvent(String hostAddress) {
        OrderChangeEvent orderChangeEvent = new OrderChangeEvent();
        orderChangeEvent.setSourceId(Manager.getTerminal().getId());
        orderChangeEvent.setHostAddress(hostAddress);
        orderChangeEvent.setDate( new Date());
        return orderChangeEvent;
    }

}
