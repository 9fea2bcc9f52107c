package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {

    /**
     * Takes a cash payment for the order remoteId and returns the updated order, the payment
     * receipt and, if the balance reaches zero, the result of closing it. A null cashDrawerId
     * means the drawer is chosen here; a non-numeric one makes Long.parseLong throw before any
     * lock is taken. Errors inside the order lock go back in the response instead of being thrown.
     */
    private static UIResponseEventMessage payCash(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String cashDrawerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        User user = Manager.getUser();

        CashDrawer cashDrawer = cashDrawerId == null ? null : (CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId));
        PaymentPrint paymentPrint = null;
        // Locks are nested in this order: the cash-in/out lock, then the order lock, then the
        // per-order write lock. Each one is released in a finally block.
        synchronized (store.getCashInOutLock()) {
            if (cashDrawer == null) {
                // A drawer is picked automatically only when exactly one is cashed in on this
                // terminal. With none or several, allowCashHandlingOnTerminal decides and may
                // return a drawer in the status.
                Vector cashDrawers = store.getCashedInCashDrawers(terminal);
                if (cashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashDrawers.firstElement();
                }
            }
            Status status;
            if (cashDrawer == null) {
                status = store.allowCashHandlingOnTerminal(requestEventMessage, user, terminal);
                if (status.isSuccess() && status.getStatus() instanceof CashDrawer) {
                    cashDrawer = (CashDrawer)status.getStatus();
                }
            } else {
                status = store.allowCashHandling(requestEventMessage, user, terminal, cashDrawer);
            }
            if (status.isSuccess()) {
                Manager.getOrderManager().getOrderLock().lock();
                try {
                    CustomerOrder order = null;
                    Payment p = null;
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(remoteId);
                    try {
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                        if (order != null) {
                            try {
                                // The order becomes the current order for the whole payment and is
                                // cleared again after the close step.
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                if (order.switchPricingNewPayment(store, true)) {
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, false));
                                }
                                long gratuitySuggested = order == null ? 0 : order.getGratuitySuggested();
                                long gratuity = order == null ? 0 : order.getGratuity();
                                long subTotal = order == null ? 0 : order.getBalanceDue();
                                // The amount due includes any suggested gratuity not yet covered.
                                // For example, a balance of 5000, suggested gratuity 800 and
                                // gratuity 300 give 5500, and 500 of that is passed as the
                                // gratuity part.
                                long balanceDue = order == null ? 0 : order.getBalanceDue() + gratuitySuggested - gratuity;
                                // When nothing is owed, no payment is created and the response is
                                // the plain order view.
                                if (balanceDue > 0) {
                                    p = Payment.populateCashPayment(requestEventMessage, store, terminal, cashDrawer, user, order, subTotal, gratuitySuggested - gratuity, balanceDue, status);
                                    if (p != null) {
                                        // A payment over the drawer's cash limit is released and
                                        // dropped, and the response then carries status.
                                        if (CashDrawer.isCashLimitReached(store, p, false, status)) {
                                            p.release();
                                            p = null;
                                        } else {
                                            if (p.getChange() > 0) {
                                                Manager.fireActivity(new ActivityEvent(24, p));
                                            }
                                        }
                                    }
                                    if (p != null) {
                                        order = Manager.getOrderManager().setOrder(Payment.writePayment(p, true));
                                        // The payment is read back from the order that
                                        // writePayment returned, so p is the instance that order
                                        // holds.
                                        p = (Payment) order.getPayment(p.getRemoteId());
                                        Manager.getOrderBackupManager().setOrder(order);
                                    } else {
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                    }
                                }
                                if (responseEventMessage == null) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                }
                            } catch (Exception e) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
                        }
                    } catch (Exception e) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                    } finally {
                        // Display, printing and closing below run after the per-order write lock
                        // is released but while the order lock is still held.
                        orderSafe.unlockWriteLock(remoteId);
                    }

                    if (order != null) {
                        // DISPLAY
                        if (p != null) {
                            Display.displayPayment(store, p);
                            // PRINT
                            paymentPrint = new PaymentPrint(store, terminal, p, true);
                        }

                        // CLOSE
                        if (order.getBalanceDue() == 0) {
                            // If closing fails, its status replaces the order view as the
                            // response, and the receipt is still attached to it below.
                            if (!CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                            }
                        }

                        if (paymentPrint != null) {
                            responseEventMessage.getMappables().add(paymentPrint);
                        }
                        // Runs even when an exception was turned into an error response, so the
                        // order never stays current after this call.
                        Manager.getOrderManager().setOrder(null);
                    }
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
            } else if (status.getMessage() != null && status.getMessage().equals(resource.getString("CASH_PAYMENT_USE_CASH_DRAWER")) && store.getCashedInCashDrawersNoLock(terminal).size() > 0) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                List<Map> list = new ArrayList<>();
                for (com.selnoto.CashDrawer cd : store.getCashedInCashDrawersNoLock(terminal)) {
                    list.add(cd.write(factory, false));
                }
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generatePromptFor("promptForCashDrawer", list));
            } else if (paymentPrint != null) {
                List<Mappable> list = new ArrayList<>();
                list.add(status);
                list.add(paymentPrint);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        }
        return responseEventMessage;
    }

    /**
     * Turns card data into a card payment for the order currently checked out, which must be
     * remoteId. If auto-processing is off, the payment types are unsupported or the terminal
     * supports type 2 itself, nothing is charged and the initial status is returned.
     */
    private static UIResponseEventMessage payCreditAutoProcess(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getUser();
        Status status = new Status();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    if (requestEventMessage.getMappable() instanceof PaymentCardData) {
                        if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) &&
                                (store.isPaymentTypeSupported(2) || store.isPaymentTypeSupported(8))) {
                            if (!terminal.isSupportedByPaymentTerminal(store, 2)) {
                                // && binds tighter than ||: this continues when a balance is owed,
                                // or when no payment exists yet and type 10 with the tab-close
                                // prompt is enabled.
                                if (order.getBalanceDue() > 0 || order.getPaymentCount() == 0 && store.isPaymentTypeSupported(10) && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE")) {
                                    order = writeOrder(requestEventMessage, store, terminal, remoteId, status);
                                    if (status.isSuccess()) {
                                        long subTotal = order.getBalanceDue();
                                        long surcharge = Payment.calculateSurcharge(store, subTotal);
                                        long gratuitySuggested = order.getGratuitySuggested();
                                        long gratuity = order.getGratuity();
                                        // Type 2 is preferred when the store supports both.
                                        int paymentType = store.isPaymentTypeSupported(2) ? 2 : 8;

                                        // The tab-close choice applies only to orders not of type
                                        // -9 with no payments yet, when type 10 and the prompt are
                                        // enabled and the terminal is not a kiosk.
                                        if (order.getType() != -9 && order.getPaymentCount() == 0 && store.isPaymentTypeSupported(10)
                                                && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE") && !terminal.isKiosk()) {
                                            if (order.getBalanceDue() > 0) {
                                                // The choice comes as a second request mappable, a
                                                // MappableMap holding "tabClose". Only the value
                                                // "tab" switches to type 10; any other value pays
                                                // the balance.
                                                if (requestEventMessage.getMappables() != null && requestEventMessage.getMappables().size() == 2 && requestEventMessage.getMappables().get(1) instanceof MappableMap && ((MappableMap) requestEventMessage.getMappables().get(1)).getMap().get("tabClose") != null) {
                                                    if (((String) ((MappableMap) requestEventMessage.getMappables().get(1)).getMap().get("tabClose")).equals("tab")) {
                                                        paymentType = 10;
                                                        // CREDIT_AUTH_ONLY_AMOUNT must hold a whole number,
                                                        // or Long.parseLong throws. The surcharge is
                                                        // recomputed for it and gratuity is dropped.
                                                        subTotal = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                        surcharge = Payment.calculateSurcharge(store, subTotal);
                                                        gratuitySuggested = 0;
                                                        gratuity = 0;
                                                    }
                                                } else {
                                                    // Without a choice, a promptForTabClose prompt is
                                                    // put into status. The payment at 203 runs only if
                                                    // status still reports success.
                                                    Application.generatePromptFor("promptForTabClose", "tabClose", status);
                                                }
                                            } else {
                                                // Nothing is owed here, so the only path left is
                                                // type 10 for the configured amount.
                                                paymentType = 10;
                                                subTotal = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                surcharge = Payment.calculateSurcharge(store, subTotal);
                                                gratuitySuggested = 0;
                                                gratuity = 0;
                                            }
                                        }
                                        if (status.isSuccess()) {
                                            PaymentCardData paymentCardData = (PaymentCardData) requestEventMessage.getMappable();
                                            NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
                                            newPaymentInfo.setSubTotal(subTotal);
                                            newPaymentInfo.setSurcharge(surcharge);
                                            // A gratuity shortfall is charged. For order type -9
                                            // an excess is charged as its absolute value, so
                                            // suggested 300 against gratuity 500 gives 200.
                                            // Otherwise no gratuity is added.
                                            if (gratuitySuggested - gratuity > 0) {
                                                newPaymentInfo.setGratuity(gratuitySuggested - gratuity);
                                            } else if (order.getType() == -9 && gratuitySuggested - gratuity < 0) {
                                                newPaymentInfo.setGratuity(-(gratuitySuggested - gratuity));
                                            } else {
                                                newPaymentInfo.setGratuity(0);
                                            }
                                            newPaymentInfo.setTip(0);
                                            // Tendered is the full charge. For example, subtotal
                                            // 1000, a final surcharge of 30 and gratuity 150 give
                                            // 1180.
                                            newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                                            newPaymentInfo.setType(paymentType);
                                            newPaymentInfo.setPaymentCardData(paymentCardData);
                                            // The entry counts as manual only when none of the
                                            // three tracks is present.
                                            newPaymentInfo.setManualEntry(paymentCardData.getTrack1() == null && paymentCardData.getTrack2() == null && paymentCardData.getTrack3() == null);
                                            // The request is changed in place so
                                            // PaymentRest.process receives the NewPaymentInfo
                                            // instead of the card data.
                                            requestEventMessage.setMappable(newPaymentInfo);
                                            responseEventMessage = PaymentRest.process(requestEventMessage, store, terminal);
                                        }
                                    }
                                } else {
                                    // The balance is zero or below and no tab-close path applies:
                                    // zero means paid in full, and below zero means overpaid.
                                    if (order.getBalanceDue() == 0) {
                                        status.setError(true);
                                        status.setMessage(resource.getString("PAYMENT_ORDER_PAID_IN_FULL"));
                                    } else {
                                        status.setError(true);
                                        status.setMessage(resource.getString("PAYMENT_ORDER_OVERPAID"));
                                    }
                                }
                            }
                        }
                    }
                    if (responseEventMessage == null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ""));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Closes the checked-out order remoteId and tells the client where to go next. Failures go
     * back as status rather than being thrown.
     */
    private static UIResponseEventMessage close(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(remoteId);
                    try {                        
                        // A negative balance on a bill used as a tab with a type 7 amount paid is
                        // recorded as an overage. For a balance of -250 that is 250. This needs
                        // the CLOSE_WITH_OVERAGE permission, and a refusal in status stops the
                        // close at 269.
                        if (order.getBalanceDue() < 0 && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")) && order.getAmountPaid(7) > 0) {
                            if (requestEventMessage.isGranted(store, "CLOSE_WITH_OVERAGE", status)) {
                                CustomerOrder.addOverage(store, user, Math.abs(order.getBalanceDue()));
                            }
                        }
                        
                        if (status.isSuccess()) {                            
                            if (CustomerOrder.processCloseOrder(requestEventMessage, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                                Display.removeLineItems(store, terminal);
                                // Only the first matching case applies: kiosk, logout permission,
                                // quick sale with one order at a time, type -10, other quick
                                // sales, then home.
                                if (Manager.getTerminal().isKiosk()) {
                                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                                } else if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                } else if (order.isQuickSale() && Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                    Application.generateMap(status).put("home", true);
                                } else if (order.getType() == -10) {
                                    Application.generateNextQS(status, -10);
                                } else if (order.isQuickSale()) {
                                    Application.generateNextQS(status, Configuration.getQSOrderType());
                                } else {
                                    Application.generateMap(status).put("home", true);
                                }
                            } else {
                                // When closing fails, the status carries the current order view
                                // back to the client.
                                status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                            }
                        }
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    } catch (Exception e) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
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
     * Reprints the last order using the options in the request's OrderPrint. It returns false when
     * there is no last order, and errors go back in the response.
     */
    private static UIResponseEventMessage reprintLast(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        try {
            String remoteId = Manager.getOrderManager().getLastOrderRemoteId();
            if (remoteId != null) {
                if (requestEventMessage.getMappable() instanceof OrderPrint) {
                    OrderPrint orderPrint = (OrderPrint) requestEventMessage.getMappable();
                    CustomerOrder.print(requestEventMessage, store, terminal, Manager.getUser(), remoteId, orderPrint.isPayments(), false, true, orderPrint.isDirections(), null, com.selnoto.one.ui.Order.getView(), orderPrint.getPrinterConnType(), orderPrint.getPrinterUrl());
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(true));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(false));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
        return responseEventMessage;
    }

    /**
     * A read lock is enough because the payment is only printed. The order does not have to be the
     * checked-out one.
     */
    private static UIResponseEventMessage printPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
            if (order != null) {
                if (requestEventMessage.getMappable() instanceof PaymentPrint) {
                    PaymentPrint paymentPrint = (PaymentPrint) requestEventMessage.getMappable();
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    if (payment != null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment.print(store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(), paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()));
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Payment not found."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            orderSafe.unlockReadLock(remoteId);
        }
        return responseEventMessage;
    }

    /**
     * Prints a payment of an archived order. A non-numeric id or an exception while printing is
     * thrown to the caller, and the loaded order is always released.
     */
    private static UIResponseEventMessage printArchivedPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(id), status);
        if (order != null) {
            try {
                if (requestEventMessage.getMappable() instanceof PaymentPrint) {
                    PaymentPrint paymentPrint = (PaymentPrint) requestEventMessage.getMappable();
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    if (payment != null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment.print(store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(), paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()));
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Payment not found."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } finally {
                order.release();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

}
