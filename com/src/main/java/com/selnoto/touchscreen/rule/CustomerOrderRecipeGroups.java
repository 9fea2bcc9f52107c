/*
 * Blocks sending an order whose child recipe groups are under-ordered relative to its parent
 * groups. For orders of a listed type, isSendable sums the order's selection quantities over the
 * parent groups and over the child groups. It requires the child total to reach the rule's
 * quantity times the parent total. On a shortfall it puts a localized error naming the groups and
 * the quantity into the status and returns false; the order is read under the order manager's
 * lock.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Vector;

public class CustomerOrderRecipeGroups extends com.selnoto.rule.CustomerOrderRecipeGroups implements SettableId {
    /**
     * An id of -1 is ignored, leaving the current id unchanged.
     */
    @Override
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }    
    
    public boolean isSendable(Store store, Status status) {
        boolean isSendable = true;
        
        Vector<RecipeGroup> parents = getParents(store);
        Vector<RecipeGroup> children = getChildren(store);
            
        // Without a non-null parent list and at least one child group the rule passes and no lock
        // is taken.
        if(parents != null && !children.isEmpty()) {            
            Manager.getOrderManager().getOrderLock().lock();            
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
                // Here an empty order-type list matches no order, because contains on an empty
                // list is false, so such a rule never blocks sending.
                if(order != null && getOrderTypes().contains(order.getType())) {
                    int quantity = getQuantity();                    
                    int parentQuantity = 0, childQuantity = 0;

                    for(RecipeGroup parent : parents) {
                        parentQuantity += order.getSelectionQuantity(parent);
                    }                    

                    for(RecipeGroup child : children) {
                        childQuantity += order.getSelectionQuantity(child);
                    }                    
                    
                    // Example: quantity 2 with three parent items needs 6 children; four child
                    // items gives 4 < 6 and blocks sending, while six or more passes.
                    if(childQuantity < (quantity * parentQuantity)) {
                        ResourceBundle resource = Selnoto.getResourceBundle();
                        StringBuilder p = new StringBuilder();
                        StringBuilder c = new StringBuilder();                        
                        // Names are joined with '/', so parent groups A and B appear as "A/B" in
                        // the message.
                        for(RecipeGroup parent : parents) {
                            if(p.length() > 0) {
                                p.append("/");
                            }
                            p.append(parent.getName());                           
                        }                    
                        for(RecipeGroup child : children) {
                            if(c.length() > 0) {
                                c.append("/");
                            }
                            c.append(child.getName());                           
                        }                                                
                        // The message parameters are, in order, the parent names, the required
                        // quantity and the child names.
                        String params[] = {p.toString(), Integer.toString(quantity), c.toString()};
                        isSendable = false;
                        status.setError(true);
                        status.setMessage(resource.getString("FOR_EACH_PARENT_YOU_NEED_X_OF_CHILD", params));
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }                        
        }
        
        return isSendable;
    }    
}
