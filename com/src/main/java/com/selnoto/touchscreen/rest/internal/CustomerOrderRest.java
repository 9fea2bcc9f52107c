/*
 * Serves the touchscreen terminal's internal order REST endpoints: it routes a tokenized URL path
 * and the request's HTTP method to order reads, order writes, payment writes and pending-update
 * checks, and wraps each result in a response message. The bulk read handlers share one static
 * non-blocking lock and take a per-order read lock from the order manager's ObjectSafe while
 * serializing each order. The order and payment writers take that order's write lock, require the
 * store to be open and not closing, then merge incoming data into a cloned or newly created order.
 * getSelection, setMainSelection, retainSides and removeSelection rebuild selections recursively
 * and adjust recipe reservations. The instance methods build the inputs that a client sends to the
 * byRemoteId and new/byRemoteId endpoints.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.StoreNotOpenException;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.db.Serializable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OrderInUseException;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.TimeBasedSelection;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.WrongMasterException;
import com.selnoto.util.ObjectSafe;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Extends the shared internal REST class, which supplies the OrderData, PaymentData,
 * GetOrdersInput, GetNewOrdersInput, RetSelection and RetDiscount types and the setOrder,
 * setSelection, setCustomer, setPayment and setOrderRules helpers used below.
 */
public class CustomerOrderRest extends com.selnoto.rest.internal.CustomerOrderRest {
    /**
     * Upper bound on the number of orders returned by one byRemoteId or new/byRemoteId fetch; the
     * input builders place it in the request so the serving side caps its list and reports a
     * partial result.
     */
    public static final int MAX_ORDERS_FETCH = 250;
    /**
     * Shared by every bulk read handler, so at most one of those reads runs at a time across all
     * callers; the others are answered immediately with an "Orders In Use." error rather than
     * waiting.
     */
    private static final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);
    /**
     * Wait passed to tryLockWriteLock before an order or payment write gives up and throws
     * OrderInUseException.
     */
    private static final int ORDER_LOCK_WAIT_TIMEOUT = 250;
    
    /**
     * Accepted paths are: remoteId/<id> (GET), byRemoteId (PUT), new/byRemoteId (PUT),
     * offset/<n>/max/<m> (GET), hasUpdatesPending/<bool> or hasUpdatesPending/user/<userId>/<bool>
     * (GET), payment (PUT with PaymentData), and an empty path (PUT with OrderData). Any other
     * combination leaves the response null, so the caller must treat null as "not handled". A
     * non-numeric offset or max makes Integer.parseInt throw NumberFormatException out of this
     * method.
     */
    public static ResponseEventMessage handleRequest(final Store store, final Terminal terminal, final RequestEventMessage requestEventMessage, final StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        // An empty remaining path falls through to the order-write branch below.
        if(urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            switch (token) {
                // Returns one order by remote id, but only when a further token carries the id and
                // the request is a GET.
                case "remoteId": {
                    if (urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        // tryLock does not block: when another bulk read holds the lock, this
                        // request gets an error response instead of queuing.
                        if (lock.tryLock()) {
                            try {
                                responseEventMessage = getOrderByRemoteId(requestEventMessage, store, terminal, urlTokenizer.nextToken());
                            } finally {
                                lock.unlock();
                            }
                        } else {
                            // The same error text is produced by every read branch that fails to
                            // get the lock.
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Orders In Use."));
                        }
                    }
                    break;
                }
                // The PUT body must be a GetOrdersInput; getOrdersByRemoteId casts it without
                // checking.
                case "byRemoteId": {
                    if (requestEventMessage.isPut()) {
                        if (lock.tryLock()) {
                            try {
                                responseEventMessage = getOrdersByRemoteId(requestEventMessage, store, terminal);
                            } finally {
                                lock.unlock();
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Orders In Use."));
                        }
                    }
                    break;
                }
                // Only the exact sub-path new/byRemoteId with PUT is served; new followed by any
                // other token yields a null response.
                case "new": {
                    if (urlTokenizer.hasMoreElements()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("byRemoteId") && requestEventMessage.isPut()) {
                            if (lock.tryLock()) {
                                try {
                                    responseEventMessage = getNewOrdersByRemoteId(requestEventMessage, store, terminal);
                                } finally {
                                    lock.unlock();
                                }
                            } else {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Orders In Use."));
                            }
                        }
                    }
                    break;
                }
                // Example: offset/10/max/50 skips the first ten enumerated orders and returns at
                // most fifty of the rest.
                case "offset": {
                    if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        int offset = Integer.parseInt(urlTokenizer.nextToken());
                        if (urlTokenizer.hasMoreElements()) {
                            token = urlTokenizer.nextToken();
                            // The literal token "max" must come between the two numbers; otherwise
                            // nothing is returned.
                            if (token.equals("max") && urlTokenizer.hasMoreElements()) {
                                int max = Integer.parseInt(urlTokenizer.nextToken());
                                if (lock.tryLock()) {
                                    try {
                                        responseEventMessage = getOrdersByOffset(requestEventMessage, store, terminal, offset, max);
                                    } finally {
                                        lock.unlock();
                                    }
                                } else {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Orders In Use."));
                                }
                            }
                        }
                    }
                    break;
                }
                // Pending-update checks do not take the shared read lock, so they run even while a
                // bulk read is in progress.
                case "hasUpdatesPending": {
                    if (urlTokenizer.hasMoreElements()) {
                        token = urlTokenizer.nextToken();
                        switch (token) {
                            // For hasUpdatesPending/user/<userId>/<flag> the check is scoped to
                            // that user; if the flag token is missing nothing is returned.
                            case "user":
                                if (urlTokenizer.hasMoreElements()) {
                                    String userId = urlTokenizer.nextToken();
                                    if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                                        responseEventMessage = hasUserUpdatesPending(requestEventMessage, store,
                                                userId, Boolean.parseBoolean(urlTokenizer.nextToken()));
                                    }
                                }
                                break;
                            // Any token other than "user" is read as the flag itself;
                            // Boolean.parseBoolean yields true only for "true" in any letter case,
                            // so an unknown token means false.
                            default:
                                if (requestEventMessage.isGet()) {
                                    responseEventMessage = hasUpdatesPending(requestEventMessage, Boolean.parseBoolean(token));
                                }
                                break;
                        }
                    }
                    break;
                }
                // Payment writes do not use the shared read lock; writePayment takes the order's
                // write lock instead.
                case "payment": {
                    // The instanceof test rejects PUT bodies of any other type; such requests get
                    // a null response.
                    if (requestEventMessage.isPut() && requestEventMessage.getMappable() instanceof com.selnoto.rest.internal.CustomerOrderRest.PaymentData) {
                        com.selnoto.rest.internal.CustomerOrderRest.PaymentData paymentData = (com.selnoto.rest.internal.CustomerOrderRest.PaymentData) requestEventMessage.getMappable();
                        try {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, writePayment(store, paymentData));
                        } finally {
                            // release runs even when writePayment throws, so the mapped payment
                            // data is handed back on every path.
                            paymentData.release();
                        }
                    }
                    break;
                }
                default: break;
            }
        } else if (requestEventMessage.isPut() && requestEventMessage.getMappable() instanceof com.selnoto.rest.internal.CustomerOrderRest.OrderData) {
            // An empty path with a PUT carrying OrderData is an order write; the body is released
            // in the finally block whether or not the write succeeds.
            com.selnoto.rest.internal.CustomerOrderRest.OrderData orderData = (com.selnoto.rest.internal.CustomerOrderRest.OrderData) requestEventMessage.getMappable();
            try {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, writeCustomerOrder(store, orderData));
            } finally {
                orderData.release();
            }
        }
        
        // Null when no branch matched.
        return responseEventMessage;
    }
    
    /**
     * Answers with an empty response for an unknown remote id or a petty-cash order, otherwise
     * with that order serialized into a MappableMap. The order is looked up once without a lock to
     * filter cases cheaply, then looked up again under the read lock so that serialization sees a
     * copy that no writer is changing at that moment.
     */
    private static ResponseEventMessage getOrderByRemoteId(final RequestEventMessage requestEventMessage, final Store store, final Terminal terminal, final String remoteId) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        try {
            // The safe hands out per-remote-id locks; each lockReadLock here is paired with
            // unlockReadLock in a finally block.
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
            // Petty-cash orders are never exposed by this endpoint, matching the filter in the
            // bulk readers.
            if(order == null || order.getType() == CustomerOrder.TYPE_PETTY_CASH) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage);
            } else {
                orderSafe.lockReadLock(remoteId);
                try {
                    // Re-fetched after locking because a writer may have replaced or removed the
                    // order between the first lookup and acquiring the lock.
                    order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    if(order == null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage);
                    } else {
                        // write(factory, false) produces the map form of the order; the same call
                        // serializes orders in every reader here.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(order.write(factory, false)));
                    }
                } finally {
                    orderSafe.unlockReadLock(remoteId);
                }
            }
        } catch (Exception e) {
            // Errors are logged here and rethrown so the caller still sees the failure.
            Log.e(e);
            throw e;
        }
        
        return responseEventMessage;
    }

    /**
     * Two passes fill the result. The first sends every non-petty-cash order whose remote id the
     * caller did not list; the second sends listed orders whose local copy isNewer than the
     * version, elapsed time and date the caller reported. Both passes stop at getMaxOrders and
     * mark the response partial, and a null maximum means no cap. Example: cap 250 with 240
     * unknown orders leaves room for 10 newer known orders, and the eleventh eligible one sets
     * partial.
     */
    private static ResponseEventMessage getOrdersByRemoteId(final RequestEventMessage requestEventMessage, final Store store, final Terminal terminal) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        // Unchecked cast: handleRequest routes here only for PUT byRemoteId, so the body is
        // expected to be the input built by getOrdersInput.
        GetOrdersInput input = (GetOrdersInput) requestEventMessage.getMappable();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        DataResponse result = new DataResponse();
        ArrayList<Map> list = new ArrayList<Map>();
        try {
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            Enumeration ordersEnum = Manager.getOrderManager().getOrders();
            // The enumeration is walked without the order locks; each order is locked individually
            // only while it is serialized.
            while(ordersEnum.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                String orderRemoteId = order.getRemoteId();
                // Orders the caller already holds are left to the second pass, where they are sent
                // only if newer.
                boolean found = input.contains(orderRemoteId);
                if(order.getType() != CustomerOrder.TYPE_PETTY_CASH && !found) {
                    // The cap is tested before adding, so partial is set only when at least one
                    // more eligible order actually exists beyond the limit.
                    if(input.getMaxOrders() != null && list.size() >= input.getMaxOrders()) {
                        result.setPartial(true);
                        break;
                    }

                    // Read lock on this order only, held while it is fetched again and serialized.
                    orderSafe.lockReadLock(orderRemoteId);
                    try {
                        // The enumerated instance can be stale; the order manager's current copy
                        // is the one serialized, and it is skipped if removed meanwhile.
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                        if(order != null) {
                            Log.p("getOrdersByRemoteId new order: " + order.getName() + " (remoteId: " + order.getRemoteId() + " - " + order.getVersion() + " - " + order.getDateUpdated() +
                                  ")");                   
                            list.add(order.write(factory, false));
                        }
                    } finally {
                        orderSafe.unlockReadLock(orderRemoteId);
                    }                    
                }
            }
            
            // The second pass is skipped once the first pass has filled the list, so newer
            // versions of known orders wait for a later fetch.
            if(input.getMaxOrders() == null || list.size() < input.getMaxOrders()) {
                Iterator<GetOrderInput> orderInputsIter = input.getOrders().iterator();
                while(orderInputsIter.hasNext()) {
                    GetOrderInput orderInput = orderInputsIter.next();
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderInput.getRemoteId());
                    // isNewer compares the local order against the caller's version, latest
                    // elapsed time and update date; orders removed locally or petty-cash orders
                    // are never sent in this pass.
                    if(order != null && 
                            order.getType() != CustomerOrder.TYPE_PETTY_CASH &&
                            order.isNewer(orderInput.getVersion(), orderInput.getLatestElapsed(), orderInput.getDateUpdated())) {
                        // Same before-add cap check as the first pass.
                        if(input.getMaxOrders() != null && list.size() >= input.getMaxOrders()) {
                            result.setPartial(true);
                            break;
                        }                    
                        // Locked by the caller's remote id, the same key used to re-fetch the
                        // order inside.
                        orderSafe.lockReadLock(orderInput.getRemoteId());
                        try {
                            order = (CustomerOrder) Manager.getOrderManager().getOrder(orderInput.getRemoteId());
                            if(order != null) {
                                Log.p("getOrdersByRemoteId newer version: " + order.getName() + " (remoteId: " + order.getRemoteId() + " - " + order.getVersion() + " - " + order.getDateUpdated() +
                                      " (" + order.getDateUpdated() + ") - " + order.getLatestElapsed() + " - " +
                                      orderInput.getVersion() + " - " + orderInput.getDateUpdated() + " (" + orderInput.getDateUpdated() + ") - " + orderInput.getLatestElapsed() + ")");
                                list.add(order.write(factory, false));
                            }
                        } finally {
                            orderSafe.unlockReadLock(orderInput.getRemoteId());
                        }
                    }
                }                
            }
            // The response also carries the store's update date and the current time alongside the
            // order maps.
            result.setData(list);
            result.setDateUpdated(store.getStoreDateUpdated());
            result.setCurrentTime(new Date());
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result);
        } catch (Exception e) {
            Log.e(e);
            throw e;
        }
        
        return responseEventMessage;
    }
    
    /**
     * Sends each non-petty-cash order whose remote id is absent from the caller's list, up to
     * getMaxOrders, setting partial when more remain. Unlike getOrdersByRemoteId it never resends
     * orders the caller already has, however stale its copy is.
     */
    private static ResponseEventMessage getNewOrdersByRemoteId(final RequestEventMessage requestEventMessage, final Store store, final Terminal terminal) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        GetNewOrdersInput input = (GetNewOrdersInput) requestEventMessage.getMappable();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        DataResponse result = new DataResponse();
        ArrayList<Map> list = new ArrayList<Map>();
        try {
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            Enumeration ordersEnum = Manager.getOrderManager().getOrders();
            while(ordersEnum.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                String orderRemoteId = order.getRemoteId();
                // contains checks the remote ids added by getNewOrdersInput.
                boolean found = input.contains(orderRemoteId);
                if(order.getType() != CustomerOrder.TYPE_PETTY_CASH && !found) {
                    // A null maximum disables the cap; otherwise partial is set only when another
                    // eligible order is found after the list is full.
                    if(input.getMaxOrders() != null && list.size() >= input.getMaxOrders()) {
                        result.setPartial(true);
                        break;
                    }

                    orderSafe.lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                        if(order != null) {
                            list.add(order.write(factory, false));
                        }
                    } finally {
                        orderSafe.unlockReadLock(orderRemoteId);
                    }                    
                }
            }
            
            // An empty list is still sent, with the store date and current time, when the caller
            // already holds every order.
            result.setData(list);
            result.setDateUpdated(store.getStoreDateUpdated());
            result.setCurrentTime(new Date());
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result);
        } catch (Exception e) {
            Log.e(e);
            throw e;
        }
        
        return responseEventMessage;
    }
    
    /**
     * The offset counts every enumerated order, petty cash included, while max counts only orders
     * actually added.
     */
    private static ResponseEventMessage getOrdersByOffset(final RequestEventMessage requestEventMessage, final Store store, final Terminal terminal, int offset, int max) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        DataResponse result = new DataResponse();
        ArrayList<Map> list = new ArrayList<Map>();
        int currentOffset = 0;
        try {
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            Enumeration ordersEnum = Manager.getOrderManager().getOrders();
            while (ordersEnum.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                // Post-increment counts the order whether or not it qualifies. Example: with
                // offset 2 and orders [petty, A, B, C], positions 0 and 1 (petty, A) are skipped
                // and B and C are considered.
                if(currentOffset++ >= offset && order.getType() != CustomerOrder.TYPE_PETTY_CASH) {
                    // Checked before adding, so partial means at least one more qualifying order
                    // followed the last one returned.
                    if(list.size() >= max) {
                        result.setPartial(true);
                        break;
                    }
                    String orderRemoteId = order.getRemoteId();
                    orderSafe.lockReadLock(orderRemoteId);
                    try {
                        // Re-fetched under the read lock; an order removed meanwhile is skipped
                        // but its position still counted toward the offset.
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                        if(order != null) {
                            list.add(order.write(factory, false));
                        }
                    } finally {
                        orderSafe.unlockReadLock(orderRemoteId);
                    }                    
                }
            }
            result.setData(list);
            result.setDateUpdated(store.getStoreDateUpdated());
            result.setCurrentTime(new Date());
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result);
        } catch (Exception e) {
            Log.e(e);
            throw e;
        }
        
        return responseEventMessage;
    }
    
    /**
     * Builds the byRemoteId request body from this terminal's orders: terminal id, type, cap, and
     * each order's remoteId, date, latestElapsed and version. ORDERS_BY_REMOTE_ID_ONLINE_ORDERS
     * keeps only online orders, and the test is repeated on the order returned by getOrder.
     */
    public GetOrdersInput getOrdersInput(Store store, int type) {
        GetOrdersInput input = new GetOrdersInput();
        input.setTerminal(Manager.getTerminal().getId());
        input.setType(type);
        // Matches the cap the serving side applies in getOrdersByRemoteId.
        input.setMaxOrders(MAX_ORDERS_FETCH);
        
        Enumeration ordersEnum = Manager.getOrderManager().getOrders();
        while(ordersEnum.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
            if(type == ORDERS_BY_REMOTE_ID_ONLINE_ORDERS && !order.isOnlineOrder()) {
                continue;
            }
            order = (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId());
            if(order != null && (type != ORDERS_BY_REMOTE_ID_ONLINE_ORDERS || order.isOnlineOrder())) {
                GetOrderInput orderInput = new GetOrderInput();
                orderInput.setRemoteId(order.getRemoteId());
                orderInput.setDateUpdated(order.getDateUpdated());
                orderInput.setLatestElapsed(order.getLatestElapsed());
                orderInput.setVersion(order.getVersion());
                input.add(orderInput);
            }
        }
        
        return input;
    }
    
    /**
     * Builds the new/byRemoteId request body: the terminal id, type, cap, and only the remote id
     * of each order this terminal holds, with the same online-order filter as getOrdersInput, so
     * the serving side returns just the orders this terminal lacks.
     */
    public GetNewOrdersInput getNewOrdersInput(Store store, int type) {
        GetNewOrdersInput input = new GetNewOrdersInput();
        input.setTerminal(Manager.getTerminal().getId());
        input.setType(type);
        input.setMaxOrders(MAX_ORDERS_FETCH);

        Enumeration ordersEnum = Manager.getOrderManager().getOrders();
        while(ordersEnum.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
            if(type == ORDERS_BY_REMOTE_ID_ONLINE_ORDERS && !order.isOnlineOrder()) {
                continue;
            }
            order = (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId());
            if(order != null && (type != ORDERS_BY_REMOTE_ID_ONLINE_ORDERS || order.isOnlineOrder())) {
                // Only remote ids are sent; version data is not needed because the serving side
                // returns unknown orders only.
                input.add(order.getRemoteId());
            }
        }        
        
        return input;
    }
    
    /**
     * Applies an incoming order to this terminal's copy under its write lock and returns the
     * stored result. Header fields apply only when the incoming lastUpdated is larger; selections
     * and discounts are merged item by item, and removals, logs and closing follow. partialFailure
     * marks any part that could not be applied as sent, and masterUpdated marks a stored order
     * newer than the sender's. Either one makes the response carry the stored order with id set to
     * -1, plus any collected messages.
     */
    private static DataResponse writeCustomerOrder(final Store store, final OrderData orderData) throws Exception {
        DataResponse result = new DataResponse();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        try {
            // partialFailure is set when the order was unknown locally despite having a master,
            // when a selection or discount could not be resolved, when a side was missing, or when
            // closing failed.
            boolean partialFailure = false;
            boolean masterUpdated = false;
            boolean wasNew = false;
            StringBuilder message = new StringBuilder();

            // The incoming order supplies every value read before locking: remote id, timestamps,
            // version and master fields.
            CustomerOrder o = (CustomerOrder) orderData.getOrder();
            String remoteId = o.getRemoteId();
            long lastUpdated = o.getLastUpdated();
            long latestElapsed = o.getLatestElapsed();
            String version = o.getVersion();             
            String master = o.getMaster();
            boolean wasMaster = o.wasMaster();
            // Check to see if this terminal is the master.
            if(master.length() != 0 && !Manager.getOrderManager().isMaster(remoteId)) { 
                // When this terminal is not the order's recorded master, the write still proceeds
                // if the incoming order claims mastership with this terminal's id and
                // isMasterOnHoldOrderIOSHanheld accepts it; otherwise WrongMasterException reports
                // the master of the local copy, or an empty string when there is no local copy.
                if(o.isMaster() && o.getVersionId() == Manager.getTerminal().getId() && OrderManager.isMasterOnHoldOrderIOSHanheld(store, o)) {
                    
                } else {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    throw new WrongMasterException(order == null ? "" : order.getMaster());                    
                }
            }
            
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            boolean setMasterForIOS = false;
            // Repeats the same test to remember the accepted case, so touchOrder is called after
            // the write even when the sender was not the previous master.
            if(master.length() != 0 && !Manager.getOrderManager().isMaster(remoteId)) { 
                if(o.isMaster() && o.getVersionId() == Manager.getTerminal().getId() && OrderManager.isMasterOnHoldOrderIOSHanheld(store, o)) {
                    setMasterForIOS = true;
                }
            }            
            
            CustomerOrder order = null;
            // Fails fast with OrderInUseException when another writer holds this order beyond the
            // timeout; the lock is released in the outer finally only after it was acquired here.
            if(!orderSafe.tryLockWriteLock(remoteId, ORDER_LOCK_WAIT_TIMEOUT)) {
                throw new OrderInUseException();
            }
            try {
                // Both store checks run under the order lock, so no change is merged once the
                // store is closed or closing.
                if (!store.isOpen()) {
                    throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSED"));                        
                } 
                if (store.isClosing()) {
                    throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSING"));                        
                }

                Date dateUpdated = o.getDateUpdated();
                Customer customer = null;
                // Holds the order for backup during the write; writeOrder receives it and it is
                // released in the finally block whatever the outcome.
                OrderBackupManager orderBackupManager = new OrderBackupManager();
                try {
                    if (remoteId.length() > 0) {
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    }

                    // No remote id, or a remote id this terminal does not know, creates a fresh
                    // order.
                    if (order == null) {
                        order = Manager.getOrderManager().newOrderFromServer();
                        wasNew = true;
                        // An order that has a master and a remote id but no local copy cannot
                        // match what the sender expects, so the response will carry this
                        // terminal's version.
                        if (remoteId.length() > 0 && master.length() != 0) {
                            partialFailure = true;
                        }
                    } else {
                        // Changes are made on a clone; the stored order is replaced only when
                        // writeOrder succeeds, so a thrown exception leaves the stored order
                        // unchanged.
                        order = Manager.getOrderManager().cloneOrder(order);
                    }

                    // For an existing future order with an incoming batch id other than -1, every
                    // active selection's recipe is ordered again in positive amounts, and combo
                    // items scaled by the combo quantity.
                    if(!wasNew && order.isFutureOrder() && o.getBatchId() != -1) {
                        Iterator<MainSelection> selectionsIter = order.getActiveSelections().iterator();
                        while(selectionsIter.hasNext()) {
                            MainSelection selection = selectionsIter.next();
                            if(selection.getRecipe() != null) {
                                // Amounts are scaled by 100 and rounded. Example: quantity 2 with
                                // multiplier 1.5 orders 300.
                                selection.getRecipe().order((int) Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));                
                            }                            
                            if(selection instanceof ComboSelection) {
                                ComboSelection comboSelection = (ComboSelection) selection;
                                Iterator<MainSelection> itemsIter = comboSelection.getActiveSelections().iterator();
                                while(itemsIter.hasNext()) {
                                    MainSelection main = itemsIter.next();
                                    if(main.getRecipe() != null) {
                                        // Combo items are multiplied by the combo's own quantity.
                                        // Example: item quantity 1, multiplier 1, inside a combo
                                        // of quantity 2 orders 200.
                                        main.getRecipe().order((int) Math.round(100 * main.getQuantity() * main.getMultiplierForCalculation() * selection.getQuantity()));                
                                    }                            
                                }
                            }
                        }
                    }

                    orderBackupManager.setOrder(order);
                    // With no master there is nothing to compare, so masterUpdated stays false;
                    // otherwise it is true when the local order is newer than the sender's
                    // version, latest elapsed time and date.
                    masterUpdated = master.length() == 0 ? false : order.isNewer(version, latestElapsed, dateUpdated);                      
                    customer = (Customer) order.getCustomer();
                    // Header fields, customer and reopening are applied only when the sender's
                    // copy was updated more recently than the local one.
                    if (lastUpdated > order.getLastUpdated()) {
                        if (o.getCustomer() != null) {
                            o.getCustomer().getId();
                            o.getCustomer().getRemoteId();
                            if (customer == null) {
                                customer = new Customer();
                            }
                            if (lastUpdated > order.getLastUpdated()) {
                                setCustomer(factory, customer, store, o.getCustomer(), true);
                            }
                        }
                        if (order.isClosed()) {
                            Log.p("RE-OPEN ORDER: " + order.getName() + " (Remote ID: " + order.getRemoteId() + ", ID: " + order.getId() + ")");
                            order.reOpen();
                        }
                        // setOrder copies the header fields from the incoming order and attaches
                        // the resolved customer.
                        setOrder(order, store, customer, o);
                    }

                    // Move an order from another batch into the current one.
                    if(order.getBatchId() != store.getBatchId() && !order.isFutureOrder()) {
                        // Moving a non-future order into the store's current batch counts as a
                        // change the sender did not have, so the stored order is sent back.
                        masterUpdated = true;
                        order.setBatchId(store.getBatchId());
                    }

                    if (orderData.getSelections() != null) {
                        Iterator<MainSelection> selectionsIter = orderData.getSelections().iterator();
                        while (selectionsIter.hasNext()) {
                            MainSelection m = selectionsIter.next();
                            MainSelection selection = null;
                            // Availability is updated only for orders that are not future orders;
                            // getSelection returns the matched or newly created selection and
                            // whether changes apply.
                            RetSelection retSelection = getSelection(store, order, m, !order.isFutureOrder());
                            selection = (MainSelection) retSelection.selection;
                            if (selection != null) {
                                if (retSelection.applyChanges) {
                                    if (order.isClosed()) {
                                        Log.p("RE-OPEN ORDER: " + order.getName() + " (Remote ID: " + order.getRemoteId() + ", ID: " + order.getId() + ")");
                                        order.reOpen();
                                    }
                                    // A quantity of zero or less means removal: the selection is
                                    // taken out of the order and released instead of being merged.
                                    if (selection.getQuantity() > 0) {
                                        // The call is placed before the OR so it runs even after
                                        // an earlier failure; reversing the operands would skip
                                        // merging sides and combo items once partialFailure is
                                        // true.
                                        partialFailure = setMainSelection(selection, store, order, m) || partialFailure;
                                        order.add(selection);
                                    } else {
                                        order.remove(selection);
                                        selection.release();
                                    }
                                    // Each distinct selection message is added once, separated by
                                    // newlines, then cleared on the selection so it is not
                                    // reported again.
                                    if(selection.getMessage() != null && selection.getMessage().length() > 0 && message.toString().indexOf(selection.getMessage()) == -1) {
                                        if(message.length() > 0) {
                                            message.append("\n");
                                        }
                                        message.append(selection.getMessage());
                                        selection.setMessage(null);
                                    }
                                    // Records the user the sender reported as making this change.
                                    selection.setChangedBy(m.getChangedBy());
                                }
                            } else {
                                // A selection that could not be resolved or created is not applied
                                // and makes the response return this terminal's version.
                                partialFailure = true;
                            }                    
                        }                
                    }

                    if(orderData.getRemovedSelections() != null) {
                        Iterator<MainSelection> selectionsIter = orderData.getRemovedSelections().iterator();
                        while (selectionsIter.hasNext()) {
                            MainSelection s = selectionsIter.next();
                            // Removed selections are matched by remote id only; ids unknown
                            // locally are ignored.
                            MainSelection selection = (MainSelection) order.getSelection(s.getRemoteId());
                            if(selection != null) {
                                // removeSelection returns the recipe amounts before removing,
                                // unless the order is a future order.
                                removeSelection((User) s.getChangedBy(), order, selection, !order.isFutureOrder());
                            }
                        }                        
                    }

                    if (orderData.getDiscounts() != null) {
                        Iterator<CustomerOrderDiscount> discountsIter = orderData.getDiscounts().iterator();
                        while (discountsIter.hasNext()) {
                            CustomerOrderDiscount d = discountsIter.next();
                            // Matches discounts by id, or by remote id when the id is -1, and
                            // copies the incoming data when it is newer or carries lastUpdated 0.
                            RetDiscount retDiscount = getDiscount(factory, store, order, d);
                            CustomerOrderDiscount discount = retDiscount.discount;
                            if (discount != null) {
                                if (retDiscount.applyChanges) {
                                    if (order.isClosed()) {
                                        Log.p("RE-OPEN ORDER (STORE: " + store.getExtendedName() + " (ID: " + store.getId() + ") " + new SimpleDateFormat().format(new Date()) + "): " + order.getName() + " (Remote ID: " + order.getRemoteId() + ", ID: " + order.getId() + ")");
                                        order.reOpen();
                                    }
                                    order.add(discount);
                                }
                            } else {
                                partialFailure = true;
                            }
                        }
                    }

                    if(orderData.getRemovedDiscounts() != null) {
                        Iterator<CustomerOrderDiscount> discountsIter = orderData.getRemovedDiscounts().iterator();
                        while (discountsIter.hasNext()) {
                            CustomerOrderDiscount d = discountsIter.next();
                            // Looked up by remote id first, then by id.
                            CustomerOrderDiscount discount = order.getDiscount(d.getRemoteId());
                            if(discount == null) {
                                discount = order.getDiscount(d.getId());
                            }
                            if(discount != null) {
                                order.remove(discount);
                            }
                        }
                    }

                    if(orderData.getLogs() != null) {
                        Iterator<OrderActivityLog> logsIter = orderData.getLogs().iterator();
                        while (logsIter.hasNext()) {
                            OrderActivityLog log = logsIter.next();
                            try {
                                // A log that cannot be added is logged and skipped, so one bad
                                // entry does not abort the write.
                                order.add(log);
                            } catch(Exception e) {
                                Log.e(e);
                            }
                        }
                    }                
                    // Handle special rules if necessary
                    setOrderRules(order, o);
                    // Cleared after all merges so values derived from the old contents are
                    // recomputed.
                    order.clearCache();

                    // Newly created orders are not closed here even if the sender marked them
                    // closed.
                    if (!wasNew && o.isClosed()) {
                        if (order.isEmpty()) {
                            // An order with no items is closed with zero seats.
                            order.setSeats(0);
                        }
                        try {
                            // A close failure does not abort the write; its message goes to the
                            // caller and the order is flagged as differing.
                            order.close();
                        } catch(Exception e) {
                            partialFailure = true;
                            if(message.length() > 0) {
                                message.append("\n");
                            }
                            message.append(e.getMessage());
                        }
                    }

                    // Handle the close date
                    try {
                        // Any exception while copying the close date is ignored so the write still
                        // completes.
                        if (o.isClosed()) {
                            Date localClosed = o.getCloseDate();
                            Date now = new Date();
                            // A close date later than now is clamped to now, except for future
                            // orders. Example: an incoming close at 10:05 received at 10:00 is
                            // stored as 10:00.
                            if (!order.isFutureOrder() && localClosed.getTime() > now.getTime()) {
                                localClosed = now;
                            }
                            order.setCloseDate(localClosed);
                        }
                    } catch (Exception e) {}

                    // Marks the order as changed before storing it.
                    order.setUpdated(true);
                    // writeOrder returns the stored order, which replaces the clone for
                    // serialization and for the partial-failure response below.
                    order = Manager.getOrderManager().writeOrder(order, orderBackupManager, null, true, false);
                    // Touched when the sender had been master or the on-hold handheld case
                    // applied.
                    if (wasMaster || setMasterForIOS) {
                        Manager.getOrderManager().touchOrder(order);
                    }

                    ArrayList<Map> list = new ArrayList<Map>();
                    // The normal response holds one order, the stored version.
                    list.add(order.write(getMappingFactoryAdapter(store), false));
                    result.setData(list);
                    result.setDateUpdated(store.getStoreDateUpdated());
                    result.setCurrentTime(new Date());
                    if(message.length() > 0) {
                        result.setMessage(message.toString());
                    }
                } finally {
                    // Released on success and on failure.
                    orderBackupManager.release();
                }
            } catch (Exception e) {
                // Store-closed refusals are logged as a plain message; other errors are logged
                // with their stack.
                if(e instanceof StoreNotOpenException) {
                    Log.p("ORDERHANDLER MESSAGE: (" + new Date() + "): " + e.getMessage());
                } else {
                    Log.e(e);                    
                }
                throw e;
            } finally {
                // Always released once acquired above, including when the store was closed.
                orderSafe.unlockWriteLock(remoteId);
            }
            
            // Tell the caller the order differs from what it sent
            if(partialFailure) {
                // Appends a localized notice that this terminal's order differs from the sender's.
                if(message.length() > 0) {
                    message.append("\n");
                }
                message.append(Selnoto.getResourceBundle().getString("ORDERHANDLER_ORDER_MOD_DIFF_TERM"));
            }
            
            // Replaces the normal response so the sender gets this terminal's version and all
            // collected messages.
            if(partialFailure || masterUpdated) {
                ArrayList<Map> list = new ArrayList<Map>();
                Map m = order.write(getMappingFactoryAdapter(store), false);
                // The id in the returned map is forced to -1.
                factory.put(m, "id", -1);
                list.add(m);

                result = new DataResponse();
                result.setData(list);
                result.setDateUpdated(store.getStoreDateUpdated());
                result.setCurrentTime(new Date());
                if(message.length() > 0) {
                    result.setMessage(message.toString());
                }
            }
        } catch (Exception e) {
            Log.e(e);
            throw e;
        }        
        
        return result;
    }
    
    /**
     * Resolves the local counterpart of an incoming selection s under parent, which is a
     * CustomerOrder or ComboSelection for main selections and a MainSelection for others. Main
     * selections match by remote id and others by id; when nothing matches, an instance of the
     * same type is created. The returned flag applyChanges is set when the incoming data is copied
     * in. When updateAvailability is true, recipe amounts move from the previous quantity to the
     * new one.
     */
    protected static RetSelection getSelection(final Store store, final Serializable parent, final Selection s, final boolean updateAvailability) throws Exception {
        RetSelection retSelection = new RetSelection();
        Selection selection = null;
        
        int prevQuantity = 0;
        double prevMultiplierForCalculation = 0;
        
        String remoteId = s.getRemoteId();
        long lastUpdated = s.getLastUpdated();
        boolean add = true;

        /* handle main selections transfered remote id/last updated */
        if (s instanceof MainSelection) {
            // An empty remote id never matches, so the selection is always created.
            if (remoteId.length() > 0) {
                if (parent instanceof CustomerOrder) {
                    selection = ((CustomerOrder) parent).getSelection(remoteId);
                } else if (parent instanceof ComboSelection) {
                    selection = ((ComboSelection) parent).getMainSelection(remoteId);
                }
            }
        } else {
            // Non-main selections are found by id within their parent main selection.
            selection = ((com.selnoto.MainSelection) parent).getSelection(s.getId());
        }

        if (selection != null) {
            add = false;
        }

        // Creates a new selection of the incoming type; each type is accepted under two package
        // prefixes, and the order it belongs to comes from the parent chain.
        if (add) {
            String classname = s.getClass().getName();
            // For a main selection the order is the parent order or the parent combo's order; for
            // any other selection it is the parent main selection's order.
            CustomerOrder order = (CustomerOrder) (s instanceof MainSelection ?
                    parent instanceof com.selnoto.CustomerOrder ? (com.selnoto.CustomerOrder) parent : ((com.selnoto.ComboSelection)parent).getOrder() : ((MainSelection) parent).getOrder());
            // A class name outside these cases leaves selection null, and the setRecipe call below
            // then throws.
            switch (classname) {
                case "com.selnoto.touchscreen.ComboSelection":
                case "com.restoware.touchscreen.ComboSelection":
                    selection = new ComboSelection(order);
                    break;
                case "com.selnoto.touchscreen.DeliveryChargeSelection":
                case "com.restoware.touchscreen.DeliveryChargeSelection":
                    selection = new DeliveryChargeSelection(order);
                    break;
                case "com.selnoto.touchscreen.DepositSelection":
                case "com.restoware.touchscreen.DepositSelection":
                    selection = new DepositSelection(order);
                    break;
                case "com.selnoto.touchscreen.DonationSelection":
                case "com.restoware.touchscreen.DonationSelection":
                    selection = new DonationSelection(order);
                    break;
                case "com.selnoto.touchscreen.EBeerSelection":
                case "com.restoware.touchscreen.EBeerSelection":
                    selection = new EBeerSelection(order);
                    break;
                case "com.selnoto.touchscreen.GiftCardSelection":
                case "com.restoware.touchscreen.GiftCardSelection":
                    selection = new GiftCardSelection(order);
                    break;
                case "com.selnoto.touchscreen.MainSelection":
                case "com.restoware.touchscreen.MainSelection":
                    selection = new com.selnoto.touchscreen.MainSelection(order);
                    break;
                case "com.selnoto.touchscreen.OverageSelection":
                case "com.restoware.touchscreen.OverageSelection":
                    selection = new OverageSelection(order);
                    break;
                case "com.selnoto.touchscreen.PercentageSelection":
                case "com.restoware.touchscreen.PercentageSelection":
                    selection = new PercentageSelection(order);
                    break;
                case "com.selnoto.touchscreen.RoundingSelection":
                case "com.restoware.touchscreen.RoundingSelection":
                    selection = new RoundingSelection(order);
                    break;
                case "com.selnoto.touchscreen.SacoaSelection":
                case "com.restoware.touchscreen.SacoaSelection":
                    selection = new SacoaSelection(order);
                    break;
                case "com.selnoto.Selection":
                case "com.restoware.Selection":
                    selection = new Selection(order);
                    break;
                case "com.selnoto.touchscreen.SideSelection":
                case "com.restoware.touchscreen.SideSelection":
                    selection = new SideSelection(order);
                    break;
                case "com.selnoto.touchscreen.TaxAdjustmentSelection":
                case "com.restoware.touchscreen.TaxAdjustmentSelection":
                    selection = new TaxAdjustmentSelection(order);
                    break;
                case "com.selnoto.touchscreen.TimeBasedSelection":
                case "com.restoware.touchscreen.TimeBasedSelection":
                    selection = new TimeBasedSelection(order);
                    break;
                case "com.selnoto.touchscreen.WineEmotionSelection":
                case "com.restoware.touchscreen.WineEmotionSelection":
                    selection = new WineEmotionSelection(order);
                    break;
            }

            // The recipe is copied at creation so later availability updates target it.
            selection.setRecipe(s.getRecipe());

            if (selection instanceof MainSelection) {
                // Main selections get order-manager initialization before their fields are set.
                Manager.getOrderManager().initSelection((MainSelection) selection, false);
            }
        } else {
            // Looks a non-main selection up again in the parent by id.
            if (!(selection instanceof MainSelection)) {
                selection = ((MainSelection) parent).getSelection(s.getId());
            }
            
            // An existing selection is reset when the incoming copy is newer, when it is not a
            // main selection, or when it belongs to a combo, so that its exemptions, changes and
            // preparations are rebuilt from the incoming data.
            if (
                    selection != null &&
                    (
                        (
                        lastUpdated > selection.getLastUpdated() || !(selection instanceof MainSelection) || parent instanceof ComboSelection
                    ))) {
                retSelection.applyChanges = true;
                
                // Quantity and multiplier are kept before setSelection overwrites them so the
                // availability delta below can be computed.
                prevQuantity = selection.getQuantity();
                prevMultiplierForCalculation = selection.getMultiplierForCalculation();
                
                /* handle changes to ceilings */
                if(selection instanceof MainSelection) {
                    // For a top-level combo with availability updates, its items' amounts are
                    // returned first, because setMainSelection re-adds each item through
                    // getSelection with a previous amount of zero.
                    if(updateAvailability && !(parent instanceof ComboSelection) && selection instanceof ComboSelection) {
                        ComboSelection comboSelection = (ComboSelection) selection;
                        Iterator<MainSelection> itemsIter = comboSelection.getActiveSelections().iterator();
                        while(itemsIter.hasNext()) {
                            MainSelection main = itemsIter.next();
                            if(main.getRecipe() != null) {
                                // Negative order returns the amount. Example: item quantity 1 and
                                // multiplier 1 in a combo of quantity 2 returns 200.
                                main.getRecipe().order(-(int) Math.round(100 * main.getQuantity() * main.getMultiplierForCalculation() * comboSelection.getQuantity()));                
                            }                            
                        }
                    }
                    ((MainSelection) selection).removeAllExemptions();                                
                    ((MainSelection) selection).removeAllDefaultExemptions();                                
                }
                // Changes and preparations are cleared for every type so the incoming lists
                // replace them.
                selection.removeAllChanges();
                selection.removeAllPreparations();
            }
        }

        // Fields are copied when the incoming copy is newer, when its lastUpdated is 0, when it is
        // not a main selection, or when it belongs to a combo.
        if (
            selection != null && 
                (
                lastUpdated > selection.getLastUpdated() || lastUpdated == 0 || !(selection instanceof MainSelection) || parent instanceof ComboSelection)) {
            retSelection.applyChanges = true;
            
            // setSelection copies the incoming selection's fields onto the local one.
            setSelection(selection, store, s);
            
            if(updateAvailability && selection.getRecipe() != null && selection instanceof MainSelection) {
                // Inside a combo the previous amount counts as zero, since the combo's items were
                // already returned above.
                int prev = parent instanceof ComboSelection ? 0 : (int) Math.round(100 * prevQuantity * prevMultiplierForCalculation);
                int parentQuantity = parent instanceof ComboSelection ? ((ComboSelection)parent).getQuantity() : 1;
                // Example: at top level, going from quantity 1 to 3 with multiplier 1 gives prev
                // 100 and current 300, so 100 is returned and 300 ordered.
                int current = (int) Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation() * parentQuantity);
                int requested = current - prev;

                // Nothing is ordered when the amount is unchanged.
                if(requested != 0) {
                    selection.getRecipe().order(-prev);
                    selection.getRecipe().order(current);
                }
            }
        }     
        
        retSelection.selection = selection;
        
        return retSelection;
    }
        
    /**
     * Rebuilds a main selection's exemptions, sides, default sides and default exemptions from
     * incoming s and, for a combo, its items, recursing through getSelection and itself. Returns
     * true when any side or item could not be resolved.
     */
    protected static boolean setMainSelection(final MainSelection selection, final Store store, final CustomerOrder order, final MainSelection s) throws Exception {
        boolean partialFailure = false;

        ArrayList<Long> sideIds = new ArrayList<Long>();
        
        // Exemptions are replaced: the local list is cleared and each incoming tax is matched to
        // the order's tax by name.
        selection.removeAllExemptions();                        
        Enumeration taxesEnum = s.getExemptions();
        while(taxesEnum.hasMoreElements()) {
            selection.add(order.getTax(((CustomerOrderTax)taxesEnum.nextElement()).getName()));
        }
        
        // For an existing selection, local sides whose ids are not among the incoming saved sides
        // are removed first; new incoming sides have no id to match yet.
        if (!selection.isNew()) {
            Iterator<MainSelection.Side> sidesIter2 = s.getSides().iterator();
            while (sidesIter2.hasNext()) {
                MainSelection.Side side = sidesIter2.next();
                if (!side.getSelection().isNew()) {
                    sideIds.add(side.getSelection().getId());
                }
            }
            
            // Sides missing from the incoming list are removed and released here.
            retainSides(selection, sideIds);
        }
        
        Iterator<MainSelection.Side> sidesIter = s.getSides().iterator();
        while (sidesIter.hasNext()) {
            MainSelection.Side side = sidesIter.next();
            // Each side is resolved with this selection as parent, so it matches by id among its
            // sides.
            RetSelection retSideSelection = getSelection(store, selection, side.getSelection(), !order.isFutureOrder());
            SideSelection sideSelection = (SideSelection) retSideSelection.selection;
            if (sideSelection != null) {
                // The side entry is added only once; its default and extra counts are then set
                // from the incoming side.
                if (selection.getSide(sideSelection) == null) {
                    selection.add(sideSelection);
                }                            
                MainSelection.Side selectionSide = selection.getSide(sideSelection);
                // Counts are copied onto the side entry held by this selection.
                selectionSide.setDefaultCount(side.getDefaultCount());
                selectionSide.setExtraCount(side.getExtraCount());
            } else {
                partialFailure = true;
            }
        }
        
        // Default sides and default exemptions are appended without clearing first.
        Enumeration defaultSidesEnum = s.getDefaultSides();
        while(defaultSidesEnum.hasMoreElements()) {
            selection.addDefaultSide((Recipe) defaultSidesEnum.nextElement());
        }

        Enumeration taxesEnum1 = s.getDefaultExemptions();
        while(taxesEnum1.hasMoreElements()) {
            selection.addDefault(order.getTax(((CustomerOrderTax)taxesEnum1.nextElement()).getName()));
        }

        // Combo items are merged like top-level selections: recursed into, removed at zero
        // quantity, and their messages merged into the combo's message without repeats.
        if(selection instanceof com.selnoto.ComboSelection) {
            Vector remoteIds = new Vector();
            Vector removableSels = new Vector();
            Iterator<MainSelection> itemsIter = ((ComboSelection) s).getActiveSelections().iterator();
            while(itemsIter.hasNext()) {
                MainSelection m = itemsIter.next();
                // Items are resolved within this combo, so getSelection matches them by remote id
                // among the combo's main selections.
                RetSelection retSelection = getSelection(store, selection, m, !order.isFutureOrder());
                com.selnoto.touchscreen.MainSelection main = (com.selnoto.touchscreen.MainSelection) retSelection.selection;
                if(main != null) {
                    remoteIds.addElement(main.getRemoteId());
                    if (main.getQuantity() > 0) {
                        // The recursive call comes first so it runs even after an earlier failure.
                        partialFailure = setMainSelection(main, store, order, m) || partialFailure;
                        ((ComboSelection) selection).add(main);
                    } else {
                        ((ComboSelection) selection).remove(main);
                        main.release();
                    }
                    // A message already present in the combo's message is not added twice;
                    // distinct messages are joined by newlines.
                    if(main.getMessage() != null && main.getMessage().length() > 0 && (selection.getMessage() == null || !selection.getMessage().contains(main.getMessage()))) {
                        if(selection.getMessage() != null && selection.getMessage().length() > 0) {
                            selection.setMessage(selection.getMessage() + "\n"); 
                        }
                        selection.setMessage((selection.getMessage() == null ? "" : selection.getMessage()) + main.getMessage());
                    }
                }
            }
            // Combo items whose remote id was not in the incoming list are collected here.
            Iterator<MainSelection> iter = ((ComboSelection) selection).getSelections().iterator();
            while (iter.hasNext()) {
                MainSelection main = iter.next();
                if (!remoteIds.contains(main.getRemoteId())) {
                    removableSels.addElement(main);
                }
            }
            // Removal happens after collection so the combo's list is not changed while it is
            // being iterated.
            Enumeration mainSelsEnum = removableSels.elements();
            while(mainSelsEnum.hasMoreElements()) {
                com.selnoto.touchscreen.MainSelection main = (com.selnoto.touchscreen.MainSelection) mainSelsEnum.nextElement();
                ((ComboSelection)selection).remove(main);
                main.release();
            }
        }        
        
        return partialFailure;
    }
    
    /**
     * Removes and releases every side of the selection whose id is not in sideIds.
     */
    protected static void retainSides(final MainSelection selection, final ArrayList<Long> sideIds) throws Exception {
        // Sides are copied first so removing them does not disturb the iteration.
        Vector sides = new Vector();
        Iterator<MainSelection.Side> sidesIter = selection.getSides().iterator();
        while(sidesIter.hasNext()) {
            sides.addElement(sidesIter.next());
        }
        Enumeration sideEnum = sides.elements();
        while(sideEnum.hasMoreElements()) {
            MainSelection.Side side = (MainSelection.Side) sideEnum.nextElement();
            if(!sideIds.contains(side.getSelection().getId())) {
                int quantity = side.getSelection().getQuantity();
                // remove is called once per unit of quantity. Example: a side with quantity 3 gets
                // three calls.
                for(int i = 0; i < quantity; i++) {
                    selection.remove(side.getSelection());                                    
                }
                // The side selection is released after its last removal.
                side.getSelection().release();
            }
        }
    }
    
    /**
     * When updateAvailability is true, the amounts reserved for the selection and, for a combo,
     * its items are returned before the selection is removed from the order and released.
     */
    protected static void removeSelection(final User changedByUser, final CustomerOrder order, final MainSelection selection, final boolean updateAvailability) throws Exception {
        if(updateAvailability) {
            if (selection.getRecipe() != null) {
                // Example: quantity 2 with multiplier 1 returns 200.
                selection.getRecipe().order(-(int) Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));                
            }
            if(selection instanceof ComboSelection) {
                ComboSelection comboSelection = (ComboSelection) selection;
                Iterator<MainSelection> itemsIter = comboSelection.getActiveSelections().iterator();
                while(itemsIter.hasNext()) {
                    MainSelection main = itemsIter.next();
                    if(main.getRecipe() != null) {
                        // Combo items are scaled by the combo quantity, matching how they were
                        // ordered.
                        main.getRecipe().order(-(int) Math.round(100 * main.getQuantity() * main.getMultiplierForCalculation() * comboSelection.getQuantity()));                
                    }                            
                }
            }
        }
        // The changing user is recorded after release.
        order.remove(selection);
        selection.release();
        selection.setChangedBy(changedByUser);
    }
    
    /**
     * Matches a local discount to source by id, or by remote id when the id is -1; otherwise a new
     * instance of the source's class is bound to the order. The source is copied when it is newer
     * or carries lastUpdated 0.
     */
    protected static RetDiscount getDiscount(final MappingFactoryAdapter factory, final Store store, final CustomerOrder parent, final CustomerOrderDiscount source) throws Exception {
        RetDiscount retDiscount = new RetDiscount();
        CustomerOrderDiscount discount = null;
        String remoteId = source.getRemoteId();
        long lastUpdated = source.getLastUpdated(); 
        long id = source.getId();
        boolean add = true;
        
        // An id of -1 with an empty remote id finds nothing and a new discount is created.
        if (id == -1) {
            if (remoteId.length() > 0) {
                discount = parent.getDiscount(remoteId);
            }
        } else {
            discount = parent.getDiscount(id);
        }
        
        if (discount != null) {
            add = false;
        }
        
        if (add) {
            // Reflection requires the discount class to have an accessible no-argument
            // constructor.
            discount = source.getClass().newInstance();
            discount.setOrder(parent);
        } else if (discount != null && (lastUpdated > discount.getLastUpdated() || lastUpdated == 0)) {
            retDiscount.applyChanges = true;
        }

        // A new discount gets the source's data when the source lastUpdated is 0 or newer than the
        // new instance's.
        if (discount != null && 
                (lastUpdated > discount.getLastUpdated() || lastUpdated == 0)) {
            retDiscount.applyChanges = true;
            // Copies by serializing the source and reading that map into the local discount.
            discount.read(factory, source.write(factory, false));
        }
        
        retDiscount.discount = discount;
        
        return retDiscount;
    }
    
    /**
     * Applies one incoming payment to an existing order under the order's write lock, using the
     * same master test as writeCustomerOrder. A payment matching by remote id is updated,
     * otherwise a new one is created, but only when the incoming payment is newer or has
     * lastUpdated 0. The response holds the order as stored, even when nothing was applied.
     */
    private static DataResponse writePayment(final Store store, final PaymentData paymentData) throws Exception {
        DataResponse result = new DataResponse();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        try {
            CustomerOrder o = (CustomerOrder) paymentData.getOrder();
            Payment p = (Payment) paymentData.getPayment();

            String orderRemoteId = o.getRemoteId();
            String master = o.getMaster();
            // Check to see if this terminal is the master.
            if(master.length() != 0 && !Manager.getOrderManager().isMaster(orderRemoteId)) { 
                // Same exception as in writeCustomerOrder: an on-hold handheld order claiming
                // mastership for this terminal is accepted.
                if(o.isMaster() && o.getVersionId() == Manager.getTerminal().getId() && OrderManager.isMasterOnHoldOrderIOSHanheld(store, o)) {
                    
                } else {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                    throw new WrongMasterException(order == null ? "" : order.getMaster());                    
                }
            }
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            boolean setMasterForIOS = false;
            // Remembers the accepted case so the order is touched after the payment is written.
            if(master.length() != 0 && !Manager.getOrderManager().isMaster(orderRemoteId)) { 
                if(o.isMaster() && o.getVersionId() == Manager.getTerminal().getId() && OrderManager.isMasterOnHoldOrderIOSHanheld(store, o)) {
                    setMasterForIOS = true;
                }
            }            
            // The lock is released in the finally block only when acquired here.
            if(!orderSafe.tryLockWriteLock(orderRemoteId, ORDER_LOCK_WAIT_TIMEOUT)) {
                throw new OrderInUseException();
            }
            try {
                // A closed or closing store refuses the payment before any lookup.
                if (!store.isOpen() || store.isClosing()) {
                    if(!store.isOpen()) {
                        throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSED"));   
                    } else if (store.isClosing()) {
                        throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSING"));                         
                    }
                } else {                                
                    CustomerOrder order = null;
                    Payment payment = null;
                    if (orderRemoteId.length() > 0) {
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                    }
                    if (order != null) {
                        // Synchronizing on the order instance guards its payment list while it is
                        // read and changed here.
                        synchronized (order) {
                            // A payment without a remote id never matches, so a new one is
                            // created.
                            if (p.getRemoteId() != null && p.getRemoteId().length() > 0) {
                                payment = (Payment) order.getPayment(p.getRemoteId());
                            }

                            // newPayment creates a payment attached to this order.
                            if (payment == null) {
                                payment = Manager.getOrderManager().newPayment(order);
                            }

                            // Older incoming data is ignored; the current order is still returned.
                            if(p.getLastUpdated() > payment.getLastUpdated() || p.getLastUpdated() == 0) {
                                // A closed order is reopened only when the payment's subtotal
                                // changes or its void state flips. Example: an unchanged subtotal
                                // with a void that stays void leaves the order closed.
                                if(order.isClosed() && (payment.getSubTotal() != p.getSubTotal() || (p.getVoidBy() != null && !payment.isVoid()) || (p.getVoidBy() == null && payment.isVoid()))) {
                                    // Reopen order                            
                                    OrderBackupManager obm = new OrderBackupManager();
                                    // The reopened order is written with its own backup before the
                                    // payment is applied.
                                    try {
                                        obm.setOrder(order);
                                        Log.p("RE-OPEN ORDER: " + order.getName() + " (Remote ID: " + order.getRemoteId() + ", ID: " + order.getId() + ")");
                                        order.reOpen();
                                        // Written with the order's server as the user.
                                        Manager.getOrderManager().writeOrder(order, obm, (User)order.getServer(), false, false);    
                                    } finally {
                                        obm.release();
                                    }
                                }
                                // setPayment copies the incoming payment fields onto the local
                                // payment.
                                setPayment(factory, payment, store, order, p);

                                // Payments with no creator are credited to the order's owner.
                                if (payment.getCreatedBy() == null) {
                                    payment.setCreatedBy(order.getOwner());
                                }

                                // The payment's terminal comes from the incoming payment, or from
                                // the order when the incoming payment has none.
                                if (p.getTerminal() != null) {
                                    payment.setTerminal(p.getTerminal());
                                } else {
                                    payment.setTerminal(order.getTerminal());
                                }

                                Vector payments = new Vector();
                                payments.add(payment);

                                // writePayment returns the order stored with this payment, which
                                // is the one serialized below.
                                order = Manager.getOrderManager().writePayment(payments, false);
                                if (o.wasMaster() || setMasterForIOS) {
                                    Manager.getOrderManager().touchOrder(order);
                                }
                            }  

                            // Built inside the synchronized block so the order is serialized
                            // before other threads change it.
                            ArrayList<Map> list = new ArrayList<Map>();
                            list.add(order.write(getMappingFactoryAdapter(store), false));
                            result.setData(list);
                            result.setDateUpdated(store.getStoreDateUpdated());
                            result.setCurrentTime(new Date());
                        }
                        
                    } else {
                        // Payments for orders unknown to this terminal are rejected.
                        throw new Exception("Order not found.");
                    }
                }
            } catch (Exception e) {
                // The incoming payment is logged with the error.
                Log.p("ORDERHANDLER writePayment: " + p.toString());
                Log.e(e);
                throw e;
            } finally {
                // Always unlocked once the lock was taken.
                orderSafe.unlockWriteLock(orderRemoteId);
            }
        } catch(Exception e) {
            Log.e(e);
            throw e;
        }
        
        return result;
    }
    
    /**
     * Reports whether the order manager has updates pending, limited to master updates when the
     * flag is true.
     */
    private static ResponseEventMessage hasUpdatesPending(final RequestEventMessage requestEventMessage, final boolean pendingMasterUpdatesOnly) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getOrderManager().isUpdated(pendingMasterUpdatesOnly)));
    }
    
    /**
     * Same check for one user looked up by id in the store.
     */
    private static ResponseEventMessage hasUserUpdatesPending(final RequestEventMessage requestEventMessage, final Store store, String userId, final boolean pendingMasterUpdatesOnly) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getOrderManager().isUpdated(store.getUser(userId), pendingMasterUpdatesOnly)));
    }
    
    /**
     * Each call returns a new adapter with the store in all three constructor roles.
     */
    public static MappingFactoryAdapter getMappingFactoryAdapter(final Store store) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        // Every read and write here uses an adapter with this setting.
        factory.setLimitToMainMappable(true);
        return factory;
    }
}
