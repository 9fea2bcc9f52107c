package com.selnoto.rule;

import com.selnoto.Charity;
import com.selnoto.RecipeGroup;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The percentage, rounding method, charity name and amount are stored as string params, along with
 * numbered ORDER_TYPE_n and RECIPE_GROUP_n lists.
 */
public class Donation extends Rule {
    
    /**
     * Returns the percentage.
     * 
     * @return the percentage.
     */
    public Integer getPercentage(){
       String percentage = getParam("PERCENTAGE");
       // Returns null when unset. By contrast, getAmount returns 0 and getRoundingMethod throws.
       return percentage == null ? null : Integer.valueOf(percentage);
    }

    /**
     * Sets the percentage.
     * 
     * @param percentage percentage
     */
    public void setPercentage(final int percentage){
       synchronized (params){
            addParam("PERCENTAGE", Integer.toString(percentage));
        }
    }    
    
    /**
     * Returns the rounding method.
     * 
     * @return the rounding method.
     */
    public int getRoundingMethod(){
       // Integer.parseInt throws NumberFormatException when the param was never set.
       return Integer.parseInt(getParam("ROUNDING_METHOD"));
    }

    /**
     * Sets the rounding method.
     * 
     * @param roundingMethod rounding method
     */
    public void setRoundingMethod(final int roundingMethod){
       addParam("ROUNDING_METHOD", Integer.toString(roundingMethod));
    }    
    
    /**
     * Returns the charity.
     * 
     * @return the charity.
     */
    public String getCharity(){
       // Returns the stored name, not a Charity. Both setters write the same CHARITY key.
       return getParam("CHARITY");
    }

    /**
     * Sets the charity.
     * 
     * @param charity charity
     */
    public void setCharity(final Charity charity){
       synchronized (params){
           addParam("CHARITY", charity.getName());
        }
    }
    
    /**
     * Sets the charity.
     * 
     * @param charity charity name
     */
    public void setCharity(final String charity){
       synchronized (params){
           addParam("CHARITY", charity);
        }
    }
    
    /**
     * Returns the amount.
     * 
     * @return the amount.
     */
    public long getAmount(){
        String amount = getParam("AMOUNT");
        // An unset amount reads as 0, which callers cannot tell apart from an explicit 0.
        return amount == null ? 0 : Long.parseLong(amount);
    }
    
    /**
     * Sets the amount.
     * 
     * @param amount amount
     */
    public void setAmount(final long amount){
        synchronized (params){
            addParam("AMOUNT", Long.toString(amount));
        }
    }
        
    /**
     * Returns the order types.
     * 
     * @return the order types.
     */
    public Vector<Integer> getOrderTypes() {
        Vector<Integer> orderTypes = new Vector<Integer>();
        // Entries must be numbered without gaps from 1. Non-numeric values throw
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
        // Removing every ORDER_TYPE_ key before writing keeps the numbering contiguous.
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
        // Groups are matched by name in store order. With no names the result is empty.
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
        // Old RECIPE_GROUP_ keys are cleared first so a shorter list leaves no trailing entries.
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
