package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    protected final ReentrantLock orderLock = (ReentrantLock) NativeLookup.create(ReentrantLock.class);
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;
    protected Store store = null;
    protected StoreManager storeManager = null;

    /**
     * Locks the destination and then the source order, and releases them in reverse through the
     * nested finally blocks. Any missing, closed or future order, or a source order with payments,
     * aborts with a bare Exception before anything is changed.
     */
    public CustomerOrder mergeOrders(User user, Terminal terminal, User forcedBy, String destRemoteId, String sourceRemoteId) throws Exception {
        CustomerOrder destOrder = null;

        orderSafe.lockWriteLock(destRemoteId);

        try {
            orderSafe.lockWriteLock(sourceRemoteId);

            try {
                OrderBackupManager destBackup = new OrderBackupManager();
                OrderBackupManager sourceBackup = new OrderBackupManager();

                try {
                    destOrder = (CustomerOrder) getOrder(destRemoteId);
                    CustomerOrder sourceOrder = (CustomerOrder) getOrder(sourceRemoteId);
                    if (destOrder == null || sourceOrder == null || destOrder.isClosed() || destOrder.isFutureOrder() || sourceOrder.isClosed() ||
                            sourceOrder.isFutureOrder() || sourceOrder.hasPayments()) {
                        throw new Exception();
                    }

                    Vector selections = new Vector();
                    Vector<com.selnoto.CustomerOrderDiscount> discounts = new Vector<com.selnoto.CustomerOrderDiscount>();
                    Hashtable authRequests = new Hashtable();
                    TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<AnnouncerStatus>();

                    // Read before cloning. When the destination already has a tax adjustment, the
                    // source's tax adjustment selections are dropped rather than doubled.
                    boolean hasTaxAdjustment = destOrder.hasTaxAdjustmentSelection();

                    // All changes below go to clones tracked by the two backup managers. The
                    // stored orders only change through writeOrder at the end.
                    destOrder = cloneOrder(destOrder);
                    sourceOrder = cloneOrder(sourceOrder);

                    destBackup.setOrder(destOrder);
                    sourceBackup.setOrder(sourceOrder);

                    destOrder.setSeats(destOrder.getSeats() + sourceOrder.getSeats());

                    // Auth requests are indexed by selection remote id so they can be moved to the
                    // cloned selection. Requests without SELECTION_REMOTE_ID are left untouched.
                    @SuppressWarnings("rawtypes")
                    Enumeration a = store.getAuthRequests("ORDER_REMOTE_ID", sourceOrder.getRemoteId());
                    while (a.hasMoreElements()) {
                        AuthRequest authRequest = (AuthRequest) a.nextElement();
                        String selectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");
                        if (selectionRemoteId != null) {
                            authRequests.put(selectionRemoteId, authRequest);
                        }
                    }

                    // Copies the selections first, because the loop below removes each one from
                    // the source order as it goes.
                    for (com.selnoto.MainSelection s : sourceOrder.getSelections()) {
                        selections.addElement(s);
                    }

                    @SuppressWarnings("rawtypes")
                    Enumeration s = selections.elements();
                    while (s.hasMoreElements()) {
                        com.selnoto.MainSelection selection = (com.selnoto.MainSelection) s.nextElement();
                        if (selection instanceof TaxAdjustmentSelection && hasTaxAdjustment) {
                            continue;
                        }
                        // Percentage selections are never carried over to the destination.
                        if (selection instanceof PercentageSelection) {
                            continue;
                        }

                        com.selnoto.MainSelection clone = cloneSelection(destOrder, selection, false, true);
                        AuthRequest authRequest = (AuthRequest) authRequests.get(selection.getRemoteId());
                        if (authRequest != null) {
                            authRequest.addParam("ORDER_REMOTE_ID", destOrder.getRemoteId());
                            authRequest.addParam("SELECTION_REMOTE_ID", clone.getRemoteId());
                            storeManager.fireEvent(authRequest);
                            Manager.getStoreManager().saveStoreLater(authRequest);
                        }
                        // Collects statuses only from enabled printers. They are applied once
                        // after the loop.
                        for (Announcer announcer : store.getAnnouncers()) {
                            if (announcer instanceof Printer) {
                                if (!announcer.isDisabled()) {
                                    announcerStatus.addAll(clone.copyReferencedAnnouncerStatus(store, announcer));
                                }
                            }
                        }
                        // Each rule attached to the selection is cloned onto the new selection in
                        // the destination and detached from the source.
                        @SuppressWarnings("rawtypes")
                        Enumeration e = sourceOrder.getRules(selection).elements();
                        while (e.hasMoreElements()) {
                            Rule rule = (Rule) e.nextElement();
                            destOrder.add(rule.cloneRule(), clone);
                            sourceOrder.remove(rule, selection);
                        }
                        // The move is logged on both orders, with the source selection's quantity
                        // and charge on one side and the clone's on the other.
                        sourceOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, sourceOrder.getId(),
                                terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 10,
                                selection.getQuantity(), 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), destOrder.getName()));
                        // The source selection is removed and released before its clone joins the
                        // destination, so it never belongs to both orders.
                        sourceOrder.remove(selection);
                        selection.release();
                        destOrder.add(clone);
                        destOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, sourceOrder.getId(),
                                terminal.getId(), user.getId(), forcedBy == null ? -1 : forcedBy.getId(), 9, 0,
                                clone.getQuantity(), 0, clone.getCharge(), clone.getNameIncludingMultiplierAndPrefix(), sourceOrder.getName()));
                    }

                    // One batch for all moved selections, so a single event is fired.
                    addAnnouncerStatus(announcerStatus, true);

                    // Copied for the same reason as the selections, since discounts are removed
                    // from the source while iterating.
                    for (com.selnoto.CustomerOrderDiscount discount : sourceOrder.getDiscounts()) {
                        discounts.addElement(discount);
                    }

                    for (com.selnoto.CustomerOrderDiscount d : discounts) {
                        CustomerOrderDiscount discount = (CustomerOrderDiscount) d;

                        CustomerOrderDiscount clone = cloneDiscount(destOrder, discount, false);

                        sourceOrder.remove(discount);
                        destOrder.add(clone);
                    }
                    // The closed source keeps a trail of where it went, e.g. "Table 5" becomes
                    // "Table 5 -> Table 7".
                    sourceOrder.setName(sourceOrder.getName() + " -> " + destOrder.getName());
                    sourceOrder.close();
                    AlertManager.sendOrderClosed(store, sourceOrder);

                    Manager.fireActivity(new ActivityEvent(12, sourceOrder));

                    // The destination is written first. The returned order is the one produced by
                    // writeOrder, not the working clone.
                    destOrder = writeOrder(destOrder, destBackup, user, true, false);
                    sourceOrder = writeOrder(sourceOrder, sourceBackup, user, true, false);
                } finally {
                    // Backups are released even when the merge throws.
                    destBackup.release();
                    sourceBackup.release();
                }
            } finally {
                orderSafe.unlockWriteLock(sourceRemoteId);
            }
        } finally {
            orderSafe.unlockWriteLock(destRemoteId);
        }
        return destOrder;
    }

    /**
     * Only Printer and KitchenDisplay announcers are handled; statuses for any other announcer are
     * ignored. The event covers the whole set and is fired only when requested and the set is
     * non-empty.
     */
    public void addAnnouncerStatus(TreeSet<AnnouncerStatus> announcerStatus, boolean fireEvent) {
        @SuppressWarnings("rawtypes")
        Iterator i = announcerStatus.iterator();
        while (i.hasNext()) {
            AnnouncerStatus as = (AnnouncerStatus) i.next();
            if (as.getAnnouncer() instanceof Printer) {
                ((Printer) as.getAnnouncer()).add(as, false);
            } else if (as.getAnnouncer() instanceof KitchenDisplay) {
                ((KitchenDisplay) as.getAnnouncer()).add(as, false, false);
            }
        }
        if (fireEvent && ! announcerStatus.isEmpty()) {
            Manager.getStoreManager().fireEvent(announcerStatus);
        }
    }

    /**
     * An order that no longer exists is silently skipped.
     */
    public void touchOrder(String remoteId) throws Exception {
        orderSafe.lockWriteLock(remoteId);

        try {
            CustomerOrder o = (CustomerOrder) getOrder(remoteId);
            if (o != null) {
                touchOrder(o);
            }
        } finally {
            orderSafe.unlockWriteLock(remoteId);
        }
    }

    public void touchOrder(CustomerOrder order) throws Exception {
        touchOrder(order, true);
    }

    /**
     * Rewrites the order and each of its selections, discounts and payments through their
     * serializers, then saves. It takes no lock itself; the remote-id overload, touchOrders and
     * forceProcessNewOrders wrap it in the order's write lock.
     */
    public void touchOrder(CustomerOrder order, boolean saveOrderManager) throws Exception {
        order.getSerializer(Factory.getInstance()).write();
        for (com.selnoto.MainSelection selection : order.getSelections()) {
            selection.getSerializer(Factory.getInstance()).write();
        }
        for (com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
            discount.getSerializer(Factory.getInstance()).write();
        }
        for (com.selnoto.Payment payment : order.getPayments()) {
            payment.getSerializer(Factory.getInstance()).write();
        }
        saveOrder(order);
        if (saveOrderManager) {
            saveOrderManager();
        }
    }

    /**
     * Marks every order as master and rewrites it. The first exception is logged and ends the
     * loop, so later orders are not touched.
     */
    @SuppressWarnings("rawtypes")
    public void touchOrders() {
        try {
            Enumeration ordersEnum = getOrders();
            while (ordersEnum.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder) ordersEnum.nextElement();
                String remoteId = o.getRemoteId();
                orderSafe.lockWriteLock(remoteId);

                try {
                    // Re-fetched under the lock, because the enumerated instance may have been
                    // replaced or removed meanwhile.
                    o = (CustomerOrder) getOrder(remoteId);
                    if (o != null) {
                        o.setMaster();
                        o.setWasMaster(true);
                        touchOrder(o);
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Returns true only when no new orders remain after process(). Otherwise the status carries an
     * error naming this terminal's name and area.
     */
    @SuppressWarnings("rawtypes")
    public boolean forceProcessNewOrders(Status status) throws Exception, MalformedURLException, IOException {
        Enumeration ordersEnum = getOrders();
        while (ordersEnum.hasMoreElements()) {
            CustomerOrder o = (CustomerOrder) ordersEnum.nextElement();
            String remoteId = o.getRemoteId();
            orderSafe.lockWriteLock(remoteId);

            try {
                o = (CustomerOrder) getOrder(remoteId);
                // Only orders still flagged new are claimed and rewritten here.
                if (o != null && o.isNew()) {
                    o.setMaster();
                    o.setWasMaster(true);
                    touchOrder(o);
                }
            } finally {
                orderSafe.unlockWriteLock(remoteId);
            }
        }
        process();
        boolean containsNewOrders = containsNewOrders();
        if (containsNewOrders) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            String[] params = new String[]{Manager.getTerminal().getNameAndArea()};
            String message = resource.getString("TERMINAL_HAS_UPDATES_PENDING", params);
            status.setError(true);
            status.setMessage(message);
        }
        return !containsNewOrders;
    }

    /**
     * Holds the lock over all orders while purging. Every non-future order from an earlier batch
     * is removed, and future orders are kept whatever their batch.
     */
    @SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
    public void batchIdChange(long batchId) {
        Log.p("batchIdChange");
        boolean fireChange = false;
        boolean remoteIdContainsTerminalNumber = false;
        orderSafe.lock();
        Log.p("writeLocked all orders");
        try {
            // Iterates a copy, backwards, because removeOrder changes the live collection.
            Vector ordersClone = new Vector(orders);
            int size = ordersClone.size();
            for (int i = size - 1; i >= 0; i--) {
                CustomerOrder o = (CustomerOrder) ordersClone.elementAt(i);
                String remoteId = o.getRemoteId();
                if (! o.isFutureOrder()) {
                    if (o.getBatchId() < batchId) {
                        // Debug Email
                        if (o.isNew()) {
                            Log.p("NEW ORDER: " + o.getRemoteId());
                            try {
                                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                PrintStream out = new PrintStream(bout);
                                o.print(Selnoto.getResourceBundle(), store, this, out, "US", false, true);
                                Log.p(bout.toString());
                                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                                        Manager.getStore().getName() + ": " + "NEW ORDER AT CLOSING - " + (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "");
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                        try {
                            Log.p("remove order: " + o.getRemoteId());
                            removeOrder(o);
                            fireChange = true;
                        } finally {
                            Log.p("remove writeLock");
                            // Drops the removed order's entry from orderSafe and unlocks it, so no
                            // per-order lock outlives the order.
                            orderSafe.remove(remoteId).unlockWriteLock();
                            Log.p("removed writeLock");
                        }
                    } else {
                        // Records whether any kept order has a remote id ending in this terminal's
                        // number string.
                        if (! remoteIdContainsTerminalNumber) {
                            remoteIdContainsTerminalNumber = o.getRemoteId().endsWith(Manager.getTerminal().getNumberString());
                        }
                    }
                }
            }
        } finally {
            Log.p("unlock all orders");
            orderSafe.unlock();
            Log.p("unlocked all orders");
        }
        Log.p("lock order");
        orderLock.lock();
        try {
            Log.p("locked order");
            // The remote id sequence is reset only when no current order is open and no kept order
            // belongs to this terminal.
            if ((orders.isEmpty() || ! remoteIdContainsTerminalNumber) && getOrder() == null) {
                Log.p("before resetOrderRemoteId");
                resetOrderRemoteId();
                Log.p("after resetOrderRemoteId");
            }
        } finally {
            Log.p("unlock order");
            orderLock.unlock();
            Log.p("unlocked order");
        }
        // A single change event is fired after all locks are released, and only if something was
        // removed.
        if (fireChange) {
            fireChange((CustomerOrder) null, false);
        }
    }

    /**
     * Reverses quantities already ordered through OrderRest for selections changed since the
     * backup. Amounts are hundredths of quantity times multiplier. A new selection with quantity 2
     * and multiplier 1 gives -200. A selection going from backup 3 to current 2 gives -(200 - 300)
     * = +100.
     */
    private static void undoOrderedSelections(Store store, CustomerOrder order) {
        for (com.selnoto.MainSelection sel : order.getSelections()) {
            if (Manager.getOrderBackupManager().isUpdated(sel, false, false, false, true, false, false, false, false, false)) {
                com.selnoto.MainSelection origMainSel = (com.selnoto.MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(sel);
                int amount;
                if (origMainSel == null) {
                    amount = -(int) Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation());
                } else {
                    amount = -((int) Math.round(100.0 * (sel.getQuantity() * sel.getMultiplierForCalculation())) - (int) Math.round(100.0 * (origMainSel.getQuantity() * origMainSel.getMultiplierForCalculation())));
                }
                if (amount != 0) {
                    OrderRest.order(sel, amount);
                }
                if (sel instanceof SacoaSelection) {
                    ((SacoaSelection) sel).cancel(store, Manager.getUser());
                }
            }
        }
        @SuppressWarnings("rawtypes")
        Enumeration s = Manager.getOrderBackupManager().getDeletedMainSelections(order);
        // Deleted selections are re-ordered at their backed-up quantity, e.g. a backup quantity of
        // 1.5 gives +150.
        while (s.hasMoreElements()) {
            Selection sel = (Selection) s.nextElement();
            sel = Manager.getOrderBackupManager().getBackupOrderSelection(sel);
            if (sel != null) {
                OrderRest.order(sel, (int) Math.round(100 * sel.getQuantity() * sel.getMultiplierForCalculation()));
            }
            if (sel instanceof SacoaSelection) {
            }
        }
    }

    public OrderBackupManager mergeOrderChange(OrderBackupManager orderBackupManager, User forcedBy, Status status) {
        OrderBackupManager newOrderBackupManager = new OrderBackupManager();
        CustomerOrder setOrder = null;

        // The outer check skips locking when there is no order. It is repeated under orderLock
        // because the field can change before the lock is taken.
        if (order != null) {
            orderLock.lock();
            try {
                if (order != null) {
                    orderSafe.lockWriteLock(order.getRemoteId());
                    try {
                        undoOrderedSelections(store, order);
                        CustomerOrder current = (CustomerOrder) getOrder(order.getRemoteId());

                        // Holds the reference from before setOrder, so the loops below can copy
                        // its changes onto the order set from storage.
                        CustomerOrder guiOrder = order;
                        setOrder(current);
                        newOrderBackupManager.setOrder(order);

                        for (com.selnoto.MainSelection guiSelection : guiOrder.getSelections()) {
                            com.selnoto.MainSelection currentSelection = current == null ? null : (com.selnoto.MainSelection) current.getSelection(guiSelection.getRemoteId());

                            // Re-apply a locally changed selection unless the stored one was changed as well
                            if (orderBackupManager.isUpdated(guiSelection, true, true, true, true, true, true, true, true, true)) {
                                if (currentSelection == null || ! orderBackupManager.isUpdated(currentSelection, true, true, true, true, true, true, true, true, true)) {
                                    com.selnoto.MainSelection selection = (com.selnoto.MainSelection) order.getSelection(guiSelection.getRemoteId());
                                    com.selnoto.MainSelection clone = cloneSelection(order, guiSelection, true);
                                    if (selection != null) {
                                        OrderRest.removeSelection(order, selection, forcedBy, "");
                                    }
                                    OrderRest.addSelection(store, order, clone, status);
                                }
                            }
                        }

                        // Discounts follow the same rule as selections: a local change wins unless
                        // the stored discount also changed.
                        for (com.selnoto.CustomerOrderDiscount g : guiOrder.getDiscounts()) {
                            CustomerOrderDiscount guiDiscount = (CustomerOrderDiscount) g;
                            CustomerOrderDiscount currentDiscount = current == null ? null : (CustomerOrderDiscount) current.getDiscount(guiDiscount.getRemoteId());
                            if (orderBackupManager.isUpdated(guiDiscount)) {
                                if (currentDiscount == null || ! orderBackupManager.isUpdated(currentDiscount)) {
                                    CustomerOrderDiscount discount = (CustomerOrderDiscount) order.getDiscount(guiDiscount.getRemoteId());
                                    CustomerOrderDiscount clone = cloneDiscount(order, guiDiscount, true);
                                    if (discount != null) {
                                        Selnoto.removeDiscount(order, discount);
                                    }
                                    Selnoto.addDiscount(order, clone);
                                }
                            }
                        }

                        // Missing rules are cloned in. For existing rules, local parameter values
                        // overwrite matching keys and other stored keys are kept.
                        for (Rule r : guiOrder.getRules()) {
                            Rule rule = order.getRule(r.getName());
                            if (rule == null) {
                                rule = r.cloneRule();
                            } else {
                                for (String key : r.getParamKeys()) {
                                    rule.addParam(key, r.getParam(key));
                                }
                            }
                            order.add(rule);
                        }
                        guiOrder.release();
                    } finally {
                        orderSafe.unlockWriteLock(order.getRemoteId());
                    }
                }
            } finally {
                orderLock.unlock();
            }
        }
        return newOrderBackupManager;
    }

    public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder order) {
        return splitOrderBySeats(null, order);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder origOrder, CustomerOrder order) {
        Log.p("********** START splitOrderBySeats **********");
        TreeMap<Integer, CustomerOrder> result = new TreeMap<Integer, CustomerOrder>();
        if (order != null) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            boolean gratuity = order.getGratuitySuggested() != 0L;
            for (com.selnoto.MainSelection selection : order.getSelections()) {
                // Percentage selections are not split. They are re-derived per seat order by
                // applyPercentageDefaultItem below.
                if (! (selection instanceof PercentageSelection)) {
                    Integer seat = selection.getSeat();
                    CustomerOrder o = result.get(seat);
                    if (o == null) {
                        o = (CustomerOrder) cloneOrder(order, false, false, false, false, true);
                        // Named after the source with the SEAT resource text and the seat number
                        // appended.
                        o.setName(order.getName() + "-" + resource.getString("SEAT") + ": " + seat);
                        Log.p("Order: " + o.getName() + " (RemoteID: " + o.getRemoteId() + ")"); 
                        o.setTerminal(Manager.getTerminal());
                        o.setSeats(o.getType() == -3 ? 1 : 0);
                        // Each split order starts with no activity logs of its own.
                        o.activityLogs.clear();
                        // A suggested gratuity on the source removes the minimum-seat condition on
                        // each split.
                        if (gratuity) {
                            o.setGratuityMinSeats(0);
                        }
                        o.setMaster();
                        result.put(seat, o);
                    }
                    // The last flag is true only when origOrder already contains this selection.
                    com.selnoto.MainSelection clone = cloneSelection(order, selection, false, origOrder != null && origOrder.getSelection(selection.getRemoteId()) != null);
                    Enumeration e = order.getRules(selection).elements();
                    while (e.hasMoreElements()) {
                        Rule rule = (Rule) e.nextElement();
                        o.add(rule.cloneRule(), clone);
                    }
                    o.add(clone);
                }
            }
            for (CustomerOrder o : result.values()) {
                for (Rule rule : o.getRules(Donation.class.getName())) {
                    Donation donation = (Donation) rule;
                    // Donation rules are re-checked against each split order. The status result is
                    // discarded.
                    donation.isSendable(store, o, new Status());
                }
                RuleManager.applyPercentageDefaultItem(store, o);
            }
        }
        Log.p("********** END splitOrderBySeats **********");
        return result;
    }

    public void getOrdersByRemoteId(String url) throws Exception {
        getOrdersByRemoteId(url, true);
    }

    public void getOrdersByRemoteId(String url, boolean fireEvent) throws Exception {
        // In demo mode nothing is fetched and no event fires.
        if (! Selnoto.isDemoMode()) {
            OrderClient orderClient = new OrderClient();
            orderClient.getOrdersByRemoteId(url, store, 1, fireEvent);
        }
    }

    public void getNewOrdersByRemoteId(String url, boolean fireEvent) throws Exception {
        if (! Selnoto.isDemoMode()) {
            OrderClient orderClient = new OrderClient();
            orderClient.getNewOrdersByRemoteId(url, store, 1, fireEvent);
        }
    }

}
