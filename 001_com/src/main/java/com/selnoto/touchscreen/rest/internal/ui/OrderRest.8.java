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
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Static handlers for UI requests that edit the checked-out order. Each one holds the order
 * manager's lock, acts only when the checked-out order's remoteId matches the request, and turns
 * exceptions raised inside the lock into an error response.
 */
public class OrderRest extends CustomerOrderRest {
    /**
     * Adds one unit to each given selection, either by raising its quantity in place or by adding
     * a duplicate line, then returns the selections menu.
     */
    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, ArrayList<MainSelection> selections) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // The lock covers both the remoteId check and the edits, so the checked-out order cannot
        // change between them. The finally block always releases it.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<String> groupsProcessed = new ArrayList<>();
                    requestEventMessage.getForcedByUser(store);
                    Status status = new Status();
                    for (MainSelection selection : selections) {
                        // A selection is changed only when allowDuplicate returns 1. Messages from
                        // every selection collect in one status and are shown with the menu.
                        if (allowDuplicate(requestEventMessage, store, selection, 1, status) == 1) {
                            boolean process = false;
                            // The quantity grows in place only when there is no selection charge
                            // rule and USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE is off.
                            // Otherwise a separate duplicate line is added.
                            if (!order.hasSelectionChargeRule(selection) && !Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE")) {
                                selection.setQuantity(selection.getQuantity() + 1);
                                // The multiplier is passed in hundredths. For example, 1.5 becomes
                                // 150.
                                order(selection, (int)Math.round(100.0 * selection.getMultiplierForCalculation()));
                                process = true;
                            } else {
                                // grouped selections are duplicated only once per group
                                if (!selection.hasSelectionGroupRemoteId() || !groupsProcessed.contains(selection.getSelectionGroupRemoteId())) {
                                    MainSelection duplicate = duplicateSelection(requestEventMessage, store, selection, status);
                                    if (duplicate != null) {
                                        // The duplicate takes the source's group id so it stays in
                                        // the same group.
                                        duplicate.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            // A group is recorded only after a duplicate succeeds,
                                            // so if one member fails, a later member of that group
                                            // can still be duplicated.
                                            groupsProcessed.add(selection.getSelectionGroupRemoteId());
                                        }
                                        process = true;
                                    }
                                }
                            }
                            // Display and activity refer to the source selection with a count of
                            // 1, and happen only when something changed.
                            if (process) {
                                Display.displaySelectionLock(selection, false);
                                Manager.fireAddItemActivity(selection, 1, store, terminal, Manager.getUser(), true);
                            }
                        }
                    }
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), status.getMessage());
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Adds a side to a main selection count times, where a null count means 1. A count of zero or
     * less adds nothing, but the activity still fires with that count.
     */
    private static UIResponseEventMessage incrementSideSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String sideRemoteId, Integer count) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSel = (SideSelection)selection.getSelection(sideRemoteId);
                    for (int i = 0; i < (count == null ? 1 : count); i++) {
                        selection.add(sideSel);
                    }
                    // The side takes the main selection's hold state.
                    sideSel.setHold(selection.getHold());
                    Display.displaySelectionLock(selection, false);
                    Manager.fireAddItemActivity(sideSel, count == null ? 1 : count, store, terminal, Manager.getUser(), false);
                    responseEventMessage = getSideSelectionMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selectionRemoteId, sideRemoteId);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "3."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Decrements the selections picked from the request. This takes the lock and the nested
     * overload takes it again, so the lock must allow re-entry by the same thread.
     */
    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = decrementSelections(requestEventMessage, store, remoteId, getSelections(order, requestEventMessage));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Decrements the selections of the order that belong to the named recipe group.
     */
    private static UIResponseEventMessage decrementRecipeGroupSelection(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = decrementSelections(requestEventMessage, store, remoteId, getSelections(store, order, recipeGroupName));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementRecipeGroupSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Moves a side toward an absolute quantity. For example, at 3, a request for 5 adds 2, a
     * request for 1 removes 2, and a request for 0 voids all 3. When the quantity already matches,
     * the method returns null.
     */
    private static UIResponseEventMessage quantitySideSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String sideRemoteId, String quantity) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSel = (SideSelection)selection.getSelection(sideRemoteId);
                    // A non-numeric quantity throws here and becomes an error response below.
                    int q = Integer.parseInt(quantity);
                    if (sideSel.getQuantity() < q) {
                        // The called method takes the order lock again while this thread already
                        // holds it.
                        responseEventMessage = incrementSideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, (q - sideSel.getQuantity()));
                    } else if (sideSel.getQuantity() > q) {
                        responseEventMessage = decrementSideSelection(requestEventMessage, store, terminal, remoteId, selectionRemoteId, sideRemoteId, q == 0, (sideSel.getQuantity() - q));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySideSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Decrements the given selections under the order lock. The menu is returned only when the
     * status reports success; otherwise the status itself is returned.
     */
    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage requestEventMessage, Store store, String remoteId, ArrayList<MainSelection> selections) throws Exception{
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    String reason = getReason(requestEventMessage);
                    Status status = new Status();
                    decrementSelections(requestEventMessage, order, selections, false, reason, status);
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Removes count units of a side from a main selection, or all units when isVoid is set.
     * Permission may be needed depending on the backed-up copy.
     */
    private static UIResponseEventMessage decrementSideSelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String sideRemoteId, boolean isVoid, Integer count) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSel = (SideSelection)selection.getSelection(sideRemoteId);
                    MainSelection.Side side = selection.getSide(sideSel);
                    SideSelection sel = (SideSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sideSel);
                    int prevQuantity = sideSel.getQuantity();
                    // newQuantity is used only for the activity log.
                    int newQuantity = isVoid ? 0:sideSel.getQuantity() - 1;
                    // For example, a void of a side at quantity 3 removes 3, and a null count
                    // removes 1.
                    int removeCount = isVoid ? sideSel.getQuantity():count == null ? 1:count;
                    // removal needs no permission unless it goes below the backed-up quantity
                    boolean allowed = (sel == null || (!isVoid && (sel.getQuantity() <= sideSel.getQuantity() - removeCount)));
                    Status status = new Status();
                    // A void always needs REMOVE_ITEM permission once a backed-up copy of the side
                    // exists.
                    if (allowed || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sideSel), status)) {
                        // A removal is logged only when it needed permission and the side carries
                        // a charge: it has extras, or it has no default count and a nonzero
                        // addition price.
                        if (!allowed && (side.getExtraCount() != 0 || ((side.getDefaultCount() == 0 && sideSel.getAdditionPrice() != 0L)))) {
                            boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                            String description = getReason(requestEventMessage);
                            User forcedBy = requestEventMessage.getForcedByUser(store);
                            // When REMOVE_SIDE_SELECTION_COMMENTS is on, a missing reason, or an
                            // empty one while ENFORCE_COMMENTS is on, replaces the status with a
                            // reason prompt. The removal below then runs only if that status is
                            // not an error.
                            if (promptRemoveComments && (description == null || (enforceComment && description.isEmpty()))) {
                                status = Application.generatePromptForReason();
                            } else {
                                // A void charges the whole side charge. Otherwise the charge is
                                // the per-unit share, truncated by integer division. For example,
                                // a charge of 300 at quantity 3 gives 100.
                                long charge = isVoid ? side.getCharge():(side.getCharge() / sideSel.getQuantity());
                                long oldPrice = selection.getAbsoluteQuantity() * side.getCharge();
                                // For example, with a main quantity of 2, a side charge of 300,
                                // and a side quantity going from 3 to 2, the log records quantity
                                // 6 to 4 and price 600 to 400.
                                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), Manager.getUser().getId(), forcedBy == null ? -1L:forcedBy.getId(), 2, (selection.getAbsoluteQuantity() * prevQuantity), (selection.getAbsoluteQuantity() * newQuantity), oldPrice, (oldPrice - ((selection.getAbsoluteQuantity() * charge))), sideSel.getNameIncludingMultiplierAndPrefix(), description));
                            }
                        }
                        if (!status.isError()) {
                            // The activity fires before the units are removed.
                            Manager.fireActivity(new ActivityEvent(33, sideSel, Integer.valueOf(removeCount)));
                            for (int i = 0; i < removeCount; i++) {
                                selection.remove(sideSel);
                            }
                            // The side is released only once no unit of it is left on the main
                            // selection.
                            if (!selection.contains(sideSel)) {
                                sideSel.release();
                            }
                            Display.displaySelection(order, selection, false);
                        }
                    }
                    // An error from the permission check or the reason prompt is returned in place
                    // of the menu.
                    if (status.isError()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    } else {
                        responseEventMessage = getSideSelectionMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), selectionRemoteId, sideRemoteId);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSideSelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Sets a selection's multiplier. When the selection belongs to a group, every member of that
     * group gets the same multiplier.
     */
    private static UIResponseEventMessage multiplySelection(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId, String multiplier) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    Vector selections = new Vector();
                    if (selection.hasSelectionGroupRemoteId()) {
                        selections = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                    } else {
                        selections.addElement(selection);
                    }
                    // A non-numeric multiplier throws here and becomes an error response below.
                    Status status = changeMultiplierSelections(requestEventMessage, store, selections, Integer.parseInt(multiplier));
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling multiplySelection."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

}
