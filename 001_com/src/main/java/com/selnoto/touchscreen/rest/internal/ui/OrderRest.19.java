package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Comp;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.Enumeration;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {

    private static void handleItemPrice(Store store, Terminal terminal, User user, final User forcedBy, final CustomerOrder order, final MainSelection selection, final long price, final Long priceCash, final Long priceCredit) {
        if(selection instanceof WineEmotionSelection || selection instanceof EBeerSelection) {
            // The cash and credit prices are each compared in both directions, so a change from
            // null to a value or from a value to null also counts as a price change. Wine and beer
            // selections keep their price in the set charge instead of the price.
            if(selection.getSetCharge() == null || selection.getSetCharge().longValue() != price || 
                    (selection.getSetChargeCash()!= null && !selection.getSetChargeCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getSetChargeCash())) ||
                    (selection.getSetChargeCredit() != null && !selection.getSetChargeCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getSetChargeCredit()))) {
                if(selection.hasSelectionGroupRemoteId()) {
                    // Every member of the selection group gets the same new price. Each member
                    // also gets its own activity log entry and activity event.
                    Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                    Enumeration g = group.elements();
                    while(g.hasMoreElements()) {
                        MainSelection s = (MainSelection)g.nextElement();
                        long oldPrice = s.getSetCharge();
                        s.setSetCharge(price);
                        // Without a separate cash price, the cash price follows the new price. The
                        // credit price is stored as given, even when null.
                        s.setSetChargeCash(priceCash == null ? price : priceCash);
                        s.setSetChargeCredit(priceCredit);
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                                store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), 6, s.getQuantity(), s.getQuantity(), oldPrice, s.getSetCharge(), s.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(41, s, user));
                    }
                } else {
                    long oldPrice = selection.getSetCharge();
                    selection.setSetCharge(price);
                    selection.setSetChargeCash(priceCash == null ? price : priceCash);
                    selection.setSetChargeCredit(priceCredit);
                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                            store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getSetCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
                    Manager.fireActivity(new ActivityEvent(41, selection, user));
                }
            }
        } else if(selection.getPrice() != price || 
                (selection.getPriceCash()!= null && !selection.getPriceCash().equals(priceCash)) || (priceCash != null && !priceCash.equals(selection.getPriceCash())) ||
                (selection.getPriceCredit() != null && !selection.getPriceCredit().equals(priceCredit)) || (priceCredit != null && !priceCredit.equals(selection.getPriceCredit()))) {
            if(selection.hasSelectionGroupRemoteId()) {
                Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                Enumeration g = group.elements();
                while(g.hasMoreElements()) {
                    MainSelection s = (MainSelection)g.nextElement();
                    // The log records the charge before and after the change, not the raw price.
                    long oldPrice = s.getCharge();
                    s.setPrice(price);
                    s.setPriceCash(priceCash == null ? price : priceCash);
                    s.setPriceCredit(priceCredit);
                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                            store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), 6, s.getQuantity(), s.getQuantity(), oldPrice, s.getCharge(), s.getNameIncludingMultiplierAndPrefix(), ""));
                    Manager.fireActivity(new ActivityEvent(41, s, user));
                }
            } else {
                long oldPrice = selection.getCharge();
                selection.setPrice(price);
                selection.setPriceCash(priceCash == null ? price : priceCash);
                selection.setPriceCredit(priceCredit);
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                        store, order.getId(), terminal.getId(), user.getId(),  forcedBy == null ? -1 : forcedBy.getId(), 6, selection.getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), ""));
                Manager.fireActivity(new ActivityEvent(41, selection, user));
            }
        }
        // The display is refreshed even when no price changed.
        Display.displaySelection(order, selection, false);
    }

    private static void handleWeight(Store store, Terminal terminal, User user, final User forcedBy, final CustomerOrder order, final MainSelection selection, final int weight, final boolean manual) {
        // A weight set on a grouped selection is applied to every member of the group.
        if(selection.hasSelectionGroupRemoteId()) {
            Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
            Enumeration g = group.elements();
            while(g.hasMoreElements()) {
                com.selnoto.touchscreen.MainSelection s = (com.selnoto.touchscreen.MainSelection)g.nextElement();
                s.setWeight(store, user, weight, manual);
            }
        } else {
            ((com.selnoto.touchscreen.MainSelection)selection).setWeight(store, user, weight, manual);
        }
        Display.displaySelection(order, selection, false);
    }

    /**
     * Returns null when no order is open, when no quantity is allowed, or when adding the copy
     * fails. The returned copy may hold fewer units than the original because of the comp limit.
     */
    private static MainSelection duplicateSelection(UIRequestEventMessage requestEventMessage, Store store, MainSelection selection, Status status) throws Exception {
        MainSelection duplicate = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            int q = selection.getQuantity();
            if(order != null) {
                int allowed = allowDuplicate(requestEventMessage, store, selection, q, status);
                if(allowed > 0) {
                    Rule rule = order.getSelectionChargeRule(selection);
                    duplicate = Manager.getOrderManager().cloneSelection(order, selection, false);
                    // The copy starts with an empty reference number and gets the original's
                    // charge rule before it is added.
                    duplicate.setReferenceNumber("");
                    duplicate.setQuantity(allowed);
                    if(rule != null) {
                        order.add(rule, duplicate);
                    }
                    if(!addSelection(store, order, duplicate, true, true, status)) {
                        // A copy that could not be added is released before null is returned.
                        duplicate.release();
                        duplicate = null;
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return duplicate;
    }

    private static Status changeMultiplierSelections(UIRequestEventMessage requestEventMessage, Store store, final Vector<MainSelection> selections, final int multiplier) throws Exception {
        boolean allowed = true;
        Status status = new Status();
        // Lowering the multiplier of an already backed up selection needs permission
        Enumeration e = selections.elements();
        // The loop stops at the first lowered selection that has a backup copy. An empty vector
        // leaves allowed true, so firstElement() below is only reached when at least one element
        // exists.
        while(e.hasMoreElements() && allowed) {
            MainSelection sel = (MainSelection)e.nextElement();
            if(sel.getMultiplier() > multiplier) {
                MainSelection s = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                allowed = s == null;
            }
        }
        if(allowed || 
                requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(
                        Manager.getOrderManager().getOrder(), selections.firstElement()), status)) {
            e = selections.elements();
            while(e.hasMoreElements()) {
                MainSelection sel = (MainSelection)e.nextElement();
                // The old amount is taken out before the multiplier changes and the new amount put
                // back after, both in hundredths. For example, quantity 2 at a calculation
                // multiplier of 0.5 removes 100, and a new calculation multiplier of 1.0 then adds
                // 200.
                order(sel, -(int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
                // A multiplier of -1 is stored as 10000.
                sel.setMultiplier(multiplier == -1 ? 10000 : multiplier);
                order(sel, (int)Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
                Display.displaySelectionLock(sel, false);
            }
        }
        return status;
    }

    private static int allowDuplicate(UIRequestEventMessage requestEventMessage, Store store, MainSelection mainSelection, int quantity, Status status) throws Exception {
        ResourceBundle resource = Selnoto.getResourceBundle();
        int allowed = 0;
        boolean allow = true;
        Menu selMenu = (Menu)store.getMenu(mainSelection.getMenuId());
        User user = Manager.getUser();

        // Sacoa selections do not need a valid menu
        if ((!(mainSelection instanceof SacoaSelection)) && (selMenu == null || selMenu.isDisabled() || !selMenu.isValid())) {
            allow = false;
            status.setError(true);
            status.setMessage(resource.getString("ITEM_MENU_INVALID"));
        }
        if (allow && mainSelection.isComplimentary()) {
            // A complimentary id of -1 is treated as no comp, which makes the duplicate invalid.
            Comp comp = mainSelection.getComplimentaryId() == -1 ? null : (Comp)store.getComp(mainSelection.getComplimentaryId());
            if(comp != null && comp.isValid()) {
                if (comp.needsPermission() && !requestEventMessage.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams((CustomerOrder)mainSelection.getOrder(), mainSelection, comp), status)) {
                    allow = false;
                }
            } else {
                allow = false;
                status.setError(true);
                status.setMessage(resource.getString("COMP_INVALID"));
            }
        }
        if(allow) {
            // Uses a throwaway Status so that a refusal here writes nothing into the caller's
            // status.
            boolean grantedExceedMaxComp = requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());
            if(grantedExceedMaxComp) {
                allowed = quantity;
            } else {
                long maxComp = user.getMaxComp();
                // Scales the selection's comp amount to the requested quantity. For example, a
                // comp of 2000 on quantity 4 gives 1000 for quantity 2. A max comp of -1 skips the
                // limit check.
                long complimentaryAmount = maxComp == -1 ? -1 : quantity * mainSelection.getComplimentaryAmount() / mainSelection.getQuantity();
                allowed = quantity;
                if(maxComp != -1 && complimentaryAmount > 0) {
                    long compAndDiscountTotal = maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(user, Manager.getOrderManager().getOrder());
                    if ((compAndDiscountTotal + complimentaryAmount) > maxComp && !grantedExceedMaxComp) {
                        String[] params = new String[]{Formatter.formatAmount(maxComp)};
                        status.setError(true);
                        status.setMessage(resource.getString("USER_MAX_COMP_OF_X_REACHED", params));
                        // This second check passes the status that already holds the limit
                        // message, so a refusal reports it.
                        if(!requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                            if((maxComp - compAndDiscountTotal) > 0) {
                                // When the override is refused, the quantity is capped to what
                                // still fits under the limit, using integer division. For example,
                                // max 5000, already used 3500 and 1000 per unit gives 1.
                                allowed = (int)((maxComp - compAndDiscountTotal) / ((mainSelection.getComplimentaryAmount() / mainSelection.getQuantity())));
                            } else {
                                allowed = 0;
                            }
                        }
                    }
                }
            }
        }
        // Returns 0 when the duplicate is refused, otherwise the number of units that may be
        // added.
        return allowed;
    }
    
    private static UIResponseEventMessage updateOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        // Only UpdateOrder payloads are accepted. Anything else gets an "Invalid request." status.
        if(requestEventMessage.getMappable() instanceof UpdateOrder) {
            UpdateOrder updateOrder = (UpdateOrder)requestEventMessage.getMappable();
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null) {
                    // An order already checked out here is updated in place and stays checked out.
                    // A request for any other order is refused until that order is checked in.
                    if(order.getRemoteId().equals(remoteId)) {
                        Status status = new Status();
                        updateOrder(requestEventMessage, store, terminal, order, updateOrder, status);
                        if(status.isSuccess()) {
                            Order o = new Order(store, order, Manager.getOrderBackupManager());
                            // Asks for seats only on orders that are not quick sales and have no
                            // seats yet. Type -1 and type -2 each depend on their own store
                            // parameter. Type -3 applies only when seats are not calculated and
                            // one of the FORCE_SET_SEATS parameters is set.
                            if(!order.isQuickSale() && order.getSeats() <= 0 && 
                                ((order.getType() == -1 && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) ||
                                (order.getType() == -2 && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) ||
                                (order.getType() == -3 && !Configuration.calculateSeats(store) && 
                                (Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT")))))) {
                                o.setPromptForSeats(true);
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, o);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    // With no order checked out, the order is locked by its remote id, checked out
                    // just for this update, written, and then cleared from both managers. The
                    // write lock is taken inside the order lock, and the finally blocks release
                    // the two in reverse order.
                    orderSafe.lockWriteLock(remoteId);
                    try { 
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                        if(order != null) {
                            order = Manager.getOrderManager().setOrder(order);
                            Manager.getOrderBackupManager().setOrder(order);
                            Status status = new Status();
                            updateOrder(requestEventMessage, store, terminal, order, updateOrder, status);
                            if(status.isSuccess()) {
                                Manager.runPrinterManager();
                                // The order returned by writeOrder is the one sent back in the
                                // response.
                                order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                                Manager.getOrderBackupManager().setOrder(null);
                                Manager.getOrderManager().setOrder(null);
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                            } else {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                            }
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
                        }
                    } catch(Exception e) {
                        // Any exception becomes an error status that carries the exception's
                        // message. The finally block still releases the remote id lock.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            } catch(Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }
    
    
    
}
