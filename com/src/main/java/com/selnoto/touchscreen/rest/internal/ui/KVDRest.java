/*
 * Serves the kitchen video display endpoints. It routes a tokenized URL path to handlers that read
 * or change the state held by the KVD manager from Manager, and wraps each result with
 * Application.generateResponseMessage. Read handlers build Order, KVDLineItem and OrderInfo
 * payloads from managed orders or announcer statuses. The bump and recall handlers move orders or
 * single line items between announcer status values by adding new AnnouncerStatus entries to the
 * kitchen display. The summary helpers tally quantities per recipe and per preparation into
 * TreeMaps that are shared across addOrder and addSelection calls.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.AnnouncerStatus;
import com.selnoto.MainSelection;
import com.selnoto.Preparation;
import com.selnoto.Selection;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.Serializable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.KVDLineItem;
import com.selnoto.touchscreen.ui.KVDLineItems;
import com.selnoto.touchscreen.ui.KVDOrderStats;
import com.selnoto.touchscreen.ui.KVDOrders;
import com.selnoto.touchscreen.ui.KVDSummaryItem;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Every member is static, so the class holds no state of its own and reads all state through
 * Manager on each call.
 */
public class KVDRest extends CustomerOrderRest {

    /**
     * Consumes the next path token as the command name. Any later tokens become that command's
     * arguments. An unknown command, a non-GET request or a missing required token leaves the
     * response null, and that null is returned to the caller. Example: the tokens bump, 123 and 45
     * call bump with remoteId "123" and kvdId "45".
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;

        // An empty remaining path skips the switch entirely and returns null.
        if (urlTokenizer.hasMoreElements()) {

            String token = urlTokenizer.nextToken();

            switch(token) {

                case "order":
                    if (requestEventMessage.isGet()) {
                        if (urlTokenizer.hasMoreTokens()) {
                            token = urlTokenizer.nextToken();
                            // With an extra token, only "stats" produces a response; any other
                            // token returns null.
                            if (token.equals("stats")) {
                                responseEventMessage = getOrderStats(requestEventMessage, store);
                            }
                        } else {
                            responseEventMessage = getOrders(requestEventMessage, store);
                        }
                    }
                    break;

                case "lineItem":
                    if (urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        // Boolean.parseBoolean is true only for "true" in any letter case, so any
                        // other token requests the current summary rather than the all-day one.
                        responseEventMessage = getLineItems(requestEventMessage, store, Boolean.parseBoolean(urlTokenizer.nextToken()));
                    }
                    break;

                case "isKVD":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = isKVD(requestEventMessage, store);
                    }
                    break;

                case "bump":
                    if (urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        String remoteId = urlTokenizer.nextToken();
                        if (urlTokenizer.hasMoreTokens()) {
                            // Both the remote id and the kvd id are required; with only one of
                            // them no bump happens and the response stays null.
                            responseEventMessage = bump(requestEventMessage, store, remoteId, urlTokenizer.nextToken());
                        }
                    }
                    break;

                case "bumpLineItem":
                    if (urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                        responseEventMessage = bumpLineItem(requestEventMessage, store, urlTokenizer.nextToken());
                    }
                    break;

                case "recall":
                    if (requestEventMessage.isGet()) {
                        // A trailing token recalls the order with that remote id; without one, the
                        // manager's own recall() picks the order.
                        if (urlTokenizer.hasMoreElements()) {
                            responseEventMessage = recall(requestEventMessage, store, urlTokenizer.nextToken());
                        } else {
                            responseEventMessage = recall(requestEventMessage, store, false);
                        }
                    }
                    break;

                case "recallLast":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = recall(requestEventMessage, store, true);
                    }
                    break;

                case "recallList":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = recallList(requestEventMessage, store);
                    }
                    break;

                case "recallLineItem":
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = recallLineItem(requestEventMessage, store);
                    }
                    break;
            }
        }

        return responseEventMessage;
    }

    /**
     * Converts each managed order into an Order and drops orders whose selection list is null or
     * empty. With no KVD manager, the result is an empty list rather than null.
     */
    private static UIResponseEventMessage getOrders(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        List<Order> orders = new ArrayList<>();

        KVDManager kvdManager = Manager.getKVDManager();
        if (kvdManager != null) {
            // The manager's lock is held while the Vector is walked and each Order is built, so
            // the set of managed orders stays stable during the conversion.
            synchronized(kvdManager.getLockObject()) {
                Vector<KVDManager.ManagedOrder> managedOrders = kvdManager.getManagedOrders();
                Order order;
                for (KVDManager.ManagedOrder managedOrder : managedOrders) {
                    order = new Order(store, managedOrder);
                    if (order.getSelections() != null && !order.getSelections().isEmpty()) {
                        orders.add(order);
                    }
                }
            }
        }

        return Application.generateResponseMessage(requestEventMessage, new KVDOrders(orders));
    }

    private static UIResponseEventMessage getOrderStats(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, new KVDOrderStats(store));
    }

    /**
     * Builds one KVDLineItem for each announcer status, in the iteration order of the TreeSet from
     * getStatuses. The allDaySummary flag is passed only to KVDLineItems.
     */
    private static UIResponseEventMessage getLineItems(UIRequestEventMessage requestEventMessage, Store store, boolean allDaySummary) throws Exception {
        List<KVDLineItem> lineItems = new ArrayList<>();

        KVDManager kvdManager = Manager.getKVDManager();
        // The kitchen display's ignore-hold setting decides which statuses the manager returns
        // here; bumpLineItem passes the same setting, so the index it receives matches this list.
        KVDManager.KVDAnnouncerStatus kvdAnnouncerStatus = kvdManager.getKVDAnnouncerStatus(kvdManager.getKitchenDisplay().isIgnoreHold());

        ArrayList<Selection> changedSelections = new ArrayList<>();
        // The store parameter is parsed as hexadecimal, so "FF0000" becomes 16711680; a missing or
        // non-hex value throws NumberFormatException.
        int changedItemBackground = Integer.parseInt(store.getParam("CHANGED_ITEM_BACKGROUND_COLOR"), 16);
        for (AnnouncerStatus as : kvdAnnouncerStatus.getStatuses()) {
            Selection selection = kvdAnnouncerStatus.getSelection(as.getSelectionRemoteId());
            // The same changedSelections list instance is passed to every line item built in this
            // loop.
            lineItems.add(new KVDLineItem(store, kvdManager.getKitchenDisplay(), selection, as, changedSelections, changedItemBackground));
        }

        return Application.generateResponseMessage(requestEventMessage, new KVDLineItems(store, kvdAnnouncerStatus, lineItems, allDaySummary));
    }

    /**
     * Returns true exactly when Manager has a KVD manager, which is the same null test the other
     * handlers use before touching KVD state.
     */
    private static UIResponseEventMessage isKVD(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        return Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getKVDManager() != null));
    }

    /**
     * Finds the managed order with the given numeric id among those for remoteId; if several
     * match, the last one wins. A non-numeric kvdId throws NumberFormatException. The error flag
     * is set only when the manager has no orders list for remoteId. A missing id or a refused bump
     * returns a status with neither an order nor an error.
     */
    private static UIResponseEventMessage bump(final UIRequestEventMessage requestEventMessage, Store store, String remoteId, String kvdId) throws Exception {
        Status status = new Status();
        if (Manager.getKVDManager() != null) {
            Vector<KVDManager.ManagedOrder> managedOrders = Manager.getKVDManager().getManagedOrders(remoteId);
            if (managedOrders != null) {
                KVDManager.ManagedOrder managedOrder = null;
                long id = Long.parseLong(kvdId);
                for (KVDManager.ManagedOrder mo : managedOrders) {
                    if (mo.getId() == id) {
                        managedOrder = mo;
                    }
                }
                if (managedOrder != null) {
                    // The bump may go ahead when any of these holds: no dependent announcers
                    // exist, bump-when-ready-only is off, or the order already has a READY, BUMPED
                    // or RECALLED status. Example: with two dependent announcers, the flag on and
                    // the order only ANNOUNCED, nothing happens.
                    if ((Manager.getKVDManager().getKitchenDisplay().getDependentAnnouncerCount() == 0) ||
                            !Configuration.getBooleanParam("TS_KVD_BUMP_WHEN_READY_ONLY") ||
                            managedOrder.hasStatus(new Integer[]{AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED})) {

                        // With ready-items-only on and the order not yet ready, only its ready
                        // items are bumped. A true result fires a change and returns no order. A
                        // false result returns the current order in the status.
                        if (Configuration.getBooleanParam("TS_KVD_BUMP_READY_ITEMS_ONLY") && !managedOrder.hasStatus(new Integer[]{AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED})) {
                            if (managedOrder.bumpReadyItemsOnly()) {
                                Manager.getKVDManager().fireChange(managedOrder);
                            } else {
                                Order order = new Order(store, managedOrder);
                                if (order.getSelections() != null && !order.getSelections().isEmpty()) {
                                    status.setStatus(order);
                                }
                            }
                        } else {
                            // A full bump returns the order in the status only when bump(true)
                            // reports success and the order still has selections.
                            if (managedOrder.bump(true)) {
                                Order order = new Order(store, managedOrder);
                                if (order.getSelections() != null && !order.getSelections().isEmpty()) {
                                    status.setStatus(order);
                                }

                            }
                        }
                    }
                }
            } else {
                status.setError(true);
            }
        }

        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * The index points into the array form of the sorted status set, the same order getLineItems
     * uses. A non-numeric index throws NumberFormatException, and an out-of-range one throws
     * ArrayIndexOutOfBoundsException. The target status comes from the clicked item only.
     */
    private static UIResponseEventMessage bumpLineItem(UIRequestEventMessage requestEventMessage, Store store, String index) throws Exception {
        if (Manager.getKVDManager() != null) {
            int idx = Integer.parseInt(index);
            KVDManager kvdManager = Manager.getKVDManager();
            KVDManager.KVDAnnouncerStatus kvdAnnouncerStatus = kvdManager.getKVDAnnouncerStatus(kvdManager.getKitchenDisplay().isIgnoreHold());
            TreeSet<AnnouncerStatus> announcerStatuses = kvdAnnouncerStatus.getStatuses();
            AnnouncerStatus[] asArray = announcerStatuses.toArray(new AnnouncerStatus[announcerStatuses.size()]);
            AnnouncerStatus as = asArray[idx];

            int next = getNextStatus(as.getStatus());
            // A fully voided line, for example quantity 2 with 2 voided, skips the normal sequence
            // and goes straight to BUMPED.
            if (as.getQuantity() == as.getVoided()) {
                setStatus(store, kvdManager, as, AnnouncerStatus.BUMPED, true, true);
            } else {
                if (Configuration.getBooleanParam("TS_KVD_SELECTION_FIFO")) {
                    TreeSet<AnnouncerStatus> set = new TreeSet<>();
                    for (int i=0; i<=idx; i++) {
                        AnnouncerStatus s = asArray[i];
                        if (s.getQuantity() == s.getVoided()) {
                            // Events are suppressed for each line here so that they can be fired
                            // once for the whole collected set below.
                            s = setStatus(store, kvdManager, s, AnnouncerStatus.BUMPED, false, false);
                            if (s != null) {
                                set.add(s);
                            }
                        } else if (s.getStatus() != next) {
                            s = setStatus(store, kvdManager, s, next, false, false);
                            if (s != null) {
                                set.add(s);
                            }
                        }
                    }
                    // Only statuses that setStatus accepted are in the set, so nothing is fired
                    // when every transition was refused.
                    if (!set.isEmpty()) {
                        Manager.getStoreManager().fireEvent(set);
                        Manager.getKVDManager().fireChange(set);
                    }
                } else {
                    setStatus(store, kvdManager, as, next, true, true);
                }
            }
        }

        return Application.generateResponseMessage(requestEventMessage, new Status());
    }

    /**
     * Creates the replacement status with the current batch id and kitchen display, copying the
     * remote id, level, quantity and voided count from the old status. Returns null when the old
     * status rejects the transition or the display's add returns false, so callers collect only
     * accepted statuses.
     */
    private static AnnouncerStatus setStatus(Store store, KVDManager kvdManager, AnnouncerStatus as, int status, boolean fireEvent, boolean fireChange) {
        AnnouncerStatus newStatus = null;
        if (as.isValidNextStatus(status)) {
            newStatus = new AnnouncerStatus(
                    store.getBatchId(),
                    kvdManager.getKitchenDisplay(),
                    as.getSelectionRemoteId(),
                    status,
                    as.getLevel(),
                    as.getQuantity(),
                    as.getVoided());
            if (!kvdManager.getKitchenDisplay().add(newStatus, fireEvent, fireChange)) {
                newStatus = null;
            }
        }

        return newStatus;
    }

    /**
     * ANNOUNCED goes to PREPARING when TS_KVD_PREP_STATUS is on and to BUMPED otherwise.
     * PREPARING, READY and RECALLED all go to BUMPED. Any other value falls back to the ANNOUNCED
     * default.
     */
    public static int getNextStatus(int status) {
        int next = AnnouncerStatus.ANNOUNCED;
        switch (status) {
            case AnnouncerStatus.ANNOUNCED:
                if (Configuration.getBooleanParam("TS_KVD_PREP_STATUS")) {
                    next = AnnouncerStatus.PREPARING;
                } else {
                    next = AnnouncerStatus.BUMPED;
                }
                break;
            case AnnouncerStatus.PREPARING:
                next = AnnouncerStatus.BUMPED;
                break;
            case AnnouncerStatus.READY:
                next = AnnouncerStatus.BUMPED;
                break;
            case AnnouncerStatus.RECALLED:
                next = AnnouncerStatus.BUMPED;
                break;
        }
        return next;
    }

    /**
     * Only BUMPED with TS_KVD_PREP_STATUS on steps back to PREPARING; every other input, including
     * BUMPED with the flag off, yields ANNOUNCED.
     */
    public static int getPreviousStatus(int status) {
        int previous = AnnouncerStatus.ANNOUNCED;
        if (status == AnnouncerStatus.BUMPED) {
            if (Configuration.getBooleanParam("TS_KVD_PREP_STATUS")) {
                previous = AnnouncerStatus.PREPARING;
            }
        }
        return previous;
    }

    /**
     * The last flag chooses between the manager's recallLast and recall. A recalled order with no
     * selections yields an empty status, the same as when nothing was recalled.
     */
    private static UIResponseEventMessage recall(UIRequestEventMessage requestEventMessage, Store store, boolean last) throws Exception {
        Status status = new Status();
        if (Manager.getKVDManager() != null) {
            KVDManager.ManagedOrder managedOrder = last ? Manager.getKVDManager().recallLast() : Manager.getKVDManager().recall();
            if (managedOrder != null) {
                Order order = new Order(store, managedOrder);
                if (order.getSelections() != null && !order.getSelections().isEmpty()) {
                    status.setStatus(order);
                }
            }
        }

        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Recalls the order with the given remote id. The status carries the order only when one was
     * found and it has selections.
     */
    private static UIResponseEventMessage recall(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        Status status = new Status();
        if (Manager.getKVDManager() != null) {
            KVDManager.ManagedOrder managedOrder = Manager.getKVDManager().recall(remoteId);
            if (managedOrder != null) {
                Order order = new Order(store, managedOrder);
                if (order.getSelections() != null && !order.getSelections().isEmpty()) {
                    status.setStatus(order);
                }
            }
        }

        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Each element of the bumped-orders enumeration is a Vector of managed orders. Only the first
     * order of each non-empty Vector is listed, and empty Vectors are skipped. The lock is held so
     * the enumeration is not changed while it is read.
     */
    private static UIResponseEventMessage recallList(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        List<OrderInfo> list = new ArrayList<>();
        if (Manager.getKVDManager() != null) {
            KVDManager kvdManager = Manager.getKVDManager();
            KVDManager.ManagedOrder mo;
            synchronized (kvdManager.getLockObject()) {
                Enumeration e = kvdManager.getBumpedOrders();
                while (e.hasMoreElements()) {
                    Vector vector = (Vector)e.nextElement();
                    if (!vector.isEmpty()) {
                        mo = (KVDManager.ManagedOrder)vector.get(0);
                        list.add(new OrderInfo(store, mo.getOrder(), true));
                    }
                }
            }
        }
        return Application.generateResponseMessage(requestEventMessage, new MappableList(list));
    }

    /**
     * Takes the display's latest BUMPED status and adds a RECALLED copy of it. The copy keeps the
     * original local creation time, passed to Date as milliseconds, instead of the current time.
     * The result of add is ignored, and the reply is always an empty status.
     */
    private static UIResponseEventMessage recallLineItem(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        if (Manager.getKVDManager() != null) {
            KVDManager kvdManager = Manager.getKVDManager();
            AnnouncerStatus as = kvdManager.getKitchenDisplay().getLatestAnnouncerStatus(AnnouncerStatus.BUMPED);
            if (as != null) {
                kvdManager.getKitchenDisplay().add(new AnnouncerStatus(
                        store.getBatchId(),
                        kvdManager.getKitchenDisplay(),
                        as.getSelectionRemoteId(),
                        AnnouncerStatus.RECALLED,
                        as.getLevel(),
                        as.getQuantity(),
                        as.getVoided(),
                        new Date(as.getOrigLocalCreated())));
            }
        }

        return Application.generateResponseMessage(requestEventMessage, new Status());
    }

    /**
     * The kitchen display's summary items decide which rows appear and in what order; the tallies
     * only fill in their numbers. When allDaySummary is set, counts come from every order in the
     * order manager. Otherwise they come from the current announcer statuses, and a null
     * kvdAnnouncerStatus leaves every count at zero. Items that are neither a Recipe nor a
     * touchscreen Preparation produce no row.
     */
    public static List<KVDSummaryItem> getKVDSummaryItems(Store store, KVDManager.KVDAnnouncerStatus kvdAnnouncerStatus, boolean allDaySummary) {
        List<KVDSummaryItem> summaryItems = new ArrayList<>();

        KVDManager kvdManager = Manager.getKVDManager();
        ArrayList<Serializable> items = kvdManager.getKitchenDisplay().getSummaryItems(store, Manager.getTerminal());
        if (!items.isEmpty()) {

            // The outer maps count whole items. The inner maps, keyed by the imported Preparation
            // type or by multiplier text, break each item's count down by attached preparation or
            // by multiplier.
            TreeMap<Recipe, Integer> recipeQuantities = new TreeMap<Recipe, Integer>();
            TreeMap<Recipe, TreeMap<Preparation, Integer>> recipePrepQuantities = new TreeMap<Recipe, TreeMap<Preparation, Integer>>();
            TreeMap<Recipe, TreeMap<String, Integer>> recipeMultiplierQuantities = new TreeMap<Recipe, TreeMap<String, Integer>>();
            TreeMap<com.selnoto.touchscreen.Preparation, Integer> prepQuantities = new TreeMap<com.selnoto.touchscreen.Preparation, Integer>();
            TreeMap<com.selnoto.touchscreen.Preparation, TreeMap<Preparation, Integer>> prepPrepQuantities = new TreeMap<com.selnoto.touchscreen.Preparation, TreeMap<Preparation, Integer>>();

            if (allDaySummary) {
                Enumeration o = Manager.getOrderManager().getOrders();
                while (o.hasMoreElements()) {
                    addOrder(items, recipeQuantities, recipePrepQuantities, recipeMultiplierQuantities, prepQuantities, prepPrepQuantities, (CustomerOrder)o.nextElement());
                }
            } else {
                if (kvdAnnouncerStatus != null) {
                    for (AnnouncerStatus as : kvdAnnouncerStatus.getStatuses()) {
                        Selection selection = kvdAnnouncerStatus.getSelection(as.getSelectionRemoteId());
                        addSelection(items, recipeQuantities, recipePrepQuantities, recipeMultiplierQuantities, prepQuantities, prepPrepQuantities, selection, as);
                    }
                }
            }

            // A recipe that was never matched gets 0 as its count, and its preparation and
            // multiplier breakdowns stay null, because those maps are created only when a value is
            // first added.
            for (Serializable obj : items) {
                if (obj instanceof Recipe) {
                    Recipe recipe = (Recipe)obj;
                    summaryItems.add(new KVDSummaryItem(recipe.getAnnouncerName(),
                            recipeQuantities.get(recipe) == null ? 0 : recipeQuantities.get(recipe),
                            recipePrepQuantities.get(recipe),
                            recipeMultiplierQuantities.get(recipe)));
                } else if (obj instanceof com.selnoto.touchscreen.Preparation) {
                    com.selnoto.touchscreen.Preparation prep = (com.selnoto.touchscreen.Preparation)obj;
                    summaryItems.add(new KVDSummaryItem(prep.getAnnouncerName(),
                            prepQuantities.get(prep) == null ? 0 : prepQuantities.get(prep),
                            prepPrepQuantities.get(prep), null));
                }
            }
        }

        return summaryItems;
    }

    /**
     * Counts each active main selection. For a combo it then counts each active component and that
     * component's sides. Finally it counts the main selection's own sides. A null announcer status
     * is passed, so each selection contributes its absolute quantity.
     */
    private static void addOrder(ArrayList<Serializable> items,
                                 TreeMap<Recipe, Integer> recipeQuantities,
                                 TreeMap<Recipe, TreeMap<Preparation, Integer>> recipePrepQuantities,
                                 TreeMap<Recipe, TreeMap<String, Integer>> recipeMultiplierQuantities,
                                 TreeMap<com.selnoto.touchscreen.Preparation, Integer> prepQuantities,
                                 TreeMap<com.selnoto.touchscreen.Preparation, TreeMap<Preparation, Integer>> prepPrepQuantities,
                                 CustomerOrder order) {
        for (MainSelection sel : order.getActiveSelections()) {
            addSelection(items, recipeQuantities, recipePrepQuantities, recipeMultiplierQuantities, prepQuantities, prepPrepQuantities, sel, null);
            if (sel instanceof ComboSelection) {
                for (MainSelection s : ((ComboSelection)sel).getActiveSelections()) {
                    addSelection(items, recipeQuantities, recipePrepQuantities, recipeMultiplierQuantities, prepQuantities, prepPrepQuantities, s, null);
                    for (MainSelection.Side side : s.getSides()) {
                        addSelection(items, recipeQuantities, recipePrepQuantities, recipeMultiplierQuantities, prepQuantities, prepPrepQuantities, side.getSelection(), null);
                    }
                }
            }
            for (MainSelection.Side side : sel.getSides()) {
                addSelection(items, recipeQuantities, recipePrepQuantities, recipeMultiplierQuantities, prepQuantities, prepPrepQuantities, side.getSelection(), null);
            }
        }
    }

    /**
     * Checks one selection against every summary item, so a single selection can add to both a
     * recipe row and one or more preparation rows. The amount added is the absolute quantity when
     * no announcer status is given, and otherwise quantity minus voided; for example 3 ordered
     * with 1 voided adds 2.
     */
    private static void addSelection(ArrayList<Serializable> items,
                                     TreeMap<Recipe, Integer> recipeQuantities,
                                     TreeMap<Recipe, TreeMap<Preparation, Integer>> recipePrepQuantities,
                                     TreeMap<Recipe, TreeMap<String, Integer>> recipeMultiplierQuantities,
                                     TreeMap<com.selnoto.touchscreen.Preparation, Integer> prepQuantities,
                                     TreeMap<com.selnoto.touchscreen.Preparation, TreeMap<Preparation, Integer>> prepPrepQuantities,
                                     Selection sel,
                                     AnnouncerStatus as) {
        for (Serializable obj : items) {
            if (obj instanceof Recipe) {
                Recipe recipe = (Recipe) obj;
                // A selection with no recipe is skipped for recipe rows but can still count toward
                // preparation rows below.
                if (sel.getRecipe() != null) {
                    // Recipes are matched by id here, but the TreeMaps look them up through their
                    // ordering, so both must agree for the counts to land on the right key.
                    if (sel.getRecipe().getId() == recipe.getId()) {
                        Integer quantity = recipeQuantities.get(recipe);
                        TreeMap<Preparation, Integer> prepQ = recipePrepQuantities.get(recipe);
                        recipeQuantities.put(recipe, (as == null ? sel.getAbsoluteQuantity() : (as.getQuantity() - as.getVoided())) + (quantity == null ? 0 : quantity));
                        // Each attached preparation adds the full selection amount under this
                        // recipe, so the breakdown can total more than the recipe's count when a
                        // selection has several preparations.
                        for (Preparation prep : sel.getPreparations()) {
                            if (prepQ == null) {
                                prepQ = new TreeMap<Preparation, Integer>();
                                recipePrepQuantities.put(recipe, prepQ);
                            }
                            quantity = prepQ.get(prep);
                            prepQ.put(prep, (as == null ? sel.getAbsoluteQuantity() : (as.getQuantity() - as.getVoided())) + (quantity == null ? 0 : quantity));
                        }
                        // Only non-default multipliers are tallied, keyed by their string form, so
                        // a recipe ordered only at the default multiplier keeps a null multiplier
                        // map.
                        if (sel.getMultiplier() != Selection.DEFAULT_MULTIPLIER) {
                            String multiplier = sel.getMultiplierToString();
                            TreeMap<String, Integer> multiplierQ = recipeMultiplierQuantities.get(recipe);
                            if (multiplierQ == null) {
                                multiplierQ = new TreeMap<String, Integer>();
                                recipeMultiplierQuantities.put(recipe, multiplierQ);
                            }
                            quantity = multiplierQ.get(multiplier);
                            multiplierQ.put(multiplier, (as == null ? sel.getAbsoluteQuantity() : (as.getQuantity() - as.getVoided())) + (quantity == null ? 0 : quantity));
                        }
                    }
                }
            } else if (obj instanceof com.selnoto.touchscreen.Preparation) {
                com.selnoto.touchscreen.Preparation prep = (com.selnoto.touchscreen.Preparation) obj;
                // For a preparation row, the selection counts once if it contains that
                // preparation. Its other preparations, compared by id so the row's own preparation
                // is left out, are tallied as the row's breakdown.
                if (sel.contains(prep)) {
                    Integer quantity = prepQuantities.get(prep);
                    TreeMap<Preparation, Integer> prepQ = prepPrepQuantities.get(prep);
                    prepQuantities.put(prep, (as == null ? sel.getAbsoluteQuantity() : (as.getQuantity() - as.getVoided())) + (quantity == null ? 0 : quantity));
                    for (Preparation p : sel.getPreparations()) {
                        if (prep.getId() != p.getId()) {
                            if (prepQ == null) {
                                prepQ = new TreeMap<Preparation, Integer>();
                                prepPrepQuantities.put(prep, prepQ);
                            }
                            quantity = prepQ.get(p);
                            prepQ.put(p, (as == null ? sel.getAbsoluteQuantity() : (as.getQuantity() - as.getVoided())) + (quantity == null ? 0 : quantity));
                        }
                    }
                }
            }
        }
    }
}
