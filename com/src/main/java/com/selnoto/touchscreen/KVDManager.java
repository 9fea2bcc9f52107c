/*
 * Tracks the order cells a kitchen display shows, keeping active and bumped cells each in a
 * display-ordered Vector plus a Hashtable from order remote id to that order's cells, since one
 * order can fill several cells. Order changes arrive through fireChange(EventObject): each order
 * is cloned into a ManagedOrder, a KVDAnnouncerStatus pass reconciles per-selection statuses on
 * the kitchen display, and the cell is placed in the active or bumped list before
 * KVDChangeListeners hear of it. Bumping and recalling move cells between the lists and mark their
 * items BUMPED or RECALLED. Shared state is guarded by lock, while the refresh map of hold times
 * has its own monitor and is drained by doTask. The saved state lists cell ids, and each cell is
 * kept in its own file under the kvd folder.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.MainSelection;
import com.selnoto.MainSelection.Side;
import com.selnoto.Selection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.device.Speaker;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Every change to the active or bumped cells updates both the Vector and the Hashtable under lock,
 * and the methods here rely on the two agreeing: contains reads only the Hashtable, while display
 * order comes only from the Vector.
 */
public class KVDManager extends TaskManager implements OrderManager.OrderManagerChangeListener {

    /**
     * Looked up once for the class; fireChange(EventObject) beeps only when isSupported is true.
     */
    private static final Speaker speaker = NativeLookup.create(Speaker.class);
    /**
     * Next cell id, shared by every manager instance and incremented under the monitor of the
     * FILENAME string constant. ManagedOrder.read raises it past any restored id so later cells
     * get fresh file names.
     */
    private static long seqNo = 0;
    public static final String FILENAME = "KVDManager.dat";
    /**
     * Folder prefix for the manager file and every cell file; saveManager, write and cleanupFiles
     * all build paths from it.
     */
    public static final String kvdPathPrefix = "kvd" + FileSystemStorage.getInstance().getFileSystemSeparator();
    /**
     * Hold release time mapped to the remote ids of orders held until then. It is guarded by its
     * own monitor rather than lock, so fireChange(EventObject) can queue holds before taking lock.
     */
    protected final TreeMap<Date, TreeSet<String>> refresh = new TreeMap<Date, TreeSet<String>>();
    protected Store store = null;
    protected Terminal terminal = null;
    protected KitchenDisplay kitchenDisplay = null;
    /**
     * Active cells per order remote id. An order has more than one cell when
     * TS_KVD_NEW_ITEMS_NEW_CELL gives its later items a cell of their own.
     */
    protected final Hashtable<String, Vector<ManagedOrder>> managedOrders = new Hashtable<String, Vector<ManagedOrder>>();
    /**
     * Active cells in display order, top first; add with insertInFront, used by every recall, puts
     * a cell at index 0.
     */
    protected final Vector<ManagedOrder> managedOrdersVector = new Vector<ManagedOrder>();
    /**
     * Bumped cells per order remote id, each list in the order its cells were added to the bumped
     * tables.
     */
    protected final Hashtable<String, Vector<ManagedOrder>> bumpedOrders = new Hashtable<String, Vector<ManagedOrder>>();
    /**
     * Bumped cells with the most recent at index 0, because bump inserts there; recall takes the
     * first element and recallLast the last.
     */
    protected final Vector<ManagedOrder> bumpedOrdersVector = new Vector<ManagedOrder>();
    protected final Hashtable<String, NameChange> nameChangeOrders = new Hashtable<String, NameChange>();
    protected final Vector<KVDChangeListener> changeListeners = new Vector<KVDChangeListener>();
    /**
     * Ids of cells whose files write saves again even if they exist. write clears it after every
     * pass, so an id stays only until the next save.
     */
    protected final ArrayList<Long> forceWrite = new ArrayList<Long>();
    protected boolean initialized = false;
    /**
     * Batch the cells belong to; -1 until setBatchId runs, and any new value there releases every
     * cell.
     */
    protected long batchId = -1;
    protected boolean bumpSupport = true;
    protected boolean areaSupport = true;

    /**
     * Collaborators are assigned before loadManager runs with the kvd-prefixed file name, so
     * whatever it reaches that uses store, terminal or kitchenDisplay finds them set.
     */
    public KVDManager(Store store, Terminal terminal, KitchenDisplay kitchenDisplay) {
        this.store = store;
        this.terminal = terminal;
        this.kitchenDisplay = kitchenDisplay;
        loadManager(KVDManager.kvdPathPrefix + FILENAME);
    }

    public KitchenDisplay getKitchenDisplay() {
        return kitchenDisplay;
    }

    /**
     * Builds the snapshot over the active cells only.
     */
    public KVDAnnouncerStatus getKVDAnnouncerStatus(boolean ignoreHold) {
        return getKVDAnnouncerStatus(null, ignoreHold);
    }

    /**
     * Construction runs under lock and is not a plain read: it creates or voids statuses on the
     * kitchen display to match current quantities and fires one store event with every status it
     * touched. A non-null cell, bumped or not, has its selections included along with the active
     * ones.
     */
    public KVDAnnouncerStatus getKVDAnnouncerStatus(ManagedOrder mo, boolean ignoreHold) {
        KVDAnnouncerStatus status;
        synchronized (lock) {
            status = new KVDAnnouncerStatus(mo, ignoreHold);
        }
        return status;
    }

    /**
     * Takes out and returns every remote id whose hold time is earlier than now. The TreeMap is
     * sorted by time, so it drains from the first key and stops at the first time not yet passed.
     * Example: keys 100 and 200 with now 150 returns the ids under 100 and keeps 200. An id held
     * at two passed times appears twice, and nothing due gives an empty list.
     */
    public ArrayList<String> refresh() {
        ArrayList remoteIds;
        synchronized (refresh) {
            remoteIds = new ArrayList<String>();
            if (!refresh.isEmpty()) {
                Date now = new Date();

                if (refresh.firstKey().getTime() < now.getTime()) {
                    while (!refresh.isEmpty() && refresh.firstKey().getTime() < now.getTime()) {
                        remoteIds.addAll(refresh.firstEntry().getValue());
                        refresh.remove(refresh.firstKey());
                    }
                }
            }
        }
        return remoteIds;
    }

    /**
     * Moves an order whose items are all READY, BUMPED or RECALLED up when the order just above it
     * is not. It takes the slot of the first order from the top that is not. Example: [R1, N1, N2,
     * R2] becomes [R1, R2, N1, N2]. An order at index 0 or not in the list is not moved.
     */
    public boolean moveReadyManagedOrder(ManagedOrder managedOrder) {
        boolean result;
        synchronized (lock) {
            boolean moved = false;
            // Only a cell whose every item is done can move up; this overload ignores nothing for
            // holds, so held items must be done as well.
            if (managedOrder.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                int index = managedOrdersVector.indexOf(managedOrder);
                // Index 0 or -1 gives null, so a cell at the top or not in the list stays where it
                // is.
                ManagedOrder mo = index <= 0 ? null : managedOrdersVector.elementAt(index - 1);
                if (mo != null && !mo.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                    // The element just above is not done, so the first not-done cell from the top
                    // sits at an index i below index. Removing at index therefore leaves i
                    // unchanged, and the insert lands exactly at that slot.
                    for (int i = 0; i < managedOrdersVector.size(); i++) {
                        mo = managedOrdersVector.elementAt(i);
                        if (!mo.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                            managedOrdersVector.remove(index);
                            managedOrdersVector.insertElementAt(managedOrder, i);
                            moved = true;
                            break;
                        }
                    }
                }
            }
            result = moved;
        }
        return result;
    }

    /**
     * Moves the order later when the one right after it is READY, BUMPED or RECALLED. If every
     * later order is, it goes to the end. Returns whether it moved.
     */
    public boolean moveBehindReadyManagedOrder(ManagedOrder managedOrder) {
        boolean result;
        synchronized (lock) {
            boolean moved = false;
            int index = managedOrdersVector.indexOf(managedOrder);
            // Null when the cell is not listed or already last, so nothing moves. The cell's own
            // status is not checked here.
            ManagedOrder mo = (index < 0 || index == (managedOrdersVector.size() - 1)) ? null : managedOrdersVector.elementAt(index + 1);
            if (mo != null && mo.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                // Removing the cell shifts every later element left by one, so inserting at i - 1
                // puts it just before the first not-done cell. Example: [A, R1, R2, N] with A
                // moving finds N at 3 and gives [R1, R2, A, N].
                for (int i = index + 1; i < managedOrdersVector.size(); i++) {
                    mo = managedOrdersVector.elementAt(i);
                    if (!mo.hasStatus(AnnouncerStatus.READY, AnnouncerStatus.BUMPED, AnnouncerStatus.RECALLED)) {
                        managedOrdersVector.remove(index);
                        managedOrdersVector.insertElementAt(managedOrder, i - 1);
                        moved = true;
                        break;
                    }
                }
                // Every later cell is done, so after removal the cell is appended at the new size,
                // the end of the list.
                if (!moved) {
                    managedOrdersVector.remove(index);
                    managedOrdersVector.insertElementAt(managedOrder, managedOrdersVector.size());
                    moved = true;
                }
            }
            result = moved;
        }
        return result;
    }

    public void clearOrderTables() {
        synchronized (lock) {
            ManagedOrder order;
            for (Enumeration e = managedOrdersVector.elements(); e.hasMoreElements();) {
                order = (ManagedOrder) e.nextElement();
            }
        }
    }

    /**
     * Collects active cells first, then bumped ones, that hold the selection now, held it in their
     * original snapshot, or keep a deleted copy of it. Returns an empty Vector when none do.
     */
    public Vector<ManagedOrder> getManagedOrBumpedOrders(String selectionRemoteId) {
        Vector<ManagedOrder> mos = new Vector<>();
        synchronized (lock) {
            ManagedOrder managedOrder;
            for (Enumeration e = managedOrdersVector.elements(); e.hasMoreElements();) {
                managedOrder = (ManagedOrder) e.nextElement();
                if (managedOrder.containsSelection(selectionRemoteId)) {
                    mos.addElement(managedOrder);
                }
            }
            for (Enumeration e = bumpedOrdersVector.elements(); e.hasMoreElements();) {
                managedOrder = (ManagedOrder) e.nextElement();
                if (managedOrder.containsSelection(selectionRemoteId)) {
                    mos.addElement(managedOrder);
                }
            }
        }
        return mos;
    }

    /**
     * Matches on the remoteIds each cell recorded as having been part of it, which outlive removal
     * from the current order.
     */
    public Vector<ManagedOrder> getManagedOrBumpedWasPartOfOrder(String selectionRemoteId) {
        Vector<ManagedOrder> mos = new Vector<>();
        synchronized (lock) {
            ManagedOrder managedOrder;
            for (Enumeration e = managedOrdersVector.elements(); e.hasMoreElements();) {
                managedOrder = (ManagedOrder) e.nextElement();
                if (managedOrder.wasPartOfOrder(selectionRemoteId)) {
                    mos.addElement(managedOrder);
                }
            }
            for (Enumeration e = bumpedOrdersVector.elements(); e.hasMoreElements();) {
                managedOrder = (ManagedOrder) e.nextElement();
                if (managedOrder.wasPartOfOrder(selectionRemoteId)) {
                    mos.addElement(managedOrder);
                }
            }
            // When several cells claim the selection, each one whose current order no longer has
            // it gives up the claim and its deleted copy. Those cells are still in the returned
            // Vector. A lone claim is left alone.
            if (mos.size() > 1) {
                for (ManagedOrder mo : mos) {
                    if (!mo.containsSelectionCurrently(selectionRemoteId)) {
                        mo.removeWasPartOfOrder(selectionRemoteId);
                        mo.removeDeleted(selectionRemoteId);
                    }
                }
            }
        }
        return mos;
    }

    /**
     * Searches active cells only and returns the topmost whose current order has this name, or
     * null.
     */
    public ManagedOrder getManagedOrderByOrderName(String orderName) {
        ManagedOrder managedOrder = null;
        synchronized (lock) {
            ManagedOrder mo;
            for (Enumeration e = managedOrdersVector.elements(); e.hasMoreElements();) {
                mo = (ManagedOrder) e.nextElement();
                if (mo.order.getName().equals(orderName)) {
                    managedOrder = mo;
                    break;
                }
            }
        }
        return managedOrder;
    }

    /**
     * Runs on the task executor, so the caller returns at once. A batch id equal to the current
     * one does nothing. A new one releases every cell, stores the id, saves and fires a change
     * with no cell. Any exception is logged and dropped.
     */
    public void setBatchId(final long batchId) {
        taskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (KVDManager.this.batchId != batchId) {
                            release();
                            KVDManager.this.batchId = batchId;
                            // The saveManager override adds the kvd prefix and skips the save
                            // while the store is not loaded.
                            saveManager(KVDManager.FILENAME);
                            fireChange((ManagedOrder) null);
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    }

    /**
     * Releases each cell through the Hashtables, which hold each cell once, then empties both
     * Hashtables and both Vectors.
     */
    public void release() {
        synchronized (lock) {
            for (Vector<ManagedOrder> mos : managedOrders.values()) {
                for (ManagedOrder mo : mos) {
                    mo.release();
                }
            }
            managedOrders.clear();
            managedOrdersVector.clear();

            for (Vector<ManagedOrder> mos : bumpedOrders.values()) {
                for (ManagedOrder mo : mos) {
                    mo.release();
                }
            }
            bumpedOrders.clear();
            bumpedOrdersVector.clear();
        }
    }

    /**
     * Checks the active Hashtable only; an order whose cells are all bumped gives false.
     */
    public boolean contains(String remoteId) {
        boolean containsKey;
        synchronized (lock) {
            containsKey = managedOrders.containsKey(remoteId);
        }
        return containsKey;
    }

    /**
     * Removes the cell from the active Vector and, when it was there, from its order's list,
     * dropping the order's key once that list is empty so contains turns false. A cell that is not
     * active changes nothing and gives false. The cell is not released.
     */
    public boolean remove(ManagedOrder managedOrder) {
        boolean removed;
        synchronized (lock) {
            removed = managedOrdersVector.remove(managedOrder);
            if (removed) {
                Vector<ManagedOrder> mos = managedOrders.get(managedOrder.getOrder().getRemoteId());
                if (mos != null && mos.remove(managedOrder) && mos.isEmpty()) {
                    managedOrders.remove(managedOrder.getOrder().getRemoteId());
                }
            }
        }
        return removed;
    }

    /**
     * markRecalled marks the cell's items RECALLED.
     */
    public boolean removeFromBumped(ManagedOrder managedOrder, boolean markRecalled) {
        boolean removed;
        synchronized (lock) {
            // Mirrors remove for the bumped tables; marking happens only if the cell was actually
            // in the bumped list.
            removed = bumpedOrdersVector.remove(managedOrder);
            if (removed) {
                Vector<ManagedOrder> mos = bumpedOrders.get(managedOrder.getOrder().getRemoteId());
                if (mos != null && mos.remove(managedOrder) && mos.isEmpty()) {
                    bumpedOrders.remove(managedOrder.getOrder().getRemoteId());
                }

                if (markRecalled) {
                    markStatus(managedOrder, AnnouncerStatus.RECALLED);
                }
            }
        }
        return removed;
    }

    /**
     * Appends at the bottom of the active list.
     */
    private boolean add(ManagedOrder managedOrder) {
        return add(managedOrder, false);
    }

    /**
     * Returns whether the cell entered the active tables; when false the caller still owns it,
     * which is why fireChange(EventObject) releases a rejected new cell.
     */
    private boolean add(ManagedOrder managedOrder, boolean insertInFront) {
        boolean result;
        synchronized (lock) {
            boolean added = false;
            boolean process = true;
            // With TS_KVD_NEW_ITEMS_NEW_CELL on, a cell arriving with an empty filter gets a
            // filter of the order's selection ids minus those shown by any other cell of the same
            // order, active or bumped. A cell with an empty filter shows its whole remoteIds, so
            // those are subtracted instead. Example: order A, B, C and an old cell with remoteIds
            // A, B leaves the filter C. A cell that already has a filter skips this and is always
            // added.
            if (Configuration.getBooleanParam("TS_KVD_NEW_ITEMS_NEW_CELL") && managedOrder.remoteIdsFilter.isEmpty()) {

                managedOrder.remoteIdsFilter.addAll(managedOrder.getOrder().getSelectionRemoteIds(true));
                for (ManagedOrder mo : managedOrdersVector) {
                    if (mo.getOrder().getRemoteId().equals(managedOrder.getOrder().getRemoteId())) {
                        if (mo.remoteIdsFilter.isEmpty()) {
                            managedOrder.remoteIdsFilter.removeAll(mo.remoteIds);
                        } else {
                            managedOrder.remoteIdsFilter.removeAll(mo.remoteIdsFilter);
                        }
                    }
                }
                for (ManagedOrder mo : bumpedOrdersVector) {
                    if (mo.getOrder().getRemoteId().equals(managedOrder.getOrder().getRemoteId())) {
                        if (mo.remoteIdsFilter.isEmpty()) {
                            managedOrder.remoteIdsFilter.removeAll(mo.remoteIds);
                        } else {
                            managedOrder.remoteIdsFilter.removeAll(mo.remoteIdsFilter);
                        }
                    }
                }

                // What remains must include a selection this display handles; otherwise, or when
                // nothing new remains, the cell is rejected.
                if (!managedOrder.remoteIdsFilter.isEmpty()) {
                    boolean belongsToKVD = false;
                    for (String remoteId : managedOrder.remoteIdsFilter) {
                        Selection selection = managedOrder.getOrder().getSelection(remoteId, true);
                        if (kitchenDisplay.belongsToAnnouncer(store, selection)) {
                            belongsToKVD = true;
                            break;
                        }
                    }
                    if (!belongsToKVD) {
                        process = false;
                    }
                } else {
                    process = false;
                }
            }
            // process starts true, so without the setting every cell is added.
            if (process) {
                Vector<ManagedOrder> mos = managedOrders.get(managedOrder.getOrder().getRemoteId());
                if (mos == null) {
                    mos = new Vector<ManagedOrder>();
                    managedOrders.put(managedOrder.getOrder().getRemoteId(), mos);
                }
                mos.add(managedOrder);
                added = true;
                // insertInFront places the cell at the top; otherwise it goes to the bottom.
                if (insertInFront) {
                    managedOrdersVector.insertElementAt(managedOrder, 0);
                } else {
                    managedOrdersVector.addElement(managedOrder);
                }
            }

            result = added;
        }
        return result;
    }

    /**
     * Appends to the end of the bumped list.
     */
    private void addToBumped(ManagedOrder managedOrder) {
        addToBumped(managedOrder, -1);
    }

    /**
     * Index -1 appends. Every bumped cell is marked BUMPED.
     */
    private void addToBumped(ManagedOrder managedOrder, int index) {
        synchronized (lock) {
            Vector<ManagedOrder> mos = bumpedOrders.get(managedOrder.getOrder().getRemoteId());
            if (mos == null) {
                mos = new Vector<ManagedOrder>();
                bumpedOrders.put(managedOrder.getOrder().getRemoteId(), mos);
            }
            mos.add(managedOrder);
            if (index == -1) {
                bumpedOrdersVector.addElement(managedOrder);
            } else {
                bumpedOrdersVector.insertElementAt(managedOrder, index);
            }
            // Marking runs after both tables are updated.
            markStatus(managedOrder, AnnouncerStatus.BUMPED);
        }
    }

    /**
     * Marks every active main selection that is not on hold, whatever the display's ignore-hold
     * setting, and gathers the new status records. The store manager hears of them in one event,
     * and only when at least one was added.
     */
    private void markStatus(ManagedOrder managedOrder, int status) {

        TreeSet<AnnouncerStatus> marked = new TreeSet<AnnouncerStatus>();
        for (MainSelection main : managedOrder.getOrder().getActiveSelections()) {
            if (!main.isHold()) {
                marked.addAll(markStatus(kitchenDisplay, main, managedOrder.remoteIdsFilter, status));
            }
        }

        if (!marked.isEmpty()) {
            Manager.getStoreManager().fireEvent(marked);
        }
    }

    /**
     * The selection itself is marked when the filter is empty or lists it. Combo children recurse
     * through this same method, so each child meets the filter on its own, while active sides are
     * checked against the filter and marked directly.
     */
    private TreeSet<AnnouncerStatus> markStatus(KitchenDisplay kitchenDisplay, MainSelection selection, TreeSet<String> remoteIdsFilter, int status) {
        TreeSet<AnnouncerStatus> marked = new TreeSet<AnnouncerStatus>();

        if (remoteIdsFilter.isEmpty() || remoteIdsFilter.contains(selection.getRemoteId())) {
            marked.addAll(markStatus(kitchenDisplay, selection, status));
        }

        if (selection instanceof ComboSelection) {
            for (MainSelection s : ((ComboSelection) selection).getActiveSelections()) {
                marked.addAll(markStatus(kitchenDisplay, s, remoteIdsFilter, status));
            }
        }

        for (Side side : selection.getActiveSides()) {
            if (remoteIdsFilter.isEmpty() || remoteIdsFilter.contains(side.getSelection().getRemoteId())) {
                marked.addAll(markStatus(kitchenDisplay, side.getSelection(), status));
            }
        }

        return marked;
    }

    /**
     * Adds a new record per status level that can take the new status, keeping that level's batch,
     * quantity and voided counts. Nothing happens unless the selection belongs to this display and
     * the move from its current status is valid. A record counts as marked only when
     * kitchenDisplay.add accepts it.
     */
    private TreeSet<AnnouncerStatus> markStatus(KitchenDisplay kitchenDisplay, Selection selection, int status) {

        TreeSet<AnnouncerStatus> marked = new TreeSet<AnnouncerStatus>();

        int currentStatus = kitchenDisplay.getAnnouncerStatus(selection);
        int maxLevel = 0;
        int quantityMarked = 0;
        if ((kitchenDisplay.belongsToAnnouncer(store, selection, false)
                || ((selection instanceof ComboSelection && kitchenDisplay.belongsToAnnouncer(store, selection))))
                && AnnouncerStatus.isValidNextStatus(currentStatus, status)) {

            int absoluteQuantity = selection.getAbsoluteQuantity();
            // The level set is navigable, since descendingSet is used on it elsewhere, so it runs
            // in ascending order and maxLevel ends as the highest level.
            for (Integer level : kitchenDisplay.getAnnouncerStatusLevels(selection)) {
                AnnouncerStatus as = kitchenDisplay.getLatestAnnouncerStatus(selection, level);
                if (as.isValidNextStatus(status)) {
                    AnnouncerStatus mark = new AnnouncerStatus(as.getBatchId(), kitchenDisplay, selection.getRemoteId(), status, level, as.getQuantity(), as.getVoided());
                    if (kitchenDisplay.add(mark, false, false)) {
                        marked.add(mark);
                    }
                }
                // Every level counts toward the live quantity, whether it was marked or not.
                quantityMarked += as.getQuantity() - as.getVoided();
                maxLevel = level;
            }
            // Quantity not covered by any level gets a new level above the highest, with the
            // store's batch id. Example: level 0 quantity 2 voided 0 and level 1 quantity 1 voided
            // 1 cover 2 of 3, so level 2 is created with quantity 1.
            if (quantityMarked < absoluteQuantity) {
                AnnouncerStatus mark = new AnnouncerStatus(store.getBatchId(), kitchenDisplay, selection.getRemoteId(), status, maxLevel + 1, absoluteQuantity - quantityMarked, 0);
                if (kitchenDisplay.add(mark, false, false)) {
                    marked.add(mark);
                }
            }
        }

        return marked;
    }

    /**
     * Returns the live Vector, not a copy; changes through it skip the Hashtable, and iterating it
     * without lock can meet concurrent changes.
     */
    public Vector<ManagedOrder> getManagedOrders() {
        return managedOrdersVector;
    }

    /**
     * A copy of the order's active cells, or null when it has none; read without lock, relying on
     * Hashtable's own synchronization.
     */
    public Vector<ManagedOrder> getManagedOrders(String remoteId) {
        Vector<ManagedOrder> mos = managedOrders.get(remoteId);
        return mos == null ? null : new Vector<ManagedOrder>(mos);
    }

    public int getManagedOrdersCount() {
        return managedOrdersVector.size();
    }

    /**
     * Average milliseconds from display to bump over bumped cells that have both times; 0 when
     * none do. Example: cells bumped after 60000 and 120000 ms give 90000. Division truncates.
     */
    public long getAverageTimePerOrder() {
        long count = 0;
        long elapsed = 0;
        synchronized (lock) {
            ManagedOrder managedOrder;
            for (Enumeration e = bumpedOrdersVector.elements(); e.hasMoreElements();) {
                managedOrder = (ManagedOrder) e.nextElement();
                if (managedOrder.wasBumped() && managedOrder.getDisplayed() != null) {
                    count++;
                    elapsed += managedOrder.wasBumped.getTime() - managedOrder.getDisplayed().getTime();
                }
            }
        }
        return count == 0 ? 0 : elapsed / count;
    }

    /**
     * Only sets the flag under lock, so it returns true after any call.
     */
    protected boolean initialize(String filename, String pendingOrdersFilename) {
        synchronized (lock) {
            if (!initialized) {
                initialized = true;
            }
        }
        return initialized;
    }

    /**
     * Clears the flag without taking lock.
     */
    protected void uninitialize() {
        if (initialized) {
            try {
                initialized = false;
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * The flag is cleared before the base class shuts down.
     */
    @Override
    public void shutdown() {
        uninitialize();
        super.shutdown();
    }

    /**
     * Re-runs the order change handler for each order whose hold time has passed, so the order is
     * reconsidered once its hold ends.
     */
    @Override
    public void doTask() throws Exception {
        ArrayList<String> remoteIds = refresh();
        if (!remoteIds.isEmpty()) {
            for (String remoteId : remoteIds) {
                fireChange(new OrderManager.OrderManagerChangeEvent(remoteId, false));
            }
        }
    }

    @Override
    public void notifyThreadFailed(String text) {
        // The new Exception supplies a stack trace of this call; the subject names the store and
        // the terminal with its id.
        sendExceptionEmail(text + " - " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", new Exception());
    }

    public boolean hasBumpedOrders() {
        return bumpedOrdersVector.size() > 0;
    }

    public boolean isBumped(ManagedOrder managedOrder) {
        return bumpedOrdersVector.contains(managedOrder);
    }

    public Vector<ManagedOrder> getBumpedOrders(String remoteId) {
        Vector<ManagedOrder> mos = bumpedOrders.get(remoteId);
        return mos == null ? null : new Vector<ManagedOrder>(mos);
    }

    public int getBumpedOrdersCount() {
        return bumpedOrdersVector.size();
    }

    /**
     * Enumerates the per-order Vectors of bumped cells, not the cells themselves.
     */
    public Enumeration getBumpedOrders() {
        return bumpedOrders.elements();
    }

    /**
     * Does nothing for a cell already bumped. Otherwise it leaves the active tables, if it was
     * there, goes to the top of the bumped list with its items marked BUMPED, and is flagged for a
     * write before a deferred save. The listener call follows the synchronized block, but a caller
     * holding lock, as ManagedOrder.bump does, still holds it then.
     */
    protected boolean bump(ManagedOrder managedOrder) {
        boolean bumped = false;

        synchronized (lock) {
            if (!bumpedOrdersVector.contains(managedOrder)) {
                remove(managedOrder);
                addToBumped(managedOrder, 0);
                forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
                bumped = true;
            }
        }

        if (bumped) {
            fireChange(managedOrder);
        }
        return bumped;
    }

    /**
     * Brings the most recently bumped cell back to the top, marked RECALLED. Returns null when
     * nothing is bumped.
     */
    public ManagedOrder recall() {
        ManagedOrder managedOrder = null;
        boolean fireChange = false;

        synchronized (lock) {
            if (bumpedOrdersVector.size() > 0) {
                managedOrder = bumpedOrdersVector.firstElement();
                // The cell is added to the top before leaving the bumped tables; removeFromBumped
                // then marks its items RECALLED.
                add(managedOrder, true);
                removeFromBumped(managedOrder, true);
                // Forcing the write makes the active file hold the cell's current state; the write
                // pass then deletes its bumped file because its id is no longer listed there.
                forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
                fireChange = true;
            }
        }

        if (fireChange) {
            fireChange(managedOrder);
        }
        return managedOrder;
    }

    /**
     * Recalls the oldest bumped cell, the last element, since bump inserts at the front.
     */
    public ManagedOrder recallLast() {
        ManagedOrder managedOrder = null;
        boolean fireChange = false;

        synchronized (lock) {
            if (bumpedOrdersVector.size() > 0) {
                managedOrder = bumpedOrdersVector.lastElement();
                add(managedOrder, true);
                removeFromBumped(managedOrder, true);
                forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
                fireChange = true;
            }
        }

        if (fireChange) {
            fireChange(managedOrder);
        }
        return managedOrder;
    }

    /**
     * Recalls the first cell in this order's bumped list, the one added earliest among those still
     * bumped. Returns null when the order has no bumped cell.
     */
    public ManagedOrder recall(String remoteId) {
        ManagedOrder managedOrder = null;
        boolean fireChange = false;

        synchronized (lock) {
            Vector<ManagedOrder> mos = getBumpedOrders(remoteId);
            if (mos != null && !mos.isEmpty()) {
                managedOrder = mos.firstElement();
                add(managedOrder, true);
                removeFromBumped(managedOrder, true);
                forceWrite.add(managedOrder.id);
                saveManagerLater(FILENAME);
                fireChange = true;
            }
        }

        if (fireChange && managedOrder != null) {
            fireChange(managedOrder);
        }
        return managedOrder;
    }

    /**
     * A listener already present is not added twice.
     */
    public void addChangeListener(KVDChangeListener listener) {
        synchronized (changeListeners) {
            if (!changeListeners.contains(listener)) {
                changeListeners.addElement(listener);
            }
        }
    }

    public boolean removeChangeListener(KVDChangeListener listener) {
        boolean remove;
        synchronized (changeListeners) {
            remove = changeListeners.remove(listener);
        }
        return remove;
    }

    /**
     * Holds lock while every cell is announced, so listeners run with it held.
     */
    public void fireChange(Vector<ManagedOrder> mos) {
        synchronized (lock) {
            for (ManagedOrder managedOrder : mos) {
                fireChange(managedOrder);
            }
        }
    }

    /**
     * Each listener gets its own event; a null cell gives an event with no cell, which this class
     * sends after list-wide changes such as a move or a new batch. The listener Vector is
     * enumerated without its monitor.
     */
    public void fireChange(ManagedOrder managedOrder) {
        for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
            ((KVDChangeListener) e.nextElement()).fireChange(new KVDChangeEvent(managedOrder));
        }
    }

    /**
     * Acts only with selection bumping off and TS_KVD_MOVE_ORDER_WHEN_READY on; returns whether
     * any cell moved up.
     */
    public boolean checkMoveReadyManagedOrder(ArrayList<ManagedOrder> managedOrders) {
        boolean moved = false;
        if (!Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING") && Configuration.getBooleanParam("TS_KVD_MOVE_ORDER_WHEN_READY")) {
            synchronized (lock) {
                for (ManagedOrder managedOrder : managedOrders) {
                    // The || short-circuits, so once one cell has moved the remaining cells are
                    // not tried in this call.
                    moved = moved || moveReadyManagedOrder(managedOrder);
                }
            }
        }
        return moved;
    }

    private void getManagedOrders(ArrayList<ManagedOrder> managedOrders, TreeSet<AnnouncerStatus> set) {
        for (AnnouncerStatus as : set) {
            getManagedOrders(managedOrders, as);
        }
    }

    /**
     * Adds each active cell whose current order contains the status's selection, skipping cells
     * already listed; a null status or id adds nothing. Bumped cells are not searched.
     */
    private void getManagedOrders(ArrayList<ManagedOrder> managedOrders, AnnouncerStatus as) {
        String selectionRemoteId = as == null ? null : as.getSelectionRemoteId();
        if (selectionRemoteId != null) {
            synchronized (lock) {
                for (ManagedOrder managedOrder : managedOrdersVector) {
                    if (!managedOrders.contains(managedOrder) && managedOrder.getOrder().contains(selectionRemoteId, true)) {
                        managedOrders.add(managedOrder);
                    }
                }
            }
        }
    }

    /**
     * With selection bumping the status goes to listeners as is. Otherwise the affected active
     * cells are found and may move up when ready; a move changes positions across the list, so one
     * null event replaces the per-cell ones.
     */
    public void fireChange(AnnouncerStatus as) {
        if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING")) {
            for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
                ((KVDChangeListener) e.nextElement()).fireChange(new KVDAnnouncerStatusChangeEvent(as));
            }
        } else {
            ArrayList<ManagedOrder> managedOrders = new ArrayList<ManagedOrder>();
            getManagedOrders(managedOrders, as);
            if (checkMoveReadyManagedOrder(managedOrders)) {
                fireChange((ManagedOrder) null);
            } else {
                for (ManagedOrder managedOrder : managedOrders) {
                    fireChange(managedOrder);
                }
            }
        }
    }

    /**
     * Same as the single-status form, for a whole set of statuses.
     */
    public void fireChange(TreeSet<AnnouncerStatus> set) {
        if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING")) {
            for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
                ((KVDChangeListener) e.nextElement()).fireChange(new KVDAnnouncerStatusChangeEvent(set));
            }
        } else {
            ArrayList<ManagedOrder> managedOrders = new ArrayList<ManagedOrder>();
            getManagedOrders(managedOrders, set);
            if (checkMoveReadyManagedOrder(managedOrders)) {
                fireChange((ManagedOrder) null);
            } else {
                for (ManagedOrder managedOrder : managedOrders) {
                    fireChange(managedOrder);
                }
            }
        }
    }

    /**
     * The source is always this manager; the cell is null for list-wide changes.
     */
    public class KVDChangeEvent extends EventObject {

        private ManagedOrder managedOrder = null;

        public KVDChangeEvent() {
            super(KVDManager.this);
        }

        public KVDChangeEvent(ManagedOrder managedOrder) {
            this();
            this.managedOrder = managedOrder;
        }

        public ManagedOrder getManagedOrder() {
            return managedOrder;
        }
    }

    /**
     * Carries the changed statuses and never a cell; the single-status form wraps it in a new
     * naturally ordered set, while the set form keeps the caller's set.
     */
    public class KVDAnnouncerStatusChangeEvent extends KVDChangeEvent {

        private TreeSet<AnnouncerStatus> changes = null;

        public KVDAnnouncerStatusChangeEvent() {
            super();
        }

        public KVDAnnouncerStatusChangeEvent(AnnouncerStatus announcerStatus) {
            this();
            changes = new TreeSet<AnnouncerStatus>();
            changes.add(announcerStatus);
        }

        public KVDAnnouncerStatusChangeEvent(TreeSet<AnnouncerStatus> changes) {
            this();
            this.changes = changes;
        }

        public TreeSet<AnnouncerStatus> getChanges() {
            return changes;
        }
    }

    /**
     * One display cell for an order. order is the current clone, origOrder the snapshot taken when
     * the cell was made or last bumped, deleted holds copies of removed or reduced selections,
     * remoteIds every selection id that has been part of the cell, and remoteIdsFilter the ids it
     * shows, empty meaning all. The id also names the cell's file.
     */
    public class ManagedOrder extends MappableAdapter implements Comparable {

        protected long id = -1;
        protected final Vector<Selection> deleted = new Vector<Selection>();
        protected CustomerOrder origOrder = null;
        protected CustomerOrder order = null;
        /**
         * Backup manager over origOrder, replaced whenever setOrigOrder runs.
         */
        protected OrderBackupManager orderTablesBackupManager = null;
        /**
         * Set at construction and overwritten by read; getAverageTimePerOrder measures from it.
         */
        protected Date displayed = new Date();
        /**
         * Null until a bump succeeds; wasBumped() tests it.
         */
        protected Date wasBumped = null;
        protected final TreeSet<String> remoteIds = new TreeSet<String>();
        protected final TreeSet<String> remoteIdsFilter = new TreeSet<String>();

        /**
         * Takes the next id from the shared counter under the FILENAME monitor, which
         * KVDManager.read also takes when adjusting it.
         */
        public ManagedOrder() {
            synchronized (KVDManager.FILENAME) {
                id = KVDManager.seqNo++;
            }
        }

        /**
         * origOrder and order are two separate clones of the incoming order. Recording ids walks
         * the incoming order but removes held selections only from the current clone, unless the
         * display ignores hold.
         */
        public ManagedOrder(CustomerOrder order) {
            this();
            setOrigOrder(Manager.getOrderManager().cloneOrder(order));
            this.order = Manager.getOrderManager().cloneOrder(order);
            for (MainSelection selection : order.getActiveSelections()) {
                addSelectionWasPartOfOrder(selection, this.order);
            }
        }

        /**
         * Restores the fields under this cell's monitor. deleted copies are rebuilt with
         * customerOrder pointing at the restored current order, so order must be read before them.
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            synchronized (this) {
                id = factory.getLong(map, "id");
                // Keeps the shared counter above every restored id so later cells do not reuse it.
                if (id >= KVDManager.seqNo) {
                    KVDManager.seqNo = id + 1;
                }
                if (map.get("origOrder") != null) {
                    CustomerOrder o = new CustomerOrder(store, -1L);
                    o.read(factory, (Map) map.get("origOrder"));
                    setOrigOrder(o);
                }
                if (map.get("order") != null) {
                    order = new CustomerOrder(store, -1L);
                    order.read(factory, (Map) map.get("order"));
                }
                displayed = factory.getDate(map, "displayed");
                wasBumped = factory.getDate(map, "wasBumped");
                remoteIds.clear();
                if (map.get("remoteIds") != null) {
                    remoteIds.addAll((ArrayList<String>) map.get("remoteIds"));
                }
                remoteIdsFilter.clear();
                if (map.get("remoteIdsFilter") != null) {
                    remoteIdsFilter.addAll((ArrayList<String>) map.get("remoteIdsFilter"));
                }
                if (map.get("deleted") != null) {
                    ArrayList<Map> list = (ArrayList<Map>) map.get("deleted");
                    for (Map m : list) {
                        m.put("customerOrder", order);
                        deleted.add(factory.create(Selection.class, m));
                    }
                } else {
                    deleted.clear();
                }
            }
        }

        /**
         * Empty sets and an empty deleted list are left out; read treats a missing key as empty.
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);

            factory.put(map, "id", id);

            if (origOrder != null) {
                map.put("origOrder", origOrder.write(factory, forStorage));
            }

            if (order != null) {
                map.put("order", order.write(factory, forStorage));
            }

            factory.put(map, "displayed", displayed);
            factory.put(map, "wasBumped", wasBumped);

            if (!remoteIds.isEmpty()) {
                map.put("remoteIds", new ArrayList<String>(remoteIds));
            }

            if (!remoteIdsFilter.isEmpty()) {
                map.put("remoteIdsFilter", new ArrayList<String>(remoteIdsFilter));
            }

            if (!deleted.isEmpty()) {
                ArrayList<Map> list = new ArrayList<Map>();
                map.put("deleted", list);
                for (Selection sel : deleted) {
                    list.add(sel.write(factory, forStorage));
                }
            }
            return map;
        }

        public long getId() {
            return id;
        }

        public boolean hasStatus(Integer... status) {
            return hasStatus(true, Arrays.asList(status));
        }

        public boolean hasStatus(boolean ignoreHold, Integer... status) {
            return hasStatus(ignoreHold, Arrays.asList(status));
        }

        /**
         * True when every active main selection has one of the statuses, and for an order with
         * none. A main without a listed status fails the test unless ignoreHold is false and the
         * main is on hold, so ignoreHold true holds held mains to the same rule.
         */
        public boolean hasStatus(boolean ignoreHold, List<Integer> status) {
            boolean hasStatus = true;
            for (MainSelection main : order.getActiveSelections()) {
                if (!hasStatus(main, status) && (ignoreHold || !main.isHold())) {
                    hasStatus = false;
                    break;
                }
            }
            return hasStatus;
        }

        public boolean hasStatus(Selection selection, Integer... status) {
            return hasStatus(selection, Arrays.asList(status));
        }

        /**
         * && binds tighter than ||, so a selection passes outright when a non-empty filter leaves
         * it out, when it is not on this display, or when its status is listed. Example: filter C
         * and selection B passes whatever its status. A passing main then needs every active side
         * to pass, and a combo every active child.
         */
        public boolean hasStatus(Selection selection, List<Integer> status) {
            boolean hasStatus = !remoteIdsFilter.isEmpty() && !remoteIdsFilter.contains(selection.getRemoteId())
                    || !getKitchenDisplay().belongsToAnnouncer(store, selection, false)
                    || status.contains(selection.getAnnouncerStatus(store, getKitchenDisplay()));

            if (hasStatus && selection instanceof MainSelection) {
                for (Side side : ((MainSelection) selection).getActiveSides()) {
                    if (!hasStatus(side.getSelection(), status)) {
                        hasStatus = false;
                        break;
                    }
                }
            }

            if (hasStatus && selection instanceof ComboSelection) {
                for (MainSelection main : ((ComboSelection) selection).getActiveSelections()) {
                    if (!hasStatus(main, status)) {
                        hasStatus = false;
                        break;
                    }
                }
            }

            return hasStatus;
        }

        public Date getDisplayed() {
            return displayed;
        }

        public boolean containsSelectionDeleted(String remoteId) {
            boolean found = false;
            for (Enumeration e = deleted.elements(); e.hasMoreElements();) {
                if (((Selection) e.nextElement()).getRemoteId().equals(remoteId)) {
                    found = true;
                    break;
                }
            }
            return found;
        }

        public boolean containsSelectionOriginally(String remoteId) {
            return origOrder.contains(remoteId);
        }

        public boolean containsSelectionCurrently(String remoteId) {
            return order.contains(remoteId);
        }

        /**
         * Looks in the current order, then the original snapshot, then the deleted copies.
         */
        public boolean containsSelection(String remoteId) {
            boolean found = containsSelectionCurrently(remoteId);
            if (!found) {
                found = containsSelectionOriginally(remoteId);
            }
            if (!found) {
                found = containsSelectionDeleted(remoteId);
            }
            return found;
        }

        public Selection getSelectionDeleted(String remoteId) {
            Selection sel = null;
            for (Enumeration e = deleted.elements(); e.hasMoreElements();) {
                Selection s = (Selection) e.nextElement();
                if (s.getRemoteId().equals(remoteId)) {
                    sel = s;
                    break;
                }
            }
            return sel;
        }

        public Selection getSelectionOriginally(String remoteId) {
            return origOrder.getSelection(remoteId);
        }

        public Selection getSelectionCurrently(String remoteId) {
            return order.getSelection(remoteId);
        }

        /**
         * Same fallback order as containsSelection; null when none has it.
         */
        public Selection getSelection(String remoteId) {
            Selection sel = getSelectionCurrently(remoteId);
            if (sel == null) {
                sel = getSelectionOriginally(remoteId);
            }
            if (sel == null) {
                sel = getSelectionDeleted(remoteId);
            }
            return sel;
        }

        /**
         * Replaces the current clone with a clone of the new order. The backup manager over the
         * old clone reports what the new clone lacks; each incoming selection has its ids recorded
         * and held items dropped from the clone, and quantity-only cuts become deleted copies. The
         * old clone is released only after the comparison, and the backup manager is released in
         * finally.
         */
        public void change(CustomerOrder order) {
            synchronized (lock) {
                CustomerOrder clone = Manager.getOrderManager().cloneOrder(order);
                OrderBackupManager orderBackupManager = new OrderBackupManager();
                try {
                    orderBackupManager.setOrder(this.order);
                    // Taken before the walk below removes held selections from the clone.
                    Vector currentDeleted = orderBackupManager.getDeletedSelectionsVector(clone);
                    for (MainSelection selection : order.getSelections()) {
                        addSelectionWasPartOfOrder(selection, clone);
                        checkDeleted(selection, orderBackupManager);
                    }
                    Enumeration d = currentDeleted.elements();
                    while (d.hasMoreElements()) {
                        Selection selection = (Selection) d.nextElement();
                        Selection sel = orderBackupManager.getBackupOrderSelection(selection);
                        // A selection whose parent is also deleted is skipped, so a deleted main
                        // gives one copy rather than one for it and more for each of its deleted
                        // children.
                        if (sel != null && (!(selection.getParent() instanceof Selection) || !currentDeleted.contains(selection.getParent()))) {
                            addDeleted(sel);
                        }
                    }

                    if (this.order != null) {
                        this.order.release();
                    }

                    this.order = clone;
                } finally {
                    orderBackupManager.release();
                }
            }
        }

        /**
         * Finds the clone's copy by remote id and detaches it from whatever holds it, judged by
         * the source selection's parent: top-level mains leave the order, combo children their
         * combo, sides their main. Nothing happens when the clone lacks it.
         */
        private void removeSelection(CustomerOrder clone, Selection selection) {
            if (selection.getParent() instanceof CustomerOrder) {
                MainSelection main = (MainSelection) clone.getSelection(selection.getRemoteId());
                if (main != null) {
                    clone.remove(main);
                }
            } else if (selection.getParent() instanceof ComboSelection) {
                com.selnoto.touchscreen.MainSelection main = (com.selnoto.touchscreen.MainSelection) clone.getSelection(selection.getRemoteId(), true);
                if (main != null) {
                    ((ComboSelection) main.getParent()).remove(main);
                }
            } else if (selection.getParent() instanceof com.selnoto.touchscreen.MainSelection) {
                SideSelection side = (SideSelection) clone.getSelection(selection.getRemoteId(), true);
                if (side != null) {
                    ((com.selnoto.touchscreen.MainSelection) side.getParent()).remove(side);
                }

            }
        }

        /**
         * A selection is recorded when it is not held or the display ignores hold; otherwise it is
         * removed from the clone. Recursion covers active combo children and every side of a main,
         * inactive ones included.
         */
        private void addSelectionWasPartOfOrder(Selection selection, CustomerOrder clone) {

            if (!selection.isHold() || getKitchenDisplay().isIgnoreHold()) {
                remoteIds.add(selection.getRemoteId());
            } else {
                removeSelection(clone, selection);
            }

            if (selection instanceof ComboSelection) {
                for (MainSelection main : ((ComboSelection) selection).getActiveSelections()) {
                    addSelectionWasPartOfOrder(main, clone);
                }
            } else if (selection instanceof MainSelection) {
                for (Side side : ((MainSelection) selection).getSides()) {
                    addSelectionWasPartOfOrder(side.getSelection(), clone);
                }
            }
        }

        public boolean wasPartOfOrder(String remoteId) {
            return remoteIds.contains(remoteId);
        }

        public boolean removeWasPartOfOrder(String remoteId) {
            return remoteIds.remove(remoteId);
        }

        /**
         * Records a deleted copy for a quantity cut only. The selection must be on this display,
         * have a backup counterpart, differ in absolute quantity and otherwise be equivalent under
         * the isEquivalent flags. Example: 3 down to 1 adds a copy with quantity 2; a rise records
         * nothing. Children are checked only when the selection itself recorded nothing.
         */
        protected boolean checkDeleted(Selection selection, OrderBackupManager orderBackupManager) {
            boolean result;
            synchronized (lock) {
                boolean deleted = false;
                if (kitchenDisplay.belongsToAnnouncer(store, selection)) {
                    Selection origSelection = orderBackupManager.getBackupOrderSelection(selection);
                    boolean quantityChangeOnly = origSelection != null
                            && selection.getAbsoluteQuantity() != origSelection.getAbsoluteQuantity()
                            && selection.isEquivalent(origSelection, false, false, false, false, false, false, true, true, false);
                    if (quantityChangeOnly) {
                        int quantity = selection.getAbsoluteQuantity() - origSelection.getAbsoluteQuantity();
                        if (quantity < 0) {
                            Selection deletedSel = addDeleted(selection);
                            deletedSel.setQuantity(-quantity);
                            deleted = true;
                        }
                    }
                }
                if (!deleted) {
                    if (selection instanceof MainSelection) {
                        for (Side side : ((MainSelection) selection).getActiveSides()) {
                            checkDeleted(side.getSelection(), orderBackupManager);
                        }
                    }
                    if (selection instanceof ComboSelection) {
                        for (MainSelection m : ((ComboSelection) selection).getActiveSelections()) {
                            checkDeleted(m, orderBackupManager);
                        }
                    }
                }
                result = deleted;
            }
            return result;
        }

        /**
         * Mains are cloned into the current order through the order manager, and sides are copied
         * into a new SideSelection with the same remote id. The copy's group id is cleared and its
         * quantity set to the source's absolute quantity, which checkDeleted then overrides with
         * the size of the cut.
         */
        protected Selection addDeleted(Selection sel) {
            Selection selection;
            synchronized (lock) {
                Selection newSelection = null;
                if (sel instanceof MainSelection) {
                    newSelection = Manager.getOrderManager().cloneSelection(order, (MainSelection) sel, true);
                } else if (sel instanceof SideSelection) {
                    newSelection = new SideSelection(order);
                    newSelection.copySelectionProperties(sel);
                    newSelection.setRemoteId(sel.getRemoteId());
                }
                newSelection.setSelectionGroupRemoteId(null);
                newSelection.setQuantity(sel.getAbsoluteQuantity());
                deleted.addElement(newSelection);
                selection = newSelection;
            }
            return selection;
        }

        /**
         * Tells whether an order reaching a bumped cell has changes for this display. Terminal and
         * quick-sale flag are copied from the cell's order first so they cannot count as
         * differences. An order-level comparison runs first; only if it finds nothing are the
         * display's selections checked one by one. The backup manager is released in finally.
         */
        public boolean isBumpedOrderUpdated(CustomerOrder o) {
            boolean result;
            synchronized (lock) {
                OrderBackupManager orderBackupManager = new OrderBackupManager();
                boolean isUpdated;
                try {
                    o.setTerminal(order.getTerminal());
                    o.setQuickSale(order.isQuickSale());

                    orderBackupManager.setOrder(order);

                    // All flags are false for this order-level comparison; the per-selection check
                    // below passes its own set.
                    isUpdated = orderBackupManager.isUpdated(o, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);

                    if (!isUpdated) {
                        for (MainSelection selection : o.getSelections()) {
                            if (kitchenDisplay.belongsToAnnouncer(store, selection)
                                    && orderBackupManager.isUpdated(selection, false, false, false, true, false, false, false, false, true)) {

                                // A selection new to this cell's order counts only if no other
                                // cell already shows it. One with a reference number, a multiplier
                                // other than DEFAULT_MULTIPLIER and no cell at all is a split item
                                // when that reference names a main selection deleted from the
                                // order. A split item is not an update. The scan stops at the first selection of
                                // this kind either way.
                                if (orderBackupManager.getBackupOrderSelection(selection) == null) {
                                    Vector mos = getManagedOrBumpedOrders(selection.getRemoteId());
                                    if (mos.isEmpty() || (mos.size() == 1 && mos.firstElement() == this)) {
                                        if (selection.getMultiplier() != Selection.DEFAULT_MULTIPLIER && selection.getReferenceNumber() != null && selection.getReferenceNumber().length() > 0 && mos.isEmpty()) {
                                            boolean isSplitItem = false;
                                            Vector<MainSelection> deleted = orderBackupManager.getDeletedMainSelectionsVector(o);
                                            for (MainSelection m : deleted) {
                                                if (m.getRemoteId().equals(selection.getReferenceNumber())) {
                                                    isSplitItem = true;
                                                    break;
                                                }
                                            }
                                            if (!isSplitItem) {
                                                isUpdated = true;
                                            }
                                            break;
                                        } else {
                                            isUpdated = true;
                                            break;
                                        }
                                    }
                                } else {
                                    // A selection already in the cell's order that changed counts
                                    // as an update.
                                    isUpdated = true;
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    orderBackupManager.release();
                }
                Log.p("isBumpedOrderUpdated: " + isUpdated + " (Order: " + o.getName() + ", ID: " + o.getId() + ")");
                result = isUpdated;
            }
            return result;
        }

        /**
         * Releases and removes the first deleted copy with this id; other copies with the same id
         * stay.
         */
        public void removeDeleted(String selectionRemoteId) {
            synchronized (lock) {
                Selection remove = null;
                for (Selection sel : deleted) {
                    if (selectionRemoteId.equals(sel.getRemoteId())) {
                        remove = sel;
                        break;
                    }
                }
                if (remove != null) {
                    deleted.remove(remove);
                    remove.release();
                }
            }
        }

        public void releaseDeleted() {
            synchronized (lock) {
                for (Enumeration e = deleted.elements(); e.hasMoreElements();) {
                    ((Selection) e.nextElement()).release();
                }
                deleted.clear();
            }
        }

        /**
         * Frees the deleted copies, the snapshot with its backup manager, and the current clone;
         * getOrder then returns null.
         */
        public void release() {
            synchronized (lock) {
                releaseDeleted();
                setOrigOrder(null);
                if (order != null) {
                    order.release();
                }
                order = null;
            }
        }

        /**
         * Releases the old snapshot and its backup manager before installing the new one with a
         * fresh backup manager; null only clears them.
         */
        private void setOrigOrder(CustomerOrder o) {
            if (origOrder != null) {
                origOrder.release();
                origOrder = null;
            }

            if (orderTablesBackupManager != null) {
                orderTablesBackupManager.release();
                orderTablesBackupManager = null;
            }

            if (o != null) {
                origOrder = o;
                orderTablesBackupManager = new OrderBackupManager();
                orderTablesBackupManager.setOrder(origOrder);
            }
        }

        public CustomerOrder getOrigOrder() {
            return origOrder;
        }

        /**
         * Detaches the selection from the snapshot through its parent, releases it, and points the
         * backup manager at the snapshot again so later comparisons see the change.
         */
        public void removeFromOrigOrder(String selectionRemoteId) {
            if (origOrder != null) {
                Selection sel = origOrder.getSelection(selectionRemoteId, true);
                if (sel.getParent() instanceof CustomerOrder) {
                    origOrder.remove((MainSelection) sel);
                } else if (sel.getParent() instanceof MainSelection) {
                    ((MainSelection) sel.getParent()).remove(sel);
                } else if (sel.getParent() instanceof com.selnoto.ComboSelection) {
                    ((com.selnoto.ComboSelection) sel.getParent()).remove(sel);
                }
                sel.release();
            }

            if (orderTablesBackupManager != null) {
                orderTablesBackupManager.setOrder(origOrder);
            }
        }

        public CustomerOrder getOrder() {
            return order;
        }

        public OrderBackupManager getOrderBackupManager() {
            return orderTablesBackupManager;
        }

        public TreeSet<String> getRemoteIdsFilter() {
            return remoteIdsFilter;
        }

        public Vector<Selection> getDeleted() {
            return deleted;
        }

        public boolean wasBumped() {
            return wasBumped != null;
        }

        /**
         * True only while the cell sits in the bumped list and every item, held ones included, is
         * BUMPED.
         */
        public boolean isBumped() {
            return KVDManager.this.isBumped(this) && hasStatus(AnnouncerStatus.BUMPED);
        }

        /**
         * With checkPrintOnBump and TS_KVD_PRINT_ON_BUMP on, a changes-only ticket goes to a
         * printer built from the display's name, areas, order areas, recipes and order types.
         * Afterwards the deleted copies are dropped and the snapshot reset to a clone of the
         * current order, so the next comparison starts from this bump. wasBumped is set only when
         * the manager moved the cell to the bumped list.
         */
        public boolean bump(boolean checkPrintOnBump) {
            boolean bumped = false;

            synchronized (lock) {
                if (checkPrintOnBump && Configuration.getBooleanParam("TS_KVD_PRINT_ON_BUMP")) {
                    Vector<Announcer> announcers = new Vector<Announcer>();
                    OrderBackupManager orderBackupManager = orderTablesBackupManager;
                    boolean releaseBackup = false;
                    Printer printer = new Printer(-1L);
                    printer.setName(kitchenDisplay.getName());
                    printer.setChangesOnly(true);
                    for (com.selnoto.Area area : kitchenDisplay.getAreas()) {
                        printer.add(area);
                    }
                    for (com.selnoto.Area area : kitchenDisplay.getOrderAreas()) {
                        printer.addOrderArea(area);
                    }
                    for (com.selnoto.Recipe recipe : kitchenDisplay.getRecipes()) {
                        printer.add(recipe);
                    }
                    for (Integer type : kitchenDisplay.getOrderTypes()) {
                        printer.addOrderType(type);
                    }
                    // When the backup over the snapshot reports no update for the current order,
                    // the print compares against a backup of a new empty order instead, released
                    // after printing.
                    if (!orderTablesBackupManager.isUpdated(order, true, false, false, false, false)) {
                        CustomerOrder o = Manager.getOrderManager().newOrder();
                        orderBackupManager = new OrderBackupManager();
                        orderBackupManager.setOrder(o);
                        o.release();
                        releaseBackup = true;
                    }
                    announcers.add(printer);

                    Manager.runPrinterManager(order, terminal, orderBackupManager, announcers, false, false, true);
                    if (releaseBackup) {
                        orderBackupManager.release();
                    }
                }

                releaseDeleted();
                setOrigOrder(null);
                if (order != null) {
                    setOrigOrder(Manager.getOrderManager().cloneOrder(order));
                }

                if (KVDManager.this.bump(this)) {
                    wasBumped = new Date();
                    bumped = true;
                }
            }

            return bumped;
        }

        /**
         * Marks main selections fully READY as BUMPED. The overload used marks only the main
         * itself, not sides or combo children, and fires no store event. Returns true only if the
         * cell then moved.
         */
        public boolean bumpReadyItemsOnly() {
            boolean result;
            synchronized (lock) {
                boolean moved = false;
                boolean bumped = false;
                for (MainSelection main : order.getActiveSelections()) {
                    if (hasStatus(main, AnnouncerStatus.READY)) {
                        KVDManager.this.markStatus(kitchenDisplay, main, AnnouncerStatus.BUMPED);
                        bumped = true;
                    }
                }
                // A move is tried only when something was marked and TS_KVD_MOVE_ORDER_WHEN_READY
                // is on.
                if (bumped && Configuration.getBooleanParam("TS_KVD_MOVE_ORDER_WHEN_READY") && moveBehindReadyManagedOrder(this)) {
                    moved = true;
                }
                result = moved;
            }
            return result;
        }

        /**
         * Orders cells by their current orders under lock; an argument that is not a ManagedOrder
         * throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            synchronized (lock) {
                return getOrder().compareTo(((ManagedOrder) o).getOrder());
            }
        }

    }

    class NameChange {

        String oldName;
        String newName;

        NameChange(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }
    }

    /**
     * Receives a KVDChangeEvent, possibly with a null cell, or a KVDAnnouncerStatusChangeEvent
     * when selection bumping is on.
     */
    public interface KVDChangeListener {

        public void fireChange(EventObject event);
    }

    /**
     * Snapshot of the selections on the active cells, plus an optional extra cell, with a remote
     * id index over them and their children and the statuses listed for display. Building it
     * brings the kitchen display's statuses in line with current quantities.
     */
    public class KVDAnnouncerStatus {

        /**
         * Main selections of the extra cell and of every active cell, duplicates kept.
         */
        protected final Vector<Selection> selections = new Vector<Selection>();
        /**
         * Every live selection id, including sides and combo children, plus each deleted copy that
         * was processed, mapped to its selection.
         */
        protected final TreeMap<String, Selection> selectionsByRemoteId = new TreeMap<String, Selection>();
        /**
         * Sorted by AnnouncerStatusComparator, so RECALLED statuses come first.
         */
        protected final TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>(new AnnouncerStatusComparator());

        /**
         * Every status created or changed while populating reaches the store manager in one event,
         * and only when there is at least one.
         */
        private KVDAnnouncerStatus(ManagedOrder mo, boolean ignoreHold) {
            TreeSet<AnnouncerStatus> announcerStatus = populateAnnouncerStatus(mo, ignoreHold);
            if (!announcerStatus.isEmpty()) {
                Manager.getStoreManager().fireEvent(announcerStatus);
            }
        }

        /**
         * Combos are never listed, only their parts; returns false for a combo or a status already
         * present.
         */
        public boolean addStatus(Selection selection, AnnouncerStatus as) {
            return selection instanceof ComboSelection ? false : statuses.add(as);
        }

        /**
         * Indexes the selection and, recursively, active combo children and every side, so the
         * deleted pass can tell which ids are still live.
         */
        private void addSelection(Selection selection) {
            selectionsByRemoteId.put(selection.getRemoteId(), selection);
            if (selection instanceof ComboSelection) {
                for (MainSelection main : ((ComboSelection) selection).getActiveSelections()) {
                    addSelection(main);
                }
            } else if (selection instanceof MainSelection) {
                for (Side side : ((MainSelection) selection).getSides()) {
                    addSelection(side.getSelection());
                }
            }
        }

        private TreeSet<AnnouncerStatus> populateAnnouncerStatus(ManagedOrder mo, boolean ignoreHold) {

            TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<AnnouncerStatus>();

            Vector<Selection> deleted = new Vector<Selection>();

            // The extra cell comes first; if it is also active its selections are added twice, and
            // the index keeps one entry per id.
            if (mo != null) {
                for (MainSelection selection : mo.getOrder().getActiveSelections()) {
                    selections.add(selection);
                }
                deleted.addAll(mo.deleted);
            }
            synchronized (lock) {
                for (ManagedOrder managedOrder : managedOrdersVector) {
                    for (MainSelection selection : managedOrder.getOrder().getActiveSelections()) {
                        selections.add(selection);
                    }
                    deleted.addAll(managedOrder.deleted);
                }
            }

            // Indexing all live selections before the deleted pass keeps a deleted copy from
            // voiding an id still live in some cell.
            for (Selection selection : selections) {
                addSelection(selection);
            }

            announcerStatus.addAll(populateAnnouncerStatus(selections, ignoreHold, false));

            if (deleted != null && deleted.size() > 0) {
                // A deleted combo is handled child by child. A deleted copy that qualifies is
                // indexed as it is processed, so a later copy with the same id is skipped.
                for (Selection selection : deleted) {
                    if (selection instanceof ComboSelection) {
                        for (MainSelection main : ((ComboSelection) selection).getActiveSelections()) {
                            if (!selectionsByRemoteId.containsKey(main.getRemoteId())) {
                                announcerStatus.addAll(populateAnnouncerStatus(main, ignoreHold, true));
                            }
                        }
                    } else if (!selectionsByRemoteId.containsKey(selection.getRemoteId())) {
                        announcerStatus.addAll(populateAnnouncerStatus(selection, ignoreHold, true));
                    }
                }
            }

            return announcerStatus;
        }

        private TreeSet<AnnouncerStatus> populateAnnouncerStatus(Iterable<? extends Selection> selections, boolean ignoreHold, boolean deleted) {
            TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<AnnouncerStatus>();
            for (Selection selection : selections) {
                announcerStatus.addAll(populateAnnouncerStatus(selection, ignoreHold, deleted));
            }
            return announcerStatus;
        }

        /**
         * Works only on a selection that belongs to this display and is not held, unless holds are
         * ignored. Each level's latest status is compared with the live quantity and then voided,
         * extended or listed. Sides and combo children are reached below even when the selection
         * itself is skipped.
         */
        private TreeSet<AnnouncerStatus> populateAnnouncerStatus(Selection selection, boolean ignoreHold, boolean deleted) {
            TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<AnnouncerStatus>();
            if ((getKitchenDisplay().belongsToAnnouncer(store, selection, false)
                    || ((selection instanceof ComboSelection && getKitchenDisplay().belongsToAnnouncer(store, selection))))
                    && (ignoreHold || !selection.isHold())) {

                boolean isSplitItem = selection.isSplitItem(store);

                selectionsByRemoteId.put(selection.getRemoteId(), selection);

                // A deleted copy counts as quantity 0, so every live level of it is voided.
                int currentQuantity = deleted ? 0 : selection.getAbsoluteQuantity();
                int totalQuantityMinusVoided = 0;

                // A selection with no level-0 status is new to this display. Split items inherit
                // copies of the statuses they reference. Other live selections start ANNOUNCED
                // on level 0 with their full quantity, and deleted ones get nothing.
                if (getKitchenDisplay().getAnnouncerStatus(selection, 0) == null) {
                    int status = AnnouncerStatus.ANNOUNCED;

                    if (isSplitItem) {
                        TreeSet<AnnouncerStatus> copiedReferencedStatus = selection.copyReferencedAnnouncerStatus(store, getKitchenDisplay());
                        for (AnnouncerStatus as : copiedReferencedStatus) {
                            getKitchenDisplay().add(as, false, true);
                        }
                        announcerStatus.addAll(copiedReferencedStatus);
                    } else if (!deleted) {
                        AnnouncerStatus as = new AnnouncerStatus(store.getBatchId(), getKitchenDisplay(), selection.getRemoteId(), status, 0, currentQuantity, 0);
                        getKitchenDisplay().add(as, false, true);
                        announcerStatus.add(as);
                    }
                }

                // Sums quantity minus voided over the latest statuses the display returns, after
                // any new level-0 status was added above.
                for (AnnouncerStatus as : getKitchenDisplay().getLatestAnnouncerStatus(selection)) {
                    totalQuantityMinusVoided += as.getQuantity() - as.getVoided();
                }

                // Levels run from highest to lowest, so a cut voids the newest levels first.
                for (Integer level : getKitchenDisplay().getAnnouncerStatusLevels(selection).descendingSet()) {
                    AnnouncerStatus as = getKitchenDisplay().getLatestAnnouncerStatus(selection, level);

                    // A deleted selection voids each level's whole quantity. BUMPED levels
                    // are still voided but kept out of the statuses.
                    if (deleted && as.getQuantity() != as.getVoided()) {
                        AnnouncerStatus newStatus = new AnnouncerStatus(as.getBatchId(), as.getAnnouncer(), as.getSelectionRemoteId(), as.getStatus(), as.getLevel(), as.getQuantity(), as.getQuantity(), new Date(as.getOrigLocalCreated()));
                        getKitchenDisplay().add(newStatus, false, true);
                        announcerStatus.add(newStatus);
                        if (as.getStatus() != AnnouncerStatus.BUMPED) {
                            addStatus(selection, newStatus);
                        }
                    } else {
                        // Quantity fell, so levels are voided from the top until the sum matches.
                        // Example: levels 0 and 1 with 2 each and current 1: level 1 voids 2,
                        // capped at its remaining 2, then level 0 voids 1.
                        if (currentQuantity < totalQuantityMinusVoided) {
                            if (!deleted) {
                                if (as.getQuantity() > as.getVoided()) {
                                    int remaining = as.getQuantity() - as.getVoided();
                                    int toBeVoided = totalQuantityMinusVoided - currentQuantity;
                                    if (toBeVoided > remaining) {
                                        toBeVoided = remaining;
                                    }
                                    AnnouncerStatus newStatus = new AnnouncerStatus(as.getBatchId(), as.getAnnouncer(), as.getSelectionRemoteId(), as.getStatus(), as.getLevel(), as.getQuantity(), as.getVoided() + toBeVoided, new Date(as.getOrigLocalCreated()));
                                    totalQuantityMinusVoided -= toBeVoided;
                                    getKitchenDisplay().add(newStatus, false, true);
                                    announcerStatus.add(newStatus);
                                    addStatus(selection, newStatus);
                                } else {
                                    addStatus(selection, as);
                                }
                            }
                        } else if (currentQuantity > totalQuantityMinusVoided) {
                            // Quantity grew, so the difference opens a new ANNOUNCED level above
                            // the current maximum. Example: total 2, order now 5, new level with
                            // quantity 3. Raising the total to the current quantity sends the
                            // remaining levels to the plain branch.
                            AnnouncerStatus newStatus = new AnnouncerStatus(as.getBatchId(), as.getAnnouncer(), as.getSelectionRemoteId(), AnnouncerStatus.ANNOUNCED, getKitchenDisplay().getAnnouncerStatusMaxLevel(as.getSelectionRemoteId()) + 1, currentQuantity - totalQuantityMinusVoided, 0);
                            totalQuantityMinusVoided = currentQuantity;
                            getKitchenDisplay().add(newStatus, false, true);
                            announcerStatus.add(newStatus);
                            addStatus(selection, newStatus);
                        } else {
                            // Quantity matches, so the level is listed as is unless it is at
                            // BUMPED.
                            if (as.getStatus() != AnnouncerStatus.BUMPED) {
                                addStatus(selection, as);
                            }
                        }
                    }
                }
            }
            // Sides are visited whether or not the main qualified, and include inactive ones.
            if (selection instanceof MainSelection) {
                MainSelection main = (MainSelection) selection;
                for (MainSelection.Side side : main.getSides()) {
                    announcerStatus.addAll(populateAnnouncerStatus(side.getSelection(), ignoreHold, deleted));
                }
            }
            if (selection instanceof ComboSelection) {
                announcerStatus.addAll(populateAnnouncerStatus(((ComboSelection) selection).getActiveSelections(), ignoreHold, deleted));
            }

            return announcerStatus;

        }

        public Selection getSelection(String selectionRemoteId) {
            return selectionsByRemoteId.get(selectionRemoteId);
        }

        public TreeSet<AnnouncerStatus> getStatuses() {
            return statuses;
        }

    }

    /**
     * Statuses equal by equals compare 0. Otherwise RECALLED sorts before everything and PREPARING
     * sorts before ANNOUNCED. Any other pair orders by announcer; within one announcer it orders by
     * original creation time, selection remote id, level, status, quantity, voided and creation
     * time, then by batch id.
     */
    protected static class AnnouncerStatusComparator implements Comparator<AnnouncerStatus> {

        @Override
        public int compare(AnnouncerStatus as1, AnnouncerStatus as2) {
            int result = 0;
            if (!as1.equals(as2)) {
                if (as1.getStatus() == AnnouncerStatus.RECALLED && as2.getStatus() != AnnouncerStatus.RECALLED) {
                    result = -1;
                } else if (as1.getStatus() != AnnouncerStatus.RECALLED && as2.getStatus() == AnnouncerStatus.RECALLED) {
                    result = 1;
                } else if (as1.getStatus() == AnnouncerStatus.PREPARING && as2.getStatus() == AnnouncerStatus.ANNOUNCED) {
                    result = -1;
                } else if (as1.getStatus() == AnnouncerStatus.ANNOUNCED && as2.getStatus() == AnnouncerStatus.PREPARING) {
                    result = 1;
                } else {
                    // Distinct announcers order by their own compareTo before any other field is
                    // looked at.
                    if (as1.getAnnouncer().equals(as2.getAnnouncer())) {
                        result = new Long(as1.getOrigLocalCreated()).compareTo(as2.getOrigLocalCreated());
                        if (result == 0) {
                            result = as1.getSelectionRemoteId().compareTo(as2.getSelectionRemoteId());
                            if (result == 0) {
                                result = new Integer(as1.getLevel()).compareTo(as2.getLevel());
                                if(result == 0) {
                                    result = new Integer(as1.getStatus()).compareTo(as2.getStatus());
                                    if(result == 0) {
                                        result = new Integer(as1.getQuantity()).compareTo(as2.getQuantity());
                                        if(result == 0) {
                                            result = new Integer(as1.getVoided()).compareTo(as2.getVoided());
                                            if(result == 0) {
                                                result = new Long(as1.getLocalCreated()).compareTo(as2.getLocalCreated());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        result = as1.getAnnouncer().compareTo(as2.getAnnouncer());
                    }
                    if(result == 0) {
                        result = new Long(as1.getBatchId()).compareTo(as2.getBatchId());
                        if(result == 0) {
                            result = new Integer(as2.hashCode()).compareTo(as2.hashCode());
                        }
                    }
                }
                // A TreeSet using this comparator keeps only one of two unequal statuses whose
                // other fields and hash codes all tie.
                if(result == 0) {
                    result = new Integer(as1.hashCode()).compareTo(as2.hashCode());
                }
            }
            return result;
        }
    }

    /**
     * Formats milliseconds as minutes and seconds, two digits each, with hours and a colon in
     * front only from one hour up. Leftover milliseconds are dropped. Example: 3725000 gives
     * 1:02:05 and 65000 gives 01:05. Zero or negative gives 0:00.
     */
    public static String getElapsedText(long elapsed) {
        String text;
        if (elapsed > 0) {
            long remainder = elapsed % 3600000;
            long hours = (elapsed - remainder) / 3600000;
            elapsed = remainder;
            remainder = elapsed % 60000;
            long minutes = (elapsed - remainder) / 60000;
            elapsed = remainder;
            remainder = elapsed % 1000;
            long seconds = (elapsed - remainder) / 1000;
            text = (hours > 0 ? hours + ":" : "")
                    + (minutes < 10 ? "0" : "") + minutes + ":"
                    + (seconds < 10 ? "0" : "") + seconds;
        } else {
            text = "0:00";
        }
        return text;
    }
    /**
     * Adds the kvd folder to the file name; nothing is written while the store is not loaded.
     */
    @Override
    public void saveManager(String filename) {
        if(store.isLoaded()) {
            super.saveManager(kvdPathPrefix + filename);
        }
    }

    /**
     * Restores cells from their files, skipping ids without a file. Bumped cells go through
     * addToBumped, so BUMPED is marked again on load.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        synchronized (lock) {
            if (map.get("managedOrders") != null) {
                for (String id : (ArrayList<String>) map.get("managedOrders")) {
                    // A placeholder cell, which takes an id from the counter before its file is
                    // restored into it.
                    ManagedOrder managedOrder = new ManagedOrder();
                    // Ids without a file are skipped.
                    if(Storage.exists(KVDManager.kvdPathPrefix + id + ".dat")) {
                        Storage.restoreObject(managedOrder, KVDManager.kvdPathPrefix + id + ".dat");
                        synchronized (KVDManager.FILENAME) {
                            if (Long.parseLong(id) > seqNo) {
                                seqNo = managedOrder.id;
                            }
                        }
                        // Restored cells go through add, so with TS_KVD_NEW_ITEMS_NEW_CELL on a
                        // cell with an empty filter is checked against the cells restored before
                        // it.
                        add(managedOrder, false);
                    }
                }
            } else {
                managedOrders.clear();
            }
            if (map.get("bumpedOrders") != null) {
                for (String id : (ArrayList<String>) map.get("bumpedOrders")) {
                    ManagedOrder managedOrder = new ManagedOrder();
                    if(Storage.exists(KVDManager.kvdPathPrefix + "bumped" + id + ".dat")) {
                        Storage.restoreObject(managedOrder, KVDManager.kvdPathPrefix + "bumped" + id + ".dat");
                        synchronized (KVDManager.FILENAME) {
                            if (Long.parseLong(id) > seqNo) {
                                seqNo = managedOrder.id;
                            }
                        }
                        addToBumped(managedOrder);
                    }
                }
            } else {
                bumpedOrders.clear();
            }

            batchId = factory.getLong(map, "batchId");
        }
    }

    /**
     * Lists the cell ids in display order as strings and writes each cell's file only when it does
     * not exist or its id is in forceWrite; a failed save is logged and the rest go on. Files of
     * ids no longer listed are then deleted and forceWrite cleared. Example: after a recall the
     * cell's active file is written and its bumped file deleted.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);

        synchronized (lock) {
            ArrayList<Long> ids = new ArrayList<Long>();
            ArrayList<Long> bumpedIds = new ArrayList<Long>();

            // An empty list writes no key, and read then clears the Hashtable.
            if (!managedOrdersVector.isEmpty()) {
                ArrayList<String> list = new ArrayList<String>();
                map.put("managedOrders", list);
                for (ManagedOrder managedOrder : managedOrdersVector) {
                    list.add(Long.toString(managedOrder.id));
                    ids.add(managedOrder.id);
                    if (!Storage.exists(KVDManager.kvdPathPrefix + managedOrder.id + ".dat") || forceWrite.contains(managedOrder.id)) {
                        try {
                            Storage.saveObject(managedOrder.write(factory, true), KVDManager.kvdPathPrefix + managedOrder.id + ".dat");
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }

            if (!bumpedOrdersVector.isEmpty()) {
                ArrayList<String> list = new ArrayList<String>();
                map.put("bumpedOrders", list);
                for (ManagedOrder managedOrder : bumpedOrdersVector) {
                    list.add(Long.toString(managedOrder.id));
                    bumpedIds.add(managedOrder.id);
                    if(!Storage.exists(KVDManager.kvdPathPrefix + "bumped" + managedOrder.id + ".dat") || forceWrite.contains(managedOrder.id)) {
                        try {
                            Storage.saveObject(managedOrder.write(factory, true), KVDManager.kvdPathPrefix + "bumped" + managedOrder.id + ".dat");
                        } catch(Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }

            cleanupFiles(ids, false);
            cleanupFiles(bumpedIds, true);

            factory.put(map, "batchId", batchId);
            forceWrite.clear();
        }
        return map;
    }

    /**
     * Deletes cell files in the kvd folder whose id is not in ids, leaving the manager file alone.
     * Bumped mode handles only files named bumped plus an id, the other mode only the rest. A name
     * that does not parse is logged and kept.
     */
    private void cleanupFiles(ArrayList<Long> ids, boolean bumped) {
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            String[] list = fileSystemStorage.listFiles(Storage.getPath(kvdPathPrefix));
            if(list != null) {
                for (String file : list) {
                    if (!file.equals(FILENAME)) {
                        try {
                            long id = -1;
                            String name = file;
                            // Drops the four-character extension, then parses after the six
                            // letters of bumped. Example: bumped12.dat gives 12. A file of the
                            // other kind keeps id -1 and is kept.
                            name = name.substring(0, name.length() - 4);
                            if (bumped && name.startsWith("bumped")) {
                                id = Long.parseLong(name.substring(6));
                            } else if (!bumped && !name.startsWith("bumped")) {
                                id = Long.parseLong(name);
                            }
                            if(id != -1 && !ids.contains(id)) {
                                Storage.deleteObject(kvdPathPrefix + file);
                            }
                        } catch(Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Reacts to order changes only, and a null remote id re-dispatches one event per known order.
     * The order is read under the order manager's read lock, released in finally. Future orders
     * and refund orders are ignored.
     */
    @Override
    public void fireChange(EventObject event) {
        boolean wasEmpty;
        boolean added;
        if (event instanceof OrderManager.OrderManagerChangeEvent) {
            // Taken before processing so a first active cell can trigger the beep.
            wasEmpty = managedOrdersVector.isEmpty();
            added = false;
            String remoteId = ((OrderManager.OrderManagerChangeEvent) event).getRemoteId();
            if (remoteId != null) {
                Manager.getOrderManager().getOrderSafe().lockReadLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    if (order != null && !order.isFutureOrder() && order.getType() != CustomerOrder.TYPE_REFUND) {
                        Vector<ManagedOrder> fireChange = new Vector<ManagedOrder>();
                        boolean fireNull = false;
                        boolean save = false;
                        // Every hold time of the order is queued, including passed ones, which the
                        // next doTask drains at once.
                        synchronized (refresh) {
                            TreeSet<Date> hold = order.getHold();
                            if (!hold.isEmpty()) {
                                for (Date d : hold) {
                                    TreeSet<String> remoteIds = refresh.get(d);
                                    if (remoteIds == null) {
                                        remoteIds = new TreeSet<String>();
                                        refresh.put(d, remoteIds);
                                    }
                                    remoteIds.add(order.getRemoteId());
                                }
                            }
                        }
                        synchronized (lock) {
                            boolean isIgnoreHold = getKitchenDisplay().isIgnoreHold();

                            // A copy of the order's active cells; null means it has none, so the
                            // bumped tables or a new cell decide.
                            Vector<ManagedOrder> mos = getManagedOrders(remoteId);
                            if (mos == null) {
                                if (bumpedOrders.containsKey(remoteId)) {
                                    mos = getBumpedOrders(remoteId);
                                    for (ManagedOrder managedOrder : mos) {
                                        boolean add = false;
                                        // A bumped cell is flagged for a write and takes the new
                                        // order contents before its statuses are rebuilt.
                                        forceWrite.add(managedOrder.id);
                                        managedOrder.change(order);

                                        // Built for its side effects: new selections get their
                                        // statuses, and the store hears of them, before hasStatus
                                        // reads them.
                                        KVDAnnouncerStatus kvdAnnouncerStatus = getKVDAnnouncerStatus(managedOrder, isIgnoreHold);
                                        if (belongsToKVD(order)) {
                                            // With TS_KVD_NEW_ITEMS_NEW_CELL, a further cell for
                                            // the new items is tried below.
                                            if (Configuration.getBooleanParam("TS_KVD_NEW_ITEMS_NEW_CELL")) {
                                                add = true;
                                            }
                                            // If every item is still BUMPED, bump again only
                                            // to reset the cell's snapshot; it stays bumped.
                                            // Otherwise new work brings it back to the active list
                                            // without marking it recalled, unless every item is
                                            // held and selection bumping is off.
                                            if (managedOrder.hasStatus(isIgnoreHold, AnnouncerStatus.BUMPED)) {
                                                managedOrder.bump(false);
                                            } else {
                                                if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING") || !getKitchenDisplay().isHoldAll(store, order)) {
                                                    add(managedOrder);
                                                    removeFromBumped(managedOrder, false);
                                                    added = true;
                                                }
                                            }
                                            save = true;
                                        } else {
                                            // The order no longer belongs to this display, so the
                                            // cell leaves the bumped list without being marked
                                            // recalled or released.
                                            removeFromBumped(managedOrder, false);

                                            fireChange.add(managedOrder);
                                            save = true;
                                        }
                                        if (add) {
                                            ManagedOrder mo = new ManagedOrder(order);
                                            // add gives the new cell a filter of items no other
                                            // cell shows; an accepted cell with a filter triggers
                                            // one null event.
                                            if (add(mo)) {
                                                added = true;
                                                if (mo.getRemoteIdsFilter().isEmpty()) {
                                                    fireChange.add(mo);
                                                } else {
                                                    fireNull = true;
                                                }
                                            } else {
                                                // A rejected cell is in no table, so it is released
                                                // here.
                                                mo.release();
                                            }
                                        }
                                    }
                                } else {
                                    if (belongsToKVD(order)) {
                                        // First sighting. Statuses are built before hasStatus, so
                                        // new selections already have their level-0 status. A cell
                                        // whose items are all BUMPED goes straight to bumped;
                                        // bump(false) there only refreshes its snapshot, since it
                                        // is already bumped. Here ignoring holds also lets a fully
                                        // held order in.
                                        ManagedOrder managedOrder = new ManagedOrder(order);
                                        KVDAnnouncerStatus kvdAnnouncerStatus = getKVDAnnouncerStatus(managedOrder, isIgnoreHold);
                                        mos = new Vector<ManagedOrder>();
                                        mos.add(managedOrder);

                                        if (managedOrder.hasStatus(isIgnoreHold, AnnouncerStatus.BUMPED)) {
                                            addToBumped(managedOrder);
                                            managedOrder.bump(false);
                                        } else {
                                            if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING") || isIgnoreHold || !getKitchenDisplay().isHoldAll(store, order)) {
                                                add(managedOrder);
                                                added = true;
                                            }
                                        }
                                        // The cell is flagged for a write and announced whether it
                                        // became active, bumped, or stayed out because every item
                                        // is held.
                                        forceWrite.add(managedOrder.id);
                                        fireChange.add(managedOrder);
                                        save = true;
                                    }
                                }
                            } else {
                                for (ManagedOrder managedOrder : mos) {
                                    boolean add = false;
                                    forceWrite.add(managedOrder.id);
                                    managedOrder.change(order);

                                    // Rebuilds statuses across all active cells rather than for
                                    // this cell alone.
                                    KVDAnnouncerStatus kvdAnnouncerStatus = getKVDAnnouncerStatus(isIgnoreHold);
                                    if (belongsToKVD(order)) {
                                        if (Configuration.getBooleanParam("TS_KVD_NEW_ITEMS_NEW_CELL")) {
                                            add = true;
                                        }
                                    } else {
                                        // A cell whose order stops belonging leaves the active
                                        // list, is neither bumped nor released, and is still
                                        // announced below.
                                        remove(managedOrder);
                                    }
                                    fireChange.add(managedOrder);
                                    save = true;

                                    if (add) {
                                        ManagedOrder mo = new ManagedOrder(order);
                                        if (add(mo)) {
                                            added = true;
                                            if (mo.getRemoteIdsFilter().isEmpty()) {
                                                fireChange.add(mo);
                                            } else {
                                                fireNull = true;
                                            }
                                        } else {
                                            mo.release();
                                        }
                                    }
                                }
                            }
                            // A null event replaces the per-cell ones when any split cell was
                            // added.
                            if (fireNull) {
                                fireChange((ManagedOrder) null);
                            } else if (fireChange != null && !fireChange.isEmpty()) {
                                fireChange(fireChange);
                            }
                        }
                        // The save is scheduled after lock is released.
                        if (save) {
                            saveManagerLater(KVDManager.FILENAME);
                        }
                    }
                } finally {
                    // Unlocked in finally, also when the order was skipped or processing threw.
                    Manager.getOrderManager().getOrderSafe().unlockReadLock(remoteId);
                }
            } else {
                // A null remote id re-runs this handler once per known order.
                for (Enumeration o = Manager.getOrderManager().getOrders(); o.hasMoreElements();) {
                    CustomerOrder order = (CustomerOrder) o.nextElement();
                    fireChange(new OrderManager.OrderManagerChangeEvent(order.getRemoteId(), false));
                }
            }
            // Beeps when the active list goes from empty to non-empty, or when a cell was added
            // and TS_KVD_BEEP_ON_NEW_ORDER is on.
            if (speaker.isSupported()
                    && ((wasEmpty && !managedOrdersVector.isEmpty()) || (added && Configuration.getBooleanParam("TS_KVD_BEEP_ON_NEW_ORDER")))) {
                speaker.beep();
            }
        }
    }

    /**
     * An order belongs when its type is supported, the announcer check passes, and its terminal's
     * area is unset, the display has no areas, or the display covers that area.
     */
    private boolean belongsToKVD(CustomerOrder order) {
        return kitchenDisplay.isOrderTypeSupported(order.getType())
                && kitchenDisplay.belongsToAnnouncer(store, order)
                && (order.getTerminal().getArea() == null || kitchenDisplay.getAreaCount() == 0 || kitchenDisplay.contains(order.getTerminal().getArea()));
    }

}
