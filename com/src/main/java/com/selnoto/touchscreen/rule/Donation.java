/*
 * Registers a donation rule on the order when a qualifying selection is added, and works out the
 * donation amount from the order's charges at send time. apply skips donation selections
 * themselves. Under the order lock, it adds the rule to the order if the order type and the
 * selection's recipe group match. isSendable recomputes the amount as the rounded percentage of
 * each matching selection's charge and always reports the order as sendable.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.util.RoundingUtils;
import com.selnoto.util.Status;

import java.util.Vector;

public class Donation extends com.selnoto.rule.Donation implements SettableId {
    /**
     * An id of -1 is ignored and the existing id is kept.
     */
    @Override
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }
    
    public void apply(Store store, MainSelection selection) {
        // Donation selections do not trigger the rule, so adding one never registers the rule
        // again.
        if (!(selection instanceof DonationSelection)) {
            Manager.getOrderManager().getOrderLock().lock();            
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
                if(order != null) {
                    Vector<Integer> orderTypes = getOrderTypes();
                    Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
                    if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
                        RecipeGroup rg = selection.getRecipe() == null ? null : store.getRecipeGroup(selection.getRecipe());                            
                        // An empty recipe-group list matches any selection, including one with no
                        // recipe.
                        if(recipeGroups.isEmpty() || recipeGroups.contains(rg)) {
                            order.add(this);                            
                        }
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }            
        }
    }
    
    public boolean isSendable(Store store, Status status) {
        boolean isSendable = true;
        
        Manager.getOrderManager().getOrderLock().lock();            
        try {
            // This overload takes the lock and passes the current order; the three-argument form
            // takes no lock and needs a non-null order from its caller.
            isSendable = isSendable(store, (CustomerOrder)Manager.getOrderManager().getOrder(), status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
        
        return isSendable;
    }
    
    public boolean isSendable(Store store, CustomerOrder order, Status status) {
        boolean isSendable = true;
        
        Vector<Integer> orderTypes = getOrderTypes();
        Vector<RecipeGroup> recipeGroups = getRecipeGroups(store);
        // The amount is reset first, so each call recomputes it rather than adding to a previous
        // total.
        setAmount(0L);
        if(orderTypes.isEmpty() || orderTypes.contains(order.getType())) {
            for(MainSelection selection : order.getActiveSelections()) {
                RecipeGroup rg = selection.getRecipe() == null ? null : store.getRecipeGroup(selection.getRecipe());                            
                if(recipeGroups.isEmpty() || recipeGroups.contains(rg)) { 
                    long charge = selection.getCharge();
                    // Each selection is rounded on its own: a charge of 2000 with percentage 250
                    // gives 2000*250/10000 = 50.0, which is rounded by the rule's method and added
                    // to the running amount.
                    setAmount(getAmount() + RoundingUtils.round((charge * getPercentage().intValue()) / 10000.0,getRoundingMethod()));
                }
            }                
        }
        
        return isSendable;
    }
}
