package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * REST handlers that act on the single order checked out in the order manager. Each one holds the
 * order lock and works only when the given remote id matches that order.
 */
public class OrderRest extends CustomerOrderRest {

    protected static UIResponseEventMessage checkIn(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                                    final String remoteId, final boolean kiosk, final boolean withoutSelections) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // Released in the finally block, so every exit path unlocks.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    User user = Manager.getUser();

                    Status status = new Status();
                    // Only a clone is written, with its selections released and removed. The
                    // working order stays checked out unchanged.
                    if(kiosk && withoutSelections) {
                        CustomerOrder o = Manager.getOrderManager().cloneOrder(order);
                        for(MainSelection s : o.getSelections()) {
                            s.release();
                        }
                        o.removeAllSelections();
                        CustomerOrder.writeOrder(store, terminal, user, o, Manager.getOrderBackupManager(), false, true, true);
                    } else if(order.isSendable(store, false, (!order.isQuickSale() || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId())), status)) {
                        boolean addedCurrentToOrder = false;

                        // The duplicate-name check applies only to new, non-empty, non-future
                        // orders without payments that the manager does not already hold.
                        if (order.isNew() && order.size() != 0 && !Manager.getOrderManager().contains(order.getRemoteId()) && !order.isFutureOrder() && order.getPaymentCount() == 0) {
                            Vector<CustomerOrder> openOrders = Manager.getOrderManager().getOpenOrders(order.getName());
                            boolean promptForDuplicate = true;
                            if (!openOrders.isEmpty()) {
                                // A POST carrying CheckInOrder with the duplicate name confirmed
                                // merges this order into the first open order with the same name,
                                // instead of prompting.
                                if(requestEventMessage.isPost() && requestEventMessage.getMappable() instanceof CheckInOrder) {
                                    CheckInOrder checkInOrder = (CheckInOrder)requestEventMessage.getMappable();
                                    if (checkInOrder.isDuplicateOrderNameConfirmed()) {
                                        promptForDuplicate = false;
                                        handleAddCurrentToOrder(store, terminal, user, openOrders.firstElement().getRemoteId());
                                        addedCurrentToOrder = true;
                                    }
                                }

                                if(promptForDuplicate) {
                                    // This replaces the status filled by isSendable, so the
                                    // success check below reads the prompt's status.
                                    status = Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed");
                                    status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                                }
                            }
                        }

                        if(status.isSuccess()) {
                            Area area = (Area)order.getArea();

                            // The send path runs when the order was merged into an existing order,
                            // or when it is not an empty new order that is unknown to the manager
                            // and has no payments. Such an empty order is discarded in the else
                            // branch instead of being sent.
                            if (addedCurrentToOrder || !(order.isNew() && order.size() == 0 && !Manager.getOrderManager().contains(order.getRemoteId()) && order.getPaymentCount() == 0)) {
                                if(!addedCurrentToOrder) {
                                    try {
                                        // A failed cart commit is only logged and does not stop
                                        // the send.
                                        SacoaRest.commitCart(store, terminal, order, status);
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                    // From here on, order refers to the sent order, so the quick
                                    // sale and type checks below read its values. When the order
                                    // was merged, the original working order is neither sent nor
                                    // released here.
                                    order = Manager.sendWorkingOrder();
                                    if(order.isQuickSale()) {
                                        CustomerOrder.setQSLastOrderTotal(order.getTotal() + order.getGratuity());
                                    }
                                    order.release();
                                    Manager.getOrderManager().setOrder(null);
                                }

                                // Kiosk check-ins never produce a logout or next-quick-sale
                                // instruction.
                                if (!kiosk) {
                                    if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                        Application.generateLogout(status);
                                    } else if (order.isQuickSale() && !Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                        if (order.getType() == -10) {
                                            Application.generateNextQS(status, -10);
                                        } else {
                                            Application.generateNextQS(status, Configuration.getQSOrderType());
                                        }
                                    }
                                }
                            } else {
                                Manager.fireActivity(new ActivityEvent(13, order));
                                if (order.isQuickSale()) {
                                    // The discarded quick sale gives back its id.
                                    CustomerOrder.decrementQuickSaleId(store);
                                }
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                }
                            }
                            // Line items are cleared on both the send path and the discard path.
                            Display.removeLineItems(store, terminal);
                        }
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Returns the checked-out order, the sent order when processing went ahead, or null when no
     * order is checked out. The caller reads the status to tell these outcomes apart.
     */
    public static CustomerOrder writeOrder(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                           final String remoteId, final Status status) {
        CustomerOrder order = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            order = Manager.getOrderManager().getOrder();
            if(order != null && order.getRemoteId().equals(remoteId) && order.isSendable(store, false, (!order.isQuickSale() || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId())), status)) {
                boolean process = true;
                // Unlike checkIn, this duplicate check does not require a non-empty order or zero
                // payments. After a confirmed merge, the working order is still sent.
                if (order.isNew() && !Manager.getOrderManager().contains(order.getRemoteId()) && !order.isFutureOrder()) {
                    Vector<CustomerOrder> openOrders = Manager.getOrderManager().getOpenOrders(order.getName());
                    if (!openOrders.isEmpty()) {
                        boolean promptForDuplicate = true;
                        if(requestEventMessage.isPost() && requestEventMessage.getMappable() instanceof CheckInOrder) {
                            CheckInOrder checkInOrder = (CheckInOrder)requestEventMessage.getMappable();
                            if (checkInOrder.isDuplicateOrderNameConfirmed()) {
                                handleAddCurrentToOrder(store, terminal, Manager.getUser(), openOrders.firstElement().getRemoteId());
                                promptForDuplicate = false;
                            }
                        }

                        if(promptForDuplicate) {
                            // Here the prompt is written into the caller's status, and process is
                            // cleared so nothing is sent.
                            Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed", status);
                            status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                            process = false;
                        }
                    }
                }

                if(process) {
                    order = Manager.sendWorkingOrder();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return order;
    }

    private static CustomerOrder writeOrderToServer(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                                    final String remoteId, final Status status) {
        CustomerOrder order = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            order = Manager.getOrderManager().getOrder();
            if(order != null && order.getRemoteId().equals(remoteId)) {
                // writeOrder takes the same order lock again while it is held here.
                order = OrderRest.writeOrder(requestEventMessage, store, terminal, remoteId, status);
                if(status.isSuccess()) {
                    try {
                        // Server processing runs only after a successful write. A failure turns
                        // the status into an error, but the written order is still returned.
                        Manager.getOrderManager().process(true);
                    } catch(Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return order;
    }

    private static UIResponseEventMessage isUpdated(final UIRequestEventMessage requestEventMessage, final String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Map map = new HashMap();
                    // The order counts as updated if any field differs from the backup, or if
                    // selections or discounts were deleted, or if payments changed.
                    map.put("isUpdated", Manager.getOrderBackupManager().isUpdated(order, true, true, true, true, true) ||
                            Manager.getOrderBackupManager().getDeletedMainSelections(order).hasMoreElements() ||
                            Manager.getOrderBackupManager().getDeletedDiscounts(order).hasMoreElements() ||
                            Manager.getOrderBackupManager().hasUpdatedPayments(order));
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(map));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage increasePrice(final UIRequestEventMessage requestEventMessage, final Store store, final String remoteId, final String percentage) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    for(MainSelection sel : order.getActiveSelections()) {
                        // The percentage is parsed as a whole number and applied with rounding to
                        // the nearest unit. For example, price 1000 at 15 gives 1150, and -20
                        // gives 80% of the price. A non-numeric percentage throws out of this
                        // method after the lock is released.
                        sel.setPrice(Math.round(sel.getPrice()*(Long.parseLong(percentage)+100)/100.0));
                        sel.setPriceCash(Math.round(sel.getPriceCash()*(Long.parseLong(percentage)+100)/100.0));
                        // Credit price is scaled only when one is set.
                        if(sel.getPriceCredit() != null) {
                            sel.setPriceCredit(Math.round(sel.getPriceCredit()*(Long.parseLong(percentage)+100)/100.0));
                        }
                        Manager.fireActivity(new ActivityEvent(41, sel, Manager.getUser()));
                    }
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage cancel(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal) {
        return cancel(requestEventMessage, store, terminal, null);
    }

    private static UIResponseEventMessage cancel(final UIRequestEventMessage requestEventMessage, final Store store, final Terminal terminal,
                                         final String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // A null remoteId cancels whichever order is checked out.
                if (remoteId == null || remoteId.equals(order.getRemoteId())) {
                    Manager.fireActivity(new ActivityEvent(13, order));
                    // Changes to selections are undone before the kiosk path empties the order.
                    undoOrderedSelections(order);
                    if(terminal.isKiosk() && order.size() != 0) {
                        try {
                            // The payment info is built before the order is emptied and rewritten.
                            // Matching below is by payment remote id.
                            OrderPaymentInfo orderPaymentInfo = order.getPaymentCount() == 0 ? null : new OrderPaymentInfo(store, order);
                            for (MainSelection main : order.getActiveSelections()) {
                                // Quantities are passed in hundredths, with the sign giving the
                                // direction. For example, quantity 1.5 with multiplier 1 gives
                                // -150 here. Each active selection is reversed and released before
                                // the selections are removed from the order.
                                order((Selection)main, -((int) Math.round(100 * main.getAbsoluteQuantity() * main.getMultiplierForCalculation())));
                                main.release();
                            }
                            order.removeAllSelections();

                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order,
                                                                                                Manager.getOrderBackupManager(), false, true, true));
                            Manager.getOrderBackupManager().setOrder(order);


                            if(orderPaymentInfo != null) {
                                // The payments are copied into a separate list first, because
                                // PaymentRest.cancel can change the order's payments while this
                                // loop runs.
                                ArrayList<com.selnoto.Payment> payments = new ArrayList<com.selnoto.Payment>();
                                for(com.selnoto.Payment p : order.getPayments()) {
                                    payments.add(p);
                                }
                                for(com.selnoto.Payment p : payments) {
                                    PaymentInfo paymentInfo = null;
                                    for(PaymentInfo pi : orderPaymentInfo.getPayments()) {
                                        if(pi.getRemoteId().equals(p.getRemoteId())) {
                                            paymentInfo = pi;
                                            break;
                                        }
                                    }
                                    if(paymentInfo != null) {
                                        UIRequestEventMessage request = new UIRequestEventMessage();
                                        request.setMappable(paymentInfo);
                                        PaymentRest.cancel(request, store, terminal, false);
                                        // PaymentRest.cancel may replace the checked-out order, so
                                        // it is fetched again after every cancelled payment.
                                        order = Manager.getOrderManager().getOrder();
                                    }
                                }
                            }

                            // A non-future order left with nothing due is closed and written
                            // again.
                            if(! order.isFutureOrder() && order.getBalanceDue() == 0) {
                                order.close();
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order,
                                                                                     Manager.getOrderBackupManager(), false, true, true));
                            }
                        } catch(Exception e) {
                            Log.e(e);
                        }
                    }
                    order.release();
                    Manager.getOrderManager().setOrder(null);
                    Manager.resetDoNoSendOnPay();

                    // The local reference still holds the cancelled order after the manager is
                    // cleared. A quick sale id is given back only if the manager never held this
                    // order.
                    if (! Manager.getOrderManager().contains(order.getRemoteId()) && order.isQuickSale()) {
                        CustomerOrder.decrementQuickSaleId(Manager.getStore());
                    }
                    Display.removeLineItems(store, terminal);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(false));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static void undoOrderedSelections(final CustomerOrder order) {
        for(MainSelection sel : order.getSelections()) {
            if(Manager.getOrderBackupManager().isUpdated(sel, false, false, false, true, false, false, true, true, true)) {
                MainSelection origMainSel = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                // For each changed selection, the current quantity is reversed and the backed-up
                // quantity is ordered again, so the net change is original minus current. For
                // example, current 3 and original 2 gives -300 then +200.
                OrderRest.order((Selection)sel, -(int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
                if(origMainSel != null) {
                    OrderRest.order((Selection)origMainSel, (int)Math.round(100 * origMainSel.getQuantity() * origMainSel.getMultiplierForCalculation()));
                }
                if(sel instanceof SacoaSelection) {
                    ((SacoaSelection)sel).cancel(Manager.getStore(), Manager.getUser());
                }
            }
        }
        // Selections deleted since the backup are ordered again from their backed-up copy. Those
        // without a backup are skipped.
        Enumeration s = Manager.getOrderBackupManager().getDeletedMainSelections(order);
        while(s.hasMoreElements()) {
            Selection sel = (Selection)s.nextElement();
            sel = Manager.getOrderBackupManager().getBackupOrderSelection(sel);
            if(sel != null) {
                OrderRest.order(sel, (int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
            }
            if(sel instanceof SacoaSelection) {}
        }
    }

    private static UIResponseEventMessage switchPricing(final UIRequestEventMessage requestEventMessage, final Store store, final String remoteId,
                                                        final String creditStr) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    // Any value other than "true", ignoring case, means cash pricing.
                    boolean credit = Boolean.parseBoolean(creditStr);
                    // Cash pricing applies only to cash-only orders. Otherwise no response is
                    // built and null is returned.
                    if(credit || order.isCashOnly()) {
                        order.switchPricing(store, credit);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling switchPricing."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

}
