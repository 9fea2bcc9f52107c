package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Every handler here follows the same pattern. It takes the order lock, acts only on the
 * checked-out order whose remote id matches, turns any exception into an error response, and
 * releases the lock in finally.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * This sets the total quantity of a selection, or of its whole selection group, to the parsed
     * quantity. It may add duplicates, trim group lines, or remove the selection entirely.
     */
    private static UIResponseEventMessage quantitySelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String quantity) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Only the order currently checked out may be changed. Any other remote id gets an
                // error reply and the order is left untouched.
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    // For a grouped selection, the starting quantity is the total across the
                    // group, not this line alone.
                    int prevQuantity = selection.hasSelectionGroupRemoteId() ? order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
                    int newQuantity = Integer.parseInt(quantity);
                    Integer available = selection.getAvailable();
                    // The availability figures are scaled by 100, so needed = 100 * delta. For
                    // example, going from 2 to 5 needs 300, and available = 250 is reported as 2
                    // in the message.
                    int needed = 100 * (newQuantity - prevQuantity);
                    String message = null;
                    Status status = new Status();
                    if (prevQuantity == newQuantity) {
                        // No changes need to be made
                    } else if (available != null && prevQuantity < newQuantity && available < needed) {
                        message = resource.getString("QUANTITY_UNAVAILABLE", new String [] { Integer.toString(available / 100) });
                    } else { 
                        MainSelection sel = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                        int backupQuantity = sel == null ? 0 : sel.hasSelectionGroupRemoteId() ? sel.getOrder().getSelectionGroupQuantity(sel.getSelectionGroupRemoteId()) : sel.getQuantity();
                        // A cut needs REMOVE_ITEM only when the backup copy exists, the request is
                        // a decrease, and the new quantity drops below the backup quantity. For
                        // example, backup 3, current 3, requested 1 is not allowed without a
                        // grant, while backup 1, current 3, requested 2 is allowed.
                        boolean allowed = 
                                sel == null ||
                                backupQuantity <= newQuantity ||
                                prevQuantity < newQuantity;
                        String reason = getReason(requestEventMessage);
                        User forcedBy = requestEventMessage.getForcedByUser(store);
                        // If the grant is refused, nothing is changed, and the reply at the end is
                        // built from status.
                        if (allowed || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection), status)) {
                            if (!allowed) {
                                // This is the per-unit charge used to log and alert the new price.
                                // When the selection is grouped, the group total is split over the
                                // group quantity. For example, a group charge of 1500 over 3 units
                                // gives 500, and a new quantity of 1 logs 500. When the new
                                // quantity is 0 the division is skipped, since newQuantity *
                                // charge is 0 anyway.
                                long charge = selection.hasSelectionGroupRemoteId() ? order.getSelectionGroupCharge(selection.getSelectionGroupRemoteId()) : selection.getCharge();
                                long oldPrice = selection.getCharge();
                                if (newQuantity != 0) {
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        charge /= order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                                    } else {
                                        charge /= selection.getQuantity();
                                    }
                                }
                                // The activity log entry and alert are written only for a cut that
                                // needed the REMOVE_ITEM grant. Cuts that stay at or above the
                                // backup quantity leave no log entry here.
                                order.add(new OrderActivityLog(
                                        StoreManager.generateRemoteId(terminal), 
                                        store,
                                        order.getId(), 
                                        terminal.getId(), 
                                        Manager.getUser().getId(), 
                                        forcedBy == null ? -1L : forcedBy.getId(), 
                                        1,
                                        prevQuantity,
                                        newQuantity,
                                        oldPrice,
                                        newQuantity * charge,
                                        selection.getNameIncludingMultiplierAndPrefix(),
                                        reason));
                                AlertManager.sendSelectionRemoved(store, terminal, Manager.getUser(), forcedBy, selection, prevQuantity, newQuantity, oldPrice, newQuantity * charge, reason);
                            } 
                            // A new quantity of 0 is handled by the removal branches below instead
                            // of changing quantities.
                            if (newQuantity != 0) {
                                boolean process = true;
                                int add = newQuantity - prevQuantity;
                                // When a charge rule applies or the duplicate setting is on, an
                                // increase adds one duplicated line per extra unit instead of
                                // raising the line's quantity. Each duplicate joins the original's
                                // selection group.
                                if (newQuantity > prevQuantity && 
                                    (order.hasSelectionChargeRule(selection) ||
                                     Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
                                    // The loop stops at the first failed duplicate, leaving add
                                    // equal to the units not added.
                                    for(; add > 0; add--) {
                                        MainSelection duplicate = duplicateSelection(requestEventMessage, store, selection, status);
                                        if (duplicate != null) {
                                            duplicate.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        } else {
                                            message = status.getMessage(); 
                                            break;
                                        }
                                    }
                                    // newQuantity - prevQuantity - add is the number actually
                                    // added. For example, going from 1 to 4 with a failure after
                                    // one duplicate leaves add = 2, so 1 is reported as added
                                    // instead of 3.
                                    Manager.fireAddItemActivity(selection, newQuantity - prevQuantity - add, store, terminal, Manager.getUser(), false);
                                    if (add > 0) {
                                        if (newQuantity - prevQuantity - add == 1) {
                                            message = selection.getName() + ": " + resource.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String [] { Integer.toString(newQuantity - prevQuantity) });
                                        } else {
                                            message = selection.getName() + ": " + resource.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String [] { Integer.toString(newQuantity - prevQuantity - add), Integer.toString(newQuantity - prevQuantity)  });
                                        }
                                    }
                                    // After this, newQuantity is the quantity actually reached,
                                    // not the one requested.
                                    newQuantity -= add;
                                } else if (newQuantity < prevQuantity && selection.hasSelectionGroupRemoteId()) { 
                                    // A grouped decrease trims lines from the end of the group.
                                    // Whole lines are removed until the remainder fits inside the
                                    // last line, which is then reduced. For example, lines of 2
                                    // and 3 reduced by 4 remove the 3-line and leave the first
                                    // line at 1.
                                    Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                                    int remove = prevQuantity - newQuantity;
                                    // prevQuantity is the group total, so the lines always cover
                                    // the amount to remove. An empty group would make lastElement
                                    // throw, and the catch below would answer with an error.
                                    while(remove > 0) {
                                        MainSelection s = (MainSelection)group.lastElement();
                                        if (s.getQuantity() > remove) {
                                            s.setQuantity(s.getQuantity() - remove);
                                            Manager.fireActivity(new ActivityEvent(10, s, -remove));
                                            remove = 0;
                                        } else {
                                            remove -= s.getQuantity();
                                            removeSelection(order, s, requestEventMessage.getForcedByUser(store), reason, true);
                                            group.removeElementAt(group.size() - 1);
                                            Manager.fireActivity(new ActivityEvent(10, s, -s.getQuantity()));
                                        }
                                    }
                                    // The change passed on is in hundredths and scaled by the
                                    // selection multiplier. For example, removing 2 with a
                                    // multiplier of 0.5 passes -100.
                                    order(selection, (int)Math.round(100 * (newQuantity - prevQuantity) * selection.getMultiplierForCalculation()));
                                } else if (newQuantity < prevQuantity){
                                    selection.setQuantity(newQuantity);
                                    order(selection, (int)Math.round(100 * (newQuantity - prevQuantity) * selection.getMultiplierForCalculation()));
                                    Manager.fireActivity(new ActivityEvent(10, sel, newQuantity - prevQuantity));                                
                                } else if ((add = allowDuplicate(requestEventMessage, store, selection, add, status)) > 0) {
                                    if (add < newQuantity - prevQuantity) {
                                        if (add == 1) {
                                            message = selection.getName() + ": " + resource.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String [] { Integer.toString(newQuantity - prevQuantity) });
                                        } else {
                                            message = selection.getName() + ": " + resource.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String [] { Integer.toString(add), Integer.toString(newQuantity - prevQuantity)  });
                                        }
                                    }
                                    // This starts from the line's own quantity, not prevQuantity,
                                    // because prevQuantity may be a group total.
                                    newQuantity = selection.getQuantity() + add;
                                    selection.setQuantity(newQuantity);
                                    order(selection, (int)Math.round(100 * (newQuantity - prevQuantity) * selection.getMultiplierForCalculation()));
                                    if (newQuantity > prevQuantity) {
                                        Manager.fireAddItemActivity(selection, newQuantity - prevQuantity, store, terminal, Manager.getUser(), true);
                                    } else {
                                        Manager.fireActivity(new ActivityEvent(10, selection, newQuantity - prevQuantity));                                
                                    }
                                } else {
                                    process = false;
                                }
                                // The display is refreshed only when one of the branches above
                                // changed the order.
                                if (process) {
                                    Display.displaySelection(order, selection, false);
                                }
                            } else if (selection.hasSelectionGroupRemoteId()) {
                                Vector group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                                Enumeration g = group.elements();
                                while(g.hasMoreElements()) {
                                    MainSelection s = (MainSelection)g.nextElement();
                                    removeSelection(order, s, requestEventMessage.getForcedByUser(store), reason, true);
                                }
                            } else {
                                removeSelection(order, selection, requestEventMessage.getForcedByUser(store), reason, true);
                            }
                        }
                    }
                    // message, which can hold a partial-add or unavailability note, is shown only
                    // with a successful status. Otherwise the status itself is returned.
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), message);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySelection."));
            }
        } catch (Exception e) {
            // Any exception, including a non-numeric quantity or a missing selection, becomes an
            // error status carrying the exception's message. The finally block still releases the
            // lock.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
            
    /**
     * This assigns one seat to every selection named by the request.
     */
    private static UIResponseEventMessage setSeatSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String seat) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    for(MainSelection selection : selections) {
                        // The seat is parsed inside the loop. A non-numeric value throws on the
                        // first selection, before any seat is set. With no selections it is never
                        // parsed and the menu is returned unchanged.
                        selection.setSeat(Integer.parseInt(seat));
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling setSeatSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * This assigns one course to every selection named by the request. Parsing happens inside the
     * loop, as with seats.
     */
    private static UIResponseEventMessage setCourseSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String course) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    for(MainSelection selection : selections) {
                        selection.setCourse(Integer.parseInt(course));
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling setCourseSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * This toggles fire/hold on the requested selections in a single call, passing them as a
     * Vector.
     */
    private static UIResponseEventMessage toggleFireHoldSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, boolean indefiniteHold) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    CustomerOrder.toggleFireHold(store, new Vector(selections), indefiniteHold);
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling toggleFireHoldSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
        
    /**
     * This holds each requested selection for the given number of minutes.
     */
    private static UIResponseEventMessage setHoldSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String minutes) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    for(MainSelection selection : selections) {
                        // Minutes are converted to milliseconds in int arithmetic, for example 5
                        // becomes 300000. Values above 35791 overflow.
                        CustomerOrder.holdSelection(selection, Integer.parseInt(minutes) * 60 * 1000);
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling setHoldSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * This adds one duplicate of a selection and returns the menu focused on that duplicate.
     */
    private static UIResponseEventMessage duplicateSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    requestEventMessage.getForcedByUser(store);
                    String message = null;
                    MainSelection duplicate;
                    Status status = new Status();
                    if ((duplicate = duplicateSelection(requestEventMessage, store, selection, status)) != null) {
                        // A duplicate with a smaller quantity than the original means only part of
                        // it could be added. The message reports how much.
                        if (duplicate.getQuantity() < selection.getQuantity()) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            if (duplicate.getQuantity() == 1) {
                                message = selection.getName() + ": " + resource.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String [] { Integer.toString(selection.getQuantity()) });
                            } else {
                                message = selection.getName() + ": " + resource.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String [] { Integer.toString(duplicate.getQuantity()), Integer.toString(selection.getQuantity())  });
                            }                        
                        }
                        // A duplicate of a grouped selection starts its own group, keyed by the
                        // duplicate's remote id, rather than joining the original's group.
                        if (selection.hasSelectionGroupRemoteId()) {
                            duplicate.setSelectionGroupRemoteId(duplicate.getRemoteId());
                        }
                        Manager.fireAddItemActivity(selection, selection.getQuantity(), store, terminal, Manager.getUser(), true);
                    } else {
                        // When duplication fails, duplicate is null and the status message
                        // explains why.
                        message = status.getMessage();
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), duplicate, message);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling duplicateSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * This sets a selection's price, with optional separate cash and credit prices.
     */
    private static UIResponseEventMessage priceSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String price, String priceCash, String priceCredit) throws Exception {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try { 
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    handleItemPrice(store, 
                            terminal, 
                            Manager.getUser(), 
                            requestEventMessage.getForcedByUser(store), 
                            order, 
                            selection, 
                            Long.parseLong(price), 
                            priceCash == null || priceCash.isEmpty() ? null : Long.parseLong(priceCash), 
                            priceCredit == null || priceCredit.isEmpty() ? null : Long.parseLong(priceCredit));
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);                    
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling priceSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

}
