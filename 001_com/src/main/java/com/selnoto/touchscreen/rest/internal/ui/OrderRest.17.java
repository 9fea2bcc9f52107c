package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.PreparationGroup;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;
import java.util.Enumeration;

/**
 * REST handlers that act on the single checked-out order. Each one holds the order lock for its
 * whole body, acts only when the requested remote id matches the current order, and returns
 * problems as error Status responses instead of throwing them.
 */
public class OrderRest extends CustomerOrderRest {

    private static UIResponseEventMessage getSelectionPreparationGroupByPreparation(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String selectionRemoteId, String preparationId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // The lock is taken before the try, so the finally only unlocks a lock this thread
        // actually holds.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    // A non-numeric id makes parseLong throw NumberFormatException. The catch
                    // below turns it into an error Status carrying the exception message.
                    com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(Long.parseLong(preparationId));
                    if(selection != null && selection.getRecipe() != null) {
                        PreparationGroup preparationGroup = null;
                        Enumeration g = selection.getRecipe().getPreparationGroups();
                        while(g.hasMoreElements()) {
                            PreparationGroup group = (PreparationGroup)g.nextElement();
                            // Groups on the selection's own recipe are checked first. The
                            // store-wide lookup below is only a fallback when none of them
                            // contains the preparation.
                            if(group.contains(preparation)) {
                                preparationGroup = group;
                                break;
                            }
                        }
                        if(preparationGroup == null) {
                            preparationGroup = store.getPreparationGroup(true, preparation);
                        }
                        // If no group is found, no response is built and the method returns null.
                        if(preparationGroup != null) {
                            Item item = selection.getItem(store, false, false);
                            Menu menu = (Menu)store.getMenu(item);
                            Section section = menu.getSection(item);
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                        }
                    }
                } else {
                    // Only one order can be checked out at a time, and it must match the requested
                    // remote id.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroupByPreparation."));
            }            
        } catch(Exception e) {            
            // Any failure inside the lock is reported as an error Status instead of being thrown
            // to the caller.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage getSelectionPreparationGroup(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String selectionRemoteId, String preparationGroupId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    PreparationGroup preparationGroup = (PreparationGroup)store.getPreparationGroup(Long.parseLong(preparationGroupId));
                    // An unknown group id leaves the response null.
                    if(preparationGroup != null) {
                        Item item = selection.getItem(store, false, false);
                        Menu menu = (Menu)store.getMenu(item);
                        Section section = menu.getSection(item);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroup."));
            }            
        } catch(Exception e) {            
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage getSelectionComboGroup(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String selectionRemoteId, String comboGroupId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    ComboGroup comboGroup = (ComboGroup)store.getComboGroup(Long.parseLong(comboGroupId));
                    // A response is built only for combo selections. Any other selection type, or
                    // an unknown group id, returns null.
                    if(comboGroup != null && selection instanceof ComboSelection) {
                        // Passes along the number of items this selection already counts toward
                        // the combo group.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, ((ComboSelection)selection).getComboGroupItemCount(comboGroup)));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionComboGroup."));
            }
        } catch(Exception e) {            
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }    

    private static UIResponseEventMessage addRemoveSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            com.selnoto.touchscreen.CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    com.selnoto.Selection selection = order.getSelection(selectionRemoteId, true);
                    // A missing selection or a non-main selection returns null.
                    if(selection != null && selection instanceof MainSelection) {
                        MainSelection main = (MainSelection)selection;
                        Menu menu = (Menu)store.getMenu(selection.getMenuId());
                        // A selection with no recipe passes null item and section to the
                        // add/remove logic.
                        Item item = selection.getRecipe() == null ? null : menu.getMainItem(selection.getRecipe());
                        Section section = item == null ? null : menu.getSection(item);

                        // Validate the change on a clone first, then apply it to the real selection
                        MainSelection clone = Manager.getOrderManager().cloneSelection(order, main, true);
                        try {
                            Status status = new Status();
                            // Dry run on the clone, flagged by the trailing true. The real
                            // selection is changed only if this run leaves the status successful,
                            // so a rejected change never touches the live order.
                            boolean prompt = addRemoveSelections(requestEventMessage, store, terminal, item, section, menu, order, clone, status, true);
                            if(status.isSuccess()) {
                                // Same change, now applied to the real selection through the
                                // overload that passes false. The status object from the dry run
                                // is reused.
                                addRemoveSelections(requestEventMessage, store, terminal, item, section, menu, order, main, status);
                                // The menu response is built from a fresh Order view, so it
                                // reflects the change just applied.
                                responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), main, null);
                            } else {
                                // When the dry run asks for a prompt, or fails on a permission
                                // denial, the whole Status goes back so the client gets that
                                // detail. Otherwise only the inner status object is sent.
                                if(prompt || (status.getStatus() instanceof PermissionDenied)) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                } else {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getStatus());
                                }
                            }
                        } finally {
                            // Runs on every path, including exceptions, and before the outer
                            // finally gives up the order lock.
                            clone.release();
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveSelections."));
            }            
        } catch(Exception e) {            
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }    

    /**
     * Applies the change to the given selection for real, passing false where the dry run passes
     * true.
     */
    private static boolean addRemoveSelections(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, MainSelection selection, Status status) throws Exception {
        return addRemoveSelections(requestEventMessage, store, terminal, item, section, menu, order, selection, status, false);
    }

}
