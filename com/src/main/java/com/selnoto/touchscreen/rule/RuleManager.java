/*
 * Static entry points that fetch the store's rule objects by class name and run them against the
 * current order. applyDefaults adds default items first, then percentage items, then tax defaults.
 * Each per-type method catches and logs any exception, so a failing rule ends the loop for its
 * type without reaching the caller. isSendable combines the recipe-group check with the donation
 * check.
 */
package com.selnoto.touchscreen.rule;

import com.codename1.io.Log;
import com.selnoto.MainSelection;
import com.selnoto.touchscreen.Charity;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Status;

import java.util.Enumeration;
import java.util.Vector;

public class RuleManager {   

    public static void applyDefaults(Store store) {
        applyCustomerOrderDefaultItem(store);
        applyPercentageDefaultItem(store);
        applyCustomerOrderTaxExempt(store);
    }

    /**
     * Removal runs in the reverse order of applyDefaults: tax defaults, then percentage items,
     * then default items.
     */
    public static void removeDefaults(Store store) {
        removeCustomerOrderTaxExempt(store);
        removePercentageDefaultItem(store);    
        removeCustomerOrderDefaultItem(store);
    }    
    
    /**
     * Per-selection hook: only tax-exempt rules run here, and CustomerOrderDefaultItem.apply calls
     * it for each selection it creates.
     */
    public static void apply(Store store, MainSelection selection) {
        applyCustomerOrderTaxExempt(store, selection);
    }
    
    public static void applyCustomerOrderDefaultItem(Store store) {
        try {
            // The key string is this rule class's fully qualified name, and each result is cast to
            // that class, so the two must stay in step.
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderDefaultItem");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)e.nextElement();
                rule.apply(store);
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }

    /**
     * This variant passes the given order straight to each rule without taking the order lock, so
     * the caller must hold it; the variant without an order has each rule lock on its own.
     */
    public static void applyPercentageDefaultItem(Store store, CustomerOrder order) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                PercentageDefaultItem rule = (PercentageDefaultItem)e.nextElement();
                rule.apply(store, order);
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }    
    
    public static void applyPercentageDefaultItem(Store store) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                PercentageDefaultItem rule = (PercentageDefaultItem)e.nextElement();
                rule.apply(store);
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }    

    /**
     * Like the apply variant, this takes no lock and uses the caller's order; the store-only
     * variant below locks inside each rule.
     */
    public static void removePercentageDefaultItem(Store store, CustomerOrder order) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                PercentageDefaultItem rule = (PercentageDefaultItem)e.nextElement();
                rule.remove(store, order);
            }
        } catch(Exception e) {
            Log.e(e);
        }                
    }    

    public static void removePercentageDefaultItem(Store store) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.PercentageDefaultItem");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                PercentageDefaultItem rule = (PercentageDefaultItem)e.nextElement();
                rule.remove(store);
            }
        } catch(Exception e) {
            Log.e(e);
        }                
    }    
    
    public static void removeCustomerOrderDefaultItem(Store store) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderDefaultItem");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                CustomerOrderDefaultItem rule = (CustomerOrderDefaultItem)e.nextElement();
                rule.remove(store);
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }
    
        
    public static void applyCustomerOrderTaxExempt(Store store) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderTaxExempt");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                CustomerOrderTaxExempt rule = (CustomerOrderTaxExempt)e.nextElement();
                rule.apply(store);
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }
    
    public static void removeCustomerOrderTaxExempt(Store store) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderTaxExempt");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                CustomerOrderTaxExempt rule = (CustomerOrderTaxExempt)e.nextElement();
                rule.remove(store);
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }    
    
    /**
     * Runs every tax-exempt rule against one selection; each rule takes and releases the order
     * lock on its own.
     */
    public static void applyCustomerOrderTaxExempt(Store store, MainSelection selection) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderTaxExempt");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                CustomerOrderTaxExempt rule = (CustomerOrderTaxExempt)e.nextElement();
                rule.apply(store, selection);
            }
        } catch(Exception e) {
            Log.e(e);
        }                
    }
    
    public static void applyDonation(Store store, MainSelection selection) {
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.Donation");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                Donation rule = (Donation)e.nextElement();
                // A donation rule runs only when its charity exists and is not disabled.
                Charity charity = (Charity)store.getCharity(rule.getCharity());
                if(charity != null && !charity.isDisabled()) {
                    rule.apply(store, selection);
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }
    
    /**
     * The && short-circuits: when the recipe-group check fails, donation amounts are not
     * recomputed.
     */
    public static boolean isSendable(Store store, Status status) {
        return RuleManager.isSendableCustomerOrderGroupRule(store, status) && 
               RuleManager.isSendableDonationRule(store, status);
    }

    public static boolean isSendableCustomerOrderGroupRule(Store store, Status status) {
        boolean isSendable = true;
        
        try {
            Vector rules = store.getRules("com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                CustomerOrderRecipeGroups rule = (CustomerOrderRecipeGroups)e.nextElement();
                // The first failing rule ends the loop, so the status holds that rule's message.
                if(!rule.isSendable(store, status)) {
                    isSendable = false;
                    break;
                }
            }
        } catch(Exception e) {
            // A rule that throws is logged, and since no failure was recorded before it, the
            // result stays true.
            Log.e(e);
        }        
        
        return isSendable;
    }    
    
    public static boolean isSendableDonationRule(Store store, Status status) {
        boolean isSendable = true;
        
        Manager.getOrderManager().getOrderLock().lock(); 
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();

            // Donation rules come from the order, where Donation.apply registered them, rather
            // than from the store's list.
            Vector rules = order.getRules("com.selnoto.touchscreen.rule.Donation");
            Enumeration e = rules.elements();
            while(e.hasMoreElements()) {
                Donation rule = (Donation)e.nextElement();
                // Each call recomputes that rule's amount from the order's current selections.
                if(!rule.isSendable(store, status)) {
                    isSendable = false;
                    break;
                }
            }
        } catch(Exception e) {
            Log.e(e);        
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
        
        return isSendable;
        
    }    
}
