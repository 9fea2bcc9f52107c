/*
 * Adds a configured default item to the current order once, and takes it out again on removal.
 * apply first asks the store for the item. Then, under the order manager's lock, it checks whether
 * the order already holds a selection matched by this rule's name. If not, and the order's area
 * and type pass the rule's filters, it creates a one-quantity selection, runs the per-selection
 * rules on it, reports an add-item activity and records the selection both against the rule and in
 * the order. remove, under the same lock, finds the first such selection and removes and releases
 * it.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.Area;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;

import java.util.Vector;

public class CustomerOrderDefaultItem extends com.selnoto.rule.CustomerOrderDefaultItem implements SettableId {
    /**
     * An id of -1 is ignored, so the id already set stays in place.
     */
    @Override
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }    

    public void apply(Store store) {
        // When the store yields no default item, no lock is taken and the order is left unchanged.
        MainItem item = getDefaultItem(store);
        
        if(item != null) {
            Manager.getOrderManager().getOrderLock().lock();
            
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null) {
                    Vector<Area> areas = getAreas(store);
                    Vector<Integer> orderTypes = getOrderTypes();
                    // The order's copy of this rule, found by name, is used to recognise a
                    // selection it already added, so calling apply again does not add the item a
                    // second time.
                    CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)order.getRule(getName());
                    MainSelection ruleSel = null;
                    
                    if(rule != null) {
                        for(MainSelection sel : order.getActiveSelections()) {
                            if(rule.containsRemoteId(sel.getRemoteId())) {
                                ruleSel = sel;
                                break;
                            }
                        }                    
                    }
                    
                    if(ruleSel == null) {
                        // An empty area list or type list matches every order; otherwise the order
                        // must have an area that is in the list and a type that is in the list.
                        if((areas.isEmpty() || (order.getArea() != null && areas.contains(order.getArea()))) &&
                                (orderTypes.isEmpty() || orderTypes.contains(order.getType()))) {
                            Menu menu = (Menu)store.getMenu(item);
                            MainSelection selection = order.newSelection(item, store, menu, Manager.getUser(), 1, 1, 1);
                            // Per-selection rules run on the new selection before it is reported
                            // and added to the order.
                            RuleManager.apply(store, selection);
                            Manager.fireAddItemActivity(selection,1,store,Manager.getTerminal(), Manager.getUser(), false);
                            // Both adds are made: the first ties the selection to this rule, the
                            // second places it in the order itself.
                            order.add(this, selection);
                            order.add(selection);                        
                        }
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }                    
        }
    }
    
    public void remove(com.selnoto.Store store) {
        Manager.getOrderManager().getOrderLock().lock();
        MainSelection ruleSel = null;
        try {            
            com.selnoto.CustomerOrder order = Manager.getOrderManager().getOrder();            
            if(order != null) {
                CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)order.getRule(getName());
                if(rule != null) {
                    for(MainSelection sel : order.getActiveSelections()) {
                        if(rule.containsRemoteId(sel.getRemoteId())) {
                            ruleSel = sel;
                            break;
                        }
                    }
                    
                    // Only the first matching active selection is removed, and it is released only
                    // after it has left the order.
                    if(ruleSel != null) {
                        order.remove(ruleSel);
                        ruleSel.release();
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
}
