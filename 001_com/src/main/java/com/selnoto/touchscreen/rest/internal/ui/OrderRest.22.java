package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.charts.util.ColorUtil;
import com.codename1.io.Log;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.layout.AreaLocation;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PreparationGroup;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class OrderRest extends CustomerOrderRest {

    private static UIResponseEventMessage orderList(UIRequestEventMessage requestEventMessage, Store store, Boolean closed, Boolean payments, boolean oneTabOnly, boolean accessibleOnly, boolean excludeCurrent, boolean includeFutureOrders) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        User user = Manager.getUser();
        if (user != null) {
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map map = new HashMap();
            java.util.List<OrderInfo> list = new ArrayList<>();
            TreeSet<String> orderRemoteIds = new TreeSet<>();
            Map<String,String> areas = new HashMap<>();
            Map<String,String> orderTypes = new HashMap<>();
            String currentRemoteId = excludeCurrent ? Manager.getOrderManager().getOrderRemoteId() : null;
            long amountPaid = 0;
            long balanceDue = 0;

            map.put("orders", list);
            map.put("areas", areas);
            map.put("orderTypes", orderTypes);

            Enumeration ordersEnum = Manager.getOrderManager().getOrdersByPermission(user, (Area) Manager.getTerminal().getArea());
            while (ordersEnum.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                // Check before taking the lock
                if (addToOrderListCheck(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders)) {
                    String remoteId = order.getRemoteId();
                    // The order is reloaded after the lock attempt, and addToOrderList filters it
                    // again because it may have changed since the check. If the lock is not
                    // acquired within 100, the order is still read. The unlock in finally runs
                    // only when the lock was taken.
                    boolean locked = orderSafe.tryLockReadLock(remoteId, 100);
                    try {
                        order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                        OrderInfo orderInfo = addToOrderList(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders);
                        if (orderInfo != null) {
                            long gratSuggested = order.getGratuitySuggested();
                            long grat = order.getGratuity();
                            // Gratuity still owed, with the sign flipped for type -9. Example:
                            // suggested 500, paid 200 gives 300, or -300 for type -9. Only a
                            // positive value is added to balanceDue, so overpaid or flipped
                            // amounts never lower it.
                            long gratDue = order.getType() == -9 ? -(gratSuggested - grat) : (gratSuggested - grat);
                            amountPaid += order.getAmountPaid() + grat;
                            balanceDue += order.getBalanceDue() + (gratDue <= 0 ? 0 : gratDue);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    } finally {
                        if (locked) {
                            orderSafe.unlockReadLock(remoteId);
                        }
                    }
                }
            }
            // Second pass, for layout views. It adds orders that have a fixed or floating location
            // and were not listed by the permission pass. Each one is marked not accessible and
            // counted in the totals.
            if (!accessibleOnly) {
                // Placeholders for uncleared orders need both the store parameter and a request
                // URL containing "areaLayout".
                boolean showUnclearedOrders = Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS")) && requestEventMessage.getUrl().indexOf("areaLayout") != -1;
                TreeSet<AreaLocation> usedLocations = new TreeSet<AreaLocation>();
                ordersEnum = Manager.getOrderManager().getOrders();
                while (ordersEnum.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder) ordersEnum.nextElement();
                    String remoteId = order.getRemoteId();
                    if ((order.getAreaLocation() != null || order.getFloatingLocationX() != null || order.getFloatingLocationY() != null) &&
                            !orderRemoteIds.contains(remoteId) && addToOrderListCheck(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders)) {
                        boolean locked = orderSafe.tryLockReadLock(remoteId, 100);
                        try {
                            order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                            // Checked again on the reloaded order, since the location or listing
                            // may have changed before the lock.
                            if ((order.getAreaLocation() != null || order.getFloatingLocationX() != null || order.getFloatingLocationY() != null) && !orderRemoteIds.contains(remoteId) ) {
                                boolean processed = false;
                                OrderInfo orderInfo = addToOrderList(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, includeFutureOrders);
                                if (orderInfo != null) {
                                    long gratSuggested = order.getGratuitySuggested();
                                    long grat = order.getGratuity();
                                    long gratDue = order.getType() == -9 ? -(gratSuggested - grat) : (gratSuggested - grat);
                                    orderInfo.setAccessible(false);
                                    if (!order.isCleared() && order.isClosed()) {
                                        orderInfo.setUncleared(true);
                                        orderInfo.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                    }
                                    if (order.getAreaLocation() != null) {
                                        // usedLocations only holds locations of orders added in
                                        // this pass. Orders from the first pass do not block a
                                        // placeholder.
                                        usedLocations.add(order.getAreaLocation());
                                    }
                                    amountPaid += order.getAmountPaid() + grat;
                                    balanceDue += order.getBalanceDue() + (gratDue <= 0 ? 0 : gratDue);
                                    processed = true;
                                }
                                // Reached only when the reloaded order no longer passes the filter
                                // that its pre-lock copy passed. If it is closed, not cleared, and
                                // sits at an area location not yet taken in this pass, it is shown
                                // as an uncleared placeholder. Such placeholders go into the list
                                // but not into orderRemoteIds or the totals.
                                if (!processed && showUnclearedOrders && order.isClosed() && order.getAreaLocation() != null && !usedLocations.contains(order.getAreaLocation())) {
                                    orderInfo = new OrderInfo(store, order, false);
                                    if (!order.isCleared()) {
                                        orderInfo.setUncleared(true);
                                        orderInfo.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                        list.add(orderInfo);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        } finally {
                            if (locked) {
                                orderSafe.unlockReadLock(remoteId);
                            }
                        }
                    }
                }
            }
            Enumeration areasEnum = store.getAreas();
            while (areasEnum.hasMoreElements()) {
                Area area = (Area) areasEnum.nextElement();
                if (!area.isDisabled()) {
                    // Disabled areas are left out. Keys are the area id as text, and names are
                    // upper-cased for display.
                    areas.put(Long.toString(area.getId()), area.getName().toUpperCase());
                }
            }
            // Future orders are listed under key "1". Store order types are put afterwards, so a
            // store type whose key is also "1" replaces this label.
            if (Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS"))) {
                ResourceBundle resource = Selnoto.getResourceBundle();
                orderTypes.put("1", resource.getString("FUTURE_ORDERS").toUpperCase());
            }
            Enumeration orderTypesEnum = store.getOrderTypes();
            while (orderTypesEnum.hasMoreElements()) {
                Integer type = (Integer) orderTypesEnum.nextElement();
                orderTypes.put(type.toString(), CustomerOrder.getLabel(type, user.getLocale()).toUpperCase());
            }
            factory.put(map, "amountPaid", amountPaid);
            factory.put(map, "balanceDue", balanceDue);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(map));
        }
        return responseEventMessage;
    }


    /**
     * @return the order added or null if the order was not added.
     */
    private static OrderInfo addToOrderList(Store store, CustomerOrder order, List<OrderInfo> list, TreeSet<String> orderRemoteIds, Boolean closed, Boolean payments, boolean oneTabOnly, String currentRemoteId, boolean excludeCurrent, boolean futureOrders) {
        OrderInfo orderInfo = null;
        if (addToOrderListCheck(store, order, list, orderRemoteIds, closed, payments, oneTabOnly, currentRemoteId, excludeCurrent, futureOrders)) {
            orderInfo = new OrderInfo(store, order, true);
            list.add(orderInfo);
            // Recording the id here keeps the second pass from listing the same order twice.
            orderRemoteIds.add(order.getRemoteId());
        }
        return orderInfo;
    }

    private static boolean addToOrderListCheck(Store store, CustomerOrder order, List<OrderInfo> list, TreeSet<String> orderRemoteIds, Boolean closed, Boolean payments, boolean oneTabOnly, String currentRemoteId, boolean excludeCurrent, boolean futureOrders) {
        // Every condition must hold. A null closed or payments means either value is allowed.
        // oneTabOnly allows no payments, or exactly one payment that is still unfinalized. Any
        // exception from the order counts as not addable.
        boolean add = false;
        try {
            if ((futureOrders || !order.isFutureOrder()) &&
                    (!excludeCurrent || currentRemoteId == null || !currentRemoteId.equals(order.getRemoteId())) &&
                    (closed == null || (closed && order.isClosed()) || (!closed && !order.isClosed())) &&
                    (payments == null || (!payments && !order.hasPayments()) || (payments && order.hasPayments())) &&
                    (!oneTabOnly || !order.hasPayments() || (order.getPaymentCount() == 1 && order.hasUnfinalizedPayments()))) {
                add = true;
            }
        } catch (Exception e) {
            // Ignore.
        }

        return add;
    }

    public static void addFireHoldButtons(Store store, SelectionMenu selectionMenu, CustomerOrder order, ArrayList<? extends Selection> selections) {
        boolean first = true;
        Boolean enableTimedHold = null;
        Boolean indefiniteHold = null;
        Integer remainingHold = null;
        java.util.Date hold = null;
        boolean holdEqual = true;
        boolean allHold = true;
        boolean isFutureOrder = false;

        for (Selection selection : selections) {
            Selection origSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            // A selection counts as fired only if its backup copy exists and is not on hold. Fired
            // selections are left out of every hold comparison below.
            boolean isFired = origSelection != null && !origSelection.isHold();

            if (order.isFutureOrder()) {
                isFutureOrder = true;
            }

            if (!isFired) {
                // The first unfired selection sets the baseline. Later ones clear the shared
                // values when they differ: indefiniteHold becomes null for mixed, and holdEqual
                // becomes false. Two different hold dates still count as equal when both are
                // indefinite.
                if (first) {
                    first = false;
                    enableTimedHold = (origSelection == null || origSelection.isHold()) && !selection.isIndefiniteHold();
                    indefiniteHold = selection.isIndefiniteHold();
                    remainingHold = selection.isIndefiniteHold() ? 0 : (int) Math.ceil(selection.getRemainingHold() / 60000.0);
                    hold = selection.getHold();
                } else {
                    if (enableTimedHold != ((origSelection == null || origSelection.isHold()) && !selection.isIndefiniteHold())) {
                        enableTimedHold = false;
                    }
                    if (indefiniteHold != selection.isIndefiniteHold()) {
                        indefiniteHold = null;
                    }
                    if (remainingHold != (selection.isIndefiniteHold() ? 0 : (int) Math.ceil(selection.getRemainingHold() / 60000.0))) {
                        remainingHold = 0;
                    }
                    if ((hold != null || selection.getHold() != null) && (hold == null || selection.getHold() == null || (!hold.equals(selection.getHold()) && (!Selection.isIndefiniteHold(hold) || !selection.isIndefiniteHold())))) {
                        holdEqual = false;
                    }
                }
                if (!selection.isHold()) {
                    allHold = false;
                }

            }
        }
        // The timed HOLD button carries the shared hold time in milliseconds, or "0". It is
        // disabled when there are no unfired selections, when their holds differ, or for a future
        // order. With empty selections, first stays true and both buttons end up disabled.
        if (!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"))) {
            Button button = new Button("HOLD", Long.valueOf(hold != null && !first && holdEqual && !isFutureOrder ? hold.getTime() : 0).toString(), 
                                       "hold", "PUT", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold");
            button.setDisabled(first || !holdEqual || isFutureOrder);
            selectionMenu.getMain().add(button);
        }
        // When every unfired selection is on indefinite hold, this button shows as selected and
        // toggles fire/hold. Otherwise it sets an indefinite hold.
        Button button = new Button("INDEFINITE_HOLD", "\u221E", "hold", "PUT", 
                                   (indefiniteHold != null && indefiniteHold ? "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold" : "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/indefiniteHold"));
        button.setDisabled(first || (!allHold && !holdEqual) || isFutureOrder);
        button.setSelected(indefiniteHold != null && indefiniteHold);
        selectionMenu.getMain().add(button);
    }

    private static void handleTaxSelections(Store store, CustomerOrderTax tax, Iterable<MainSelection> selections) {
        // The order lock is held across the change and the redisplay, so the total shown reflects
        // every selection updated here. The display always uses the current order.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : selections) {
                sel.add(tax);
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static void handleRemoveTaxSelections(Store store, Iterable<MainSelection> selections) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : selections) {
                sel.removeAllExemptions();
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static boolean isModifiable(Store store, Menu menu, Selection selection) {
        boolean modifiable = false;
        Recipe recipe = (Recipe) selection.getRecipe();

        // Check for at least one preparation group.
        for (Enumeration enumeration = store.getPreparationGroups(true); enumeration.hasMoreElements();) {
            PreparationGroup preparationGroup = (PreparationGroup) enumeration.nextElement();
            if (!preparationGroup.isDisabled()) {
                modifiable = true;
                break;
            }
        }
        if (!modifiable) {
            for (Enumeration enumeration = selection.getRecipe().getPreparationGroups(); enumeration.hasMoreElements();) {
                PreparationGroup preparationGroup = (PreparationGroup) enumeration.nextElement();
                if (!preparationGroup.isDisabled()) {
                    modifiable = true;
                    break;
                }
            }
        }
        // No preparation groups, must have at least one additional ingredient
        // that is not in the recipe.
        if (!modifiable && menu != null) {
            for (Enumeration enumeration = menu.getAdditionalIngredients(); enumeration.hasMoreElements();) {
                AdditionalIngredient additionalIngredient = (AdditionalIngredient) enumeration.nextElement();
                com.selnoto.touchscreen.Ingredient ingredient = (com.selnoto.touchscreen.Ingredient) additionalIngredient.getIngredient();
                if (!additionalIngredient.isDisabled() && !selection.getRecipe().contains(ingredient)) {
                    modifiable = true;
                    break;
                }
            }
        }
        // No preparation groups or additional ingredients, must have at least one 
        // recipe ingredient that is modifiable.
        if (!modifiable) {
            for (Iterator iterator = recipe.getIngredients().iterator(); iterator.hasNext();) {
                Ingredient ingredient = (Ingredient) iterator.next();
                // A recipe ingredient counts if it is enabled and either optional or marked
                // modifiable.
                if (!ingredient.isDisabled() && (!recipe.isRequired(ingredient) || recipe.isModifiable(ingredient))) {
                    modifiable = true;
                    break;
                }
            }
        }
        return modifiable;
    }

    private static boolean allowTransfer(CustomerOrder order) {
        boolean allow;
        // Transfer is always allowed with no payments, for an order whose server has
        // ONLINE_ORDER_USER, or when the order has an "api" description value. Otherwise every
        // payment must be of type 10.
        if (order.getPaymentCount() == 0 || order.getServer().isGranted(Manager.getStore(), "ONLINE_ORDER_USER") || order.getDescriptionValue("api") != null) {
            allow = true;
        } else {
            int creditAuthOnlyCount = 0;
            for (com.selnoto.Payment payment : order.getPayments()) {
                if (payment.getType() == 10) {
                    creditAuthOnlyCount++;
                }
            }
            allow = order.getPaymentCount() == creditAuthOnlyCount;
        }
        return allow;
    }
    
    public static ArrayList<MainSelection> getSelections(CustomerOrder order, RequestEventMessage requestEventMessage) {
        MappableMap mappableMap = (MappableMap) requestEventMessage.getMappable();
        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
        // The list is used only when it is present, non-empty, and holds Strings. Unknown ids and
        // selections that are not MainSelection are dropped, so the result may be empty.
        if (mappableMap != null && 
            mappableMap.getMap().get("selections") != null &&
            !((ArrayList<String>) mappableMap.getMap().get("selections")).isEmpty() && 
            ((ArrayList<String>) mappableMap.getMap().get("selections")).get(0) instanceof String) {
            for (String selectionRemoteId : (ArrayList<String>) mappableMap.getMap().get("selections")) {
                Selection selection = order.getSelection(selectionRemoteId, true);
                if (selection != null && selection instanceof MainSelection) {
                    selections.add((MainSelection) selection);
                }
            }
        }
        return selections;
    }
    
    protected static ArrayList<MainSelection> getSelections(Store store, CustomerOrder order, String recipeGroupName) {
        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
        // Only active selections are compared. An unknown group name gives an empty list.
        for (MainSelection selection : order.getActiveSelections()) {
            if (CustomerOrder.getGroupName(store, selection).equals(recipeGroupName)) {
                selections.add(selection);
            }
        }
        return selections;
    }
    
    protected static ArrayList<com.selnoto.touchscreen.Preparation> getPreparations(Store store, RequestEventMessage requestEventMessage) {
        MappableMap mappableMap = (MappableMap) requestEventMessage.getMappable();
        ArrayList<com.selnoto.touchscreen.Preparation> preparations = new ArrayList<com.selnoto.touchscreen.Preparation>();
        if (mappableMap != null && 
            mappableMap.getMap().get("preparations") != null) {
            // Each id must parse as a long, or NumberFormatException is thrown. Ids with no
            // matching preparation are skipped.
            for (String preparationId : (ArrayList<String>) mappableMap.getMap().get("preparations")) {
                com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation) store.getPreparation(Long.parseLong(preparationId));
                if (preparation != null) {
                    preparations.add(preparation);
                }
            }
        }
        return preparations;
    }

    protected static String getReason(RequestEventMessage requestEventMessage) {
        // Null when the request has no body or no "reason" entry.
        return requestEventMessage.getMappable() == null ?  null :
                (String) ((MappableMap)requestEventMessage.getMappable()).getMap().get("reason");
    }

    protected static String getComment(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ?  null :
                (String) ((MappableMap)requestEventMessage.getMappable()).getMap().get("comment");
    }

    protected static String getAmount(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ?  null :
                (String) ((MappableMap)requestEventMessage.getMappable()).getMap().get("amount");
    }

    private static UIResponseEventMessage getPaymentInfo(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The current order is read under the order lock. If the id is not the current order, or
        // the current order is null, a blocking read lock on the stored order is used instead. A
        // null remoteId throws here.
        if (remoteId.equals(Manager.getOrderManager().getOrderRemoteId())) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                if (Manager.getOrderManager().getOrder() != null) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new OrderPaymentInfo(store, Manager.getOrderManager().getOrder()));
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } 
        if (responseEventMessage == null) {
            orderSafe.lockReadLock(remoteId);
            try {
                CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                if (order != null) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new OrderPaymentInfo(store, order));
                } else {
                    // A missing order or an exception is returned as an error Status rather than
                    // thrown.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Order not found."));
                }
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            } finally {
                orderSafe.unlockReadLock(remoteId);
            }
        }
        return responseEventMessage;
    }

    private static UIResponseEventMessage getArchivedPaymentInfo(UIRequestEventMessage requestEventMessage, Store store, String id) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        // A non-numeric id throws before the try. On failure, getArchivedOrder leaves the reason
        // in status, and that status is returned.
        CustomerOrder order = (CustomerOrder) getArchivedOrder(store, Long.parseLong(id), status);
        try {
            if (order != null) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new OrderPaymentInfo(store, order));
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            // The archived order is released on every path once it has been loaded.
            if (order != null) {
                order.release();
            }
        }
        return responseEventMessage;
    }

}
