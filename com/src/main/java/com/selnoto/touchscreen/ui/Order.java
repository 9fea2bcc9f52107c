/*
 * Builds and carries a display snapshot of one customer order for the touchscreen and
 * kitchen-display screens. The constructors copy totals, flags, the customer and a filtered list
 * of selection rows from a CustomerOrder. When the dual-price module is on, they also work out
 * cash and credit figures from two cloned orders. The static populateSelections family walks the
 * order's selections and applies remote-id, announcer, hold, bumped and selection-group filters.
 * It appends Selection view rows to a destination list, splitting partly bumped items into
 * separate bumped and unbumped rows. read and write map every serialized field to and from a Map
 * through a MappingFactory, and kitchen-display dependencies travel as id strings.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.SideSelection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.KitchenDisplay;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.User;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * After a constructor or read fills it, the snapshot holds only plain values. Every boxed
 * Cash/Credit amount stays null unless dual pricing was active when it was built, and
 * isModuleDualPrice relies on that.
 */
public class Order extends MappableAdapter {
    protected String remoteId;
    protected String name;
    protected String iconUrl;
    protected int type;
    protected String typeLabel;
    /**
     * Amounts are long values taken as-is from CustomerOrder. The boxed Cash and Credit variants
     * below hold the same figure under cash and credit pricing.
     */
    protected long subTotal;
    protected Long subTotalCash;
    protected Long subTotalCredit;
    protected long discount;
    protected Long discountCash;
    protected Long discountCredit;
    protected long tip;
    /**
     * Holds the suggested gratuity for the order, not the part already paid. gratuityPaid holds
     * that part.
     */
    protected long gratuity;
    protected Long gratuityCash;
    protected Long gratuityCredit;
    protected long gratuityPaid;
    protected long tax;
    protected Long taxCash;
    protected Long taxCredit;
    /**
     * Amount paid plus gratuity already paid, so that gratuity counts toward what has been paid.
     */
    protected long paid;
    /**
     * Order total plus suggested gratuity, so the displayed total includes gratuity whether or not
     * it has been paid.
     */
    protected long total;
    protected Long totalCash;
    protected Long totalCredit;
    /**
     * Order balance plus any still-outstanding gratuity. Outstanding gratuity below zero is never
     * subtracted.
     */
    protected long balanceDue;
    protected Long balanceDueCash;
    protected Long balanceDueCredit;
    protected int paymentCount;
    protected boolean seatView;
    protected boolean courseView;
    protected boolean fireHold;
    /**
     * Flattened view rows built by populateSelections. One source selection can appear as two rows
     * when part of its quantity is bumped on the announcer.
     */
    protected ArrayList<Selection> selections;
    /**
     * Stays null until the constructor meets the first order discount, so an order without
     * discounts has no list at all.
     */
    protected ArrayList<Discount> discounts;
    protected Customer customer;
    protected Date dateCreated;
    protected Date requested;
    protected String server;
    protected String terminal;
    protected boolean promptForName;
    protected boolean promptForSeats;
    protected ArrayList<User> promptForServer;
    protected boolean showTotalButton;
    protected boolean quickSale;
    /**
     * True when the order is not yet held by the order manager and is not empty, or when the
     * backup manager reports changed content, deleted mains or discounts, or updated payments.
     */
    protected boolean updated;
    protected boolean newOrder;
    /**
     * Both bump flags are set only by the KitchenDisplay-managed constructor. On other paths they
     * keep false.
     */
    protected boolean isBumped;
    protected boolean wasBumped;
    protected boolean promptForDonation;
    protected boolean directions;
    protected boolean allowClose;
    protected boolean unfinalizedSacoaSelection;
    protected boolean isCashOnly;
    protected boolean paidCredit;
    /**
     * Set only when the order cannot be closed and the balance due is below zero. Otherwise it
     * stays null.
     */
    protected String closeMessage;
   
    //KVD
    protected ArrayList<KitchenDisplay> dependencies;
    /**
     * Id of the KVD-managed order. Null for snapshots built from a plain CustomerOrder.
     */
    protected Long kvdId;
    
    //DELIVERY
    protected Long driver;
    
    /**
     * Creates a snapshot with every field at its default, for filling through read or the setters.
     */
    public Order() {
    }
    
    /**
     * Builds a snapshot for a plain order. With no managed order, there is no remote-id filter and
     * no deleted list, bumped items are not force-shown, and the lock taken is this new instance.
     */
    public Order(Store store, CustomerOrder order, OrderBackupManager orderBackupManager) {
        this(store, order, orderBackupManager, null);
    }

    /**
     * Builds a snapshot for a kitchen display from a managed order. The fields set after
     * delegation override the shared constructor's values.
     */
    public Order(Store store, KVDManager.ManagedOrder managedOrder) {
        this(store, managedOrder.getOrder(), managedOrder.getOrderBackupManager(), managedOrder);
        
        // Replaces the order's creation date, set by the delegated constructor, with the time the
        // managed order was displayed.
        dateCreated = managedOrder.getDisplayed();
        isBumped = managedOrder.isBumped();
        wasBumped = managedOrder.wasBumped();
        kvdId = managedOrder.getId();
        
        // Collects every other enabled kitchen display that the order belongs to, so the snapshot
        // knows which displays share it. The current terminal's own display is excluded.
        for(com.selnoto.KitchenDisplay kd : store.getKitchenDisplays()) {
            if(!kd.isDisabled() && 
                !kd.equals(Manager.getKVDManager().getKitchenDisplay()) && 
                kd.belongsToAnnouncer(store, managedOrder.getOrder())) {
                
                // Created lazily so dependencies stays null when no display matches. write then
                // leaves the key out.
                if(dependencies == null) {
                    dependencies = new ArrayList<KitchenDisplay>();
                }
                // The cast requires each matching store display to be a touchscreen
                // KitchenDisplay. Otherwise a ClassCastException ends the constructor.
                dependencies.add((KitchenDisplay)kd);
            }
        }
    }

    /**
     * Shared body of both public constructors. managedOrder is null for plain orders and non-null
     * for kitchen-display snapshots.
     */
    private Order(Store store, CustomerOrder order, OrderBackupManager orderBackupManager, KVDManager.ManagedOrder managedOrder) {
        // For managed orders, every snapshot synchronizes on the KVD manager's shared lock, so the
        // managed order's filter, deleted list and statuses are read as one consistent state. For
        // plain orders, it locks on the instance being built, which no other thread can yet
        // reference, so nothing is held off.
        synchronized(managedOrder == null ? this : Manager.getKVDManager().getLockObject()) {
            boolean dualPricing = Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE");
            // Two separate clones let pricing be switched on each without touching the live order.
            // Both are released in the finally block.
            CustomerOrder orderCash = dualPricing ? Manager.getOrderManager().cloneOrder(order, true, true, true, true, true) : null;
            CustomerOrder orderCredit = dualPricing ? Manager.getOrderManager().cloneOrder(order, true, true, true, true, true) : null;
            
            try {
                // Both filters exist only for managed orders. A null remote-id filter lets every
                // selection through addSelection.
                TreeSet<String> remoteIdsFilter = managedOrder == null ? null : managedOrder.getRemoteIdsFilter();
                Vector<com.selnoto.Selection> deleted = managedOrder == null ? null : managedOrder.getDeleted();
                // showBumped is true only when the managed order has RECALLED status. Bumped items
                // are then listed instead of being hidden or split.
                boolean showBumped = managedOrder == null ? false : managedOrder.hasStatus(new Integer[] {AnnouncerStatus.RECALLED});
                
                long gratSuggested = order.getGratuitySuggested();
                Long gratSuggestedCash = orderCash == null ? null : orderCash.getGratuitySuggested();
                Long gratSuggestedCredit = orderCredit == null ? null : orderCredit.getGratuitySuggested();
                
                long grat = order.getGratuity();
                
                // Gratuity still owed, with its sign flipped for refunds. Example: suggested 300
                // and paid 100 give 200. On a refund the result is -200, which the balance step
                // below treats as 0.
                long gratDue = order.getType() == CustomerOrder.TYPE_REFUND ?
                    -(gratSuggested - grat) :
                    gratSuggested - grat;

                // The cash and credit variants use their own suggested gratuity but subtract the
                // same grat value from the live order. They are null when no clones exist.
                Long gratDueCash = orderCash == null ? null : 
                    (order.getType() == CustomerOrder.TYPE_REFUND ?
                        -(gratSuggestedCash - grat) :
                        gratSuggestedCash - grat);

                Long gratDueCredit = orderCredit == null ? null : 
                    (order.getType() == CustomerOrder.TYPE_REFUND ?
                        -(gratSuggestedCredit - grat) :
                        gratSuggestedCredit - grat);
                
                // Both accumulators are shared across every populate call, including recursion and
                // the later deleted pass. A selection group is therefore listed only once per
                // snapshot.
                ArrayList<com.selnoto.Selection> changedSelections = new ArrayList<com.selnoto.Selection>();
                ArrayList<String> processedSelectionGroupRemoteIds = new ArrayList<String>();
                
                // The terminal's announcer for this store may be null. All three flags that depend
                // on it are then false.
                Announcer announcer = Manager.getTerminal().getKitchenDisplay(store);
                boolean showComboAllItems = announcer != null && Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ALL_ITEMS"));
                boolean kvdHideBumpedItems = announcer != null && Configuration.getBooleanParam("TS_KVD_HIDE_BUMPED_ITEMS");
                boolean kvdIgnoreHold = announcer != null && announcer.isIgnoreHold();

                // Cash pricing is switched into one clone and credit pricing into the other. This
                // must happen before the Cash/Credit totals below are read, or both clones would
                // report the original pricing.
                if(dualPricing && orderCash != null && orderCredit != null) {
                    orderCash.switchPricing(store, false);
                    orderCredit.switchPricing(store, true);
                }

                remoteId = order.getRemoteId();
                name = order.getName();
                // The label uses the signed-in user's locale. When no user is signed in, it falls
                // back to the store's locale.
                typeLabel = CustomerOrder.getLabel(order.getType(), 
                    Manager.getUser() == null ? Manager.getStore().getLocale() : Manager.getUser().getLocale()); 

                type = order.getType();
                subTotal = order.getSubTotal();
                subTotalCash = orderCash == null ? null : orderCash.getSubTotal();
                subTotalCredit = orderCredit == null ? null : orderCredit.getSubTotal();
                // Comps are folded into the displayed discount. Example: discount 150 plus comp 50
                // gives 200.
                discount = order.getDiscountTotal() + order.getCompTotal();
                discountCash = orderCash == null ? null : orderCash.getDiscountTotal() + orderCash.getCompTotal();
                discountCredit = orderCredit == null ? null : orderCredit.getDiscountTotal() + orderCredit.getCompTotal();
                tip = order.getTip();
                gratuity = gratSuggested;
                gratuityCash = gratSuggestedCash;
                gratuityCredit = gratSuggestedCredit;
                gratuityPaid = grat;
                tax = order.getTax();
                taxCash = orderCash == null ? null : orderCash.getTax();
                taxCredit = orderCredit == null ? null : orderCredit.getTax();
                // Example: 2000 paid and 300 gratuity paid give paid 2300.
                paid = order.getAmountPaid() + grat;
                total = order.getTotal() + gratSuggested;
                totalCash = orderCash == null ? null : orderCash.getTotal() + gratSuggestedCash;
                totalCredit = orderCredit == null ? null : orderCredit.getTotal() + gratSuggestedCredit;
                // Adds only positive outstanding gratuity. Example: order balance 1000 with
                // gratDue 200 gives 1200, and with gratDue -50 it stays 1000.
                balanceDue = order.getBalanceDue() + (gratDue <= 0 ? 0 : gratDue);
                balanceDueCash = orderCash == null ? null : orderCash.getBalanceDue() + (gratDueCash <= 0 ? 0 : gratDueCash);
                balanceDueCredit = orderCredit == null ? null : orderCredit.getBalanceDue() + (gratDueCredit <= 0 ? 0 : gratDueCredit);
                paymentCount = order.getPaymentCount();
                seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                fireHold = Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"));
                quickSale = order.isQuickSale();
                // The backup-manager checks run only when a backup manager was passed. Without
                // one, only the "not in the order manager and not empty" test can make this true.
                updated = (!Manager.getOrderManager().contains(order.getRemoteId()) && !order.isEmpty()) ||
                        (orderBackupManager != null &&
                        (orderBackupManager.isUpdated(order, true, true, true, true, true) ||
                        orderBackupManager.getDeletedMainSelections(order).hasMoreElements() ||
                        orderBackupManager.getDeletedDiscounts(order).hasMoreElements() ||
                        orderBackupManager.hasUpdatedPayments(order)));
                dateCreated = order.getDateCreated();
                // Future orders show their close date. Other orders show the requested date.
                requested = order.isFutureOrder() ? order.getCloseDate() : order.getRequestedDate();
                // The server's first name is read without a null check, so the order must have a
                // server.
                server = order.getServer().getFirstName();
                terminal = order.getTerminal() == null ? "" : order.getTerminal().getName();
                // New only when the order reports itself new and the order manager does not
                // already contain it.
                newOrder = order.isNew() && !Manager.getOrderManager().containsOrder(order.getRemoteId());
                promptForDonation = Manager.getStore().getCharityCount(true) > 0 && !order.hasDonationSelection();
                allowClose = order.allowClose(store);
                // Directions are offered only for delivery orders whose customer has non-empty
                // driving directions. A null directions value counts as empty.
                directions = order.getCustomer() != null &&
                        order.getType() == CustomerOrder.TYPE_DELIVERY &&
                        !StringUtils.getNonNullValue(order.getCustomer().getDrivingDirections(store)).isEmpty();
                driver = order.getDriver() == null ? null : order.getDriver().getId();
                
                isCashOnly = order.isCashOnly();
                // The order's paid-credit flag is boxed. Null is treated as false.
                paidCredit = order.getPaidCredit() != null && order.getPaidCredit();
                
                // The "olo" description value chooses a bundled 32x32 icon. Three values are
                // matched case-insensitively, and any other value, or none, leaves iconUrl null.
                String olo = order.getDescriptionValue("olo");
                if(olo != null) {
                    if(olo.equalsIgnoreCase("doordash")) {
                        iconUrl = "resource://doordash-32x32.png";
                    } else if(olo.equalsIgnoreCase("grubhub")) {
                        iconUrl = "resource://grubhub-32x32.png";
                    } else if(olo.equalsIgnoreCase("ubereats")) {
                        iconUrl = "resource://ubereats-32x32.png";
                    }
                }
                
                //OVERPAID ERROR MESSAGE
                if(!allowClose && getBalanceDue() < 0) {
                    if(order.isEmpty()) {
                        closeMessage = ResourceBundle.getInstance().getString("ORDER_OVERPAID_EMPTY");
                    } else {
                        String[] params = new String[] {
                            Formatter.formatAmount(total),
                            Formatter.formatAmount(paid)
                        };
                        closeMessage = ResourceBundle.getInstance().getString("ORDER_OVERPAID_X_Y", params);
                    }
                }

                if(order.getCustomer() == null) {
                    customer = null;
                } else {
                    // Builds a separate Customer with the same id, filled through
                    // copyCustomerProperties, rather than holding the order's own Customer
                    // instance.
                    customer = new Customer(order.getCustomer().getId());
                    Manager.getOrderManager().copyCustomerProperties(customer, (Customer)order.getCustomer());
                }
                
                // After construction, selections is never null, though it may be empty. discounts
                // and dependencies can stay null.
                if(selections == null) {
                    selections = new ArrayList<Selection>();
                }

                // Active selections are listed first, with no deleted list, so none of them is
                // treated as deleted.
                populateSelections(store, orderCash, orderCredit, this, selections, order.getActiveSelections(), 
                    announcer, changedSelections, processedSelectionGroupRemoteIds, orderBackupManager, 
                    remoteIdsFilter, null, showBumped, showComboAllItems, kvdHideBumpedItems, kvdIgnoreHold);

                // Deleted selections of a managed order are appended after the active ones. The
                // list is passed as both the source and the deleted list, so deletedContains
                // matches each of them. Groups already listed in the active pass are skipped.
                if(deleted != null) {
                    populateSelections(store, orderCash, orderCredit, this, selections, deleted, 
                        announcer, changedSelections, processedSelectionGroupRemoteIds, orderBackupManager, 
                        remoteIdsFilter, deleted, showBumped, showComboAllItems, kvdHideBumpedItems, kvdIgnoreHold);
                }

                for(CustomerOrderDiscount customerOrderDiscount : order.getDiscounts()) {
                    if(discounts == null) {
                        discounts = new ArrayList<Discount>();
                    }
                    // The cast requires each order discount to be the touchscreen
                    // CustomerOrderDiscount type.
                    discounts.add(new Discount(store, orderBackupManager, (com.selnoto.touchscreen.CustomerOrderDiscount)customerOrderDiscount));
                }
                
                // The button shows when the store or quick-sale setting enables it and a backup
                // manager reports a change. Unlike updated, an order missing from the order
                // manager does not count as changed here.
                showTotalButton = 
                    (Boolean.parseBoolean(store.getParam("SHOW_TOTAL_BUTTON")) || 
                    (order.isQuickSale() && 
                    Boolean.parseBoolean(store.getParam("QS_SHOW_TOTAL_BUTTON")))) &&
                    orderBackupManager != null &&
                    (orderBackupManager.isUpdated(order, true, true, true, true, true) ||
                    orderBackupManager.getDeletedMainSelections(order).hasMoreElements() ||
                    orderBackupManager.getDeletedDiscounts(order).hasMoreElements() ||
                    orderBackupManager.hasUpdatedPayments(order));
                
                unfinalizedSacoaSelection = order.hasUnfinalizedSacoaSelection();
            } finally {
                // The clones are released even when building the snapshot throws, so neither
                // pricing clone is left held.
                if(orderCash != null) {
                    orderCash.release();
                }
                if(orderCredit != null) {
                    orderCredit.release();
                }
            }
        }
    }
    
    /**
     * Wraps one selection in a one-element list, so recursion into combo children and sides goes
     * through the same filters as top-level selections. Returns what populateSelections returns
     * for that list.
     */
    public static boolean populateSelection(
        Store store, 
        CustomerOrder orderCash, 
        CustomerOrder orderCredit, 
        Order order,
        ArrayList<Selection> destination, 
        com.selnoto.Selection selection,
        Announcer announcer,
        ArrayList<com.selnoto.Selection> changedSelections, 
        ArrayList<String> processedSelectionGroupRemoteIds,
        OrderBackupManager orderBackupManager,
        TreeSet<String> remoteIdsFilter,
        Vector<com.selnoto.Selection> deleted,
        boolean showBumped, 
        boolean showComboAllItems, 
        boolean kvdHideBumpedItems,
        boolean kvdIgnoreHold) {
        
        ArrayList<com.selnoto.Selection> selections = new ArrayList<com.selnoto.Selection>();
        selections.add(selection);
        return populateSelections(store, orderCash, orderCredit, order, destination, selections, 
            announcer, changedSelections, processedSelectionGroupRemoteIds, orderBackupManager,
            remoteIdsFilter, deleted, showBumped, showComboAllItems, kvdHideBumpedItems, kvdIgnoreHold);
    }
    
    /**
     * Appends view rows for the given selections to destination. Returns true when at least one
     * selection passed every filter and was processed, even if no row was added for it.
     */
    public static boolean populateSelections(
        Store store, 
        CustomerOrder orderCash, 
        CustomerOrder orderCredit, 
        Order order, 
        ArrayList<Selection> destination, 
        Iterable<? extends com.selnoto.Selection> selections,
        Announcer announcer,
        ArrayList<com.selnoto.Selection> changedSelections, 
        ArrayList<String> processedSelectionGroupRemoteIds,
        OrderBackupManager orderBackupManager,
        TreeSet<String> remoteIdsFilter,
        Vector<com.selnoto.Selection> deleted,
        boolean showBumped, 
        boolean showComboAllItems, 
        boolean kvdHideBumpedItems, 
        boolean kvdIgnoreHold) {
        
        boolean populated = false;
        
        for(com.selnoto.Selection selection : selections) {

            //CHECK COMBO FILTER
            //CHECK REMOTE ID FILTERS
            if(!addSelection(store, selection, announcer, remoteIdsFilter, showComboAllItems)) {
                    continue;
            }

            //CHECK KVD FILTERS
            boolean process = false;
            // On a kitchen display that hides bumped items, outside a recall view, a fully bumped
            // selection is not processed. It falls through to the branch that still offers its
            // sides and combo children.
            if(!(announcer != null &&
                    announcer instanceof KitchenDisplay && !showBumped &&
                    kvdHideBumpedItems && selection.getAnnouncerStatus(store, announcer) == AnnouncerStatus.BUMPED)) {

                Vector group = null;
                    
                //WE DO NOT ANNOUNCE FREE DELIVERY CHARGES
                if(selection instanceof MainSelection) {
                    MainSelection mainSelection = (MainSelection)selection;
                    if(!(mainSelection instanceof DeliveryChargeSelection && mainSelection.getPrice() == 0) &&
                        
                         !((announcer != null &&
                            announcer instanceof KitchenDisplay && !kvdIgnoreHold &&
                            selection.isHold())) &&
                            
                         !(mainSelection.hasSelectionGroupRemoteId() &&
                            processedSelectionGroupRemoteIds.contains(mainSelection.getSelectionGroupRemoteId()))) {
                                
                        // Records the group id so later members of the same group are skipped.
                        // This applies in this call, in recursive calls and in the deleted pass.
                        if(mainSelection.hasSelectionGroupRemoteId()) {
                            processedSelectionGroupRemoteIds.add(mainSelection.getSelectionGroupRemoteId());
                        }
                        
                        process = true;
                    }

                } else {
                    process = true;
                }
            }
            
            if(process) {
                Selection s = null;
                // Mixed status means some units are bumped on this announcer and some are not.
                // Outside a recall view, such a selection is shown as a bumped row followed by an
                // unbumped row.
                boolean isAnnouncerMixedStatus = 
                    announcer != null && !showBumped &&
                    selection.hasPartialAnnouncerStatus(store, announcer, AnnouncerStatus.BUMPED);
                
                populated = true;
                if(isAnnouncerMixedStatus) {
                    // The bumped row is left out for deleted selections, for selections whose
                    // parent is deleted, and when bumped items are hidden.
                    if(!deletedContains(deleted, selection) && !kvdHideBumpedItems) {
                        int bumpedQuantity = selection.getAnnouncerQuantity(announcer, AnnouncerStatus.BUMPED);
                        int quantity = selection.getAnnouncerQuantity(announcer);
                        s = new Selection(store, orderCash, orderCredit, orderBackupManager, selection, 
                            changedSelections, processedSelectionGroupRemoteIds, 
                            order.isSeatView(), order.isCourseView(), announcer, remoteIdsFilter, deleted);

                        // Example: announcer quantity 5 with 2 bumped gives a bumped row of 2 here
                        // and an unbumped row of 3 below.
                        if(quantity != bumpedQuantity) {
                            s.setQuantity(bumpedQuantity);
                        }
                    }
                } else {
                    s = new Selection(store, orderCash, orderCredit, orderBackupManager, selection, 
                        changedSelections, processedSelectionGroupRemoteIds, 
                        order.isSeatView(), order.isCourseView(), announcer, remoteIdsFilter, deleted);
                }
                    
                if(s != null) {
                    destination.add(s);
                }
                
                // The unbumped part is built for every mixed selection, whether or not the bumped
                // row was added.
                if(isAnnouncerMixedStatus) {
                    int bumpedQuantity = selection.getAnnouncerQuantity(announcer, AnnouncerStatus.BUMPED);
                    int quantity = selection.getAnnouncerQuantity(announcer);
                    s = new Selection(store, orderCash, orderCredit, orderBackupManager, selection, 
                        changedSelections, processedSelectionGroupRemoteIds, 
                        order.isSeatView(), order.isCourseView(), announcer, remoteIdsFilter, deleted);
                    if(quantity != bumpedQuantity) {
                        s.setQuantity(quantity - bumpedQuantity);
                    }
                    
                    // When the unbumped row comes out with quantity zero, the combo's or main's
                    // own children that are not bumped are listed one by one instead, each through
                    // populateSelection.
                    if(s.getQuantity() != 0) {
                        destination.add(s);
                            
                    //NON BUMPED SELECTION SIDES
                    } else {
                        if(selection instanceof ComboSelection) {
                            for(MainSelection main : ((ComboSelection)selection).getActiveSelections()) {
                                if(main.getAnnouncerStatus(store, announcer) != AnnouncerStatus.BUMPED) {
                                    populateSelection(store, orderCash, orderCredit, order, destination, 
                                        main, announcer, changedSelections, processedSelectionGroupRemoteIds,
                                        orderBackupManager, remoteIdsFilter, deleted, showBumped, 
                                        showComboAllItems, kvdHideBumpedItems, kvdIgnoreHold);
                                }
                            }
                        } else if(selection instanceof MainSelection) {
                            for(MainSelection.Side side : ((MainSelection)selection).getSides()) {
                                // A side is offered only if it belongs to the announcer and, on a
                                // kitchen display, is not held.
                                if(addSideSelection(store, (SideSelection)side.getSelection(), announcer)) {
                                    if(side.getSelection().getAnnouncerStatus(store, announcer) != AnnouncerStatus.BUMPED) {
                                        populateSelection(store, orderCash, orderCredit, order, destination, 
                                            side.getSelection(), announcer, changedSelections, processedSelectionGroupRemoteIds,
                                            orderBackupManager, remoteIdsFilter, deleted, showBumped, 
                                            showComboAllItems, kvdHideBumpedItems, kvdIgnoreHold);
                                    }
                                }
                            }
                        }
                    }
                }
                
            //SHOW BUMPED KVD SIDES 
            } else if(announcer != null && announcer instanceof KitchenDisplay && selection instanceof MainSelection) {
                // The parent was not processed because it was hidden as bumped, held, a free
                // delivery charge or an already-listed group. Its sides and combo children are
                // still offered, each through the full filters, so children meant for this kitchen
                // display are not lost with their parent.
                for(MainSelection.Side side : ((MainSelection)selection).getSides()) {
                    if(addSideSelection(store, (SideSelection)side.getSelection(), announcer)) {
                        populateSelection(store, orderCash, orderCredit, order, destination, 
                            side.getSelection(), announcer, changedSelections, processedSelectionGroupRemoteIds, 
                            orderBackupManager, remoteIdsFilter, deleted, showBumped, 
                            showComboAllItems, kvdHideBumpedItems, kvdIgnoreHold);
                    }
                }
                if(selection instanceof ComboSelection) {
                    populateSelections(store, orderCash, orderCredit, order, destination, ((ComboSelection)selection).getActiveSelections(), 
                        announcer, changedSelections, processedSelectionGroupRemoteIds, 
                        orderBackupManager, remoteIdsFilter, deleted, showBumped, 
                        showComboAllItems, kvdHideBumpedItems, kvdIgnoreHold);
                }
            }
        }
        
        return populated;
    }
    
    /**
     * Example: with filter {"A"}, only remote id "A" passes the first test. Tax adjustments never
     * pass. A selection that does not belong to the announcer still passes when showComboAllItems
     * is on and its parent is a combo.
     */
    public static boolean addSelection(Store store, com.selnoto.Selection selection, Announcer announcer, TreeSet<String> remoteIdsFilter, boolean showComboAllItems) {
        return ((remoteIdsFilter == null || remoteIdsFilter.isEmpty() || remoteIdsFilter.contains(selection.getRemoteId())) &&
            !(selection instanceof TaxAdjustmentSelection) &&  
            (announcer == null || 
            announcer.belongsToAnnouncer(store, selection) || 
            (showComboAllItems && selection.getParent() instanceof ComboSelection)));
    }

    /**
     * The false argument is passed through to belongsToAnnouncer unchanged. Hold excludes a side
     * only on kitchen displays, and other announcers list held sides.
     */
    public static boolean addSideSelection(Store store, SideSelection side, Announcer announcer) {
        return (announcer == null || 
            (announcer.belongsToAnnouncer(store, side, false) && 
                (!(announcer instanceof KitchenDisplay) || !side.isHold())));
    }

    /**
     * Matches the selection or its direct parent through Vector.contains, so each child of a
     * deleted combo counts as deleted. A null list never matches.
     */
    public static boolean deletedContains(Vector<com.selnoto.Selection> deleted, com.selnoto.Selection selection) { 
        return deleted == null ? false : 
                deleted.contains(selection) || 
                deleted.contains(selection.getParent());
    }
    
    /**
     * Same matching as deletedContains, but returns the position. The selection's own index is
     * preferred, then its parent's, and -1 is returned when neither is found or the list is null.
     */
    public static int deletedIndexOf(Vector<com.selnoto.Selection> deleted, com.selnoto.Selection selection) { 
        int index = -1; 
        if(deleted != null) {
            index = deleted.indexOf(selection);
            if(index == -1) {
                index = deleted.indexOf(selection.getParent());
            }
        }
        return index; 
    }
    
    /**
     * Only main selections that carry a group id are compared. The search stops at the first
     * match, and a null list gives false.
     */
    public static boolean deletedContains(Vector<com.selnoto.Selection> deleted, String selectionGroupRemoteId) {
        boolean found = false;
        if(deleted != null) {
            for(com.selnoto.Selection selection : deleted) {
                if(selection instanceof MainSelection) {
                    MainSelection m = (MainSelection)selection;
                    if(m.hasSelectionGroupRemoteId() && m.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        
        setRemoteId(factory.getString(map, "remoteId"));
        setName(factory.getString(map, "name"));
        setIconUrl(factory.getString(map, "iconUrl"));
        setType(factory.getInteger(map, "type"));
        setTypeLabel(factory.getString(map, "typeLabel"));
        setSubTotal(factory.getLong(map, "subTotal"));
        setSubTotalCash(factory.getLong(map, "subTotalCash"));
        setSubTotalCredit(factory.getLong(map, "subTotalCredit"));
        setDiscount(factory.getLong(map, "discount"));
        setDiscountCash(factory.getLong(map, "discountCash"));
        setDiscountCredit(factory.getLong(map, "discountCredit"));
        setTip(factory.getLong(map, "tip"));
        setGratuity(factory.getLong(map, "gratuity"));
        setGratuityCash(factory.getLong(map, "gratuityCash"));
        setGratuityCredit(factory.getLong(map, "gratuityCredit"));
        setGratuityPaid(factory.getLong(map, "gratuityPaid"));
        setTax(factory.getLong(map, "tax"));
        setTaxCash(factory.getLong(map, "taxCash"));
        setTaxCredit(factory.getLong(map, "taxCredit"));
        setPaid(factory.getLong(map, "paid"));
        setTotal(factory.getLong(map, "total"));
        setTotalCash(factory.getLong(map, "totalCash"));
        setTotalCredit(factory.getLong(map, "totalCredit"));
        setBalanceDue(factory.getLong(map, "balanceDue"));
        setBalanceDueCash(factory.getLong(map, "balanceDueCash"));
        setBalanceDueCredit(factory.getLong(map, "balanceDueCredit"));
        setPaymentCount(factory.getInteger(map, "paymentCount"));
        setSeatView(factory.getBoolean(map, "seatView"));
        setCourseView(factory.getBoolean(map, "courseView"));
        setFireHold(factory.getBoolean(map, "fireHold"));
        setDateCreated(factory.getDate(map, "dateCreated"));
        setRequested(factory.getDate(map, "requested"));
        setServer(factory.getString(map, "server"));
        setTerminal(factory.getString(map, "terminal"));
        setPromptForName(factory.getBoolean(map, "promptForName"));
        setPromptForSeats(factory.getBoolean(map, "promptForSeats"));
        setShowTotalButton(factory.getBoolean(map, "showTotalButton"));
        setQuickSale(factory.getBoolean(map, "quickSale"));
        setUpdated(factory.getBoolean(map, "updated"));
        setNewOrder(factory.getBoolean(map, "newOrder"));
        setIsBumped(factory.getBoolean(map, "isBumped"));
        setWasBumped(factory.getBoolean(map, "wasBumped"));
        setPromptForDonation(factory.getBoolean(map, "promptForDonation"));
        setAllowClose(factory.getBoolean(map, "allowClose"));
        setUnfinalizedSacoaSelection(factory.getBoolean(map, "unfinalizedSacoaSelection"));
        setCloseMessage(factory.getString(map, "closeMessage"));
        setKvdId(factory.getLong(map, "kvdId"));
        setDriver(factory.getLong(map, "driver"));
        
        // Each nested collection is rebuilt only when its key is present. Otherwise the field
        // keeps whatever value it already had.
        if(map.get("selections") != null) {
            ArrayList<Selection> s = new ArrayList<Selection>();
            for (Map m : (ArrayList<Map>)map.get("selections")) {
                s.add(factory.create(Selection.class, m));
            }
            setSelections(s);
        }

        if(map.get("discounts") != null) {
            ArrayList<Discount> d = new ArrayList<Discount>();
            for (Map m : (ArrayList<Map>)map.get("discounts")) {
                d.add(factory.create(Discount.class, m));
            }
            setDiscounts(d);
        }
        
        if(map.get("customer") != null) {
            setCustomer(factory.create(Customer.class, (Map)map.get("customer"))); 
        }
        
        // Dependency ids are resolved back to KitchenDisplay objects through factory.get. They are
        // appended to an existing list if one is already set.
        if(map.get("dependencies") != null) {
            for(String id : (ArrayList<String>)map.get("dependencies")) {
                if(getDependencies() == null) {
                    setDependencies(new ArrayList<KitchenDisplay>());
                }
                getDependencies().add(factory.get(KitchenDisplay.class, id));
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);

        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "name", getName());
        factory.put(map, "iconUrl", getIconUrl());
        factory.put(map, "type", getType());
        factory.put(map, "typeLabel", getTypeLabel());
        factory.put(map, "subTotal", getSubTotal());
        factory.put(map, "subTotalCash", getSubTotalCash());
        factory.put(map, "subTotalCredit", getSubTotalCredit());
        factory.put(map, "discount", getDiscount());
        factory.put(map, "discountCash", getDiscountCash());
        factory.put(map, "discountCredit", getDiscountCredit());
        factory.put(map, "tip", getTip());
        factory.put(map, "gratuity", getGratuity());
        factory.put(map, "gratuityCash", getGratuityCash());
        factory.put(map, "gratuityCredit", getGratuityCredit());
        factory.put(map, "gratuityPaid", getGratuityPaid());
        factory.put(map, "tax", getTax());
        factory.put(map, "taxCash", getTaxCash());
        factory.put(map, "taxCredit", getTaxCredit());
        factory.put(map, "paid", getPaid());
        factory.put(map, "total", getTotal());
        factory.put(map, "totalCash", getTotalCash());
        factory.put(map, "totalCredit", getTotalCredit());
        factory.put(map, "balanceDue", getBalanceDue());
        factory.put(map, "balanceDueCash", getBalanceDueCash());
        factory.put(map, "balanceDueCredit", getBalanceDueCredit());
        factory.put(map, "paymentCount", getPaymentCount());
        factory.put(map, "dateCreated", getDateCreated());
        factory.put(map, "requested", getRequested());
        factory.put(map, "server", getServer());
        factory.put(map, "terminal", getTerminal());
        factory.put(map, "seatView", isSeatView());
        factory.put(map, "courseView", isCourseView());
        factory.put(map, "fireHold", isFireHold());
        factory.put(map, "promptForName", isPromptForName());
        factory.put(map, "promptForSeats", isPromptForSeats());
        factory.put(map, "showTotalButton", isShowTotalButton());
        factory.put(map, "quickSale", isQuickSale());
        factory.put(map, "updated", isUpdated());
        factory.put(map, "newOrder", isNewOrder());
        factory.put(map, "isBumped", isBumped());
        factory.put(map, "wasBumped", wasBumped());
        factory.put(map, "promptForDonation", isPromptForDonation());
        factory.put(map, "allowClose", isAllowClose());
        factory.put(map, "unfinalizedSacoaSelection", isUnfinalizedSacoaSelection());
        factory.put(map, "closeMessage", getCloseMessage());
        factory.put(map, "kvdId", getKvdId());
        factory.put(map, "driver", getDriver());
        
        if(selections != null && !selections.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("selections", list);
            for(Selection selection : selections) {
                list.add(selection.write(factory, forStorage));
            }
        }

        if(discounts != null && !discounts.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("discounts", list);
            for(Discount d : discounts) {
                list.add(d.write(factory, forStorage));
            }
        }
        
        if(customer != null) {
            map.put("customer", customer.write(factory, forStorage));
        }
        
        if(getDependencies() != null && !getDependencies().isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("dependencies", list);
            // Each display is stored as its numeric id in decimal string form, which read resolves
            // through factory.get.
            for(KitchenDisplay kitchenDisplay : getDependencies()) {
                list.add(Long.toString(kitchenDisplay.getId()));
            }
        }
        
        return map;
    }
    
    /**
     * True for a new order whose requested date falls on a different calendar day from now in the
     * store's time zone. Example: an order placed today for tomorrow is a future order, and one
     * requested later today is not.
     */
    public boolean isFutureOrder() {
        return getRequested() != null && isNewOrder() && !DateUtils.isSameDay(Manager.getStore().getTimeZone(), getRequested(), new Date());
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public Long getSubTotalCash() {
        return subTotalCash;
    }

    public void setSubTotalCash(Long subTotalCash) {
        this.subTotalCash = subTotalCash;
    }

    public Long getSubTotalCredit() {
        return subTotalCredit;
    }

    public void setSubTotalCredit(Long subTotalCredit) {
        this.subTotalCredit = subTotalCredit;
    }

    public long getDiscount() {
        return discount;
    }

    public void setDiscount(long discount) {
        this.discount = discount;
    }

    public Long getDiscountCash() {
        return discountCash;
    }

    public void setDiscountCash(Long discountCash) {
        this.discountCash = discountCash;
    }

    public Long getDiscountCredit() {
        return discountCredit;
    }

    public void setDiscountCredit(Long discountCredit) {
        this.discountCredit = discountCredit;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    /**
     * Returns the suggested gratuity, not the gratuity already paid.
     */
    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public Long getGratuityCash() {
        return gratuityCash;
    }

    public void setGratuityCash(Long gratuityCash) {
        this.gratuityCash = gratuityCash;
    }

    public Long getGratuityCredit() {
        return gratuityCredit;
    }

    public void setGratuityCredit(Long gratuityCredit) {
        this.gratuityCredit = gratuityCredit;
    }

    /**
     * Gratuity already applied to the order, which is also counted inside getPaid.
     */
    public long getGratuityPaid() {
        return gratuityPaid;
    }

    public void setGratuityPaid(long gratuityPaid) {
        this.gratuityPaid = gratuityPaid;
    }

    public long getTax() {
        return tax;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public Long getTaxCash() {
        return taxCash;
    }

    public void setTaxCash(Long taxCash) {
        this.taxCash = taxCash;
    }

    public Long getTaxCredit() {
        return taxCredit;
    }

    public void setTaxCredit(Long taxCredit) {
        this.taxCredit = taxCredit;
    }

    /**
     * Includes gratuity paid, so it can exceed the order's own amount paid.
     */
    public long getPaid() {
        return paid;
    }

    public void setPaid(long paid) {
        this.paid = paid;
    }

    /**
     * Includes the suggested gratuity on top of the order total.
     */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public Long getTotalCash() {
        return totalCash;
    }

    public void setTotalCash(Long totalCash) {
        this.totalCash = totalCash;
    }

    public Long getTotalCredit() {
        return totalCredit;
    }

    public void setTotalCredit(Long totalCredit) {
        this.totalCredit = totalCredit;
    }

    /**
     * May be negative when the order is overpaid. The constructor then sets closeMessage if the
     * order cannot close.
     */
    public long getBalanceDue() {
        return balanceDue;
    }

    public void setBalanceDue(long balanceDue) {
        this.balanceDue = balanceDue;
    }

    public Long getBalanceDueCash() {
        return balanceDueCash;
    }

    public void setBalanceDueCash(Long balanceDueCash) {
        this.balanceDueCash = balanceDueCash;
    }

    public Long getBalanceDueCredit() {
        return balanceDueCredit;
    }

    public void setBalanceDueCredit(Long balanceDueCredit) {
        this.balanceDueCredit = balanceDueCredit;
    }

    public int getPaymentCount() {
        return paymentCount;
    }

    public void setPaymentCount(int paymentCount) {
        this.paymentCount = paymentCount;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public boolean isSeatView() {
        return seatView;
    }

    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }

    public boolean isCourseView() {
        return courseView;
    }

    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }

    public boolean isFireHold() {
        return fireHold;
    }

    public void setFireHold(boolean fireHold) {
        this.fireHold = fireHold;
    }

    /**
     * The list returned is the snapshot's own, so changes made through it alter this snapshot.
     */
    public ArrayList<Selection> getSelections() {
        return selections;
    }

    public void setSelections(ArrayList<Selection> selections) {
        this.selections = selections;
    }

    public ArrayList<Discount> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(ArrayList<Discount> discounts) {
        this.discounts = discounts;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isPromptForName() {
        return promptForName;
    }

    public void setPromptForName(boolean promptForName) {
        this.promptForName = promptForName;
    }

    public boolean isPromptForSeats() {
        return promptForSeats;
    }

    public void setPromptForSeats(boolean promptForSeats) {
        this.promptForSeats = promptForSeats;
    }

    public ArrayList<User> getPromptForServer() {
        return promptForServer;
    }

    public void setPromptForServer(ArrayList<User> promptForServer) {
        this.promptForServer = promptForServer;
    }

    public boolean isShowTotalButton() {
        return showTotalButton;
    }

    public void setShowTotalButton(boolean showTotalButton) {
        this.showTotalButton = showTotalButton;
    }

    public boolean isQuickSale() {
        return quickSale;
    }

    public void setQuickSale(boolean quickSale) {
        this.quickSale = quickSale;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isNewOrder() {
        return newOrder;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    /**
     * Bump flags are meaningful only for snapshots built from a managed order or restored from a
     * map that holds them.
     */
    public boolean isBumped() {
        return isBumped;
    }

    public void setIsBumped(boolean isBumped) {
        this.isBumped = isBumped;
    }

    public boolean wasBumped() {
        return wasBumped;
    }

    public void setWasBumped(boolean wasBumped) {
        this.wasBumped = wasBumped;
    }

    public boolean isPromptForDonation() {
        return promptForDonation;
    }

    public void setPromptForDonation(boolean promptForDonation) {
        this.promptForDonation = promptForDonation;
    }

    public boolean isAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

    public boolean isUnfinalizedSacoaSelection() {
        return unfinalizedSacoaSelection;
    }

    public void setUnfinalizedSacoaSelection(boolean unfinalizedSacoaSelection) {
        this.unfinalizedSacoaSelection = unfinalizedSacoaSelection;
    }

    public String getCloseMessage() {
        return closeMessage;
    }

    public void setCloseMessage(String closeMessage) {
        this.closeMessage = closeMessage;
    }
    
    public boolean isDirections() {
        return directions;
    }

    public void setDirections(boolean directions) {
        this.directions = directions;
    }

    /**
     * Null for snapshots not built from a managed order, unless a map restored a value.
     */
    public Long getKvdId() {
        return kvdId;
    }

    public void setKvdId(Long kvdId) {
        this.kvdId = kvdId;
    }

    /**
     * Null when no other display shares the order, rather than an empty list.
     */
    public ArrayList<KitchenDisplay> getDependencies() {
        return dependencies;
    }

    public void setDependencies(ArrayList<KitchenDisplay> dependencies) {
        this.dependencies = dependencies;
    }

    public Long getDriver() {
        return driver;
    }

    public void setDriver(Long driver) {
        this.driver = driver;
    }

    /**
     * Copied from the order in the constructor.
     */
    public boolean isCashOnly() {
        return isCashOnly;
    }

    public void setCashOnly(boolean isCashOnly) {
        this.isCashOnly = isCashOnly;
    }

    /**
     * Null on the order side is already mapped to false here.
     */
    public boolean isPaidCredit() {
        return paidCredit;
    }

    public void setPaidCredit(boolean paidCredit) {
        this.paidCredit = paidCredit;
    }
    
    /**
     * Dual pricing is inferred from totalCredit being set. The constructor sets it only when the
     * dual-price module is on, and read restores it from the map.
     */
    public boolean isModuleDualPrice() {
        return getTotalCredit() != null;
    }
}
