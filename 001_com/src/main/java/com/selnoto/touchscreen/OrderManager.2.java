package com.selnoto.touchscreen;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    
    /**
     * Guards the current order while reOrder copies into it.
     */
    protected final ReentrantLock orderLock = NativeLookup.create(ReentrantLock.class);

    protected CustomerOrder order = null;
    
    protected Store store = null;
 
    protected StoreManager storeManager = null;

    /**
     * With no user and no master filter, this defers to the base check. Otherwise it reports true
     * on the first pending order, order deletion, or selection, discount or payment change whose
     * order matches. An order matches when it is non-master, or the filter is off, and when it is
     * associated with the user, or no user is given.
     */
    public boolean isUpdated(User user, boolean pendingMasterUpdatesOnly) {
        if(user == null && !pendingMasterUpdatesOnly) {
            return isUpdated();
        }
        
        // Other code holding collectionsLock cannot change these collections during the scan.
        synchronized(collectionsLock) {
            boolean updated = false;
            Enumeration orders = updatedOrders.elements();
            while(orders.hasMoreElements()) {
                CustomerOrder o = (CustomerOrder)orders.nextElement();
                if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                    updated = true;
                    break;
                }
            }
            if(!updated) {
                Enumeration deletedOrders = this.deletedOrders.elements();
                while(deletedOrders.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)deletedOrders.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }

            if(!updated) {
                Enumeration deletedSelections = this.deletedSelections.keys();
                while(deletedSelections.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)deletedSelections.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration updatedSelections = this.updatedSelections.keys();
                while(updatedSelections.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)updatedSelections.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration deletedDiscounts = this.deletedDiscounts.keys();
                while(deletedDiscounts.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)deletedDiscounts.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration updatedDiscounts = this.updatedDiscounts.keys();
                while(updatedDiscounts.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)updatedDiscounts.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated) {
                Enumeration payments = this.payments.keys();
                while(payments.hasMoreElements()) {
                    CustomerOrder o = (CustomerOrder)payments.nextElement();
                    if((!pendingMasterUpdatesOnly || !o.isMaster()) && (user == null || isAssociated(o, user))) {
                        updated = true;
                        break;
                    }
                }
            }
            return updated;
        }
    }
    
    // An order is associated with a user who owns it or created one of its payments.
    private boolean isAssociated(CustomerOrder order, User user) {
        boolean associated = false;
        if(order.getOwner() == null || !order.getOwner().equals(user)) {
            for(com.selnoto.Payment payment : order.getPayments()) {
                if(payment.getCreatedBy().equals(user)) {
                    associated = true;
                    break;
                }
            }
        } else {
            associated = true;
        }
        return associated;
    }
    
    public void setStoreManager(StoreManager storeManager) {
        this.storeManager = storeManager;
    }

    public StoreManager getStoreManager() {
        return storeManager;
    }

    /**
     * Boolean params that are absent parse as false. Absent gratuity params become 0, and a
     * non-numeric value makes Integer.parseInt throw.
     */
    public CustomerOrder newOrder() {
        CustomerOrder o = new CustomerOrder(store);
        o.setLocalCreated();        
        o.setRemoteId(generateOrderRemoteId(Manager.getTerminal()));
        o.setBatchId(store.getBatchId());
        o.setTipAndGratuityAfterTax(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_AFTER_TAX")));
        o.setTipAndGratuityBeforeCompAndDisc(Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_BEFORE_COMP_AND_DISC")));
        o.setMaster();
        // 1 ms after the epoch is earlier than any real update time.
        o.setDateUpdated(new Date(1L));
        o.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
        if(Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"))) {
            o.setGratuityPercentage(store.getParam("GRATUITY") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY")));
            o.setGratuityMinSeats(store.getParam("GRATUITY_MIN_SEATS") == null ? 0 : Integer.parseInt(store.getParam("GRATUITY_MIN_SEATS")));
        }
        // Registering this manager means later writes and deletes of the order reach it.
        o.getSerializer(Factory.getInstance()).addDeleteListener(this);
        o.getSerializer(Factory.getInstance()).addWriteListener(this);
        return o;
    }
    
    /**
     * A combo whose check fails yields null and is reported whole. Component items missing from
     * the store are reported and left out, and the combo is still returned. A selection charge
     * rule is cloned onto the new selection only when one was created.
     */
    private com.selnoto.MainSelection reOrderSelection(User user, com.selnoto.MainItem item, CustomerOrder o, com.selnoto.MainSelection selection, TreeSet<String> dataNotFound) {
        Menu menu = (Menu)store.getMenu(item);
        com.selnoto.MainSelection clone = null;
        if(item instanceof ComboItem) {
            if(((ComboSelection)selection).verifyComboItem(store, true, false)) {
                clone = (ComboSelection)o.newSelection(item, store, menu, Manager.getUser(), selection.getSeat(), selection.getCourse(), selection.getQuantity());
                reOrderSelection(user, selection, item, clone, o, menu, dataNotFound);
                for(com.selnoto.MainSelection s : ((ComboSelection)selection).getActiveSelections()) {
                    Item i = s.getItem(store, false);
                    if(i != null) {
                        menu = (Menu)store.getMenu(i);
                        com.selnoto.MainSelection mainSelection = o.newSelection(i, store, menu, user, s.getSeat(), s.getCourse(), s.getQuantity());
                        reOrderSelection(user, s, i, mainSelection, o, menu, dataNotFound);
                        ((ComboSelection)clone).add(mainSelection);
                    } else {
                        dataNotFound.add(s.getName());
                    }
                }
            } else {
                dataNotFound.add(selection.getName());
            }
        } else {
            clone = o.newSelection(item, store, menu, user, selection.getSeat(), selection.getCourse(), selection.getQuantity());
            reOrderSelection(user, selection, item, clone, o, menu, dataNotFound);
        }
        Rule rule = item instanceof com.selnoto.MainItem ? store.getSelectionChargeRule(item) : null;
        if(rule != null && clone != null) {
            o.add(rule.cloneRule(), clone);
        }
        return clone;
    }
    
    /**
     * Each preparation is matched in the store by id first and by name second. It is removed and
     * reported when the store lacks it, the recipe is no longer on the menu, or the item no longer
     * accepts it.
     */
    private void reOrderPreparations(Selection selection, CustomerOrder o, TreeSet<String> dataNotFound) {
        if(selection.getPreparations().iterator().hasNext()) {
            for(com.selnoto.Preparation prep : selection.getPreparations()) {
                Preparation newPrep = (Preparation)store.getPreparation(prep.getId());
                if(newPrep == null) {
                    newPrep = (Preparation)store.getPreparation(prep.getName());
                }
                if(newPrep != null) {
                    Menu m = (Menu)store.getMenu(selection.getMenuId());
                    Item i = m == null ? null : m.getItem(selection.getRecipe());
                    Section s = (i != null && m != null) ? (Section)m.getSection(i) : null;
                    if(i == null || !i.isAvailable(store, newPrep)) {
                        selection.remove(prep);
                        dataNotFound.add(prep.getName());
                    } else {
                        Selection.PreparationCharge spc = selection.getPreparationCharge(prep);
                        // When the store's preparation has a different id, it replaces the old one
                        // and starts with the old charges. Those charges are then overwritten from
                        // the current price.
                        if(spc.getPreparation().getId() != newPrep.getId()) {
                            selection.remove(prep);
                            selection.add(newPrep, spc.getCharge(), spc.getChargeCash(), spc.getChargeCredit());
                            spc = selection.getPreparationCharge(newPrep);
                        }
                        com.selnoto.Preparation.PreparationCharge pc = newPrep.getPreparationCharge(i, s, m);
                        // With no charge defined for this item, section and menu, the charge
                        // becomes 0 and no taxes are added.
                        spc.setCharge(pc == null ? 0L : pc.getPrice());
                        spc.removeAllTaxAmounts();
                        
                        if(pc != null) {
                            // Taxes are applied only when the order has a tax of the same name.
                            // Cash tax amounts mirror the regular amounts, and credit amounts are
                            // set on their own.
                            for(com.selnoto.Tax t : pc.getTaxAmounts()) {
                                CustomerOrderTax tax = (CustomerOrderTax)o.getTax(t.getName());
                                if(tax != null) {
                                    Long amount = pc.getTaxAmount(t);
                                    if(amount != null) {
                                        selection.addTaxAmount(prep, tax, amount.longValue());
                                        selection.addTaxAmountCash(prep, tax, amount);
                                    } else {
                                        selection.removeTaxAmount(prep, tax);
                                        selection.removeTaxAmountCash(prep, tax);
                                    }
                                }
                            }
                            for(com.selnoto.Tax t : pc.getTaxAmountsCredit()) {
                                CustomerOrderTax tax = (CustomerOrderTax)o.getTax(t.getName());
                                if(tax != null) {
                                    Long amount = pc.getTaxAmountCredit(t);
                                    if(amount != null) {
                                        selection.addTaxAmountCredit(prep, tax, amount);
                                    } else {
                                        selection.removeTaxAmountCredit(prep, tax);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    dataNotFound.add(prep.getName());
                }
            }
        }
    }
    
    /**
     * Unmatched changes are collected first and removed after the loop, so the selection's changes
     * are not modified while they are being iterated. The menu must not be null.
     */
    private void reOrderChanges(com.selnoto.MainSelection selection, Menu menu, TreeSet<String> dataNotFound) {
        ArrayList<Selection.Change> notFound = new ArrayList<>();
        for(Selection.Change change : selection.getChanges()) {
            Item item = menu.getItem(change.getRecipe());
            if(item != null) {
                // Additional ingredients are repriced from the current menu. For any other item,
                // the changed ingredient must still be in its recipe, or the change is dropped.
                if(item instanceof AdditionalIngredient) {
                    change.setCharge(item.getPrice());
                    change.setChargeCash(item.getPrice());
                    change.setChargeCredit(item.getPriceCredit());
                } else if(!item.getRecipe().contains(change.getIngredient())) {
                    notFound.add(change);
                }
            } else {
                notFound.add(change);
            }
        }
        for(Selection.Change change : notFound) {
            dataNotFound.add(change.getRecipe().getName());
            selection.remove(change.getIngredient());
        }
    }
    
    /**
     * Each side is rebuilt from its current menu. A side whose menu is gone is dropped without
     * being reported. A side that is missing, on a disabled or invalid menu, or short of stock is
     * reported instead.
     */
    private void reOrderSides(User user, com.selnoto.MainSelection sourceSelection, com.selnoto.MainSelection destSelection, CustomerOrder o, TreeSet<String> dataNotFound) {
        if(sourceSelection.getSides().iterator().hasNext()) {
            for(com.selnoto.MainSelection.Side side : sourceSelection.getSides()) {
                Menu menu = (Menu)store.getMenu(side.getSelection().getMenuId());
                if(menu != null) {
                    SideItem sideItem = (SideItem)menu.getSideItem(side.getSelection().getRecipe());
                    if(sideItem == null || menu.isDisabled() || !menu.isValid() ||
                        (side.getSelection().getAvailable() != null && side.getSelection().getAvailable() < 100 * side.getSelection().getQuantity())) {
                        dataNotFound.add(side.getSelection().getName());                                    
                    } else {
                        SideSelection clone = o.newSideSelection(destSelection, sideItem, menu, user);
                        clone.copySelectionProperties(side.getSelection());
                        reOrderPreparations(clone, o, dataNotFound);
                        destSelection.add(clone);
                    }
                }
            }
        }        
    }
    
    /**
     * The order of these steps matters. Any sides left after copying the properties are released
     * and removed, so only the sides rebuilt by reOrderSides remain. Preparations, sides and
     * changes are then checked against the current store before prices are reset.
     */
    private void reOrderSelection(User user, com.selnoto.MainSelection sourceSelection,
                                    Item item, com.selnoto.MainSelection destSelection,
                                    CustomerOrder o, Menu menu, TreeSet<String> dataNotFound) {
        destSelection.copySelectionProperties(sourceSelection);
        
        for(com.selnoto.MainSelection.Side side : destSelection.getSides()) {
            side.getSelection().release();
        }

        destSelection.removeAllSides();
        reOrderPreparations(destSelection, o, dataNotFound);
        
        destSelection.setSideCount(item.getSideCount());
        reOrderSides(user, sourceSelection, destSelection, o, dataNotFound);
        reOrderChanges(destSelection, menu, dataNotFound);
        
        // A combo header takes the combo's own price. A combo component takes its combo group's
        // addition price, and keeps the copied price if refId is -1 or the group or item is not
        // found. A standalone item takes its item price. In every case the cash price equals the
        // regular price.
        if(item instanceof ComboItem) {
            destSelection.setPrice(item.getPrice());
            destSelection.setPriceCash(item.getPrice());
            destSelection.setPriceCredit(item.getPriceCredit());
            
            destSelection.setAdditionPrice(item.getAdditionPrice());
            destSelection.setAdditionPriceCash(item.getAdditionPrice());
            destSelection.setAdditionPriceCredit(item.getAdditionPriceCredit());
            ((ComboSelection)destSelection).setRefId(item.getId());
            
            
        } else
        if (sourceSelection.getParent() instanceof ComboSelection) {
            if(destSelection.getRefId() != -1) {
                com.selnoto.ComboGroup.ComboGroupMainItem main = store.getComboGroup(destSelection.getRefId()) == null ? null : store.getComboGroup(destSelection.getRefId()).getComboGroupMainItem(item.getId());
                if(main != null) {
                    destSelection.setPrice(main.getAdditionPrice());
                    destSelection.setPriceCash(main.getAdditionPrice());
                    destSelection.setPriceCredit(main.getAdditionPriceCredit());
                }
            }
        } else {
            destSelection.setPrice(item.getPrice());
            destSelection.setPriceCash(item.getPrice());
            destSelection.setPriceCredit(item.getPriceCredit());
            
            destSelection.setAdditionPrice(item.getAdditionPrice());
            destSelection.setAdditionPriceCash(item.getAdditionPrice());
            destSelection.setAdditionPriceCredit(item.getAdditionPriceCredit());
        }
    }
    
    /**
     * Copies the active selections, rules and customer of o into the current order while holding
     * orderLock. If o is null or has no active selections, the status gets ORDER_NO_ITEMS and an
     * empty set is returned. If no current order is set, nothing is copied and no error is set.
     * The result holds the sorted, de-duplicated names of everything that could not be carried
     * over.
     */
    public TreeSet<String> reOrder(User user, CustomerOrder o, Status status) {
        ResourceBundle resource = Selnoto.getResourceBundle();
        TreeSet<String> dataNotFound = new TreeSet<>();
        if(o != null && o.getActiveSelections().iterator().hasNext()) {
            orderLock.lock();
            try {
                if(order != null) {
                    for(com.selnoto.MainSelection sel : o.getActiveSelections()) {
                        // System selections and WineEmotion, EBeer and Sacoa selections are
                        // skipped without being reported in the result.
                        if(!sel.isSystemSelection() && !(sel instanceof WineEmotionSelection) && !(sel instanceof EBeerSelection) && !(sel instanceof SacoaSelection)) {
                            Integer available = sel.getAvailable();
                            // A null availability means no limit. Otherwise availability must be
                            // at least 100 per unit ordered, so a quantity of 3 needs 300 or more.
                            if(available == null || available >= 100 * sel.getQuantity()) {
                                com.selnoto.MainItem item = (com.selnoto.MainItem)sel.getItem(store);
                                if(item != null) {
                                    com.selnoto.MainSelection selection = reOrderSelection(user, item, order, sel, dataNotFound);
                                    if(selection != null) {
                                        // The add-item activity is fired before the selection is
                                        // added to the order.
                                        Manager.fireAddItemActivity(selection, selection.getQuantity(), store, Manager.getTerminal(), user, true);
                                        OrderRest.addSelection(store, order, selection, true, true, status);
                                    }
                                } else {
                                    dataNotFound.add(sel.getName());
                                }
                            } else {
                                dataNotFound.add(sel.getName());
                            }
                        }                        
                    }
                    for(Rule r : o.getRules()) {
                        // A rule the order already has keeps its identity, and the source's params
                        // are written over it key by key. A rule the order lacks is cloned, so the
                        // two orders never share a rule instance.
                        Rule rule = order.getRule(r.getName());
                        if(rule == null) {
                            rule = r.cloneRule();
                        } else {
                            for(String key : r.getParamKeys()) {
                                rule.addParam(key, r.getParam(key));
                            }
                        }
                        order.add(rule);
                    }
                    order.setCustomer(o.getCustomer());
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                orderLock.unlock();
            }
        } else {
            status.setError(true);
            status.setMessage(resource.getString("ORDER_NO_ITEMS"));
        }
        return dataNotFound;
    }
    
    /**
     * Unlike newOrder, this sets no store defaults, ids, batch or master flag. It sets only the
     * placeholder update date and the listeners.
     */
    public CustomerOrder newOrderFromServer() {
        CustomerOrder o = new CustomerOrder();
        o.setDateUpdated(new Date(1L));
        o.getSerializer(Factory.getInstance()).addDeleteListener(this);
        o.getSerializer(Factory.getInstance()).addWriteListener(this);
        return o;
    }
    
    /**
     * The remote id is regenerated until no selection in the same order uses it. The order is
     * registered as a write listener before this manager.
     */
    public void initSelection(com.selnoto.MainSelection selection, boolean generateRemoteId) {
        selection.setLocalCreated();
        if(generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            while(selection.getOrder().getSelection(remoteId, true) != null) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            selection.setRemoteId(remoteId);
        }
        selection.getSerializer(Factory.getInstance()).addWriteListener(selection.getOrder());
        selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
        selection.getSerializer(Factory.getInstance()).addWriteListener(this);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrder order) {
        return newDiscount(order, true);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrder order, boolean generateRemoteId) {
        CustomerOrderDiscount discount = new CustomerOrderDiscount(order);
        return newDiscount(discount, generateRemoteId);
    }
    
    public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount) {
        return newDiscount(discount,true);
    }
    
    /**
     * Discount remote ids are unique only within their order.
     */
    public CustomerOrderDiscount newDiscount(CustomerOrderDiscount discount, boolean generateRemoteId) {
        if(generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            while(discount.getOrder().getDiscount(remoteId) != null) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            discount.setRemoteId(remoteId);
        }
        discount.getSerializer(Factory.getInstance()).addWriteListener(discount.getOrder());
        discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
        discount.getSerializer(Factory.getInstance()).addWriteListener(this);
        return discount;
    }
    
    public Payment newPayment(CustomerOrder order) {
        return newPayment(order, true);
    }
    
    public Payment newPayment(CustomerOrder order, boolean generateRemoteId) {
        Payment payment = new Payment(order);
        if(generateRemoteId) {
            String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            // Payment remote ids are checked against every payment the manager maps, not only
            // those on this order.
            while(orderRemoteIdsByPaymentRemoteId.containsKey(remoteId)) {
                remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
            }
            payment.setRemoteId(remoteId);
        }
        payment.getSerializer(Factory.getInstance()).addWriteListener(order);
        payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
        payment.getSerializer(Factory.getInstance()).addWriteListener(this);
        return payment;
    }
    
    /**
     * A failed or empty lookup is logged and reported as not updated.
     */
    public boolean isUpdated(long orderId) {
        CustomerOrder o = null;
        try {
            o = (CustomerOrder)super.getOrder(orderId);
        } catch(Exception e) {
            Log.e(e);
        }
        return o == null ? false : super.isUpdated(o);
    }
    
    public boolean isUpdated(String orderRemoteId) {
        CustomerOrder o =  null;
        try {
            o = (CustomerOrder)super.getOrder(orderRemoteId);
        } catch(Exception e) {
            Log.e(e);
        }
        return o == null ? false : super.isUpdated(o);
    }
    
    public CustomerOrder writeOrder(CustomerOrder order, OrderBackupManager orderBackupManager, User user, boolean fireEvent, boolean insideOrder) throws Exception {
        return writeOrder(order, orderBackupManager, user, fireEvent, insideOrder, true);
    }

}
