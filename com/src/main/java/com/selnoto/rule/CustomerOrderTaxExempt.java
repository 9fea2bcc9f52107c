package com.selnoto.rule;

import com.selnoto.RecipeGroup;
import com.selnoto.Store;
import com.selnoto.Tax;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This will give the merchant the ability to determine which taxes he is going to apply in the customer order based if certain items are part of it.
 */
public class CustomerOrderTaxExempt extends Rule {
    
    /**
     * Returns the taxes.
     * 
     * @param store store
     * 
     * @return the taxes.
     */
    public Vector<Tax> getTaxes(final Store store) {
        Vector<Tax> taxes = new Vector<Tax>();
        Vector<String> names = new Vector<String>();
        // Taxes are matched by name. Every store tax with a listed name is returned, and repeating
        // a name in the params adds no duplicate entry.
        for (int i=1; ;i++){
            String taxName = getParam("TAX_NAME_" + i);
            if (taxName != null){
                names.addElement(taxName);
            } else {
                break;
            }
        }
        // An empty name list returns an empty vector without enumerating the store's taxes.
        if (!names.isEmpty()){
            for (Enumeration<Tax> e = store.getTaxes(); e.hasMoreElements();) {
                Tax tax = e.nextElement();
                if (names.contains(tax.getName())){
                    taxes.addElement(tax);
                }
            }
        }
        return taxes;
    }

    /**
     * Sets the taxes.
     * 
     * @param taxes taxes
     */
    public void setTaxes(final Vector<Tax> taxes){
        // Clearing all TAX_NAME_ keys first keeps the stored numbering contiguous after the list
        // shrinks.
        synchronized (params){
            int i = 1;
            for (String key : getParamKeys("TAX_NAME_")){
                removeParam(key);
            }
            for (Enumeration<Tax> e = taxes.elements(); e.hasMoreElements();) {
                Tax tax = e.nextElement();
                addParam("TAX_NAME_" + i++, tax.getName());
            }
        }
    }
    
    /**
     * Returns the order types.
     * 
     * @return the order types.
     */
    public Vector<Integer> getOrderTypes() {
        Vector<Integer> orderTypes = new Vector<Integer>();
        // Reading ends at the first missing ORDER_TYPE_n. A non-numeric value throws
        // NumberFormatException.
        for (int i=1; ;i++){
            String type = getParam("ORDER_TYPE_" + i);
            if (type != null){
                orderTypes.addElement(Integer.valueOf(type));
            } else {
                break;
            }
        }
        return orderTypes;
    }
    
    /**
     * Sets the order types.
     * 
     * @param orderTypes order types
     */
    public void setOrderTypes(final Vector<Integer> orderTypes){
        synchronized (params){
            int i = 1;
            for (String key : getParamKeys("ORDER_TYPE_")){
                removeParam(key);
            }
            for (Enumeration<Integer> e = orderTypes.elements(); e.hasMoreElements();) {
                Integer type = e.nextElement();
                addParam("ORDER_TYPE_" + i++, type.toString());
            }
        }
    }
    
    /**
     * Returns the recipe groups.
     * 
     * @param store store
     * 
     * @return the recipe groups.
     */
    public Vector<RecipeGroup> getRecipeGroups(final Store store) {
        Vector<RecipeGroup> recipeGroups = new Vector<RecipeGroup>();
        Vector<String> names = new Vector<String>();
        for (int i=1; ;i++){
            String recipeGroupName = getParam("RECIPE_GROUP_" + i);
            if (recipeGroupName != null){
                names.addElement(recipeGroupName);
            } else {
                break;
            }
        }
        // This loop has no empty-list shortcut. With no names it still walks every store group and
        // returns an empty vector.
        for (Enumeration<RecipeGroup> e = store.getRecipeGroups(); e.hasMoreElements();) {
            RecipeGroup recipeGroup = e.nextElement();
            if (names.contains(recipeGroup.getName())){
                recipeGroups.addElement(recipeGroup);
            }
        }
        return recipeGroups;
    }

    /**
     * Sets the recipe groups.
     * 
     * @param recipeGroups recipe groups
     */
    public void setRecipeGroups(final Vector<RecipeGroup> recipeGroups){
        // Old RECIPE_GROUP_ keys are removed before renumbering so no stale trailing entry
        // survives.
        synchronized (params){
            int i = 1;
            for (String key : getParamKeys("RECIPE_GROUP_")){
                removeParam(key);
            }
            for (Enumeration<RecipeGroup> e = recipeGroups.elements(); e.hasMoreElements();) {
                RecipeGroup recipeGroup = e.nextElement();
                addParam("RECIPE_GROUP_" + i++, recipeGroup.getName());
            }
        }
    }
    
}
