package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.ComboItem;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.PreparationGroup;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {

    /**
     * Copies the client's preparation group ids onto a freshly built UI selection tree, recursing
     * into matching children. A null source leaves the selection untouched.
     */
    private static void populatePreparationGroups(com.selnoto.touchscreen.ui.Selection selection, com.selnoto.touchscreen.ui.Selection source) {
        
        if(source != null) {
            selection.setPreparationGroups(source.getPreparationGroups());
            if(selection.getSelections() != null && source.getSelections() != null) {
                int i = 0;
                for(com.selnoto.touchscreen.ui.Selection s : selection.getSelections()) {
                    // Children are paired by position and copied only when their item ids agree. A
                    // mismatched pair is skipped, but later pairs are still compared by index.
                    if(i < source.getSelections().size() && s.getItem().equals(source.getSelections().get(i).getItem())) {
                        populatePreparationGroups(s, source.getSelections().get(i));
                    }
                    i++;
                }
            }
        }
    }
    
    private static boolean checkRequiredPreparationGroups(Store store, Item item, Section section, Menu menu, Selection rootSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootSource, com.selnoto.touchscreen.ui.Selection source, Status status) {
        
        Recipe recipe = (Recipe)selection.getRecipe();
        if(recipe != null) {
            for(Enumeration prepsEnum = recipe.getPreparationGroups();prepsEnum.hasMoreElements();) {
                PreparationGroup prepGroup = (PreparationGroup)prepsEnum.nextElement();
                if(recipe.isRequired(prepGroup)) {
                    // A required group counts as satisfied if the client's source already lists
                    // its id, or if the selection itself already contains it. Only when both fail
                    // is the client prompted.
                    if(source == null || 
                            (source.getPreparationGroups() == null || !source.getPreparationGroups().contains(prepGroup.getId()))) {
                        if(selection instanceof SideSelection && !((SideSelection)selection).contains(prepGroup)
                                || selection instanceof MainSelection && !((MainSelection)selection).contains(prepGroup)) {
                            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                            Map map = new HashMap();
                            com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(
                                store, null, null, Manager.getOrderBackupManager(), 
                                rootSelection, new ArrayList<Selection>(), new ArrayList<String>(),
                                Boolean.parseBoolean(store.getParam("SEAT_VIEW")), 
                                Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                            // With a root source, the whole submitted tree (groups, weight) is
                            // copied into the prompt. Otherwise only the groups of this one side
                            // are carried over, and only when the side is found under the main
                            // selection.
                            if(rootSource != null) {
                                populatePreparationGroups(s, rootSource);
                                s.setWeight(rootSource.getWeight());
                                s.setWeightManual(rootSource.isWeightManual());
                            } else if(source != null && rootSelection instanceof MainSelection && selection instanceof SideSelection) {
                                int index = ((MainSelection)rootSelection).indexOf(selection.getRemoteId());
                                if(index != -1) {
                                    // Relies on the UI selection built from rootSelection listing
                                    // its sides in the same order as rootSelection, so indexOf on
                                    // the main selection also indexes s.getSelections().
                                    com.selnoto.touchscreen.ui.Selection side = s.getSelections().get(index);
                                    if(side != null) {
                                        side.setPreparationGroups(source.getPreparationGroups());
                                    }
                                }
                            }
                            map.put("promptForPreparationGroup", new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, prepGroup).write(factory, false));
                            map.put("selection", s.write(factory, false));
                            map.put("selectionRemoteId", selection.getRemoteId());
                            status.setError(true);
                            status.setStatus(new MappableMap(map));
                            // Only the first missing group is reported. The client answers it and
                            // resubmits, which may surface the next one.
                            break;
                        }
                    }
                }
            }
            
        }
        
        // Status is shared through the recursion, so once any level has set an error, no further
        // sides are checked and the error propagates up.
        if(status.isSuccess()) { 
            if(selection instanceof MainSelection) {
                for(MainSelection.Side side : ((MainSelection)selection).getActiveSides()) {
                    com.selnoto.touchscreen.ui.Selection sideSource = null;
                    if(source != null && source.getSelections() != null) {
                        for(com.selnoto.touchscreen.ui.Selection s : source.getSelections()) {
                            // A side source is the first submitted child with the same menu and
                            // item id. Unmatched sides are checked with a null source.
                            if(s.getMenu() == side.getSelection().getMenuId() && s.getItem() != null && s.getItem() == side.getSelection().getItem(store, false, false).getId()) {
                                sideSource = s;
                                break;
                            }
                        }
                    }
                    Item sideItem = menu.getSideItem(side.getSelection().getRecipe());
                    checkRequiredPreparationGroups(store, sideItem, section, menu, rootSelection, side.getSelection(), rootSource, sideSource, status);
                    if(status.isError()) {
                        break;
                    }
                }
            }
            
        }
        return status.isSuccess();
    }

    private static boolean checkRequiredSides(Store store, Item item, MainSelection selection, com.selnoto.touchscreen.ui.Selection source, Status status) {
        // Sides are only counted when the client sent a selection without children. Example: side
        // count 2 and active sides of quantity 1 give 1 < 2, so the client is prompted for sides.
        if(source != null && source.getSelections() == null) {
            int sides = 0;
            for(MainSelection.Side side : selection.getActiveSides()) {
                sides += side.getSelection().getQuantity();
            }
            if(sides < selection.getSideCount()) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map map = new HashMap();
                MainSelection m = selection;
                // Use the combo selection as the root when the main selection belongs to a combo.
                if(m.getParent() instanceof ComboSelection) {
                    m = (MainSelection)selection.getParent();
                }
                com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(
                    store, null, null, Manager.getOrderBackupManager(), 
                    m, new ArrayList<Selection>(), new ArrayList<String>(),
                    Boolean.parseBoolean(store.getParam("SEAT_VIEW")), 
                    Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                if(source != null) {
                    populatePreparationGroups(s, source);
                    s.setWeight(source.getWeight());
                    s.setWeightManual(source.isWeightManual());
                }
                
                map.put("promptForSides", new com.selnoto.touchscreen.ui.Item(store, item).write(factory, false));
                map.put("selection", s.write(factory, false));
                map.put("selectionRemoteId", selection.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
            
        return status.isSuccess();
    }
    
    private static boolean checkComboSelection(Store store, ComboSelection comboSelection, com.selnoto.touchscreen.ui.Selection source, Status status) {
        
        if(comboSelection.getComboItem() != null) {
            com.selnoto.touchscreen.ComboItem comboItem = (com.selnoto.touchscreen.ComboItem)comboSelection.getComboItem();
            ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
            // Working copy of the active selections; each one matched to a main item is removed
            // from it.
            for(MainSelection selection : comboSelection.getActiveSelections()) {
                selections.add(selection);
            }
            // Stops at the first main item with no matching selection.
            for(Enumeration e = comboItem.getMainItems();e.hasMoreElements() && status.isSuccess();) {
                MainItem mainItem = (MainItem)e.nextElement();
                Menu mainItemMenu = (Menu)store.getMenu(mainItem);
                boolean found = false;
                if(mainItemMenu != null) {
                    mainItemMenu.getSection(mainItem);
                    int i = 0;
                    for(MainSelection selection : comboSelection.getActiveSelections()) {
                        // Only selections with refId -1 can satisfy a main item.
                        if(selection.getRefId() == -1) {
                            if(selection.getMenuId() == mainItemMenu.getId() && selection.getRecipe().getId() == mainItem.getRecipe().getId()) {
                                selections.remove(selection);
                                found = true;
                                break;
                            }
                        }
                        i++;
                    }
                }
                if(!found){ 
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                    Map map = new HashMap();
                    com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), comboSelection, new ArrayList<Selection>(), new ArrayList<String>(), 
                        Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                    if(source != null) {
                        populatePreparationGroups(s, source);
                        s.setWeight(source.getWeight());
                        s.setWeightManual(source.isWeightManual());
                    }
                    map.put("promptForMainItem", new com.selnoto.touchscreen.ui.Item(store, mainItem).write(factory, false));
                    map.put("selection", s.write(factory, false));
                    status.setError(true);
                    status.setStatus(new MappableMap(map));
                    break;
                }
            }
            if(status.isSuccess()) {
                int i = 0;
                for(MainSelection selection : comboSelection.getActiveSelections()) {
                    Item item = selection.getItem(store, false, false);
                    Menu menu = (Menu)store.getMenu(item);
                    com.selnoto.touchscreen.ui.Selection selectionSource = null;
                    // Submitted children are paired with active selections purely by position.
                    if(source != null && source.getSelections() != null && i < source.getSelections().size()) {
                        selectionSource = source.getSelections().get(i);
                    }
                    if(!checkRequired(store, item, menu.getSection(item), menu, comboSelection, selection, source, selectionSource, status)) {
                        break;
                    }
                    i++;
                }
            } 
                
            if(status.isSuccess() && comboItem.getComboGroupCount() > 0) {
                for(Enumeration e = comboItem.getComboItemComboGroups(); e.hasMoreElements(); ) {
                    ComboItem.ComboItemComboGroup g = (ComboItem.ComboItemComboGroup)e.nextElement();
                    ComboGroup comboGroup = (ComboGroup)g.getComboGroup();
                    int count = comboSelection.getComboGroupItemCount(comboGroup);
                    // The count must match exactly, so both too few and too many items in a group
                    // trigger the prompt.
                    if(count != g.getItemCount()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map map = new HashMap();
                        com.selnoto.touchscreen.ui.Selection s = new com.selnoto.touchscreen.ui.Selection(
                            store, null, null, Manager.getOrderBackupManager(), 
                            comboSelection, new ArrayList<Selection>(), new ArrayList<String>(),
                            Boolean.parseBoolean(store.getParam("SEAT_VIEW")), 
                            Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                        if(source != null) {
                            populatePreparationGroups(s, source);
                        }
                        map.put("promptForComboGroup", new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, comboItem.getItemCount(comboGroup)).write(factory, false));
                        map.put("selection", s.write(factory, false));
                        status.setError(true);
                        status.setStatus(new MappableMap(map));
                        break;
                    }
                }
            }
        }
        return status.isSuccess();
    }

    
    /**
     * Defaults to no display and to calling order() for the new selection.
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection selection, Status status) {
        return addSelection(store, order, selection, false, true, status);
    }
    
    /**
     * Adds the selection to the order, then undoes the add if the tab funds threshold is reached.
     * Returns whether the selection stayed in the order.
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection selection, boolean allowDisplay, boolean callOrder, Status status) {

        Boolean paidCredit = order.getPaidCredit();
        boolean added = false;
        boolean isAllHold = false;
        int size = order.size();
        Date requestedDate = order.getRequestedDate();
        // Hold state is computed before the add so the new selection does not affect it. An empty
        // order with a requested date counts as all on hold.
        if(requestedDate != null) {
            if(order.isEmpty() || order.isAllHold(requestedDate)) {
                isAllHold = true;
            }
        }
        // Pricing is switched before adding. A null paid-credit flag is treated as false.
        selection.switchPricing(store, paidCredit != null && paidCredit);
        order.add(selection);
        RuleManager.applyDonation(store, selection);
        // Orders of type -9 skip the tab funds check and are always kept.
        if(order.getType() != -9) {
            if(!order.isTabFundsThresholdReached(store, Manager.getUser(), true, status)) {
                added = true;
                // order() is only called when the order grew, so an add that did not create a new
                // line is not sent again. Quantity is sent scaled by 100 and rounded: quantity 2
                // with multiplier 1.5 gives 300.
                if(callOrder && order.size() > size) {
                    order(selection, (int)Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
                }
                if(allowDisplay) {
                    Display.displaySelection(order, selection, false);
                }
            } else {
                // Rolls back the add made above when the threshold is reached.
                order.remove(selection);
            }
        } else {
            added = true;
            if(allowDisplay) {
                Display.displaySelection(order, selection, false);
            }
        }
        if(added) {
            // A future order takes precedence over the requested-date hold.
            if(order.isFutureOrder()) {
                selection.setIndefiniteHold();
            } else if(isAllHold) {
                selection.setHold(requestedDate);
            }
        }
        return added;
    }
    
    /**
     * Returns true only when callOrder is set and the combo's active count grew. An add with
     * callOrder false still changes the combo but returns false.
     */
    public static boolean addSelection(Store store, ComboSelection comboSelection, MainSelection selection, boolean callOrder) {

        Boolean paidCredit = comboSelection.getPaidCredit();
        boolean added = false;
        int size = comboSelection.getActiveSelectionCount();
        selection.switchPricing(store, paidCredit != null && paidCredit);
        comboSelection.add(selection);
        if(callOrder && comboSelection.getActiveSelectionCount() > size) {
            // Unlike the order variant, this one uses the absolute quantity.
            order(selection, (int)Math.round(100 * selection.getAbsoluteQuantity() * selection.getMultiplierForCalculation()));
            added = true;
        }
        return added;
    }    
    
    private static UIResponseEventMessage addRemovePreparations(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        // All order access happens under the order lock, released in the finally below even on
        // exceptions.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // Only the order checked out on this terminal can be changed.
                if(order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if(selection != null && selection.getRecipe() != null) {
                        MainSelection ms = null;
                        if(selection instanceof MainSelection) {
                            ms = (MainSelection)selection;
                        } else if(selection instanceof SideSelection) {
                            // A side's parent is taken to be its MainSelection; the whole main
                            // selection is cloned so side changes can be trial-run.
                            ms = (MainSelection)selection.getParent();
                        }
                        if(ms != null) {
                            Menu menu = (Menu)store.getMenu(selection.getMenuId());
                            Item item = selection instanceof MainSelection ? menu.getMainItem(selection.getRecipe()) : menu.getSideItem(selection.getRecipe());
                            Section section = menu.getSection(item);
                            // The clone is released in the finally block whether or not the
                            // changes succeed.
                            MainSelection clone = Manager.getOrderManager().cloneSelection(order, ms, true);
                            try {
                                Status status = new Status();
                                // Apply to a clone first so the real selection is only changed when it succeeds.
                                addRemovePreparations(requestEventMessage, store, terminal, item, section, menu, order, 
                                    clone.getRemoteId().equals(selectionRemoteId) ? clone : clone.getSelection(selectionRemoteId), false, status);
                                // The real selection is only changed after the clone pass
                                // succeeded, and only that second pass fires activity.
                                if(status.isSuccess()) {
                                    addRemovePreparations(requestEventMessage, store, terminal, item, section, menu, order, 
                                        ms.getRemoteId().equals(selectionRemoteId) ? ms : ms.getSelection(selectionRemoteId), true, status);
                                    if(status.isSuccess()) {
                                        Display.displaySelection(order, ms, false);
                                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                    }
                                } else if(status.getStatus() != null && status.getStatus() instanceof PermissionDenied) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                } else if(status.getStatus() != null && status.getStatus() instanceof MappableMap && ((MappableMap)status.getStatus()).getMap().containsKey("promptForReason")) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                } else {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getStatus());
                                }
                                // Falls back to the whole status when no response was generated
                                // from the payload.
                                if(responseEventMessage == null) {
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                }
                            } finally {
                                clone.release();
                            }
                        }
                    }           
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return responseEventMessage;
    }
    
    /**
     * Makes the selection's preparations equal to those in the request. Anything missing from the
     * request is removed, then every requested preparation is added with its charges and taxes.
     */
    private static void addRemovePreparations(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, Selection selection, boolean fireActivity, Status status) throws Exception {
    
        Boolean paidCredit = selection.getPaidCredit();
        ArrayList<com.selnoto.touchscreen.Preparation> preparations = getPreparations(store, requestEventMessage);        
        ArrayList<com.selnoto.touchscreen.Preparation> removePreparations = new ArrayList<com.selnoto.touchscreen.Preparation>();
        ArrayList<OrderActivityLog> orderActivityLogs = new ArrayList<OrderActivityLog>();
        ArrayList<ActivityEvent> activityEvents = new ArrayList<ActivityEvent>();
        User user = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        for(com.selnoto.Preparation p : selection.getPreparations()) {
            if(preparations.contains(p) == false) {
                removePreparations.add((com.selnoto.touchscreen.Preparation)p);
            }
        }
        if(!removePreparations.isEmpty()) {
            String reason = getReason(requestEventMessage);
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_PREPARATION_COMMENTS"));
            for(com.selnoto.touchscreen.Preparation preparation : removePreparations) {
                Selection.PreparationCharge prepCharge = selection.getPreparationCharge(preparation);
                Selection.PreparationCharge oldPrepCharge = Manager.getOrderBackupManager().getBackupOrderPreparationCharge(prepCharge);
                // A charge absent from the backup was added since checkout and can be removed
                // without permission. Otherwise REMOVE_ITEM must be granted, and the outcome is
                // reported through status.
                if(oldPrepCharge == null || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection, preparation), status)) {
                    // A reason is demanded only for previously recorded preparations, and only
                    // when REMOVE_PREPARATION_COMMENTS parses as true.
                    if(oldPrepCharge == null || !promptRemoveComments || reason != null) {
                        if(oldPrepCharge != null) {
                            orderActivityLogs.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), 
                                terminal.getId(), user.getId(), 
                                forcedBy == null ? -1 : forcedBy.getId(), 
                                3,
                                selection.getAbsoluteQuantity(), 0, 
                                selection.getAbsoluteQuantity() * oldPrepCharge.getCharge(), 0L, 
                                preparation.getName(), 
                                reason));
                        }
                        selection.remove(preparation);
                        activityEvents.add(new ActivityEvent(31, selection.getPreparationCharge(preparation), selection));
                    } else {
                        // Prompting for a reason sets the status, so the additions below are
                        // skipped.
                        Application.generatePromptForReason(status);
                        break;
                    }
                }
            }
        }
        if(status.isSuccess()) {
            for(com.selnoto.touchscreen.Preparation preparation : preparations) {
                selection.add(preparation, preparation.getCharge(item, section, menu).longValue(), preparation.getCharge(item, section, menu), preparation.getChargeCredit(item, section, menu));
                for(Tax tax : preparation.getTaxAmounts()) {
                    Long amount = preparation.getTaxAmount(item, section, menu, tax);
                    if(amount != null) {
                        selection.addTaxAmount(preparation, order.getTax(tax.getName()), amount.longValue());
                    } else {
                        selection.removeTaxAmount(preparation, order.getTax(tax.getName()));
                    }
                }
                // Pricing is reapplied after each add so the new preparation charges follow the
                // credit pricing.
                selection.switchPricing(store, paidCredit != null && paidCredit);
                activityEvents.add(new ActivityEvent(30, selection.getPreparationCharge(preparation), selection));
            }
        }
        
        // Logs and events are only committed on the pass that changes the real selection; the
        // clone pass discards them.
        if(fireActivity) {
            for(OrderActivityLog orderActivityLog : orderActivityLogs) {
                order.add(orderActivityLog);
            }
            for(ActivityEvent activityEvent : activityEvents) {
                Manager.fireActivity(activityEvent);
            }
        }
    }
    
}
