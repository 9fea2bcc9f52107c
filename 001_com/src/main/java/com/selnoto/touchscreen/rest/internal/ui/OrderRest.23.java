package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.selnoto.Contact;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerClient;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {
    
    /**
     * Holds the order lock for the whole call so the working order cannot change between the check
     * and reading its URL. Returns null when there is no working order. Any response code other
     * than 200 becomes an error status carrying the server's message.
     */
    private static UIResponseEventMessage nosherHomePay(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String phoneNumber) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().hasWorkingOrder()) {
                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                // The stored URL must already hold a query string, since the phone number is
                // joined with "&". The value is appended unchanged.
                String nosherUrl = Manager.getOrderManager().getOrder().getNosherHomePayUrl() + "&phone=" + phoneNumber;
                FetchResult result = FetchResult.fetchAsString(Rest.get(nosherUrl).timeout(connectTimeout).readTimeout(readTimeout).jsonContent(), connectTimeout, readTimeout);
                if (result.getResponseCode() == 200) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(false, result.getResponseCode(), "Message Sent"));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, result.getResponseCode(), result.getResponseMessage()));
                }
                
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * Scans every order the manager holds, taking that order's read lock while it is checked. Only
     * open orders whose customer id matches are returned.
     */
    private static UIResponseEventMessage getCustomerOrders(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        List<Mappable> foundOrders = new ArrayList<>();

        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        Enumeration orders = Manager.getOrderManager().getOrders();
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) orders.nextElement();
            String orderRemoteId = order.getRemoteId();
            // The order is re-fetched after locking, so the check reads the current instance. A
            // null result covers an order removed since the enumeration.
            orderSafe.lockReadLock(orderRemoteId);
            try {
                order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                // Customer ids are compared as decimal strings, so id 42 matches "42" but not
                // "042".
                if (order != null && !order.isClosed() && order.getCustomer() != null && Long.toString(order.getCustomer().getId()).equals(customerId)) {
                    foundOrders.add(new OrderInfo(store, order, true));
                }
                
            } finally {
                orderSafe.unlockReadLock(orderRemoteId);
            }
        }
                            
        // An empty result is reported as an error status rather than as an empty list.
        if (!foundOrders.isEmpty()) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, foundOrders);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
        }
        return responseEventMessage;
    }
    

    /**
     * Without a remote id, the deposit goes into whatever order is being worked on.
     */
    private static UIResponseEventMessage addDeposit(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        return addDeposit(requestEventMessage, store, terminal, null);
    }
    
    /**
     * Requires ADD_BALANCE_DEPOSITS and a Deposit payload. The amount must be positive unless
     * CREATE_ORDER_FOR_ZERO_DEPOSIT is "true". The deposit goes into the working order if there is
     * one, otherwise into a new order created here.
     */
    private static UIResponseEventMessage addDeposit(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        CustomerOrder order;
        boolean insideOrder = false;
        Status status = new Status();
        
        if (requestEventMessage.isGranted(store, "ADD_BALANCE_DEPOSITS", status)) {
            if (requestEventMessage.getMappable() instanceof Deposit) {
                Deposit deposit = (Deposit) requestEventMessage.getMappable();
                if (deposit.getAmount() > 0 || Boolean.parseBoolean(store.getParam("CREATE_ORDER_FOR_ZERO_DEPOSIT"))) {
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        insideOrder = Manager.getOrderManager().hasWorkingOrder();
                        if (insideOrder) {
                            order = Manager.getOrderManager().getOrder();
                            // A given remoteId must match the working order, or the request is
                            // refused. The early return still passes through the finally that
                            // releases the order lock.
                            if (remoteId != null && !order.getRemoteId().equals(remoteId)) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                                return responseEventMessage;
                            }
                        } else {
                            // The new order is registered with both the order manager and the
                            // backup manager, and activity 4 is fired, before any deposit is
                            // added.
                            order = Manager.newOrder();
                            order.setName(resource.getString("DEPOSIT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            order = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);
                            Manager.fireActivity(new ActivityEvent(4, order));
                        }
                        // A zero amount skips the deposit selection and only writes the order, so
                        // the zero-deposit setting yields an order with no deposit in it.
                        if (deposit.getAmount() > 0) {
                            DepositSelection selection = CustomerOrder.addDeposit(store, terminal, user, order, deposit.getCustomerId(), deposit.getCustomerName(), deposit.getAmount(), deposit.getReference(), status);
                            if (selection != null) {
                                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                                addSelection(store, order, selection, true, true, status);

                                Manager.runPrinterManager();
                                // The write and the backup update happen under the per-order write
                                // lock. Readers such as getCustomerOrders, which take the read
                                // lock by remote id, therefore see both or neither.
                                orderSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, insideOrder));
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    // Unlock uses the remote id of the order returned by
                                    // writeOrder. It must equal the id locked just above, or that
                                    // lock stays held.
                                    orderSafe.unlockWriteLock(order.getRemoteId());
                                }

                                // The selection is re-read from the order returned by writeOrder.
                                selection = (DepositSelection) order.getSelection(selection.getRemoteId());
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                            } else if (!insideOrder) {
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                            }
                        } else {
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            Manager.runPrinterManager();
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, insideOrder));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
                    } finally {
                        // Released on every path out of the try, including the early return.
                        Manager.getOrderManager().getOrderLock().unlock();
                    }

                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }

        return responseEventMessage;
    }
        
    /**
     * Needs VOID_GIFT_CARD. The order is rewritten only when the gift card void allows it;
     * otherwise status carries the outcome.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, GiftCardSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        if (requestEventMessage.isGranted(store, "VOID_GIFT_CARD", status)) {
            if (voidGiftCard(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                
                Manager.runPrinterManager();
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }
        }
    }

    /**
     * Builds a temporary payment of type 4 for the selection's price and cancels it, through the
     * payment terminal when this terminal supports type 4, otherwise through the gift URL. Returns
     * true when the selection may be zeroed. If neither path applies because no URL is configured,
     * write stays true and the selection is zeroed without any remote call.
     */
    private static boolean voidGiftCard(Store store, Terminal terminal, GiftCardSelection selection, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        boolean write = true;
        Payment p = null;
        User user = Manager.getUser();

        p = Manager.getOrderManager().newPayment((CustomerOrder) selection.getOrder());
        p.setSubTotal(selection.getPrice());
        p.setSurcharge(0);
        p.setGratuity(0);
        p.setTip(0);
        p.setType(4);
        p.setNumber(selection.getDescription());
        p.setCreatedBy(user);
        p.setTerminal(terminal);
        p.setReferenceNumber(selection.getReferenceNumber());
        if (terminal.isSupportedByPaymentTerminal(store, 4)) {
            Contact contact = new Contact();
            TerminalClient tc = Manager.getTerminalClient(store, p.getPaymentTerminal());
            if (tc != null) {
                boolean approved = tc.cancel(store, terminal, p, contact);
                // A refused cancel that still reports response code "0" is forced to "1", so the
                // code no longer looks like the approved value.
                if (!approved && p.getResponseCode() != null && p.getResponseCode().equals("0")) {
                    p.setResponseCode("1");
                }
            } else {
                p.setResponseCode("1");
                p.setResponseMsg("Payment Terminal on " + p.getTerminal().getName() + " not found.");
            }
            if (!p.isApproved()) {
                status.setError(true);
                status.setMessage(p.getResponseMsg());
                write = false;
            }
        } else {
            Map<String, String> config = new Hashtable<String, String>();
            String url = PaymentClient.getPaymentTypeUrl(store, 4);
            if (url != null && url.length() > 0) {
                GiftClient giftClient = new GiftClient();

                try {
                    status.copyProperties(giftClient.cancel(url, config, store, p));
                    if (status.isSuccess()) {
                        if (!p.isApproved()) {
                            write = false;
                        }
                        // An approved cancel is still flagged as an error carrying the response
                        // message unless DO_NOT_SHOW_APPROVAL is "true". Write stays true either
                        // way.
                        if (!p.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                            status.setError(true);
                            status.setMessage(p.getResponseMsg());
                        }
                    } else {
                        status.setMessage(p.getResponseMsg());
                        write = false;
                    }
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resource.getString("PAYMENT_ERROR"));
                    write = false;
                    String ipAddress = null;
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + (ipAddress == null ? "N/A" : ipAddress));
                }
            }
        }
        // Price, cash price and credit price are zeroed together. The selection stays in the order
        // at zero.
        if (write) {
            selection.setPrice(0);
            selection.setPriceCash(0);
            selection.setPriceCredit(0);
        }

        // The temporary payment is released whatever the outcome.
        if (p != null) {
            p.release();
        }
        return write;
    }
    
    /**
     * Needs VOID_DEPOSIT. The order is rewritten only when voidDeposit allows it.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, DepositSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        if (requestEventMessage.isGranted(store, "VOID_DEPOSIT", status)) {
            if (voidDeposit(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }
        }
    }
    
    /**
     * If the URL lookup throws or yields no URL, no payment is built and write stays true. The
     * deposit is then zeroed locally even though status may carry the lookup error.
     */
    private static boolean voidDeposit(Store store, Terminal terminal, DepositSelection selection, Status status) {
        boolean write = true;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Map<String, String> config = new Hashtable<String, String>();
        String url = null;
        Payment p = null;

        User user = Manager.getUser();
        
        try {
            url = PaymentClient.getPaymentTypeUrl(store, 7);
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }

        if (url != null && url.length() > 0) {
            CustomerClient customerClient = new CustomerClient();
            p = Manager.getOrderManager().newPayment((CustomerOrder) selection.getOrder());
            p.setSubTotal(selection.getPrice());
            p.setSurcharge(0);
            p.setGratuity(0);
            p.setTip(0);
            p.setType(-1);
            p.setCreatedBy(user);
            p.setTerminal(terminal);
            config.put("STORE_ID", Long.toString(store.getId()));
            config.put("CREATED_BY", Long.toString(p.getCreatedBy().getId()));
            config.put("DEPOSIT_ID", Long.toString(selection.getRefId()));
            // Passes whether the logged-in user, not a forcing user, holds this permission.
            config.put("VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE", Boolean.valueOf(user.isGranted(store, "VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE")).toString());
            try {
                status.copyProperties(customerClient.voidDeposit(url, config, store, p));
                if (status.isSuccess()) {
                    if (!p.isApproved()) {
                        write = false;
                    }
                    // Unlike the gift card path, an approved void only replaces the message and
                    // never sets the error flag here.
                    if (!p.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                        status.setMessage(p.getResponseMsg());
                    }
                } else {
                    status.setMessage(p.getResponseMsg());
                    write = false;
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(resource.getString("PAYMENT_ERROR"));
                write = false;
            }

        }

        if (write) {
            selection.setPrice(0);
            selection.setPriceCash(0);
            selection.setPriceCredit(0);
        }

        if (p != null) {
            p.release();
        }

        return write;
    }

    /**
     * Needs VOID_DELIVERY_CHARGE. When REMOVE_MAIN_SELECTION_COMMENTS is "true" and no reason was
     * sent, the status asks for a reason and nothing is removed. Without a forcing user the log
     * records -1.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, DeliveryChargeSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (requestEventMessage.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The log entry reads the charge and name before removal, and release comes last,
                // after the selection is no longer read.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 8, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    } 

    /**
     * A selection with no counterpart in the backup order can be voided without
     * VOID_ROUNDING_SELECTION. The || short-circuits, so status is untouched in that case.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, RoundingSelection selection, Status status) throws Exception {
        RoundingSelection sel = (RoundingSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_ROUNDING_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 21, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    /**
     * Finalized selections are left as they are with no status change. A selection with no backup
     * counterpart is dropped with no permission, reason, log or cancel. Otherwise it is removed
     * and logged only when cancel succeeds, with the forcing user preferred over the logged-in
     * user.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, SacoaSelection selection, Status status) throws Exception {
        if (!selection.isFinalized()) {
            User user = Manager.getUser();
            User forcedBy = requestEventMessage.getForcedByUser(store);
            MainSelection origSel = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            if (origSel == null) {
                order.remove(selection);
                selection.release();
            } else {
                if (requestEventMessage.isGranted(store, "VOID_SACOA_SELECTION", status)) {
                    String reason = getReason(requestEventMessage);
                    boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
                    if (promptRemoveComments && reason == null) {
                        Application.generatePromptForReason(status);
                    } else {
                        if (selection.cancel(store, forcedBy == null ? user : forcedBy)) {
                            order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 22, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                            order.remove(selection);
                            selection.release();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same rule as rounding: no backup counterpart means no VOID_PERCENTAGE_SELECTION check.
     */
    private static void voidSelection(final UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, CustomerOrder order, PercentageSelection selection, Status status) throws Exception {
        PercentageSelection sel = (PercentageSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
        boolean allowed = sel == null;
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        if (allowed || requestEventMessage.isGranted(store, "VOID_PERCENTAGE_SELECTION", status)) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            if (promptRemoveComments && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 14, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

}
