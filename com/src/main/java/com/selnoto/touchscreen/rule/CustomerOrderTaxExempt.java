/*
 * Attaches a rule's taxes as defaults on order selections, filtered by order type and recipe
 * group, and takes them off again. The order-wide apply walks every tax of the rule and every
 * active selection. It adds the order's matching tax wherever the selection has no recipe group or
 * one in the rule's list. The single-selection apply does the same for one selection. remove
 * mirrors the order-wide pass, but only takes the tax off selections whose menu item is found and
 * is not exempt from it. Each method holds the order manager's lock for its whole pass.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderTax;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.Menu;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.Tax;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.SettableId;

import java.util.Enumeration;
import java.util.Vector;

public class CustomerOrderTaxExempt extends com.selnoto.rule.CustomerOrderTaxExempt implements SettableId {
    /**
     * An id of -1 is ignored, keeping whatever id was set before.
     */
    @Override
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }    
    
    public void apply(Store store) {
        Manager.getOrderManager().getOrderLock().lock();            
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if(order != null) {
                Vector<Integer> orderTypes = getOrderTypes();
                Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                // An empty order-type list matches every order type.
                if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                    Enumeration t = getTaxes(store).elements();
                    while(t.hasMoreElements()) {
                        Tax tax = (Tax)t.nextElement();
                        // The order's own tax object, looked up by the tax's name, is what gets
                        // attached, not the store-level tax.
                        CustomerOrderTax orderTax = order.getTax(tax.getName());
                        for(MainSelection sel : order.getActiveSelections()) {
                            // A selection with no recipe, or whose recipe has no group, counts as
                            // matching; with an empty recipe-group list only such selections get
                            // the tax.
                            RecipeGroup rg = sel.getRecipe() == null ? null : store.getRecipeGroup(sel.getRecipe());                            
                            if(rg == null || recipeGroups.contains(rg)) {
                                sel.addDefault(orderTax);                            
                            }
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
    }
    
    public void remove(Store store) {
        Manager.getOrderManager().getOrderLock().lock();            
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if(order != null) {
                Vector<Integer> orderTypes = getOrderTypes();
                Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                    Enumeration t = getTaxes(store).elements();
                    while(t.hasMoreElements()) {
                        Tax tax = (Tax)t.nextElement();
                        CustomerOrderTax orderTax = order.getTax(tax.getName());
                        for(MainSelection sel : order.getActiveSelections()) {
                            // The menu is looked up from the selection's menu id so the item can
                            // be asked whether it is exempt from this tax.
                            Menu menu = store.getMenu(sel.getMenuId());
                            MainItem item = menu == null || sel.getRecipe() == null ? null : menu.getMainItem(sel.getRecipe());
                            RecipeGroup rg = sel.getRecipe() == null ? null : store.getRecipeGroup(sel.getRecipe());                            
                            // The default is removed only when the item is found and not exempt
                            // from this tax; a selection with no recipe or an unknown menu keeps
                            // it.
                            if(item != null && !item.isExempt(tax) && (rg == null || recipeGroups.contains(rg))) {
                                sel.removeDefault(orderTax);                            
                            }
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
    }
    
    /**
     * Reached through RuleManager.apply for a single selection, applying the same type and group
     * filters as the order-wide pass.
     */
    public void apply(Store store, MainSelection selection) {
        Manager.getOrderManager().getOrderLock().lock();            
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if(order != null) {
                Vector<Integer> orderTypes = getOrderTypes();
                Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                    Enumeration t = getTaxes(store).elements();
                    while(t.hasMoreElements()) {
                        Tax tax = (Tax)t.nextElement();
                        RecipeGroup rg = selection.getRecipe() == null ? null : store.getRecipeGroup(selection.getRecipe());                            
                        // The group test does not depend on the tax, so either every tax of the
                        // rule is added to this selection or none is; the order tax is looked up
                        // only when it will be attached.
                        if(rg == null || recipeGroups.contains(rg)) {                        
                            CustomerOrderTax orderTax = order.getTax(tax.getName());
                            selection.addDefault(orderTax);                            
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
    }    
}
