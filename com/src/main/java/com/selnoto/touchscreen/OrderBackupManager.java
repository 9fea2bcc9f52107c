/*
 * Keeps a snapshot of a customer order taken when setOrder is called, and answers whether the live
 * order has changed since then. setOrder clones the order and records the live order's selections,
 * their sides, nested combo members and discounts by remote id. It also builds two
 * position-matched lists of nonzero-charge ingredient changes and preparation charges, one for the
 * live order and one for the clone. The isUpdated, deleted-item and payment queries look up
 * counterparts in the clone, matching by remote id or by position in those lists. read and write
 * persist the same state as nested maps.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class OrderBackupManager extends MappableAdapter {
    
    /**
     * Clone made by setOrder. It is null before the first call, after release, and after
     * setOrder(null).
     */
    private CustomerOrder backupOrder = null;
    /**
     * Live-order selections, their sides and their combo members as they stood at setOrder, keyed
     * by remote id. The deleted-selection queries return these objects, not the clone's copies.
     */
    private Hashtable<String,Selection> orderSelections = null;
    private Hashtable<String,com.selnoto.CustomerOrderDiscount> orderDiscounts = null;
    /**
     * Ingredient changes and preparation charges of the live order in createMapping walk order.
     * Entry i pairs with entry i of backupOrderMapping.
     */
    private Vector<Mappable> orderMapping = null;
    private Vector<Mappable> backupOrderMapping = null;
    
    public OrderBackupManager() {
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Each field is restored only when its key is present, so a missing key leaves that
        // field's current value in place.
        super.read(factory, map);
        if(map.get("backupOrder") != null) {
            backupOrder = factory.create(CustomerOrder.class, (Map)map.get("backupOrder"));
        }
        if(map.get("orderSelections") != null) {
            Map<String, Map> m = (Map<String, Map>)map.get("orderSelections");
            orderSelections = new Hashtable<String, Selection>();
            for(Map.Entry<String, Map> entry : m.entrySet()) {
                orderSelections.put(entry.getKey(), factory.create(Selection.class, entry.getValue()));
            }
        }
        if(map.get("orderDiscounts") != null) {
            Map<String, Map> m = (Map<String, Map>)map.get("orderDiscounts");
            orderDiscounts = new Hashtable<String, com.selnoto.CustomerOrderDiscount>();
            for(Map.Entry<String, Map> entry : m.entrySet()) {
                orderDiscounts.put(entry.getKey(), factory.create(com.selnoto.CustomerOrderDiscount.class, entry.getValue()));
            }
        }
        if(map.get("orderMapping") != null) {
            // The stored list must be an ArrayList, or the cast throws ClassCastException.
            ArrayList<Map> list = (ArrayList<Map>)map.get("orderMapping");
            orderMapping = new Vector<Mappable>();
            for(Map m : list) {
                orderMapping.add(factory.create(Mappable.class, m));
            }
        }
        if(map.get("backupOrderMapping") != null) {
            ArrayList<Map> list = (ArrayList<Map>)map.get("backupOrderMapping");
            backupOrderMapping = new Vector<Mappable>();
            for(Map m : list) {
                backupOrderMapping.add(factory.create(Mappable.class, m));
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // Only non-null fields are written, which matches read skipping absent keys.
        Map map = super.write(factory, forStorage);
        if(backupOrder != null) {
            map.put("backupOrder", backupOrder.write(factory, forStorage));
        }
        if(orderSelections != null) {
            HashMap m = new HashMap();
            map.put("orderSelections", m);
            for(Map.Entry<String, Selection> entry : orderSelections.entrySet()) {
                m.put(entry.getKey(), entry.getValue().write(factory, forStorage));
            }
        }
        if(orderDiscounts != null) {
            HashMap m = new HashMap();
            map.put("orderDiscounts", m);
            for(Map.Entry<String, com.selnoto.CustomerOrderDiscount> entry : orderDiscounts.entrySet()) {
                m.put(entry.getKey(), entry.getValue().write(factory, forStorage));
            }
        }
        if(orderMapping != null) {
            map.put("orderMapping", Mappable.write(factory, orderMapping));
        }
        if(backupOrderMapping != null) {
            map.put("backupOrderMapping", Mappable.write(factory, backupOrderMapping));
        }
        return map;
    }
    
    /**
     * Scans the clone's top-level selections in order and stops at the first remote-id match. For
     * each one it tests the selection itself, then, for a combo, each member and that member's
     * sides, then the selection's own sides. It returns null when there is no clone or no match.
     */
    public Selection getBackupOrderSelection(Selection sel) {
        Selection selection = null;
        if(backupOrder != null) {
            for(com.selnoto.MainSelection main : backupOrder.getSelections()) {
                if(main.getRemoteId().equals(sel.getRemoteId())) {
                    selection = (Selection)main;
                    break;
                }
                // The combo branch is reached only when main itself did not match, because the
                // break above leaves the outer loop.
                if(main instanceof ComboSelection) {
                    for(com.selnoto.MainSelection ms : ((ComboSelection)main).getSelections()) {
                        if(ms.getRemoteId().equals(sel.getRemoteId())) {
                            selection = (Selection)ms;
                            break;
                        }
                        for(com.selnoto.MainSelection.Side side : ms.getSides()) {
                            if(side.getSelection().getRemoteId().equals(sel.getRemoteId())) {
                                selection = side.getSelection();
                                break;
                            }
                        }
                        // The break inside the side loop ends only that loop. This check also ends
                        // the member loop, and the check at the bottom of the outer loop then ends
                        // the search.
                        if(selection != null) {
                            break;
                        }
                    }
                }
                for(com.selnoto.MainSelection.Side side : main.getSides()) {
                    if(side.getSelection().getRemoteId().equals(sel.getRemoteId())) {
                        selection = side.getSelection();
                        break;
                    }
                }
                if(selection != null) {
                    break;
                }
            }
        }
        return selection;
    }
    
    /**
     * Linear scan of the clone's discounts by remote id. It returns null when there is no clone or
     * no match.
     */
    public CustomerOrderDiscount getBackupOrderDiscount(CustomerOrderDiscount disc) {
        CustomerOrderDiscount discount = null;
        if(backupOrder != null) {
            for(com.selnoto.CustomerOrderDiscount d : backupOrder.getDiscounts()) {
                if(d.getRemoteId().equals(disc.getRemoteId())) {
                    discount = (CustomerOrderDiscount)d;
                    break;
                }
            }
        }
        return discount;
    }
    
    /**
     * Same lookup as for discounts, applied to the clone's payments.
     */
    public Payment getBackupOrderPayment(Payment p) {
        Payment payment = null;
        if(backupOrder != null) {
            for(com.selnoto.Payment pay : backupOrder.getPayments()) {
                if(pay.getRemoteId().equals(p.getRemoteId())) {
                    payment = (Payment)pay;
                    break;
                }
            }
        }
        return payment;
    }

    /**
     * Preparation charges are matched by their position in the mappings, not by id.
     */
    public Selection.PreparationCharge getBackupOrderPreparationCharge(Selection.PreparationCharge prepCharge) {
        return (Selection.PreparationCharge)getBackupOrderObjectFromMapping(prepCharge);
    }
    
    public Selection.Change getBackupOrderSelectionChange(Selection.Change selChange) {
        return (Selection.Change)getBackupOrderObjectFromMapping(selChange);
    }
    
    // Both mappings are built in the same order, so an index in one matches the other.
    private Object getBackupOrderObjectFromMapping(Object obj) {
        // Returns null when either mapping is unset or obj is absent. indexOf compares with
        // equals, so the first equal entry wins. For example, obj at index 3 of orderMapping
        // yields element 3 of backupOrderMapping.
        Object o = null;
        if(orderMapping != null && backupOrderMapping != null) {
            int index = orderMapping.indexOf(obj);
            if(index != -1) {
                o = backupOrderMapping.elementAt(index);
            }
        }
        return o;
    }

    public boolean isUpdated(CustomerOrder order, boolean checkSelections, boolean checkDiscounts, boolean checkGratuity, boolean checkCloseDate, boolean checkLastPrinted) {
        // Passes true for every check this overload does not expose: comp, tax, price, quantity,
        // ordered-by, loyalty-by, order name, seat, course, server, driver, type and location.
        return isUpdated(order, checkSelections, true, true, true, true, true, true, checkDiscounts, checkGratuity, checkCloseDate, 
                true, true, true, checkLastPrinted, true, true, true, true);
    }
    
    public boolean isUpdated(CustomerOrder order, boolean checkSelections, boolean checkSelectionsComp, boolean checkSelectionsTax, 
            boolean checkSelectionsPrice, boolean checkSelectionsQuantity, boolean checkSelectionsOrderedBy, boolean checkSelectionsLoyaltyBy, 
            boolean checkDiscounts, boolean checkGratuity, boolean checkCloseDate, boolean checkOrderName, boolean checkSelectionsSeat, 
            boolean checkSelectionsCourse, boolean checkLastPrinted, boolean checkServer, boolean checkDriver, boolean checkType, boolean checkLocation) {
        // Without a clone this returns false. It tests order-level equivalence first, then each
        // live top-level selection, then each live discount, and stops at the first difference.
        boolean updated = false;
        if(backupOrder != null) {
            updated = (backupOrder.isEquivalent(order, checkGratuity, checkCloseDate, checkOrderName, checkSelectionsSeat, checkLastPrinted, 
                    checkServer, checkDriver, checkType, checkLocation) == false);
            if(!updated && checkSelections) {
                for(com.selnoto.MainSelection s : order.getSelections()) {
                    // The hold check is always on here. Only selections still in the live order
                    // are examined; removed ones are reported by getDeletedSelections instead.
                    if(isUpdated(s, checkSelectionsComp, checkSelectionsTax, checkSelectionsPrice, checkSelectionsQuantity, checkSelectionsOrderedBy, checkSelectionsLoyaltyBy, checkSelectionsSeat, checkSelectionsCourse, true)) {
                        updated = true;
                        break;
                    }
                }
            }
            if(!updated && checkDiscounts) {
                for(com.selnoto.CustomerOrderDiscount d : order.getDiscounts()) {
                    if(isUpdated((CustomerOrderDiscount)d)) {
                        updated = true;
                        break;
                    }
                }
            }
        }
        return updated;
    }
    
    /**
     * A selection with no counterpart in the clone counts as updated. Newly added selections
     * therefore, and any selection checked when no clone exists, give true.
     */
    public boolean isUpdated(Selection selection, boolean checkComp, boolean checkTax, boolean checkPrice, boolean checkQuantity, boolean checkOrderedBy, boolean checkLoyaltyBy, boolean checkSeat, boolean checkCourse, boolean checkHold) {
        boolean updated = false;
        Selection backup = getBackupOrderSelection(selection);
        if(backup == null) {
            updated = true;
        } else {
            updated = !selection.isEquivalent(backup, checkComp, checkTax, checkPrice, checkQuantity, checkOrderedBy, checkLoyaltyBy, checkSeat, checkCourse, checkHold);
        }
        return updated;
    }

    /**
     * As with selections, a discount missing from the clone, or any discount when there is no
     * clone, counts as updated.
     */
    public boolean isUpdated(CustomerOrderDiscount discount) {
        boolean updated = false;
        CustomerOrderDiscount backup = getBackupOrderDiscount(discount);
        if(backup == null) {
            updated = true;
        } else {
            updated = !discount.isEquivalent(backup);
        }
        return updated;
    }
    
    /**
     * There is no clone check here, so with no clone each payment is reported updated. An order
     * with no payments gives false.
     */
    public boolean hasUpdatedPayments(CustomerOrder order) {
        boolean updated = false;
        for(com.selnoto.Payment payment : order.getPayments()) {
            if(isUpdated((Payment)payment)) {
                updated = true;
                break;
            }
        }
        return updated;
    }
    
    /**
     * A payment missing from the clone counts as updated; otherwise the result is the negation of
     * the equivalence check.
     */
    public boolean isUpdated(Payment payment) {
        boolean updated = false;
        Payment backup = getBackupOrderPayment(payment);
        if(backup == null) {
            updated = true;
        } else {
            updated = !payment.isEquivalent(backup);
        }
        return updated;
    }
    
    public Vector getDeletedSelectionsVector(CustomerOrder order) {
            Selection selection = null;
            Vector selections = new Vector();
            // Both the clone and the id table must exist; otherwise the result is empty.
            if(backupOrder != null && orderSelections != null) {
                for(com.selnoto.MainSelection s : backupOrder.getSelections()) {
                    selections.addAll(getDeletedSelectionsVector(order, s));
                }
            }
            return selections;
    }
    
    /**
     * If the order no longer has the main selection's id, the main selection and all its recorded
     * sides are reported. Otherwise only sides whose ids are absent from the current selection's
     * sides are reported. Combo members are checked recursively even when the combo itself
     * remains.
     */
    private Vector getDeletedSelectionsVector(CustomerOrder order, com.selnoto.MainSelection mainSelection) {
        Selection selection = null;
        Vector selections = new Vector();
        if(orderSelections != null) {
            com.selnoto.MainSelection currentMainSelection = (com.selnoto.MainSelection)order.getSelection(mainSelection.getRemoteId(), true);
            if(currentMainSelection == null) {
                // Only objects recorded in orderSelections at setOrder are returned. An id seen in
                // the clone but not in that table is skipped.
                selection = orderSelections.get(mainSelection.getRemoteId());
                if(selection != null) {
                    selections.addElement(selection);
                }
            }
            for(com.selnoto.MainSelection.Side side : mainSelection.getSides()) {
                selection = orderSelections.get(side.getSelection().getRemoteId());
                if(currentMainSelection == null) {
                    if(selection != null) {
                        selections.addElement(selection);
                    }                    
                } else {
                    boolean found = false;
                    for(com.selnoto.MainSelection.Side currentSide : currentMainSelection.getSides()) {
                        if(currentSide.getSelection().getRemoteId().equals(side.getSelection().getRemoteId())) {
                            found = true;
                            break;
                        }
                    }
                    if(!found && selection != null) {
                        selections.addElement(selection);
                    }
                }
            }
            if(mainSelection instanceof ComboSelection) {
                ComboSelection comboSelection = (ComboSelection)mainSelection;
                for(com.selnoto.MainSelection ms : comboSelection.getSelections()) {
                    selections.addAll(getDeletedSelectionsVector(order, ms));
                }
            }
            
        }
        return selections;        
    }
    
    public Enumeration getDeletedSelections(CustomerOrder order) {
        return getDeletedSelectionsVector(order).elements();
    }    

    public Enumeration getDeletedMainSelections(CustomerOrder order) {
        return getDeletedMainSelectionsVector(order).elements();
    }    

    public Vector<com.selnoto.MainSelection> getDeletedMainSelectionsVector(CustomerOrder order) {
        // Filters the full deleted list down to entries that are MainSelection instances.
        Vector deleted = getDeletedSelectionsVector(order);
        Vector mainSelections = new Vector();
        Enumeration e = deleted.elements();
        while(e.hasMoreElements()) {
            Object obj = e.nextElement();
            if(obj instanceof com.selnoto.MainSelection) {
                mainSelections.addElement(obj);
            }
        }
        return mainSelections;
    }
    
    private Vector getDeletedDiscountsVector(CustomerOrder order) {
            CustomerOrderDiscount discount = null;
            Vector discounts = new Vector();
            // A discount is reported when the live order has no discount with its remote id. The
            // returned object is the live one recorded at setOrder.
            if(backupOrder != null && orderDiscounts != null) {
                for(com.selnoto.CustomerOrderDiscount disc : backupOrder.getDiscounts()) {
                    CustomerOrderDiscount currentDiscount = (CustomerOrderDiscount)order.getDiscount(disc.getRemoteId());
                    if(currentDiscount == null) {
                        discount = (CustomerOrderDiscount)orderDiscounts.get(disc.getRemoteId());
                        if(discount != null) {
                            discounts.addElement(discount);
                        }
                    }
                }
            }
            return discounts;
    }
    
    public Enumeration getDeletedDiscounts(CustomerOrder order) {
        return getDeletedDiscountsVector(order).elements();
    }
    
    /**
     * orderSelections and orderDiscounts are kept, but the deleted queries still return empty
     * because they also require a clone. isOrderSet becomes false.
     */
    public void release() {
        if(backupOrder != null) {
            backupOrder.release();
        }
        backupOrder = null;
        orderMapping = null;
        backupOrderMapping = null;
    }

    public void setOrder(CustomerOrder order) {
        // The previous clone is released before it is replaced.
        if(backupOrder != null) {
            backupOrder.release();
        }
        backupOrder = (order == null ? null : Manager.getOrderManager().cloneOrder(order, true, true, true, true, true));
        // The live order and its clone go through the same createMapping walk, which is what makes
        // the two lists line up by index.
        orderMapping = (order == null ? null : createMapping(order));
        backupOrderMapping = (order == null ? null : createMapping(backupOrder));
        if(order != null) {
            // The id tables are rebuilt from scratch, so ids from an earlier order do not carry
            // over.
            orderSelections = new Hashtable<String,Selection>();
            for(com.selnoto.MainSelection s : order.getSelections()) {
                setMainSelection(s);
            }
            orderDiscounts = new Hashtable<String,com.selnoto.CustomerOrderDiscount>();
            for(com.selnoto.CustomerOrderDiscount d : order.getDiscounts()) {
                orderDiscounts.put(d.getRemoteId(), d);
            }
        } else {
            orderSelections = null;
            orderDiscounts = null;
        }
    }
    
    private void setMainSelection(com.selnoto.MainSelection selection) {
        orderSelections.put(selection.getRemoteId(), selection);
        for(com.selnoto.MainSelection.Side side : selection.getSides()) {
            // Every side's selection must be a SideSelection, or the cast throws
            // ClassCastException.
            SideSelection sideSelection = (SideSelection)side.getSelection();
            orderSelections.put(sideSelection.getRemoteId(), sideSelection);
        }
        if(selection instanceof ComboSelection) {
            // Recursion registers combo members, their sides and any deeper combos.
            for(com.selnoto.MainSelection main : ((ComboSelection)selection).getSelections()) {
                setMainSelection(main);
            }
        }
    }

    private synchronized void add(com.selnoto.MainSelection selection) {
        backupOrder.add(selection);
    }

    private synchronized void remove(com.selnoto.MainSelection selection) {
        backupOrder.remove(selection);
    }
    
    private synchronized void add(CustomerOrderDiscount discount) {
        backupOrder.add(discount);
    }
    
    private synchronized void remove(CustomerOrderDiscount discount) {
        backupOrder.remove(discount);
    }
    
    private Vector createMapping(CustomerOrder order) {
        Vector mapping = new Vector();
        // Walk order is each top-level selection, then its sides, then for a combo each member
        // followed by that member's sides. Only one level of combo members is walked.
        for(com.selnoto.MainSelection selection : order.getSelections()) {
            mapping.addAll(createMapping(selection));
            for(com.selnoto.MainSelection.Side side : selection.getSides()) {
                mapping.addAll(createMapping(side.getSelection()));
            }
            if(selection instanceof ComboSelection) {
                for(com.selnoto.MainSelection ms : ((ComboSelection)selection).getSelections()) {
                    mapping.addAll(createMapping(ms));
                    for(com.selnoto.MainSelection.Side side : ms.getSides()) {
                        mapping.addAll(createMapping(side.getSelection()));
                    }
                }
            }
        }
        return mapping;
    }
    
    private Vector createMapping(Selection selection) {
        Vector mapping = new Vector();
        // Ingredient changes are listed before preparation charges, and only those with a nonzero
        // charge. For example, ingredients charged 0 and 50 plus a preparation charged 25 give
        // [change for the second ingredient, charge for the preparation].
        for(com.selnoto.Ingredient ingredient : selection.getChangedIngredients()) {
            if(selection.getCharge(ingredient) != 0) {
                mapping.addElement(selection.getChange(ingredient));
            }
        }
        for(com.selnoto.Preparation prep : selection.getPreparations()) {
            if(selection.getCharge(prep) != 0) {
                mapping.addElement(selection.getPreparationCharge(prep));
            }
        }
        return mapping;
    }

    public boolean isEmpty() {
        // Returns true when there is no clone, or when the clone reports empty and holds no
        // discounts.
        return (backupOrder == null ? true : (backupOrder.isEmpty() && backupOrder.getDiscountCount() == 0));
    }

    public boolean isOrderSet() {
        return backupOrder != null;
    }
    
    public CustomerOrder getBackupOrder() {
        return backupOrder;
    }
    
}
