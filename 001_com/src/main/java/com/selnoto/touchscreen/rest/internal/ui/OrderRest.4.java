package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;

public class OrderRest extends CustomerOrderRest {

    /**
     * Builds a NewOrder that copies area, location, position, seats, server and type from the
     * order with this remoteId, under a numbered name. Any exception while copying, including one
     * from a missing area, location or server, is returned as an error status.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        NewOrder newOrder = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            if (order != null) {
                boolean nameUnique = false;
                ArrayList<String> split = StringUtils.split(order.getName(), "-");
                String base = order.getName();
                int index = 1;
                if (split.size() > 1) {
                    String numStr = split.get(split.size()-1);
                    if (numStr != null && !numStr.isEmpty() && StringUtils.isNumeric(numStr)) {
                        // Strips only the last numeric suffix: "Bar-12" gives base "Bar", and
                        // "Bar-Top" keeps "Bar-Top" as its base. The empty check covers a name
                        // that ends in "-".
                        base = order.getName().substring(0, order.getName().lastIndexOf("-" + numStr));
                    }
                }
                // Picks the smallest N for which no open order is named base-N. Closed orders do
                // not block a name. For example, with "Bar-1" and "Bar-2" open, copying "Bar-2"
                // yields "Bar-3".
                while (!nameUnique) {
                    boolean found = false;
                    Enumeration e = Manager.getOrderManager().getOrders();
                    while (e.hasMoreElements()) {
                        CustomerOrder o = (CustomerOrder) e.nextElement();
                        if (!o.isClosed() && o.getName().equals(base + "-" + index)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        nameUnique = true;
                    } else {
                        index++;
                    }
                }
                newOrder = new NewOrder();
                newOrder.setName(base + "-" + index);
                newOrder.setArea(order.getArea().getId());
                newOrder.setAreaLocation(order.getAreaLocation().getId());
                newOrder.setFloatingLocationX(order.getFloatingLocationX());
                newOrder.setFloatingLocationY(order.getFloatingLocationY());
                newOrder.setSeats(order.getSeats());
                newOrder.setServer(order.getServer().getId());
                newOrder.setType(order.getType());
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            orderSafe.unlockReadLock(remoteId);
        }
        // This delegation runs after the source order's read lock has been released, so the order
        // lock taken by the two-argument overload is never held together with that read lock.
        if (newOrder != null) {
            requestEventMessage.setMappable(newOrder);
            responseEventMessage = checkOutNewOrder(requestEventMessage, store, terminal);
        }
        return responseEventMessage;
    }

    /**
     * Creates and checks out a new order. This requires an open store (or demo mode), a NewOrder
     * mappable, no order already checked out, and NEW_ORDER or NEW_ORDER_FOR_OTHERS. When neither
     * permission is granted, no response is built and null is returned.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
        UIResponseEventMessage responseEventMessage = null;
        if (!store.isOpen() && !Selnoto.isDemoMode()) {
            Manager.getStoreManager().getStatus();
        }
        // The store state is re-read through getStatus before this second check, so the order is
        // refused only if the store is still closed after that call. Demo mode skips both checks.
        if (!store.isOpen() && !Selnoto.isDemoMode()) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(resource.getString("ORDERHANDLER_STORE_IS_CLOSED")));
        } else if (requestEventMessage.getMappable() instanceof NewOrder) {
            NewOrder newOrder = (NewOrder) requestEventMessage.getMappable();
            Manager.getOrderManager().getOrderLock().lock();
            try {
                if (Manager.getOrderManager().getOrder() == null) {
                    User user = Manager.getUser();
                    Status status = new Status();
                    if (requestEventMessage.isGranted(store, "NEW_ORDER", status) ||
                            requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                        CustomerOrder o = Manager.newOrder();
                        if (newOrder.getServer() != null) {
                            o.setServer(store.getUser(newOrder.getServer().longValue()));
                        } else {
                            o.setServer(user);
                        }
                        o.setTerminal(terminal);
                        o.setArea(terminal.getArea());
                        o.setQuickSale(newOrder.isQuickSale());
                        if (newOrder.getType() != null) {
                            o.setType(newOrder.getType());
                        } else if (newOrder.isQuickSale()) {
                            o.setType(Configuration.getQSOrderType());
                        }
                        if (!o.isQuickSale() && Configuration.getBooleanParam("QS_STORE")) {
                            // A dine-in order becomes a quick sale only when no location was given
                            o.setQuickSale(o.getType() != -3 || newOrder.getAreaLocation() == null && newOrder.getFloatingLocationX() == null && newOrder.getFloatingLocationY() == null);
                        }
                        if (o.isQuickSale()) {
                            String id = CustomerOrder.incrementQuickSaleId(store);
                            String nextId = id;
                            boolean found = true;
                            String name = null;
                            while (found) {
                                // Quick-sale names are "# " + terminal number + sequence id, plus
                                // " - " and the requested name if one was given. For example,
                                // terminal "2", id "15" and name "Joe" give "# 215 - Joe".
                                name = "# " + terminal.getNumberString() + nextId + (newOrder.getName() == null ? "" : " - " + newOrder.getName());
                                found = false;
                                Enumeration e = Manager.getOrderManager().getOrders();
                                while (e.hasMoreElements()) {
                                    CustomerOrder order = (CustomerOrder) e.nextElement();
                                    if (!order.isClosed() && order.getName().equals(name)) {
                                        nextId = CustomerOrder.incrementQuickSaleId(store);
                                        // Each clash with an open order advances the store's
                                        // quick-sale counter. The loop stops once the counter
                                        // comes back to the id it started from, so it cannot spin
                                        // forever, but the last name tried may still match an open
                                        // order.
                                        if (!nextId.equals(id)) {
                                            found = true;
                                        }
                                        break;
                                    }
                                }
                            }
                            o.setName(name);
                        } else if (newOrder.getName() != null) {
                            o.setName(newOrder.getName());
                        }
                        if (newOrder.getSeats() != null) {
                            o.setSeats(newOrder.getSeats());
                        }
                        if (newOrder.getArea() != null) {
                            o.setArea(store.getArea(newOrder.getArea()));
                        }
                        if (newOrder.getAreaLocation() != null) {
                            o.setAreaLocation(store.getAreaLocation(newOrder.getAreaLocation()));
                        }
                        if (newOrder.getFloatingLocationX() != null) {
                            o.setFloatingLocationX(newOrder.getFloatingLocationX());
                        }
                        if (newOrder.getFloatingLocationY() != null) {
                            o.setFloatingLocationY(newOrder.getFloatingLocationY());
                        }
                        // The customer is loaded from the server using basic auth with the store
                        // id and device udid, bounded by the configured connect and read timeouts.
                        if (newOrder.getCustomer() != null) {
                            final int connectTimeout = Configuration.getSocketConnectTimeout();
                            final int readTimeout = Configuration.getSocketReadTimeout();
                            FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer/" + newOrder.getCustomer())
                                    .timeout(connectTimeout)
                                    .readTimeout(readTimeout)
                                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
                            if (result.getStatus().isSuccess()) {
                                try {
                                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                                    Map<String,Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                                    Customer customer = (Customer)factory.create(Customer.class, data);
                                    o.setName("");
                                    o.setName(customer, customer.getName());
                                    o.setCustomer(customer);
                                    o.applyCustomerComp(store, user);
                                } catch (Exception e) {
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                            } else {
                                status = result.getStatus();
                            }
                        }
                        // The new order becomes current only on success. If the customer fetch or
                        // parse failed, the order is dropped and the fetch status is returned.
                        if (status.isSuccess()) {
                            o = Manager.getOrderManager().setOrder(o, false);
                            // A nonzero DELIVERY_CHARGE is added for type -2, and for type -11
                            // unless CATERING_NO_SEARCH_CUSTOMER is set. A non-numeric value
                            // throws, and the outer catch turns that into an error status. The
                            // call is given no order, so it comes after setOrder.
                            if ((o.getType() == -2 ||
                                    (o.getType() == -11 &&
                                    !store.getBooleanParam("CATERING_NO_SEARCH_CUSTOMER"))) &&
                                    store.getParam("DELIVERY_CHARGE") != null && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0) {
                                CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(store.getParam("DELIVERY_CHARGE")));
                            }
                            Manager.getOrderBackupManager().setOrder(o);
                            RuleManager.applyDefaults(store);
                            Manager.fireActivity(new ActivityEvent(4, o));
                            Display.displayLineItems(store, terminal, o);
                            Order order = new Order(store, o, Manager.getOrderBackupManager());
                            // The name prompt is shown when QS_PROMPT_NAME applies to a quick sale
                            // or the order has no name. It is never shown on a kiosk.
                            if (((o.isQuickSale() && Configuration.getBooleanParam("QS_PROMPT_NAME")) || o.getName() == null || o.getName().isEmpty()) && !terminal.isKiosk()) {
                                order.setPromptForName(true);
                            }
                            if (!o.isQuickSale() && !terminal.isKiosk() && (
                                    (o.getType() == -1 && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) ||
                                    (o.getType() == -2 && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) ||

                                    (o.getType() == -3 && (!Configuration.calculateSeats(store) && (!Boolean.parseBoolean(store.getParam("SEAT_VIEW")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT"))))))) {
                                order.setPromptForSeats(true);
                            }
                            if (requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                                // The TreeSet sorts the wait staff and drops duplicates before the
                                // list is offered.
                                order.setPromptForServer(new ArrayList<>(new TreeSet(store.getWaitStaff())));
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, order);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkin to check in current order before checking out the next order."));
                }
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    /**
     * The public entry point skips the canHandleOrder check. The barcode and next-quick-sale paths
     * go through the overload that enforces it.
     */
    protected static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        return checkOut(requestEventMessage, store, terminal, remoteId, false, false);
    }

    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean noReOpen) {
        return checkOut(requestEventMessage, store, terminal, remoteId, noReOpen, true);
    }

    /**
     * Lock order is the order lock first, then this remoteId's write lock. Both are released in
     * finally blocks. Asking again for the order that is already checked out returns it unchanged,
     * while asking for any other order is refused until a check-in.
     */
    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean noReOpen, boolean checkCanHandleOrder) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Status status = new Status();
                boolean process = true;
                orderSafe.lockWriteLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                    if (order != null) {
                        if (checkCanHandleOrder && !Manager.getOrderManager().canHandleOrder(requestEventMessage, Manager.getUser(), (Area) terminal.getArea(), order, status)) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        } else {
                            // With noReOpen false, a closed order is reopened. An activity log
                            // with code 7 is recorded with the current total as both amounts, the
                            // order is written back, and activity 48 fires. An open order fires
                            // activity 5 instead.
                            if (order.isClosed() && !noReOpen) {
                                User user = Manager.getUser();
                                // The order is made current and backed up before reOpen, so the
                                // reopen and its log entry apply to the tracked instance. The
                                // instance returned by writeOrder then replaces it.
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                order.reOpen();
                                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), -1L, 7, 0, 0, order.getTotal(), order.getTotal(), "", ""));
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                                Manager.fireActivity(new ActivityEvent(48, order));
                            } else {
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.fireActivity(new ActivityEvent(5, order));
                            }
                            // The backup is set again because setOrder and writeOrder may hand
                            // back a different instance than the one backed up earlier.
                            Manager.getOrderBackupManager().setOrder(order);
                            Display.displayLineItems(store, terminal, order);
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
                    } else {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_FOUND")));
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            } else {
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(remoteId)) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order."));
                }
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * A barcode is accepted only when nothing is checked out, a user is set and the code is longer
     * than 5 characters. Its batch must match the store's current batch, unless the batch is -1
     * and the remoteId starts with "F".
     */
    private static UIResponseEventMessage checkOutByBarCode(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String barCode) {
        UIResponseEventMessage responseEventMessage = null;
        if (Manager.getOrderManager().getOrder() == null && Manager.getUser() != null && barCode.length() > 5) {
            long batchId = CustomerOrder.getBatchIdFromBarCode(barCode);
            String remoteId = CustomerOrder.getRemoteIdFromBarCode(barCode);
            if (batchId != store.getBatchId() && !(batchId == -1 && remoteId.startsWith("F"))) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("ORDER_NOT_FOUND")));
            } else {
                responseEventMessage = checkOut(requestEventMessage, store, terminal, remoteId, false);
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ResourceBundle.getInstance().getString("ORDER_NOT_FOUND")));
        }
        return responseEventMessage;

    }

    private static UIResponseEventMessage checkOutNextQS(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String type) {
        UIResponseEventMessage responseEventMessage = null;
        // The type must be an integer string. Otherwise parseInt throws out of this method.
        String remoteId = Manager.getOrderManager().getOldestOpenOrderRemoteId(Manager.getUser(), (Area) terminal.getArea(), Integer.parseInt(type));
        if (remoteId == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("NO_MORE_ORDER_AVAILABLE")));
        } else {
            responseEventMessage = checkOut(requestEventMessage, store, terminal, remoteId, false);
        }
        return responseEventMessage;
    }

    /**
     * Checks the order out, stamps the cleared date, writes it, then releases it as current. All
     * of this happens under the order lock, so no other checkout sees the order in between. The
     * response is the area layout order list.
     */
    private static UIResponseEventMessage clear(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                orderSafe.lockWriteLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    if (order != null) {
                        order = Manager.getOrderManager().setOrder(order);
                        Manager.getOrderBackupManager().setOrder(order);
                        order.setClearedDate(new Date());
                        CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, false);
                        Manager.getOrderManager().setOrder(null);
                        requestEventMessage.setUrl(requestEventMessage.getUrl() + "areaLayout");
                        responseEventMessage = orderList(requestEventMessage, store, false, null, false, false, false);
                    } else {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_FOUND")));
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            } else {
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(remoteId)) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order."));
                }
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Answers only for the order that is currently checked out. Any other remoteId, or no
     * checked-out order, returns an error status.
     */
    private static UIResponseEventMessage isSendable(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    // The flag is false only for a new, empty quick sale that the order manager
                    // does not hold yet.
                    order.isSendable(store, false, !order.isQuickSale() || !order.isNew() ||  order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId()), status);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before check if the next order is sendable."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage checkIn(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        return checkIn(requestEventMessage, store, terminal, remoteId, false, false);
    }

}
