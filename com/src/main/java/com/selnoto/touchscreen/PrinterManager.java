/*
 * Tracks which orders still owe kitchen output and prints the new, changed or removed items of an
 * order as kitchen tickets. Order-change events go through checkOnHoldOrders, which keeps the
 * shared onHoldOrders set current. doTask takes a snapshot of that set and handles each master
 * order in it: it may rewrite the order under a write lock, then calls Manager.runPrinterManager.
 * processOrder and processKitchenInstructions pass a new AnnouncerWorker to the inherited
 * processing. The worker opens a printer connection, falls back to backup printers and then the
 * local printer, writes header, body and footer, and records what it printed as AnnouncerStatus
 * entries.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.device.EpsonT88;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

public class PrinterManager 
    extends AnnouncerManager implements OrderManager.OrderManagerChangeListener {
    public static final String FILENAME = "printerManager.dat";
    public static final String PENDING_ORDERS_FILENAME = "printerManagerPendingOrders.dat";

    /**
     * Reason codes carried by the AnnouncerException that the item announce throws. PRINTED_LOCAL
     * means the ticket went to the local printer after the printer and its backups failed.
     * PRINTING_FAILED means the local print failed as well.
     */
    public static final int EXCEPTION_REASON_PRINTED_LOCAL = 0;
    public static final int EXCEPTION_REASON_PRINTING_FAILED = 1;
    
    /**
     * Remote ids of orders that still owe output to at least one announcer. Every read and write
     * happens inside synchronized(onHoldOrders). doTask loops over a copy, so checkOnHoldOrders
     * can change the set while that loop runs.
     */
    protected final TreeSet<String> onHoldOrders = new TreeSet<String>();
    
    public PrinterManager(
        Store store,
        Terminal terminal
    ) {
        super(
            store,
            terminal
        );
        
        // The superclass constructor runs first, so this assignment decides the inherited
        // bumpSupport value for every PrinterManager.
        bumpSupport = false;
    }
    
    @Override
    public void fireChange(EventObject event) {
        if(event instanceof OrderManager.OrderManagerChangeEvent) {
            String remoteId = ((OrderManager.OrderManagerChangeEvent)event).getRemoteId();
            if(remoteId != null) {
                checkOnHoldOrders(remoteId);
            } else {
                Enumeration o = Manager.getOrderManager().getOrders();
                while(o.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder)o.nextElement();
                    checkOnHoldOrders(order.getRemoteId());
                }
            }    
        }
    }  
    
    /**
     * Returns the new held state: true keeps or adds remoteId in onHoldOrders, and false removes
     * it. doTask treats a false result as the sign that the order has just stopped being held.
     */
    public boolean checkOnHoldOrders(String remoteId) {
        // An order already in the held set is checked with forceCheck. It therefore stays in the
        // set while any announcer still owes it output, even after containsHold() turns false. The
        // lookup runs outside the lock, as it takes the order's lock; the set is only read and
        // updated under the lock.
        boolean add;
        synchronized(onHoldOrders) {
            add = onHoldOrders.contains(remoteId);
        }
        // ignoreMaster is false here, so a non-master order always comes back false and is dropped
        // from the set.
        add = isHold(store, terminal, remoteId, false, add);
        synchronized(onHoldOrders) {
            if(add) {
                onHoldOrders.add(remoteId);
            } else {
                onHoldOrders.remove(remoteId);
            }
        }
        return add;
    }

    /**
     * Decides, under the order's read lock, whether any enabled printer or kitchen display still
     * owes output for the order. Refunds, petty-cash orders and future orders are never held. An
     * order without a hold is held only when forceCheck is set, and a non-master order only when
     * ignoreMaster is set. Printers are checked first, and kitchen displays only if no printer
     * matched. A kitchen display also needs a terminal that exists and is enabled. A missing order
     * yields false.
     */
    public static boolean isHold(
        Store store, 
        Terminal terminal, 
        String orderRemoteId,
        boolean ignoreMaster,
        boolean forceCheck
    ) {
        boolean isHold = false;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The read lock is taken before the lookup and released in finally, so an exception thrown
        // while checking announcers still unlocks it.
        orderSafe.lockReadLock(orderRemoteId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
            if(order != null && order.getType() != CustomerOrder.TYPE_REFUND && order.getType() != CustomerOrder.TYPE_PETTY_CASH &&
                    !order.isFutureOrder() && (forceCheck || order.containsHold()) && (ignoreMaster || order.isMaster())) {
                // COURSE_VIEW is read once per call and passed to each per-announcer check, where
                // it changes how fully announced selections are judged.
                boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                for(com.selnoto.Printer printer : store.getPrinters()) {
                    if(!printer.isDisabled() && isHold(store, terminal, printer, order, courseView)) {
                        isHold = true;
                        break;
                    }
                }
                if(!isHold) {
                    for(com.selnoto.KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
                        if(!kitchenDisplay.isDisabled() && kitchenDisplay.getTerminal(store) != null &&
                                !kitchenDisplay.getTerminal(store).isDisabled() && isHold(store, terminal, kitchenDisplay, order, courseView)) {
                            isHold = true;
                            break;
                        }
                    }
                }
            }
        } finally {
            orderSafe.unlockReadLock(orderRemoteId);
        }
        return isHold;
    }

    /**
     * Per-announcer check. The announcer must accept the order for this terminal and own it; then
     * each active main selection it owns is tested. A selection is pending when its absolute
     * quantity exceeds the quantity already recorded for this announcer, for example 3 ordered
     * against 2 announced. The first pending selection ends the scan with true.
     */
    private static boolean isHold(
        Store store,
        Terminal terminal,
        Announcer announcer,
        CustomerOrder order,
        boolean courseView
    ) {
        boolean isHold = false;

        // An announcer whose announce check rejects the order for this terminal can never hold it,
        // whatever its selections show.
        if(announcer.announce(terminal, order, true)) {
            if(announcer.belongsToAnnouncer(store, order)) {
                for(com.selnoto.MainSelection s : order.getActiveSelections()) {
                    if(announcer.belongsToAnnouncer(store, s)) {
                        if(s.getAbsoluteQuantity() > s.getAnnouncerQuantity(announcer)) {
                            isHold = true;
                            break;
                        } else if(courseView && announcer.isIgnoreHold()) {
                            TreeSet<AnnouncerStatus> announced = announcer.getAllAnnouncerStatus(s);                    
                            // && binds tighter than ||, so there are three alternatives: no hold
                            // and at most one recorded status; a hold and no status at all; or a
                            // hold where the newest status was created before the hold time after
                            // DateUtils.stripMillis.
                            if(((s.getHold() == null) && (announced.size() <= 1)) ||
                                    (s.getHold() != null) && announced.isEmpty() ||
                                    (s.getHold() != null) && !announced.isEmpty() && announced.last().getLocalCreated() < DateUtils.stripMillis(s.getHold().getTime())) {
                                isHold = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        return isHold;
    }

    /**
     * Does nothing when ANNOUNCER_DISABLE_TIMED_HOLD is true or the store is not loaded. Otherwise
     * it runs the inherited task and then revisits each held order. For each order it may
     * recompute holds from prep times, reruns the printer manager, and finally rechecks the hold.
     * It fires an order change once the order leaves the held set. An exception from one order is
     * logged and the loop moves on to the next.
     */
    @Override
    public void doTask() throws Exception {
        if(!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD")) && store.isLoaded()) {
            super.doTask();
            TreeSet<String> orders;
            synchronized(onHoldOrders) {
                // The copy is taken under the lock. The loop can then call checkOnHoldOrders,
                // which changes the set, without a ConcurrentModificationException and without
                // holding the set's monitor while printing.
                orders = new TreeSet<String>(onHoldOrders);
            }
            for(String remoteId : orders) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                orderSafe.lockReadLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                    // A non-master or missing order is not printed. It still reaches the recheck
                    // after the finally, which removes it from the set.
                    if(order != null && order.isMaster()) {
                        // A backup manager is made for each order and released in the inner
                        // finally, whether or not printing succeeds.
                        OrderBackupManager orderBackupManager = new OrderBackupManager();
                        try {
                            order = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId()); 
                            
                            orderBackupManager.setOrder(order);
                            // checkHoldBasedOnPrepTimes is called only when
                            // ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES is true. A true result leads
                            // to the order being written back under the write lock.
                            if(Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES")) &&
                                    order.checkHoldBasedOnPrepTimes(store, false)) {
                                // Moves from the read lock to the write lock by releasing the read
                                // lock first, so writeOrder runs under the write lock for this
                                // order.
                                orderSafe.unlockReadLock(remoteId);
                                orderSafe.lockWriteLock(remoteId);
                                try {
                                    CustomerOrder.writeOrder(
                                        store, 
                                        terminal, 
                                        (User)order.getServer(), 
                                        order,
                                        orderBackupManager,
                                        false,
                                        true,
                                        false
                                    ); 
                                } finally {
                                    // The read lock is taken again before the write lock is
                                    // released. The outer finally's unlockReadLock therefore still
                                    // has a read lock to release, even if writeOrder throws.
                                    orderSafe.lockReadLock(remoteId);
                                    orderSafe.unlockWriteLock(remoteId);
                                }
                            }
                            
                            // Runs after any write-back, so printing sees the order as it was just
                            // written.
                            Manager.runPrinterManager(order, terminal, orderBackupManager, null, false, true, false);
                            Log.p("Manager.runPrinterManager finished for order: " + order.getName() + 
                                    " (RemoteID: " + order.getRemoteId() + ")");
                        } finally {
                            orderBackupManager.release();
                        }
                    }
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    // Balances the read lock taken before the try. Thanks to the relock in the
                    // write-back branch, a read lock is held here again on the normal path.
                    orderSafe.unlockReadLock(remoteId);
                }
                // The hold is rechecked after printing. A false result means the order has just
                // been removed from onHoldOrders, and order-change listeners are told.
                if(!checkOnHoldOrders(remoteId)) {
                    Manager.getOrderManager().fireChange(remoteId, false);
                }
            }
        }
    }
    
    /**
     * Serializes order processing on the inherited lock and gives the inherited processOrder a new
     * worker. Each run therefore gets color and layout flags read from the store parameters at
     * that moment.
     */
    public Hashtable<Announcer, Integer> processOrder(
        CustomerOrder order,
        OrderBackupManager orderBackupManager,
        Iterable<? extends Announcer> announcerIter,
        boolean force
    ) {
        synchronized(lock) {
            return processOrder(order, orderBackupManager, announcerIter, new PrinterManager.AnnouncerWorker(), force);
        }
    }
    
    /**
     * Unlike processOrder, this delegates without taking the inherited lock first.
     */
    public Hashtable<Announcer, Integer> processKitchenInstructions(
        CustomerOrder order,
        Iterable<? extends Announcer> announcerIter
    ) {
        return processKitchenInstructions(order, announcerIter, new PrinterManager.AnnouncerWorker());
    }
    
    /**
     * Writes one order, or one set of kitchen instructions, to printers. The printer, device
     * driver, connection and stream fields are set by the announce methods that open a connection,
     * and every helper reads them. The helpers therefore only work while one of those calls is
     * running. The synchronized announce methods stop two threads from replacing these fields in
     * the middle of a ticket.
     */
    class AnnouncerWorker extends AnnouncerManager.AnnouncerWorker {
        /**
         * Resolved once per worker from the store's announcer locale. The worker takes its fixed
         * ticket text from this bundle.
         */
        protected ResourceBundle resource = ResourceBundle.getInstance(store.getAnnouncerLocale());
        protected Printer printer = null;
        protected com.selnoto.device.Printer epsonT88 = null;
        protected PrinterConnection conn = null;
        protected OutputStream out = null;
        protected boolean mainSelectionColor = false;
        protected boolean sideSelectionColor = false;
        protected boolean preparationColor = false;
        protected boolean changeColor = false;
        protected boolean descriptionColor = false;
        protected boolean recipeDescriptionColor = false;
        protected boolean voidColor = false;
        protected boolean useVoid = false;
        protected boolean alphabetizeItems = false;
        protected boolean showRecipeDescription = false;

        public AnnouncerWorker() {
            // The color flags are read once, when the worker is built. A true flag later selects 1
            // for the 'r' escape on that kind of line, and false selects 0.
            mainSelectionColor = Boolean.parseBoolean(store.getParam("MAIN_SEL_COLOR"));
            sideSelectionColor = Boolean.parseBoolean(store.getParam("SIDE_COLOR"));
            preparationColor = Boolean.parseBoolean(store.getParam("PREP_COLOR"));
            changeColor = Boolean.parseBoolean(store.getParam("CHANGE_COLOR"));
            descriptionColor = Boolean.parseBoolean(store.getParam("DESC_COLOR"));
            recipeDescriptionColor = Boolean.parseBoolean(store.getParam("RECIPE_DESC_COLOR"));
            voidColor = Boolean.parseBoolean(store.getParam("VOID_COLOR"));
            useVoid = Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_USE_VOID");
            alphabetizeItems = Configuration.getBooleanParam(printer, store, "ANNOUNCER_ALPHABETIZE_ITEMS");
            showRecipeDescription = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_RECIPE_DESCRIPTION"));
        }
        
        /**
         * True when the order had a name change, or when any top-level item or direct child of one
         * has a non-REGULAR status that passes the per-item filter. REMOVED items are ignored when
         * hideDeleted is set. Deeper descendants are not looked at. Example: a REGULAR combo with
         * one ADDED child yields true through the inner loop.
         */
        public boolean needsPrinting(ManagedOrder.AnnouncerOrder announcerOrder, boolean hideDeleted) {
            boolean needsPrinting = nameChangeOrders.containsKey(announcerOrder.getOrder().getRemoteId());
            if(!needsPrinting && (announcerOrder.getAnnouncerItems().size() > 0)) {
                Enumeration e = announcerOrder.getAnnouncerItems().elements();
                while(e.hasMoreElements() && !needsPrinting) {
                    ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem = 
                        (ManagedOrder.AnnouncerOrder.AnnouncerItem)e.nextElement();
                    
                    // Includes main selections and combos
                    if((announcerItem.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.REGULAR) && 
                            (!hideDeleted || (announcerItem.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED)) &&
                            needsPrinting(announcerOrder, announcerItem)) {
                        needsPrinting = true;
                        // needsPrinting is now true, so this continue ends both loops at their
                        // next condition check.
                        continue;
                    }
                    
                    Enumeration a = announcerItem.getAnnouncerItems().elements();
                    while(a.hasMoreElements() && !needsPrinting) {
                        ManagedOrder.AnnouncerOrder.AnnouncerItem ai = 
                            (ManagedOrder.AnnouncerOrder.AnnouncerItem)a.nextElement();
                        if((ai.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.REGULAR) && 
                                (!hideDeleted || (ai.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED)) &&
                                needsPrinting(announcerOrder, ai)) {
                            needsPrinting = true;
                        }
                    }
                }
            }
            return needsPrinting;
        }
        
        /**
         * False only when the announcer is both new-items-only and changes-only and the item is
         * REMOVED or CHANGED; any other combination prints. Example: a removed item on an
         * announcer that is changes-only but not new-items-only still prints.
         */
        public boolean needsPrinting(ManagedOrder.AnnouncerOrder announcerOrder, ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem) {
            return (!announcerOrder.getAnnouncer().isNewItemsOnly() || 
                    !announcerOrder.getAnnouncer().isChangesOnly() ||
                    ((announcerItem.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED) && 
                     (announcerItem.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.CHANGED)));
        }
        
        /**
         * Entry point for one announcer order. It prints on the announcer's printer, then on the
         * first enabled backup that succeeds, then on the local printer. Statuses are recorded
         * after whichever print succeeds. A local print ends with AnnouncerException
         * PRINTED_LOCAL, and a failed local print ends with PRINTING_FAILED. So whenever the
         * intended printer was missed, the caller gets an exception.
         */
        @Override
        public synchronized void announce(
            ManagedOrder managedOrder,
            ManagedOrder.AnnouncerOrder announcerOrder,
            boolean seatView,
            boolean courseView,
            boolean hideDeleted,
            boolean showComboName,
            boolean showComboAbsoluteQuantities,
            boolean showComboAllItems,
            boolean force
        ) throws Exception {
            if(needsPrinting(announcerOrder, hideDeleted)) {
                Printer p = (Printer)announcerOrder.getAnnouncer();
                // An id of -1 sends the ticket straight to the local connection, where the failure
                // banner is then left out.
                boolean printLocal = p.getId() == -1L;
                try {
                    announce(p, null, managedOrder, announcerOrder, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force, printLocal);
                    markAnnounced(announcerOrder);
                } catch(Exception e) {
                    printLocal = true;
                    // Backups are tried in order and disabled ones are skipped. Each failure is
                    // logged and the next backup is tried. The first success records the statuses
                    // and ends the loop.
                    for(Enumeration backupPrintersEnum = p.getBackupPrinters(); backupPrintersEnum.hasMoreElements();) {
                        Printer backupPrinter = (Printer)backupPrintersEnum.nextElement();
                        if(!backupPrinter.isDisabled()) {
                            try {
                                announce(backupPrinter, p, managedOrder, announcerOrder, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force, false);
                                markAnnounced(announcerOrder);
                                printLocal = false;
                                break;
                            } catch(Exception ex) {
                                Log.e(ex);
                            }
                        }
                    }
                    if(printLocal) {
                        Log.e(e);
                        try {
                            // Last resort, on the local connection. Even when this works the
                            // caller still gets an exception, so the missed printer can be
                            // reported.
                            announce(p, null, managedOrder, announcerOrder, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force, true);
                            markAnnounced(announcerOrder);
                        } catch(Exception ex) {
                            Log.e(ex);
                            throw new AnnouncerException(EXCEPTION_REASON_PRINTING_FAILED);
                        }
                        throw new AnnouncerException(EXCEPTION_REASON_PRINTED_LOCAL);
                    }
                }
            }
        }
        
        /**
         * Collects the statuses added for every item of the order and fires one store event for
         * all of them. No event fires when nothing new was marked.
         */
        private TreeSet<AnnouncerStatus> markAnnounced(ManagedOrder.AnnouncerOrder announcerOrder) {
            TreeSet<AnnouncerStatus> marked = new TreeSet<AnnouncerStatus>();
            for(ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem : announcerOrder.getAnnouncerItems()) {
                marked.addAll(markAnnounced((Printer)announcerOrder.getAnnouncer(), announcerItem));
            }
            if(!marked.isEmpty()) {
                Manager.getStoreManager().fireEvent(marked);
            }
            return marked;
        }
        
        /**
         * Marks the item's own selection and recurses into its child items. It also marks
         * selections listed as equivalent remote ids that still resolve in the order; ids whose
         * selection is gone are skipped.
         */
        private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem) {
            TreeSet<AnnouncerStatus> marked = new TreeSet<AnnouncerStatus>();
            marked.addAll(markAnnounced(printer, announcerItem.getSelection()));
            for(ManagedOrder.AnnouncerOrder.AnnouncerItem ai : announcerItem.getAnnouncerItems()) {
                marked.addAll(markAnnounced(printer, ai));
            }
            for(String remoteId : announcerItem.getEquivalentRemoteIds()) {
                Selection selection = announcerItem.getSelection().getOrder().getSelection(remoteId, true);
                if(selection != null) {
                    marked.addAll(markAnnounced(printer, selection));                    
                }
            }
            return marked;
        }
        
        private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, Selection selection) {
            return markAnnounced(printer, selection, false);
        }
        
        /**
         * Adds an ANNOUNCED status carrying the selection's current absolute quantity, unless the
         * latest status already has that quantity; force skips that comparison. Example: latest
         * status 2 and selection now 3 adds a status of 3, while latest 3 adds nothing. Only
         * statuses that printer.add accepts are returned.
         */
        private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, Selection selection, boolean force) {
            TreeSet<AnnouncerStatus> marked = new TreeSet<AnnouncerStatus>();        
            AnnouncerStatus as = printer.getLatestAnnouncerStatus(selection, 0);
            if(force || (as == null) || (as.getQuantity() != selection.getAbsoluteQuantity())) {
                AnnouncerStatus mark = new AnnouncerStatus(
                    store.getBatchId(),
                    printer,
                    selection.getRemoteId(),
                    AnnouncerStatus.ANNOUNCED,
                    0,
                    selection.getAbsoluteQuantity(),
                    0
                );
                if(printer.add(mark, false)) {
                    marked.add(mark);
                }
            }
            return marked;        
        }
        
        /**
         * Opens a connection to printer, or to the configured local printer when printLocal is
         * set, and writes one ticket. With PRINT_ORDER_RECEIPT the ticket is the order receipt
         * alone. Otherwise a preamble, header, item body, discounts, dependent notices and footers
         * follow. On success or failure the ticket is finished with a feed and optional
         * annunciator and the connection is closed; on failure the original throwable is then
         * rethrown.
         */
        protected synchronized void announce(
            Printer printer,
            Printer parentPrinter,
            ManagedOrder managedOrder,
            ManagedOrder.AnnouncerOrder announcerOrder,
            boolean seatView,
            boolean courseView,
            boolean hideDeleted,
            boolean showComboName,
            boolean showComboAbsoluteQuantities,
            boolean showComboAllItems,
            boolean force,
            boolean printLocal
        ) throws Exception {
            // seqNo starts at 0 for each ticket and is the base offset passed to the body writers.
            short seqNo = 0;
            CustomerOrder order = managedOrder.getOrder();
            // With KITCHEN_PRINTERS_GROUP_BY_URL set, the header is written only when
            // managedOrder.isFirstAnnouncer(printer) is true. The closing feed comes only when
            // isLastAnnouncer is true, and each announcer gets a name banner before its items.
            boolean groupByUrl = Boolean.parseBoolean(store.getParam("KITCHEN_PRINTERS_GROUP_BY_URL"));
            boolean printOrderReceipt = Boolean.parseBoolean(printer.getParam("PRINT_ORDER_RECEIPT"));
                    
            try {
                this.printer = printer;
                // conn is a worker field. Each ticket creates a new connection, and both exit
                // paths close it and set the field back to null.
                conn = new PrinterConnection(); 
                // Local printing connects with the terminal-wide settings from Configuration
                // instead of the printer's own type and URL, but still takes the charset and name
                // from printer.
                if(printLocal) {
                    conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter();   
                    
                    if(printOrderReceipt) {
                        Receipt.print(
                            epsonT88, 
                            out,
                            store,
                            order,
                            false,
                            true,
                            null,
                            true,
                            false,
                            Configuration.getReceiptPrinterCharsPerLine(),
                            Configuration.getReceiptPrinterTrailingBlankLines(),
                            false
                        );  
                    } else {
                        // Resets the printer so the following characters are not read as control characters
                        epsonT88.escape(out, '@');                

                        epsonT88.escape(out, '@');
                        if(printer.getCharSet() != null) {
                            epsonT88.escape(out, 'R', printer.getCharSet());
                        }        
                        epsonT88.escape(out, 'a', 1);
                        epsonT88.escape(out, 'M', 0); // Font A
                        
                        // The failure banner naming the missed printer is written only when the
                        // printer's id is not -1.
                        if(printer.getId() != -1L) {
                            String[] params = {printer.getName()};
                            epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_1", params));
                            epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_2", params));
                            epsonT88.writeLine(out);
                        }
                    }
                } else {
                    conn.connect(printer.getConnType(), printer.getConnURL());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter();   
                    
                    // A backup print (parentPrinter set) starts with a banner naming the backup
                    // printer (params2) and the original printer (params).
                    if(printOrderReceipt) {
                        Receipt.print(
                            epsonT88, 
                            out,
                            store,
                            order,
                            false,
                            true,
                            null,
                            true,
                            false,
                            Configuration.getReceiptPrinterCharsPerLine(),
                            Configuration.getReceiptPrinterTrailingBlankLines(),
                            false
                        );  
                    } else if(parentPrinter != null) {
                        // Resets the printer so the following characters are not read as control characters
                        epsonT88.escape(out, '@');                

                        epsonT88.escape(out, '@');
                        if(printer.getCharSet() != null) {
                            epsonT88.escape(out, 'R', printer.getCharSet());
                        }        
                        epsonT88.escape(out, 'a', 1);
                        
                        String[] params = {parentPrinter.getName()};
                        String[] params2 = {printer.getName()};
                                
                        epsonT88.escape(out, 'M', 0);
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_1"));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_2", params2));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_3", params));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_4", params));
                        epsonT88.writeLine(out);
                    }
                }
                
                // Everything below is skipped for receipts, which Receipt.print alone produces.
                if(!printOrderReceipt) {
                    // Printers that announce individually print a header for each item inside the
                    // body writer, not one header here.
                    if(!printer.isAnnounceIndividually() && 
                        (!groupByUrl || managedOrder.isFirstAnnouncer(printer))) {
                        printHeader(epsonT88, out, printer, !groupByUrl, new Date(), order);
                    }

                    if(groupByUrl) {
                        epsonT88.writeLine(out);
                        epsonT88.escape(out, 'a', 0);
                        epsonT88.escape(out, '!', 32);
                        epsonT88.writeLine(out, printer.getName());
                        epsonT88.escape(out, '!', 0);            
                        epsonT88.writeLine(out);
                    }

                    // The first matching layout wins: recipe-group grouping, then seat and course
                    // together, then course only, then seat only, else the plain list. The
                    // group-by setting comes from announcerOrder's announcer, which on a backup
                    // print is the original printer, not printer.
                    if((announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP) ||
                            (announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP_GROUP)) {
                        processAnnouncerItemsByRecipeGroup(
                            managedOrder, 
                            announcerOrder, 
                            announcerOrder.getAnnouncerItems(), 
                            seqNo, 
                            seatView, 
                            courseView, 
                            hideDeleted, 
                            showComboName, 
                            showComboAbsoluteQuantities, 
                            showComboAllItems, 
                            force
                        );
                    } else if(seatView && courseView) {
                        processAnnouncerItemsByCourseAndSeat(
                            managedOrder, 
                            announcerOrder, 
                            announcerOrder.getAnnouncerItems(), 
                            seqNo, 
                            seatView, 
                            courseView, 
                            hideDeleted, 
                            showComboName, 
                            showComboAbsoluteQuantities, 
                            showComboAllItems, 
                            force
                        );
                    } else if(courseView) {
                        processAnnouncerItemsByCourse(
                            managedOrder, 
                            announcerOrder, 
                            announcerOrder.getAnnouncerItems(), 
                            seqNo, 
                            seatView, 
                            courseView, 
                            hideDeleted, 
                            showComboName, 
                            showComboAbsoluteQuantities, 
                            showComboAllItems, 
                            force
                        );
                    } else if(seatView) {
                        processAnnouncerItemsBySeat(
                            managedOrder, 
                            announcerOrder, 
                            announcerOrder.getAnnouncerItems(), 
                            seqNo, 
                            seatView, 
                            courseView, 
                            hideDeleted, 
                            showComboName, 
                            showComboAbsoluteQuantities, 
                            showComboAllItems, 
                            force
                        );
                    } else {
                        announce(
                            managedOrder, 
                            announcerOrder, 
                            announcerOrder.getAnnouncerItems(), 
                            seqNo, 
                            seatView, 
                            courseView, 
                            hideDeleted, 
                            showComboName, 
                            showComboAbsoluteQuantities, 
                            showComboAllItems, 
                            force
                        );
                    }

                    // Discounts are listed only when the order has any and the printer is set to
                    // show them, one line each from the discount's toString.
                    if((managedOrder.getOrder().getDiscountCount() > 0) &&
                            printer.isShowDiscounts()) {
                        for(com.selnoto.CustomerOrderDiscount discount : managedOrder.getOrder().getDiscounts()) {
                            epsonT88.writeLine(out, discount.toString());
                        }
                    }

                    // On a backup the dependents come from the original printer, so the same
                    // notices appear as on the intended ticket. Each dependent that has its own
                    // announcer order needing output gets a line in the printer's changes print
                    // mode.
                    for(Announcer dependent : 
                            (parentPrinter == null) ? printer.getDependentAnnouncers() : parentPrinter.getDependentAnnouncers()) {
                        ManagedOrder.AnnouncerOrder dependentAnnouncerOrder = managedOrder.get(dependent);
                        if((dependentAnnouncerOrder != null) && needsPrinting(dependentAnnouncerOrder, hideDeleted)) {  
                            int boldMode = printer.getChangesPrintMode();
                            String[] params = {dependent.getName()};
                            epsonT88.writeLine(out);
                            epsonT88.escape(out, 'a', 1);
                            epsonT88.escape(out, 'M', 0); // Font A
                            epsonT88.escape(out, '!', boldMode);
                            epsonT88.escape(out, 'E', 1);
                            epsonT88.escape(out, 'r', 1);
                            epsonT88.writeLine(out, resource.getString("ITEMS_SENT_TO_X", params));
                        }
                    }

                    // With KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER set, printHeader skips the order
                    // name, so the name block prints once, here.
                    if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER")) {
                        announceOrderName(epsonT88, out, printer, order);
                    }

                    // The kitchen message footer is never written on label printers. With URL
                    // grouping only the last announcer writes it, and an empty or null message
                    // prints nothing.
                    if(!printer.isLabelPrinter() && 
                            Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_MSG_IN_FOOTER")) {
                        if(!groupByUrl || managedOrder.isLastAnnouncer(printer)) {
                            String kitchenMsg = getOrderTypeKitchenMessage(printer, order);
                            if(!StringUtils.isEmpty(kitchenMsg)) {
                                epsonT88.escape(out, 'a', 1);
                                epsonT88.escape(out, 'M', 0); // Font A
                                epsonT88.escape(out, '!', 16);
                                epsonT88.escape(out, 'E', 1);                   

                                epsonT88.writeLine(out);
                                epsonT88.writeLine(out, kitchenMsg);
                            }
                        }
                    }

                    if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_PRINT_LARGE_TIME_IN_FOOTER")) {
                        epsonT88.writeLine(out);
                        announceLargeTime(epsonT88, out, new Date());
                    }
                }
                
            } catch(Throwable e) {
                // Finishes the page even though writing failed, using the same feed and
                // annunciator steps as the normal path, then closes the connection and clears
                // conn. Errors while finishing are swallowed, so the original throwable is what
                // propagates.
                if(conn != null) {
                    try {
                        if(!printOrderReceipt) {
                            // For label printers whose trailing blank lines is -1, the page moves
                            // to the next label start position, but only when the driver is of the
                            // subclass tested by instanceof. Other drivers get no feed in that
                            // case.
                            if(printer.isLabelPrinter() && (printer.getTrailingBlankLines() == -1)) {
                                if(epsonT88 instanceof EpsonT88) {
                                    ((EpsonT88)epsonT88).paperFeedToNextStartingPosition(out);
                                }
                            } else if(!groupByUrl || managedOrder.isLastAnnouncer(printer)) {
                                epsonT88.writeLine(out);
                                epsonT88.escape(out, 'd', printer.getTrailingBlankLines());
                                epsonT88.paperFeed(out);
                            }
                        }
                        if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ANNUNCIATORS")) {
                            if(epsonT88 instanceof EpsonT88) {
                                ((EpsonT88)epsonT88).activateAnnunciator(out);
                            }
                        }
                    } catch(Exception e1) {
                        // Nothing to do
                    } finally {
                        conn.close();
                        conn = null;
                    }
                }
                throw e;
            }

            // Normal completion runs the same closing sequence as the failure path: errors are
            // ignored and the connection is always closed.
            if(conn != null) {
                try {
                    if(!printOrderReceipt) {
                        if(printer.isLabelPrinter() && printer.getTrailingBlankLines() == -1) {
                            if(epsonT88 instanceof EpsonT88) {
                                ((EpsonT88)epsonT88).paperFeedToNextStartingPosition(out);
                            }
                        } else if(!groupByUrl || managedOrder.isLastAnnouncer(printer)) {
                            epsonT88.writeLine(out);
                            epsonT88.escape(out, 'd', printer.getTrailingBlankLines());
                            epsonT88.paperFeed(out);
                        }
                    }
                    if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ANNUNCIATORS")) {
                        if(epsonT88 instanceof EpsonT88) {
                            ((EpsonT88)epsonT88).activateAnnunciator(out);
                        }
                    }
                } catch(Exception e) {
                    // Nothing to do
                } finally {
                    conn.close();
                    conn = null;
                }
            }
        }
        
        /**
         * Shorthand for the grouped form with no group name, so no group banner is written.
         */
        @Override
        public synchronized short announce(
            ManagedOrder managedOrder,
            ManagedOrder.AnnouncerOrder announcerOrder,
            Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems,
            short seqNo,
            boolean seatView,
            boolean courseView,
            boolean hideDeleted,
            boolean showComboName,
            boolean showComboAbsoluteQuantities,
            boolean showComboAllItems,
            boolean force
        ) throws Exception {
            return announce(
                managedOrder, announcerOrder, null, announcerItems, seqNo, seatView, courseView, 
                hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force
            );
        }
        
        /**
         * Writes the items and returns how many lines it counted, so callers can add the result to
         * their seqNo for the next block. Course or seat banners are written whenever the value
         * changes between top-level items, so unsorted input repeats banners. A non-empty group
         * name gets one banner before the first printed item and one trailing blank line, and both
         * are counted.
         */
        @Override
        public synchronized short announce(
            ManagedOrder managedOrder,
            ManagedOrder.AnnouncerOrder announcerOrder,
            String group,
            Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems,
            short seqNo,
            boolean seatView,
            boolean courseView,
            boolean hideDeleted,
            boolean showComboName,
            boolean showComboAbsoluteQuantities,
            boolean showComboAllItems,
            boolean force
        ) throws Exception {
            short announced = 0;
            // -1 starts the comparison, so the first top-level item triggers a banner unless its
            // seat or course is also -1.
            int seat = -1;
            int course = -1;
            int selectionQuantity;
            int announceQuantity;
            boolean announcedGroup = false;
            
            Vector items = announcerItems;
            if(alphabetizeItems) {
                items = alphabetizeItems(announcerItems);
            }
            for(Enumeration e = items.elements(); e.hasMoreElements();) {                
                ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem = 
                    (ManagedOrder.AnnouncerOrder.AnnouncerItem)e.nextElement();
                
                ManagedOrder.AnnouncerOrder.AnnouncerItem parent = announcerItem.getParent();
                int parentQuantity = (parent == null) ? 0 : parent.getQuantity();
                
                // In individual mode the banners are reset and every item gets a full header, so
                // each item starts a fresh ticket or label.
                if(printer.isAnnounceIndividually()) {
                    seat = -1;
                    course = -1;
                    printHeader(epsonT88, out, printer, true, new Date(), announcerOrder.getOrder(), announcerItems, announcerItem);
                }
                
                // The same test as needsPrinting(announcerOrder, announcerItem); its first two
                // terms repeat that method's short-circuit.
                if(!announcerOrder.getAnnouncer().isNewItemsOnly() || 
                        !announcerOrder.getAnnouncer().isChangesOnly() ||
                        needsPrinting(announcerOrder, announcerItem)) {
                    if(!announcedGroup && (group != null) && (group.length() > 0)) {
                        epsonT88.escape(out, '!', 0);
                        epsonT88.escape(out, 'r', 0);
                        epsonT88.escape(out, 'E', 0);
                        epsonT88.escape(out, 'a', 1);
                        epsonT88.writeLine(out, "****** " + group + " ******");
                        announced++;          
                        announcedGroup = true;
                    }
                    
                    // Banners apply only to top-level items and never on label printers, and
                    // course view takes precedence over seat view. When the printer ignores holds
                    // and the course is not held, the course banner also carries the fire text.
                    if(!printer.isLabelPrinter() && (announcerItem.getParent() == null)) {
                        if(courseView) {
                            if(announcerItem.getSelection().getCourse() != course) {
                                course = announcerItem.getSelection().getCourse();
                                epsonT88.escape(out, '!', 0);
                                epsonT88.escape(out, 'r', 0);
                                epsonT88.escape(out, 'E', 0);
                                epsonT88.escape(out, 'a', 1);
                                epsonT88.writeLine(out, "****** " + resource.getString("COURSE") + ": " + course +
                                        ((printer.isIgnoreHold() && !announcerOrder.getOrder().isHold(course)) ? " (" + resource.getString("KITCHEN_INSTR_FIRE") + ")" : "") + " ******");
                                announced++;                
                            }
                        } else if (seatView) {
                            if(announcerItem.getSelection().getSeat() != seat) {
                                seat = announcerItem.getSelection().getSeat();
                                epsonT88.escape(out, '!', 0);
                                epsonT88.escape(out, 'r', 0);
                                epsonT88.escape(out, 'E', 0);
                                epsonT88.escape(out, 'a', 1);
                                epsonT88.writeLine(out, "****** " + resource.getString("SEAT") + ": " + seat + " ******");
                                announced++;                
                            }
                        }
                    }

                    selectionQuantity = announcerItem.getQuantity();
                    announceQuantity = selectionQuantity;                                        

                    // With showComboName a combo prints its own line, its children and a closing
                    // row of '*'. Without it only the children print. A quantity-only change that
                    // is not a removal then marks all children ADDED.
                    if(announcerItem.getSelection() instanceof ComboSelection) {
                        if(showComboName) {
                            announceSelection(
                                announcerItem.getSelection(), 
                                announcerOrder,
                                announcerItem, 
                                announceQuantity, 
                                (short)(seqNo + announced),
                                seatView,
                                courseView,
                                hideDeleted
                            );
                            announced++;
                        } else if(announcerItem.isQuantityChangeOnly() && (announcerItem.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED)) {
                            AnnouncerManager.setStatus(announcerItem.getAnnouncerItems(), ManagedOrder.AnnouncerOrder.AnnouncerItem.ADDED);
                        }
                        
                        // Children are numbered from seqNo plus what this call has counted so far,
                        // and their count is added back.
                        announced += announce(
                            managedOrder,
                            announcerOrder, 
                            announcerItem.getAnnouncerItems(), 
                            (short)(seqNo + announced),
                            seatView,
                            courseView,
                            hideDeleted,
                            showComboName,
                            showComboAbsoluteQuantities,
                            showComboAllItems,
                            force
                        );
                        
                        if(showComboName) {
                            int charsPerLine = setSelectionFontProperties(announcerItem.getSelection(), announcerItem);
                            // The closing row is exactly as wide as setSelectionFontProperties
                            // reports for the combo's font. For example, a 42-column printer gives
                            // 42, or 21 when double width halves it.
                            epsonT88.writeLine(out, Formatter.rpad(
                                "", 
                                '*', 
                                charsPerLine
                            ));                
                        }
                    } else {
                        // When printing combo items, we need to calculate the quantity relative
                        // to the number of combos, so we do it this way
                        if((parent != null) && showComboName && !showComboAbsoluteQuantities) {
                            // Example: a combo ordered twice whose child carries quantity 4 prints
                            // 2 per combo. With showComboAbsoluteQuantities the 4 is kept.
                            announceQuantity = announcerItem.getQuantity() / parentQuantity;
                        } 

                        announceSelection(
                            announcerItem.getSelection(), 
                            announcerOrder,
                            announcerItem, 
                            announceQuantity, 
                            (short)(seqNo + announced),
                            seatView,
                            courseView,
                            hideDeleted
                        );
                        announced++;
                    }
                }

                // Between individually announced items the page is fed here. After the last item
                // the caller's closing sequence does the feed.
                if(printer.isAnnounceIndividually() && e.hasMoreElements()) {
                    if(printer.isLabelPrinter() && printer.getTrailingBlankLines() == -1) {
                        if(epsonT88 instanceof EpsonT88) {
                            ((EpsonT88)epsonT88).paperFeedToNextStartingPosition(out);
                        }
                    } else {
                        epsonT88.writeLine(out);
                        epsonT88.escape(out, 'd', printer.getTrailingBlankLines());
                        epsonT88.paperFeed(out);
                    }
                }
            }
            // The group's trailing blank line is skipped in individual mode, where each item
            // already ends its own ticket.
            if(announcedGroup && !printer.isAnnounceIndividually()) {
                epsonT88.writeLine(out);
                announced++;                
            }
            return announced;
        }

        /**
         * Sets the font for one item line and returns how many characters fit on it. ADDED,
         * CHANGED and REMOVED items use the printer's changes print mode with bold. Bit 32 halves
         * the width, and so does bit 16 when the driver reports one of the two checked charsets;
         * for example, 42 characters with mode 32 gives 21. Removed items take the void color,
         * main and side selections their own color, and anything else color 0.
         */
        private int setSelectionFontProperties(
            Selection selection,
            ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem
        ) throws Exception {
            int color = 0;
            int charsPerLine = printer.getCharsPerLine();
            int boldMode = printer.getChangesPrintMode();
            if(selection instanceof com.selnoto.MainSelection) {
                color = mainSelectionColor ? 1 : 0;
            } else if(selection instanceof com.selnoto.SideSelection) {
                color = sideSelectionColor ? 1 : 0;
            }
            epsonT88.escape(out, 'a', 0);
            epsonT88.escape(out, 'M', 0); // Font A
            if((announcerItem.getStatus() == ManagedOrder.AnnouncerOrder.AnnouncerItem.ADDED) || 
                    (announcerItem.getStatus() == ManagedOrder.AnnouncerOrder.AnnouncerItem.CHANGED) ||
                    (announcerItem.getStatus() == ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED)) {
                boolean doubleWidth = (boldMode & 32) > 0;
                boolean doubleHeight = (boldMode & 16) > 0;
                epsonT88.escape(out, '!', boldMode);
                epsonT88.escape(out, 'E', 1);
                charsPerLine = (!doubleWidth && (!doubleHeight || 
                    !(epsonT88 instanceof EpsonT88) ||
                    (!((EpsonT88)epsonT88).isCharSet936() && 
                    !((EpsonT88)epsonT88).isCharSet950()))) ? charsPerLine : charsPerLine / 2;
            } else {
                epsonT88.escape(out, '!', 0);
                epsonT88.escape(out, 'E', 0);
            }
            if(announcerItem.getStatus() == ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED) {
                epsonT88.escape(out, 'r', voidColor ? 1 : 0);
            } else {
                epsonT88.escape(out, 'r', color);
            }
            return charsPerLine;
        }

        /**
         * Writes one item line, made of status text, quantity or seat prefix and name, then an
         * optional price line and the item's details. REMOVED items are skipped when hideDeleted
         * is set. The return value says whether anything was written.
         */
        protected boolean announceSelection(
            Selection selection,
            ManagedOrder.AnnouncerOrder announcerOrder,
            ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem,
            int quantity,
            short seqNo,
            boolean seatView,
            boolean courseView,
            boolean hideDeleted
        ) throws Exception {
            boolean announced = false;
            if((announcerItem.getStatus() != ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED) || !hideDeleted) {
                boolean changesOnly = announcerOrder.getAnnouncer().isChangesOnly();
                boolean isCombo = selection instanceof ComboSelection;
                String name;
                String addlText;
                boolean seatPrefix = Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_PRINT_ITEM_SEAT_PREFIX");
                boolean hidePlus = Configuration.getBooleanParam(announcerOrder.getAnnouncer(), store, "KITCHEN_PRINTER_HIDE_PLUS");
                String separator = hidePlus ? " " : "-";                
                String prefix;
                if(selection.usesScale(store)) {
                    prefix = seatPrefix ? "S" + selection.getSeat() + separator : " ";
                } else {
                    // Prefix examples with separator '-': quantity 2 gives '2-', quantity -1 gives
                    // '1-', and quantity 1 with hidePlus gives ''. With a seat prefix, seat 3 and
                    // quantity 2 give 'S3-2-'. Scale items never show a count, only the seat or a
                    // single space.
                    prefix = seatPrefix ? "S" + selection.getSeat() + ((Math.abs(quantity) == 1) ? "" : separator + Math.abs(quantity)) + "-" : ((Math.abs(quantity) == 1) && hidePlus) ? "" : Math.abs(quantity) + separator;
                }
                
                if(announcerItem.getStatus() == ManagedOrder.AnnouncerOrder.AnnouncerItem.REMOVED) {
                    // Removed lines start with the localized VOID text upper-cased when useVoid is
                    // set, otherwise 'X', or nothing in changes-only mode. The separator and
                    // prefix follow, for example 'X-2-'.
                    addlText = ((useVoid ? resource.getString("VOID").toUpperCase() : (changesOnly ? "" : "X")) + separator + prefix);
                } else {
                    // Lines that are not removed get a leading '+' only in changes-only mode, on
                    // non-label printers, without KITCHEN_PRINTER_HIDE_PLUS; for example '+2-'.
                    addlText = ((changesOnly && !printer.isLabelPrinter() && !Configuration.getBooleanParam(announcerOrder.getAnnouncer(), store, "KITCHEN_PRINTER_HIDE_PLUS")) ? "+" : "") + prefix;
                }
                
                if(selection instanceof com.selnoto.MainSelection) {
                    com.selnoto.MainSelection main = (com.selnoto.MainSelection)selection;
                    // Scale-priced main selections at the default multiplier get the multiplier
                    // text appended after the prefix.
                    if(main.usesScale(store) && (main.getMultiplier() == Selection.DEFAULT_MULTIPLIER)) {
                        addlText += Selection.getMultiplierToString(main.getMultiplier(), true) + " ";
                    }
                }

                int charsPerLine = setSelectionFontProperties(selection, announcerItem);                    
                // Combo names are centered in '*' padding across the width left after the prefix
                // text, so the whole line is charsPerLine wide.
                if(isCombo) {                
                    name = Formatter.center(
                        " " + selection.getAnnouncerNameIncludingMultiplierAndPrefix() + " ", 
                        '*', 
                        charsPerLine - addlText.length()
                    );                
                } else {
                    // With seat and course views both on and no seat prefix, the seat is appended
                    // as ' (#n)'. In that mode the body writer prints course banners, not seat
                    // banners.
                    name = selection.getAnnouncerNameIncludingMultiplierAndPrefix() + ((seatView && courseView && !seatPrefix) ? " (#" + selection.getSeat() + ")" : "");
                }

                epsonT88.writeLine(out, addlText + name);    

                // Items whose menu entry prompts for a price get a centered price line. A missing
                // recipe or menu, or a menu id of -1, skips it.
                if(selection instanceof com.selnoto.MainSelection && 
                        (selection.getRecipe() != null) && (selection.getMenuId() != -1L)) {
                    Menu menu = (Menu)store.getMenu(selection.getMenuId());
                    Item item = (menu == null) ? null : menu.getMainItem(selection.getRecipe());
                    if(item != null && item.promptForPrice()) {
                        epsonT88.writeLine(out, Formatter.center(
                            "*** " + resource.getString("CURRENCY_SYMBOL") + 
                            Formatter.formatAmount(selection.getCharge()) + " ***", 
                            ' ',
                            charsPerLine
                        ));                
                    }
                }

                announceSelectionProperties(selection, announcerOrder, seqNo, (short)0);
                announced = true;
            }            
            return announced;
        }

        /**
         * Writes the indented detail lines under an item: weigh-only notice, complimentary amount,
         * recipe and item descriptions, preparations, changed ingredients, and for main selections
         * the active sides with their own details. Indents are three spaces instead of five when
         * the changes print mode has the double-width bit.
         */
        protected void announceSelectionProperties(
            Selection selection,
            ManagedOrder.AnnouncerOrder announcerOrder,
            short seqNo,
            short modSeqNo
        ) throws Exception {
            boolean doubleWidth = (printer.getChangesPrintMode() & 32) > 0;

            // Label printers switch to the second font and turn bold off for all the detail lines.
            if(printer.isLabelPrinter()) {
                epsonT88.escape(out, 'M', 1); // Font B
                epsonT88.escape(out, 'E', 0);
            }

            if((selection instanceof com.selnoto.MainSelection) && 
                ((com.selnoto.MainSelection)selection).isWeighOnly(store)) {
                epsonT88.escape(out, 'r', 1);
                epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + "*** " + resource.getString("WEIGH_ONLY"));
            }
            
            if(selection.isComplimentary() && printer.isShowComps()) {
                epsonT88.writeLine(out, 
                    (doubleWidth ? "   " : "     ") + selection.getComplimentaryName() + " (-" +
                    Formatter.formatAmount(selection.getComplimentaryAmount()) + ")");
            }
            
            if(showRecipeDescription && (selection.getRecipe() != null) && 
                    (selection.getRecipe().getDescription() != null) && (selection.getRecipe().getDescription().length() > 0)) {
                epsonT88.escape(out, 'r', recipeDescriptionColor ? 1 : 0);
                epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + selection.getRecipe().getDescription());
            }
            
            if((selection.getDescription() != null) && (selection.getDescription().length() > 0)) {
                epsonT88.escape(out, 'r', descriptionColor ? 1 : 0);
                // A multi-line description prints one '*'-marked line for each segment split on
                // newlines.
                for(String desc : StringUtils.split(selection.getDescription(), "\n")) {
                    epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + "*" + desc);
                }
            }
            
            // Label printers pack preparations that are not prefixes into comma-separated lines of
            // at most 57 characters. A name longer than 57 prints its first 57 characters alone,
            // and the rest goes into the buffer. Example: with 'Rare, No salt' buffered, a
            // 50-character name exceeds 57 once ', ' is added, so the buffer is flushed and the
            // name starts a new one.
            if(printer.isLabelPrinter()) {
                StringBuilder preps = new StringBuilder();
                for(com.selnoto.Preparation prep : selection.getPreparations()) {                    
                    if(!prep.isPrefix()) {
                        if(prep.getAnnouncerName().length() > 57) {
                            epsonT88.escape(out, 'r', preparationColor ? 1 : 0);
                            epsonT88.writeLine(out, prep.getAnnouncerName().substring(0, 57));                        
                            if(preps.length() > 0) {
                                preps.append(", ");
                            }
                            preps.append(prep.getAnnouncerName().substring(57));
                        } else {
                            if(preps.length() > 0) {
                                preps.append(", ");
                            }
                            if((preps.length() + prep.getAnnouncerName().length()) > 57) {
                                epsonT88.escape(out, 'r', preparationColor ? 1 : 0);
                                epsonT88.writeLine(out, preps.toString());                        
                                preps.setLength(0);
                            }
                            preps.append(prep.getAnnouncerName());
                        }
                    }
                }
                if(preps.length() > 0) {
                    epsonT88.escape(out, 'r', preparationColor ? 1 : 0);
                    epsonT88.writeLine(out, preps.toString());                        
                }                
            } else {
                for(com.selnoto.Preparation prep : selection.getPreparations()) {                    
                    if(!prep.isPrefix()) {
                        epsonT88.escape(out, 'r', preparationColor ? 1 : 0);
                        epsonT88.writeLine(out,  (doubleWidth ? "   " : "     ") + prep.getAnnouncerName());
                    }
                }
            }
            
            // Only ingredients whose change type is not NO_CHANGE are listed, each line built by
            // AnnouncerManager.toString.
            for(com.selnoto.Ingredient ingredient : selection.getChangedIngredients()) {
                if((selection.getChangeType(ingredient) != Selection.NO_CHANGE)) {
                    epsonT88.escape(out, 'r', changeColor ? 1 : 0);
                    epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + AnnouncerManager.toString(store, selection, (Ingredient)ingredient, (Recipe)selection.getRecipe(ingredient)));                    
                }
            }
            
            if(selection instanceof com.selnoto.MainSelection) {
                // checkSideRecipe stays null until the first side, so the configuration lookup
                // happens at most once per selection and never for selections without sides. When
                // it is true, sides the announcer does not own are left out.
                Boolean checkSideRecipe = null;
                for(com.selnoto.MainSelection.Side side : ((com.selnoto.MainSelection)selection).getActiveSides()) {
                    SideSelection sel = (SideSelection)side.getSelection();
                    
                    if(checkSideRecipe == null) {
                        checkSideRecipe = Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_CHECK_SIDE_RECIPE");
                    }
                    if(!checkSideRecipe || announcerOrder.getAnnouncer().belongsToAnnouncer(store, sel)) {
                        epsonT88.escape(out, 'r', sideSelectionColor ? 1 : 0);
                        epsonT88.writeLine(out, (doubleWidth ? "    " : "      ") +
                            (sel.getQuantity() == 1 ? "" : sel.getQuantity() + "-") + sel.getAnnouncerNameIncludingPrefix());    
                        if((sel.getDescription() != null) && (sel.getDescription().length() > 0)) {
                            epsonT88.escape(out, 'r', descriptionColor ? 1 : 0);
                            epsonT88.writeLine(out, (doubleWidth ? "     " : "        ") + "*" + sel.getDescription());
                        }
                        for(com.selnoto.Preparation prep : sel.getPreparations()) {                    
                            if(!prep.isPrefix()) {
                                epsonT88.escape(out, 'r', preparationColor ? 1 : 0);
                                epsonT88.writeLine(out, (doubleWidth ? "     " : "        ") + prep.getAnnouncerName());                
                            }
                        }
                        for(com.selnoto.Ingredient ingredient : sel.getChangedIngredients()) {                    
                            int type = sel.getChangeType(ingredient);
                            if((type != Selection.NO_CHANGE)) {
                                epsonT88.escape(out, 'r', changeColor ? 1 : 0);
                                epsonT88.writeLine(out, (doubleWidth ? "     " : "        ") + AnnouncerManager.toString(store, sel, (Ingredient)ingredient, (Recipe)sel.getRecipe(ingredient)));    
                            }
                        }
                    }
                }    
            }            
        }
        
        /**
         * Prints kitchen instructions with the same fallback order as item tickets: the printer,
         * then the first enabled backup that succeeds, then the local printer. Backup failures are
         * swallowed. After a local print the original exception is rethrown; if the local print
         * itself throws, that exception propagates instead.
         */
        @Override
        public synchronized void announce(
            Announcer announcer,
            Vector<KitchenInstruction> kitchenInstructions, 
            CustomerOrder order
        ) throws Exception {
            Printer p = (Printer)announcer;
            try {
                announce(p, null, kitchenInstructions, order, false);
            } catch(Exception e) {
                boolean printLocal = true;
                for(Enumeration backupPrintersEnum = p.getBackupPrinters(); backupPrintersEnum.hasMoreElements();) {
                    Printer backupPrinter = (Printer)backupPrintersEnum.nextElement();
                    if(!backupPrinter.isDisabled()) {
                        try {
                            announce(backupPrinter, p, kitchenInstructions, order, false);
                            printLocal = false;
                            break;
                        } catch(Exception ex) {
                            // Nothing to be done here
                        }
                    }
                }
                if(printLocal) {
                    // If everything fails, we print what could not be printed locally
                    announce(p, null, kitchenInstructions, order, true);
                    throw e;
                }
           }
        }
        
        /**
         * Writes a kitchen-instruction ticket: preamble, full header, the instructions between two
         * centered banners, optionally the order name, then the closing sequence. Only
         * instructions addressed to the original printer print, which on a backup is
         * parentPrinter. Unlike item tickets, a local print always carries the failure banner.
         */
        protected void announce(
            Printer printer,
            Printer parentPrinter,
            Vector<KitchenInstruction> kitchenInstructions, 
            CustomerOrder order,
            boolean printLocal
        ) throws Exception {
            boolean doubleWidth = (printer.getChangesPrintMode() & 32) > 0;
            boolean doubleHeight = (printer.getChangesPrintMode() & 16) > 0;

            try {
                this.printer = printer;
                conn = new PrinterConnection(); 
                if(printLocal) {
                    conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter();   
            
                    epsonT88.escape(out, '@');
                    epsonT88.escape(out, '@');
                    if(printer.getCharSet() != null) {
                        epsonT88.escape(out, 'R', printer.getCharSet());
                    }        
                    epsonT88.escape(out, 'a', 1);
                    epsonT88.escape(out, 'M', 0); // Font A
                    String[] params = {printer.getName()};
                    epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_1", params));
                    epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_2", params));
                    epsonT88.writeLine(out);
                } else {
                    conn.connect(printer.getConnType(), printer.getConnURL());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter();   
                    
                    if(parentPrinter != null) {
                        // Resets the printer so the following characters are not read as control characters
                        epsonT88.escape(out, '@');                
                        epsonT88.escape(out, '@');
                        if(printer.getCharSet() != null) {
                            epsonT88.escape(out, 'R', printer.getCharSet());
                        }        
                        epsonT88.escape(out, 'a', 1);
                                        
                        String[] params = {parentPrinter.getName()};
                        String[] params2 = {printer.getName()};
                                
                        epsonT88.escape(out, 'M', 0);
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_1"));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_2", params2));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_3", params));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_4", params));
                        epsonT88.writeLine(out);
                    }
                }

                // Kitchen-instruction tickets always print the printer name in the header.
                printHeader(epsonT88, out, printer, true, new Date(), order);                    

                epsonT88.escape(out, '!', printer.getChangesPrintMode());
                epsonT88.escape(out, 'a', 1);
                epsonT88.escape(out, 'E', 1);
                // The banner width uses the same halving rule as item lines. Double width, or
                // double height with one of the two checked charsets, uses half of
                // getCharsPerLine().
                epsonT88.writeLine(out, Formatter.center(
                    " " + resource.getString("KITCHEN_INSTRUCTIONS") + " ", 
                    '*', 
                    (!doubleWidth && (!doubleHeight || 
                        !(epsonT88 instanceof EpsonT88) ||
                        (!((EpsonT88)epsonT88).isCharSet936() && 
                        !((EpsonT88)epsonT88).isCharSet950())))
                        ? printer.getCharsPerLine() : printer.getCharsPerLine() / 2
                ));                
                for(Enumeration e = kitchenInstructions.elements(); e.hasMoreElements();) {
                    KitchenInstruction k = (KitchenInstruction)e.nextElement();
                    if(k.contains(parentPrinter == null ? printer : parentPrinter)) {
                        // Each instruction sets its own bold state, so bold does not carry over to
                        // the next line.
                        epsonT88.escape(out, 'E', k.isBold() ? 1 : 0);
                        epsonT88.writeLine(out, k.getInstruction());
                    }
                }
                epsonT88.escape(out, 'E', 1);
                epsonT88.writeLine(out, Formatter.center(
                    " " + resource.getString("KITCHEN_INSTRUCTIONS") + " ", 
                    '*', 
                     (!doubleWidth && (!doubleHeight || 
                        !(epsonT88 instanceof EpsonT88) ||
                        (!((EpsonT88)epsonT88).isCharSet936() && 
                        !((EpsonT88)epsonT88).isCharSet950())))
                        ? printer.getCharsPerLine() : printer.getCharsPerLine() / 2
                ));                
                epsonT88.escape(out, 'E', 0);
                
                // When the order name goes in the footer, only getOrderName is written here,
                // without the area location or name-change lines.
                if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER")) {
                    epsonT88.escape(out, 'a', 1);
                    epsonT88.escape(out, '!', 16);
                    epsonT88.escape(out, 'E', 1);

                    epsonT88.writeLine(out);
                    epsonT88.writeLine(out, getOrderName(resource, printer, order));
                }
                
            } catch(Throwable e) {
                // Failure path: the page is still finished and the connection closed before the
                // rethrow. Only IOExceptions raised while finishing are ignored.
                if(conn != null) {
                    try {
                        epsonT88.writeLine(out);
                        epsonT88.escape(out, 'd', printer.getTrailingBlankLines());
                        epsonT88.paperFeed(out);
                        if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ANNUNCIATORS")) {
                            if(epsonT88 instanceof EpsonT88) {
                                ((EpsonT88)epsonT88).activateAnnunciator(out);
                            }
                        }
                    } catch(IOException e1) {
                        // Nothing to do
                    } finally {
                        conn.close();
                        conn = null;
                    }
                }
                throw e;
            }

            if(conn != null) {
                try {
                    epsonT88.writeLine(out);
                    epsonT88.escape(out, 'd', printer.getTrailingBlankLines());
                    epsonT88.paperFeed(out);
                    if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ANNUNCIATORS")) {
                        if(epsonT88 instanceof EpsonT88) {
                            ((EpsonT88)epsonT88).activateAnnunciator(out);
                        }
                    }
                } catch(IOException e) {
                    // Nothing to do here
                } finally {
                    conn.close();
                    conn = null;
                }
            }
        }
        
        /**
         * For announcers that ignore holds, reports courses that are no longer held. Each
         * processed course that is not held counts as fired. It also gets a fire instruction when
         * it was announced in this run and is not listed in
         * KITCHEN_INSTRUCTIONS_DO_NOT_FIRE_COURSES. Example: processed {1,2,3}, course 3 held,
         * announced [2] and do-not-fire '1' give fired {1,2} and one instruction, for course 2.
         */
        @Override
        public void announce(
            Announcer announcer,
            TreeSet<Integer> processedCourses,
            ArrayList<Integer> announcedCourses,
            CustomerOrder order
        ) throws Exception {
            if(announcer.isIgnoreHold()) {
                Vector<Announcer> announcers = new Vector<Announcer>();
                Vector<KitchenInstruction> instructions = new Vector<KitchenInstruction>();
                TreeSet<Integer> firedCourses = new TreeSet<Integer>();
                String doNotFireCoursesParam = Configuration.getParam(announcer, store, "KITCHEN_INSTRUCTIONS_DO_NOT_FIRE_COURSES");
                // The parameter is a comma-separated list of course numbers. When it is missing,
                // the set stays empty.
                ArrayList<String> doNotFireCourses = (doNotFireCoursesParam == null) ? null : StringUtils.split(doNotFireCoursesParam, ",");
                TreeSet<Integer> doNotFireCoursesSet  = new TreeSet<Integer>();
                if(doNotFireCourses != null) {
                    for(String course : doNotFireCourses) {
                        doNotFireCoursesSet.add(Integer.parseInt(course));
                    }
                }
                
                // Every instruction built below is addressed to this one announcer.
                announcers.add(announcer);

                for(Integer course : processedCourses) {
                    if(!order.isHold(course)) {
                        if(announcedCourses.contains(course) && !doNotFireCoursesSet.contains(course)) {
                            String[] params = {Integer.toString(course)};
                            instructions.add(new KitchenInstruction(
                                resource.getString("KITCHEN_INSTR_FIRE_COURSE_X", params),
                                announcers,
                                false
                            ));
                        }
                        
                        firedCourses.add(course);
                    }
                }

                if(!firedCourses.isEmpty()) {
                    // Instructions print before any marking, so a print failure throws here and
                    // leaves the fired selections unmarked.
                    if(!instructions.isEmpty()) {
                        announce(announcer, instructions, order);
                    }
        
                    TreeSet<AnnouncerStatus> marked = new TreeSet<AnnouncerStatus>();        
                    for(com.selnoto.MainSelection sel : order.getActiveSelections()) {
                        if(firedCourses.contains(sel.getCourse())) {
                            // Every active main selection in a fired course is force-marked, so
                            // each gets a new ANNOUNCED status even when the latest already has
                            // the same quantity. The new statuses go out in a single store event.
                            marked.addAll(markAnnounced((Printer)announcer, sel, true));
                        }
                    }
                    if(!marked.isEmpty()) {
                        Manager.getStoreManager().fireEvent(marked);
                    }
                }
            }        
        }
    }
    
    /**
     * Builds the '[position-total]' tag for label headers, counting only items whose selection
     * belongs to p. x stops growing after the matching item, so it is that item's 1-based
     * position, and y counts all matching items. Example: three owned items with the second
     * requested give '[2-3]'; an item not in the list gives '[3-3]'.
     */
    private String getItemSequence(
        Printer p, 
        Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, 
        ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem
    ) {
        boolean found = false;
        int x = 0;
        int y = 0;
        
        for(ManagedOrder.AnnouncerOrder.AnnouncerItem ai : announcerItems) {
            if(p.belongsToAnnouncer(store, ai.getSelection())) {
                if(!found) {
                    x++;
                }
                if(ai.equals(announcerItem)) {
                    found = true;
                }
                y++;
            }
        }
        
        return "[" + x + "-" + y + "]";
    }
    
    /**
     * Header without item context, used for tickets that cover the whole order.
     */
    protected void printHeader(
        com.selnoto.device.Printer printer,
        OutputStream out,
        Printer p,
        boolean printPrinterName,
        Date date, 
        CustomerOrder order
    ) throws Exception {
        printHeader(printer, out, p, printPrinterName, date, order, null, null);
    }
    
    /**
     * Resets the printer and applies the charset and leading blank lines, then writes the header.
     * Label printers get one line: the order name on the left, the type label and sequence tag on
     * the right. Other printers get a title with the date and optional large time, then the
     * printer name. Order name and kitchen message follow unless moved to the footer, then a demo
     * notice, server and driver. The requested date with customer info comes next, and last the
     * order type in its configured color.
     */
    protected void printHeader(
        com.selnoto.device.Printer printer,
        OutputStream out,
        Printer p,
        boolean printPrinterName,
        Date date, 
        CustomerOrder order,
        Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, 
        ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem
    ) throws Exception {
        String locale = store.getAnnouncerLocale();        
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        String kitchenMsg = getOrderTypeKitchenMessage(p, order);        
        Date requestedDate = order.getRequestedDate();
        // For future orders the close date is shown as the requested date.
        if(order.isFutureOrder()) {
            requestedDate = order.getCloseDate();
        }

        printer.escape(out, '@');
        printer.escape(out, '@');
        if(p.getCharSet() != null) {
            printer.escape(out, 'R', p.getCharSet());
        }        
        // Leading blank lines print before any header text; zero or a negative count prints none.
        if(p.getLeadingBlankLines() > 0) {
            for(int i = 0; i < p.getLeadingBlankLines(); i++) {
                printer.writeLine(out);
            }
        } 
        
        if(p.isLabelPrinter()) { 
            String line = " " + CustomerOrder.getLabel(order.getType(), locale) + " " + 
                getItemSequence(p, announcerItems, announcerItem);
            // The order name is padded to the width left after the suffix. For example, width 32
            // and a 10-character suffix leave 22 columns for the name.
            line = Formatter.rpad(order.getName(), ' ', p.getCharsPerLine() - line.length()) + line;
            printer.escape(out, 'M', 0); // Font A
            printer.escape(out, '!', 128);
            printer.writeLine(out, line);
        } else {
            SimpleDateFormat dateFormatter;
            // An invalid configured date format falls back to a default SimpleDateFormat, so the
            // header is still printed.
            try {
                dateFormatter = new SimpleDateFormat(Configuration.getDateFormat());
            } catch (Exception e) {
                dateFormatter = new SimpleDateFormat();
            }
            printer.escape(out, 'a', 1);
            printer.escape(out, 'M', 0); // Font A
            printer.writeLine(out, "TONIC" + (date != null ? " (" + dateFormatter.format(date) + ")" : ""));
            if((date != null) && Configuration.getBooleanParam(p, store, "KITCHEN_PRINTER_PRINT_LARGE_TIME")) {
                announceLargeTime(printer, out, date);
            }            
            printer.writeLine(out);

            if(printPrinterName) {
                printer.escape(out, '!', 32);
                printer.writeLine(out, p.getName());
                printer.escape(out, '!', 0);            
                printer.writeLine(out);
            }
            
            if(!Configuration.getBooleanParam(p, store, "KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER")) {
                announceOrderName(printer, out, p, order);                
            }
            
            if(!(StringUtils.isEmpty(kitchenMsg)) &&
                    !Configuration.getBooleanParam(p, store, "KITCHEN_PRINTER_MSG_IN_FOOTER")) {
                printer.escape(out, '!', 16);
                printer.escape(out, 'E', 1);                   
                printer.writeLine(out, kitchenMsg); 
                printer.escape(out, 'E', 0);                   
                printer.writeLine(out);
            }            
            printer.escape(out, '!', 0);
            printer.escape(out, 'E', 0);                   

            // In demo mode every non-label header gets a large notice below the order details.
            if(Selnoto.isDemoMode()) {
                printer.escape(out, '!', 48);
                printer.writeLine(out, "**** " + resource.getString("DEMO").toUpperCase() + " ****");
                printer.escape(out, '!', 0);
                printer.writeLine(out);
            }            

            printer.escape(out, 'a', 0);
            printer.escape(out, 'M', 0); // Font A
            printer.escape(out, 'E', 0); 
            // The large mode is switched on around the server and driver lines only, and reset
            // afterwards.
            if(Configuration.getBooleanParam(p, store, "KITCHEN_PRINTER_PRINT_LARGE_SERVER")) {
                printer.escape(out, '!', 16);                    
            }
            printer.writeLine(out, resource.getString("SERVER") + ": " + order.getServer().getFirstName());
            if(order.getDriver() != null) {
                printer.writeLine(out, resource.getString("DRIVER") + ": " + order.getDriver().getFirstName());
            }
            if(Configuration.getBooleanParam(p, store, "KITCHEN_PRINTER_PRINT_LARGE_SERVER")) {
                printer.escape(out, '!', 0);                    
            }
            printer.escape(out, 'M', 0); // Font A
            printer.escape(out, 'E', 0); 

            // The requested-date block, customer info included, prints only when the order has
            // such a date and KITCHEN_PRINTER_DO_NOT_PRINT_REQUESTED_DATE is not true.
            if((requestedDate != null) && !Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_DO_NOT_PRINT_REQUESTED_DATE"))) {
                SimpleDateFormat formatter;
                try {
                    formatter = new SimpleDateFormat(Configuration.getDateFormat());
                } catch (Exception e) {
                    formatter = new SimpleDateFormat();
                }

                printer.writeLine(out);
                printer.writeLine(out, resource.getString("REQUESTED") + ": " + formatter.format(requestedDate));
                printer.writeLine(out);
                Receipt.printCustomerInfo(printer, out, store, order, false);
                printer.writeLine(out);
            }

            printer.escape(out, '!', 16);
            printer.escape(out, 'E', 1);                   
            // The order type line uses the color code for the order's type, and color is reset to
            // 0 right after it.
            printer.escape(out, 'r', getOrderTypeKitchenColorCode(p, order));
            printer.writeLine(out, resource.getString("ORDER_TYPE") + ": " + CustomerOrder.getLabel(order.getType(), locale));                    
            printer.escape(out, 'r', 0);
            printer.escape(out, '!', 0);
            printer.escape(out, 'E', 0);                   
            printer.writeLine(out);
        }
    }    
    
    /**
     * Prints the time in the configured time format with bold and '!' mode 48, then resets both.
     * An invalid format falls back to the default.
     */
    protected void announceLargeTime(
        com.selnoto.device.Printer printer,
        OutputStream out, 
        Date date        
    ) throws Exception {
        String locale = store.getAnnouncerLocale();        
        ResourceBundle.getInstance(locale);

        printer.escape(out, 'a', 1);
        SimpleDateFormat timeFormatter;
        try {
            timeFormatter = new SimpleDateFormat(Configuration.getTimeFormat());
        } catch (Exception e) {
            timeFormatter = new SimpleDateFormat();
        }
        printer.escape(out, 'E', 1);
        printer.escape(out, '!', 48);
        printer.writeLine(out, timeFormatter.format(date));
        printer.escape(out, 'E', 0);
        printer.escape(out, '!', 0);
    }
    
    /**
     * Prints the order name block. A table-moved line comes first when the order has a recorded
     * name change. Next is the area location name when the order name does not already contain it,
     * then the order name with seats. The location line is also skipped when the location has no
     * short name or the order name contains the short name.
     */
    protected void announceOrderName(
        com.selnoto.device.Printer printer, 
        OutputStream out, 
        Printer p,
        CustomerOrder order
    ) throws Exception {
        String locale = store.getAnnouncerLocale();        
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        NameChange nameChange = nameChangeOrders.get(order.getRemoteId());
        String orderName = getOrderName(resource, p, order);

        printer.escape(out, 'a', 1);
        printer.escape(out, '!', 16);
        printer.escape(out, 'E', 1);

        printer.writeLine(out);
        if(nameChange != null) {
            String[] parms = {nameChange.oldName, nameChange.newName};
            String msg = resource.getString("TABLE_MOVED_TO", parms);
            printer.writeLine(out, msg);            
        }
        if((order.getAreaLocation() != null) && (order.getAreaLocation().getName() != null)) {
            if(orderName.indexOf(order.getAreaLocation().getName()) == -1) {
                if((order.getAreaLocation().getShortName() != null) && 
                        (orderName.indexOf(order.getAreaLocation().getShortName()) == -1)) {
                    printer.writeLine(out, order.getAreaLocation().getName());
                }
            }
        }
        printer.writeLine(out, orderName);                                        
    }
    
    /**
     * Dine-in orders get the seat count appended as ' (' plus the SEATS text, ': ' and the count,
     * unless KITCHEN_PRINTER_DO_NOT_PRINT_SEATS is set.
     */
    private String getOrderName(ResourceBundle resource, Printer printer, CustomerOrder order) {
        return order.getName() + 
           ((order.getType() == CustomerOrder.TYPE_DINE_IN) && 
            !Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_DO_NOT_PRINT_SEATS") ? 
            " (" + resource.getString("SEATS") + ": " + order.getSeats() + ")" : "");
    }
    
    /**
     * Online variants share the in-store message key. Types without a case, refunds among them,
     * return null, which the callers' StringUtils.isEmpty checks treat as no message.
     */
    protected String getOrderTypeKitchenMessage(Printer printer, CustomerOrder order) {
        String message = null;
        switch(order.getType()) {
            case CustomerOrder.TYPE_DELIVERY: 
            case CustomerOrder.TYPE_ONLINE_DELIVERY: {
                message = Configuration.getParam(printer, store, "DELIVERY_KITCHEN_MSG");
                break;
            }
            case CustomerOrder.TYPE_DINE_IN:
            case CustomerOrder.TYPE_ONLINE_DINE_IN: {
                message = Configuration.getParam(printer, store, "DINE_IN_KITCHEN_MSG");
                break;
            }
            case CustomerOrder.TYPE_TAKE_OUT:
            case CustomerOrder.TYPE_ONLINE_TAKE_OUT: {
                message = Configuration.getParam(printer, store, "TAKE_OUT_KITCHEN_MSG");
                break;
            }
            case CustomerOrder.TYPE_PICK_UP:
            case CustomerOrder.TYPE_ONLINE_PICK_UP: {
                message = Configuration.getParam(printer, store, "PICK_UP_KITCHEN_MSG");
                break;
            }

            case CustomerOrder.TYPE_DRIVE_THRU: {
                message = Configuration.getParam(printer, store, "DRIVE_THRU_KITCHEN_MSG");
                break;
            }

            case CustomerOrder.TYPE_CATERING:
            case CustomerOrder.TYPE_ONLINE_CATERING: {
                message = Configuration.getParam(printer, store, "CATERING_KITCHEN_MSG");
                break;
            }

            case CustomerOrder.TYPE_CURBSIDE:
            case CustomerOrder.TYPE_ONLINE_CURBSIDE: {
                message = Configuration.getParam(printer, store, "CURBSIDE_KITCHEN_MSG");
                break;
            }
            
            case CustomerOrder.TYPE_RETAIL: {
                message = Configuration.getParam(printer, store, "RETAIL_KITCHEN_MSG");
                break;
            }
        }
        return message;
    }

    /**
     * Maps the order type to a configured color code. Types without a case (curbside among them)
     * and missing or non-numeric values all give 0.
     */
    protected int getOrderTypeKitchenColorCode(Printer printer, CustomerOrder order) {
        String colorCodeStr = null;
        switch(order.getType()) {
            case CustomerOrder.TYPE_DELIVERY: 
            case CustomerOrder.TYPE_ONLINE_DELIVERY: {
                colorCodeStr = Configuration.getParam(printer, store, "DELIVERY_KITCHEN_COLOR");
                break;
            }
            case CustomerOrder.TYPE_DINE_IN:
            case CustomerOrder.TYPE_ONLINE_DINE_IN: {
                colorCodeStr = Configuration.getParam(printer, store, "DINE_IN_KITCHEN_COLOR");
                break;
            }
            case CustomerOrder.TYPE_TAKE_OUT:
            case CustomerOrder.TYPE_ONLINE_TAKE_OUT: {
                colorCodeStr = Configuration.getParam(printer, store, "TAKE_OUT_KITCHEN_COLOR");
                break;
            }
            case CustomerOrder.TYPE_PICK_UP:
            case CustomerOrder.TYPE_ONLINE_PICK_UP: {
                colorCodeStr = Configuration.getParam(printer, store, "PICK_UP_KITCHEN_COLOR");
                break;
            }
            case CustomerOrder.TYPE_DRIVE_THRU: {
                colorCodeStr = Configuration.getParam(printer, store, "DRIVE_THRU_KITCHEN_COLOR");
                break;
            }
            case CustomerOrder.TYPE_CATERING:
            case CustomerOrder.TYPE_ONLINE_CATERING: {
                colorCodeStr = Configuration.getParam(printer, store, "CATERING_KITCHEN_COLOR");
                break;
            }
            case CustomerOrder.TYPE_RETAIL: {
                colorCodeStr = Configuration.getParam(printer, store, "RETAIL_KITCHEN_COLOR");
                break;
            }
        }
        
        int colorCode;
        try {
            colorCode = StringUtils.isEmpty(colorCodeStr) ? 0 : Integer.parseInt(colorCodeStr);
        } catch(NumberFormatException e) {
            // use default code
            colorCode = 0;
        }
        
        return colorCode;
    }
}
