package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.layout.AreaLocation;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.Discount;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.Date;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {
    /**
     * Applies only the fields set in updateOrder; a null field leaves the order's value as it is.
     * Steps run in a fixed order, so later steps can overwrite earlier ones in the same request.
     */
    private static void updateOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, UpdateOrder updateOrder, Status status) throws Exception {
        if (updateOrder.getName() != null) {
            if (!updateOrder.getName().equals(order.getName())) {
                // An order with no name, or an empty one, can be named without a check. Replacing
                // an existing name needs RENAME_ORDER. If that is denied, the name stays and the
                // result is left in status.
                if (order.getName() == null || order.getName().isEmpty()) {
                    order.setName(updateOrder.getName());
                } else {
                    if (requestEventMessage.isGranted(store, store, "RENAME_ORDER", AuthRequest.getAuthParams(order), status)) {
                        order.setName(updateOrder.getName());
                    }
                }
            }
        }
        // Server ids are compared with != on getId(), so this only runs when the server actually
        // changes.
        if (updateOrder.getServer() != null && (order.getServer() == null || order.getServer().getId() != updateOrder.getServer())) {
            User user = Manager.getUser();
            User forcedBy = requestEventMessage.getForcedByUser(store);
            User server = store.getUser(updateOrder.getServer());
            
            // The log is added before setServer so the previous server's name can still be read.
            // It records the new name first and the old one second, or null if there was none.
            order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), 
                    user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 
                    16, 0, 0, order.getTotal(), order.getTotal(), server.getName(), order.getServer() == null ? null : order.getServer().getName()));
            order.setServer(server);
            Manager.fireActivity(new ActivityEvent(6, order, order.getServer()));
        }
        // A driver is assigned and timestamped only when the id differs from the current driver.
        if (updateOrder.getDriver() != null && (order.getDriver() == null || order.getDriver().getId() != updateOrder.getDriver())) {
            order.setDriver(store.getUser(updateOrder.getDriver()));
            order.setDriverAssignedDate(new Date());
            AlertManager.sendAssignedDriver(store, order);
            Manager.fireActivity(new ActivityEvent(7, order, order.getDriver()));
        }
        // This runs after the assignment above, so a request that sets a driver and also sets
        // resetDriver ends with no driver.
        if (updateOrder.isResetDriver()) {
            order.setDriver(null);
            order.setDriverAssignedDate(null);
            AlertManager.sendAssignedDriver(store, order);
            Manager.fireActivity(new ActivityEvent(8, order, null));
        }
        if (updateOrder.getType() != null) {
            // Rule defaults are removed before the type changes and applied again afterwards, so
            // the defaults match the new type.
            RuleManager.removeDefaults(store);
            // A quick sale moving into type -3 stops being a quick sale, but only when the table
            // layout module is on and the store has an area layout.
            if (order.isQuickSale() && order.getType() != -3 && updateOrder.getType() == -3 &&
                    Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
                order.setQuickSale(false);
            }            
            order.setType(updateOrder.getType());
            if (order.getType() == -2 || order.getType() == -11) {
                // An explicit delivery charge in the request wins over the DELIVERY_CHARGE store
                // parameter. With no explicit charge, a parameter of 0 or no parameter adds
                // nothing.
                if (updateOrder.getDeliveryCharge() != null ||
                        (store.getParam("DELIVERY_CHARGE") != null &&
                        Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0)) {
                    CustomerOrder.addDeliveryCharge(store, Manager.getUser(), updateOrder.getDeliveryCharge() == null ? Long.parseLong(store.getParam("DELIVERY_CHARGE")) : updateOrder.getDeliveryCharge(), updateOrder.getDeliveryZone());
                }
            } else {
                order.removeDeliveryCharge();
            }
            // Only type -3 keeps a table or floating location. The area location and floating
            // fields are set later in this method, so one request can switch to -3 and place the
            // order in the same call.
            if (order.getType() != -3) {
                order.setAreaLocation(null);
                order.setFloatingLocationX(null);
                order.setFloatingLocationY(null);
            }
            RuleManager.applyDefaults(store);            
        }
        if (updateOrder.getSeats() != null) {
            order.setSeats(updateOrder.getSeats());
        }
        if (updateOrder.getPhoneNumber() != null) {
            order.setPhoneNumber(updateOrder.getPhoneNumber());
        }
        if (updateOrder.getAddress() != null) {
            order.setAddress(updateOrder.getAddress());
        }
        if (updateOrder.getCity() != null) {
            order.setCity(updateOrder.getCity());
        }
        if (updateOrder.getState() != null) {
            order.setState(updateOrder.getState());
        }
        if (updateOrder.getPostalCode() != null) {
            order.setPostalCode(updateOrder.getPostalCode());
        }
        if (updateOrder.getGratuityPercentage() != null) {
            order.setGratuityPercentage(updateOrder.getGratuityPercentage());
        }
        if (updateOrder.getGratuityMinSeats() != null) {
            order.setGratuityMinSeats(updateOrder.getGratuityMinSeats());
        }
        if (updateOrder.getGratuityAmount() != null) {
            order.setGratuityAmount(updateOrder.getGratuityAmount());
        }
        if (updateOrder.getGratuityMinAmount() != null) {
            order.setGratuityMinAmount(updateOrder.getGratuityMinAmount());
        }
        if (updateOrder.getArea() != null) {
            RuleManager.removeDefaults(store);            
            order.setArea(store.getArea(updateOrder.getArea()));
            RuleManager.applyDefaults(store);            
        }
        if (updateOrder.getAreaLocation() != null) {
            AreaLocation areaLocation = store.getAreaLocation(updateOrder.getAreaLocation());
            order.setAreaLocation(areaLocation);
            // If the order was named after the table and a customer is attached, the name switches
            // to the customer's name.
            if (order.getCustomer() != null && order.getName().equals(areaLocation.getName())) {
                order.setName((Customer)order.getCustomer(), order.getCustomer().getName());
            }
        }
        if (updateOrder.getFloatingLocationX() != null) {
            order.setFloatingLocationX(updateOrder.getFloatingLocationX());
        }
        if (updateOrder.getFloatingLocationY() != null) {
            order.setFloatingLocationY(updateOrder.getFloatingLocationY());
        }
        // The reset runs before a new customer is set, so a request carrying both swaps the
        // customer in one call.
        if (updateOrder.isResetCustomer() && order.getCustomer() != null) {
            order.setName(null, order.getCustomer().getName());
            order.setCustomer(null);
        }
        if (updateOrder.getCustomer() != null) {
            // A fresh Customer is built from the id, and the request's properties are copied onto
            // it. The order's existing customer object is not reused.
            Customer customer = new Customer(updateOrder.getCustomer().getId());
            Manager.getOrderManager().copyCustomerProperties(customer, updateOrder.getCustomer());
            // Passes the previous customer's name, or null when there was none, together with the
            // new customer.
            order.setName(customer, order.getCustomer() == null ? null: order.getCustomer().getName());
            order.setCustomer(customer);
        }
        if (updateOrder.isUpdateRequested()) {
            // The requested date is only handled for orders the order manager does not hold yet,
            // orders that are already future orders, or orders that already have a requested date.
            if (!Manager.getOrderManager().contains(order) || order.isFutureOrder() || order.getRequestedDate() != null) {
                if (updateOrder.getRequested() != null) {
                    Date now = new Date();
                    // A requested time in the past or equal to now is ignored and reports no
                    // error.
                    if (updateOrder.getRequested().getTime() > now.getTime()) {
                        if (DateUtils.isSameDay(store.getTimeZone(), now, updateOrder.getRequested())) {
                            order.processFutureOrder(store, updateOrder.getRequested(), CustomerOrder.getHoldUntil(store, updateOrder.getRequested()));
                        } else {
                            if (order.getCustomer() != null) {
                                if (!order.isFutureOrder()) {
                                    // Find an unused future-order remote id starting at the requested time
                                    long id = updateOrder.getRequested().getTime();
                                    // Probes upward one millisecond at a time. For example, if
                                    // "F1000" and "F1001" are taken, the order becomes "F1002".
                                    while (Manager.getOrderManager().contains("F" + id)) {
                                        id++;
                                    }
                                    order.setRemoteId("F" + id);
                                    // Registers the order under its new future remote id.
                                    Manager.getOrderManager().setOrder(order, false);
                                }
                                // A requested date already on the order is kept. makeFutureOrder
                                // only runs the first time.
                                if (order.getRequestedDate() == null) {
                                    order.makeFutureOrder(store, updateOrder.getRequested());
                                }
                            } else {
                                // A future order on a later day must have a customer. Without one,
                                // the request fails with a message and nothing else changes.
                                status.setError(true);
                                status.setMessage(Selnoto.getResourceBundle().getString("FUTURE_ORDER_ASSOCIATE_CUSTOMER"));
                            }
                        }
                    }
                } else {
                    // With no requested time, the order is processed as of now.
                    order.processFutureOrder(store, updateOrder.getRequested(), new Date());
                }
            }
        }
    }

    /**
     * Works only on the order currently checked out in the order manager. The order lock is held
     * for the whole call and released in finally, even when an exception is thrown.
     */
    private static UIResponseEventMessage addOrderDiscount(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        User authBy = Manager.getUser();        
        Discount discount = (Discount)store.getDiscount(Long.parseLong(id));
        boolean process = false;
        long maxDiscountOverrideNonDiscountable = 0, maxDiscount = 0;        
        User forcedBy = requestEventMessage.getForcedByUser(store);
                    
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    String amount = getAmount(requestEventMessage);
                    maxDiscountOverrideNonDiscountable = order.getMaxDiscountAllowed(store, true);
                    maxDiscount = order.getMaxDiscountAllowed(store, false);
                    // A discount with no fixed amount needs a positive amount from the request;
                    // otherwise the client is prompted for one.
                    if (discount.getAmount() <= 0 && (amount == null || Long.parseLong(amount) <= 0)) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForAmount", true));
                    } else {
                        long discountAmount = discount.getAmount() > 0 ? discount.getAmount() : Long.parseLong(amount);
                        if (requestEventMessage.isGranted(store, discount.getRolesVector(), status)) {
                            // When another user forces the request, that user becomes authBy, and
                            // the comp limit below is checked against them.
                            if (forcedBy != null) {
                                authBy = forcedBy;
                            }
                            // There are two limits. Above maxDiscount, the discount needs
                            // OVERRIDE_NON_DISCOUNTABLE. Above maxDiscountOverrideNonDiscountable,
                            // it is refused outright, and the message shows that larger limit. For
                            // example, with limits 500 and 800, 600 needs the permission and 900
                            // is refused.
                            if (discountAmount > maxDiscount) {
                                if (discountAmount > maxDiscountOverrideNonDiscountable) {
                                    String[] params = { Formatter.formatAmount(maxDiscountOverrideNonDiscountable) };
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                                            0, resource.getString("MAX_DISCOUNT_OF_X_EXCEEDED", params)));
                                } else if (requestEventMessage.isGranted(store, "OVERRIDE_NON_DISCOUNTABLE", status)) {
                                    process = true;
                                } else {
                                    String[] params = { Formatter.formatAmount(maxDiscount) };
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                                            0, resource.getString("MAX_DISCOUNT_OF_X_EXCEEDED", params)));
                                }
                            } else {
                                process = true;
                            }
                            if (process) {
                                long maxComp = authBy.getMaxComp();
                                // A maxComp of -1 means no limit, and the running total is not
                                // looked up.
                                long compAndDiscountTotal = maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(authBy, Manager.getOrderManager().getOrder());
                                
                                // For example, maxComp 1000 with 700 already given and a discount
                                // of 400 makes 1100. That passes only if authBy holds
                                // EXCEED_USER_MAX_COMP or the request is granted it.
                                if (maxComp != -1 && compAndDiscountTotal + discountAmount > maxComp) {
                                    boolean grantedExceedMaxComp = authBy.isGranted("EXCEED_USER_MAX_COMP");
                                    
                                    if (!grantedExceedMaxComp) {
                                        String[] params = { Formatter.formatAmount(maxComp) };
                                        if (!requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                                                    0, resource.getString("USER_MAX_COMP_OF_X_REACHED", params)));
                                            process = false;
                                        }
                                    }
                                }
                            }
                            if (process) {
                                String description = getComment(requestEventMessage);
                                boolean promptComments = Boolean.parseBoolean(store.getParam("DISCOUNT_COMMENTS"));
                                boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                                // When DISCOUNT_COMMENTS is on, a missing comment triggers a
                                // prompt. An empty comment only triggers one when ENFORCE_COMMENTS
                                // is also on.
                                if (promptComments && (description == null || (enforceComment && description.isEmpty()))) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForComments", true));                                    
                                    process = false;
                                } else {
                                    // A value of -1 means the discount costs no loyalty points.
                                    if (discount.getLoyaltyPointsNeeded() != -1) {
                                        Customer customer = (Customer)order.getCustomer();
                                        if (customer != null) {
                                            // A new order is written first so it has an id to
                                            // attach the redemption to.
                                            if (order.isNew()) {
                                                Manager.runPrinterManager();
                                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), true, true, true));
                                                Manager.getOrderBackupManager().setOrder(order);
                                            }
                                            // If the order is still new after writing, the
                                            // redemption cannot be sent, and a server
                                            // communication error is returned.
                                            if (!order.isNew()) {
                                                com.selnoto.rest.internal.CustomerRest.RedeemPointsData redeemPointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                                                redeemPointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                                                redeemPointsData.setUser(Manager.getUser().getId());
                                                redeemPointsData.setOrder(order.getId());
                                                redeemPointsData.setOrderName(order.getName());
                                                redeemPointsData.setDate(new Date());
                                                redeemPointsData.setPoints(discount.getLoyaltyPointsNeeded());
                                                redeemPointsData.setName(discount.getName());
                                                redeemPointsData.setDescription("");
                                                redeemPointsData.setForce(false);
                                                // Points are redeemed on the server before the
                                                // discount is added, so a failed redemption leaves
                                                // the order without the discount.
                                                status = redeem(requestEventMessage, store, terminal, customer, redeemPointsData);
                                                if (status.isError()) {
                                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);                                                
                                                    process = false;
                                                }
                                            } else {
                                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("SERVER_COMM_ERROR")));                                                
                                                process = false;
                                            }
                                        } else {
                                            new MappingFactoryAdapter(store, store, store);
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForCustomer", true));
                                            process = false;
                                        }
                                    }
                                    if (process) {
                                        CustomerOrderDiscount orderDiscount = Manager.getOrderManager().newDiscount(order);
                                        orderDiscount.setName(discount.getName());
                                        orderDiscount.setDescription(description);
                                        // The fixed discount amount wins. Only discounts with no
                                        // fixed amount use the amount from the request.
                                        if (discount.getAmount() > 0) {
                                            orderDiscount.setAmount(discount.getAmount());
                                        } else {
                                            orderDiscount.setAmount(Long.parseLong(amount));
                                        }
                                        orderDiscount.setLoyaltyPointsNeeded(discount.getLoyaltyPointsNeeded());
                                        orderDiscount.setDiscBy(user);
                                        orderDiscount.setAuthBy(authBy);

                                        addDiscount(requestEventMessage, store, order, orderDiscount, true, status);
                                        Manager.runPrinterManager();
                                        // The order is written and set again after the discount is
                                        // added, and the backup manager is pointed at the written
                                        // copy.
                                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));

                                        Manager.getOrderBackupManager().setOrder(order);
                                        if (status.isSuccess()) {
                                            Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                                        } else {
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);                                            
                                        }
                                    }
                                    // Only when no earlier branch produced a response does the
                                    // caller get the updated order.
                                    if (responseEventMessage == null) {
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                    }
                                }
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                        0, resource.getString("UNAUTHORIZED")) );
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 
                    0, "Use checkout endpoint to check out order before calling addOrderDiscount.") );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Needs REDEEM_LOYALTY_POINTS. When that is denied, the status filled in by the permission
     * check is returned and no request is sent.
     */
    private static Status redeem(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, Customer customer, com.selnoto.rest.internal.CustomerRest.RedeemPointsData redeemPointsData) throws Exception {
        Status status = new Status();
        if (requestEventMessage.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();            

            // Authenticates as the store id with this device's udid.
            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl() + "/customer/" + customer.getId() + "/redeem").
                timeout(connectTimeout).readTimeout(readTimeout)
                .body(mapper.writeValueAsString(redeemPointsData)).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            status = result.getStatus();
            // On success, the customer is refreshed from the server's response, including its
            // point balance.
            if (status.isSuccess()) {
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                customer.read(factory, data);
            } else if (result.getResponse() != null && result.getResponse().getResponseCode() == 406) {
                ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                ResourceBundle resource = ResourceBundle.getInstance();
                
                String[] params = { Integer.toString(redeemPointsData.getPoints()), Integer.toString(customer.getLoyaltyPoints(store)) };
                status.setError(true);
                status.setMessage(resource.getString("REDEEM_LOYALTY_POINTS_FAILED", params));
            }
        }
        return status;
    }

    public static void addDiscount(UIRequestEventMessage requestEventMessage, Store store, CustomerOrder order, CustomerOrderDiscount discount, 
            boolean allowDisplay, Status status) {
        // The activity event is fired before the discount joins the order.
        Manager.fireActivity(new ActivityEvent(14, discount));
        order.add(discount);
    }

    private static UIResponseEventMessage removeOrderDiscount(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String discountRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        // Holds the order lock for the whole call and releases it in finally.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    CustomerOrderDiscount discount = (CustomerOrderDiscount)order.getDiscount(discountRemoteId);
                    // Points spent on a loyalty discount are given back to the attached customer's
                    // local balance when the discount is removed.
                    if (discount.getLoyaltyPointsNeeded() != -1 && order.getCustomer() != null) {
                        order.getCustomer().setLoyaltyPoints(store, order.getCustomer().getLoyaltyPoints(store) + discount.getLoyaltyPointsNeeded());
                    }
                    Manager.fireActivity(new ActivityEvent(15, discount));
                    order.remove(discount);
                    // The removed discount is cleared from the display before the new total due is
                    // shown.
                    Display.removeItems(store, order, Manager.getOrderBackupManager());
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling removeOrderDiscount.") );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

}
