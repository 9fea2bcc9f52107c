/*
 * Adds a named percentage selection to an order when its area and type match, and removes it
 * again. apply with an order does nothing if the order already has a percentage selection under
 * this rule's name, so repeated calls add at most one. The new selection gets the rule's
 * percentage and rounding method, the current user and seat 0, and carries the order's versions of
 * the rule's taxes as defaults. The single-argument apply and remove fetch the current order under
 * the order manager's lock; the two-argument forms take no lock themselves.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.Area;
import com.selnoto.CustomerOrderTax;
import com.selnoto.Tax;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;

import java.util.Enumeration;
import java.util.Vector;

public class PercentageDefaultItem extends com.selnoto.rule.PercentageDefaultItem implements SettableId {
    /**
     * An id of -1 is ignored, keeping the current id.
     */
    @Override
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }    
    
    public void apply(Store store, CustomerOrder order) {
        if(order != null && !order.containsPercentageSelection(getName())) {
            Vector<Area> areas = getAreas(store);
            Vector<Integer> orderTypes = getOrderTypes();
            // Empty area or type lists match any order; a non-empty area list also requires the
            // order to have an area.
            if((areas.isEmpty() || (order.getArea() != null && areas.contains(order.getArea()))) &&
                    (orderTypes.isEmpty() || orderTypes.contains(new Integer(order.getType())))) {
                PercentageSelection sel = new PercentageSelection(order);
                Manager.getOrderManager().initSelection(sel, true);
                sel.setName(getName());
                sel.setOrderedBy(Manager.getUser());
                sel.setSeat(0);
                sel.setPercentage(getPercentage());
                sel.setRoundingMethod(getRoundingMethod());
                
                Enumeration t = getTaxes(store).elements();

                // Taxes are tagged as defaults of the selection
                while(t.hasMoreElements()) {
                    Tax tax = (Tax)t.nextElement();
                    CustomerOrderTax orderTax = order.getTax(tax.getName());
                    sel.addDefault(orderTax);
                }                
                
                // The selection enters the order only after all its tax defaults are attached.
                order.add(sel);
            }
        }
    }
    
    public void apply(Store store) {
        Manager.getOrderManager().getOrderLock().lock();            
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            apply(store, order);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
    }
    
    public void remove(com.selnoto.Store store, com.selnoto.CustomerOrder order) {
        // Removal is by name, so it takes out whichever percentage selection carries this rule's
        // name; the selection is released after leaving the order.
        if(order != null && order.containsPercentageSelection(getName())) {
            com.selnoto.PercentageSelection sel = order.getPercentageSelection(getName());
            order.remove(sel);
            sel.release();
        }
    }
    
    public void remove(com.selnoto.Store store) {
        Manager.getOrderManager().getOrderLock().lock();            
        try {
            com.selnoto.CustomerOrder order = Manager.getOrderManager().getOrder();            
            remove(store, order);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }    
}
