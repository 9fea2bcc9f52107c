/*
 * Keeps numbered lists of parent and child recipe group names, numbered order types and a quantity
 * in the rule's string params. Each list setter deletes the keys under its prefix and rewrites the
 * entries from 1 while holding the params lock. Each getter walks the numbers from 1 and stops at
 * the first absent key. The group getters look each name up in the given store and return the
 * groups in param order.
 */
package com.selnoto.rule;

import com.selnoto.RecipeGroup;
import com.selnoto.Store;

import java.util.Vector;

public class CustomerOrderRecipeGroups extends Rule {
    
    /**
     * Returns the parent groups.
     * 
     * @param store store
     * 
     * @return the parent groups.
     */
    public Vector<RecipeGroup> getParents(final Store store) {
        String parentName;
        int seqNo = 1;
        Vector<RecipeGroup> parents = new Vector<RecipeGroup>();
        do {
            // seqNo is post-incremented, so PARENT_NAME_1 is read first; the loop ends once a key
            // returns null.
            parentName = getParam("PARENT_NAME_" + seqNo++);
            if (parentName != null){
                RecipeGroup parent = store.getRecipeGroup(parentName);
                // A name the store doesn't know is skipped without ending the walk, so
                // PARENT_NAME_2 is still read when group 1 is missing.
                if (parent != null){
                    parents.add(parent);
                }
            }
        } while (parentName != null);
        return parents;
    }

    /**
     * Sets the parent groups.
     * 
     * @param recipeGroups recipe groups
     */
    public void setParents(final Vector<RecipeGroup> recipeGroups){
        synchronized (params){
            int seqNo = 1;
            for (String key : getParamKeys("PARENT_NAME_")){
                removeParam(key);
            }
            for (RecipeGroup parent : recipeGroups) {
                // Only names are stored; getParents later resolves them through the store.
                addParam("PARENT_NAME_" + seqNo++, parent.getName());
            }
        }
    }
    
    /**
     * Returns the children groups.
     * 
     * @param store store
     * 
     * @return the children groups.
     */
    public Vector<RecipeGroup> getChildren(final Store store) {
        String childName;
        int seqNo = 1;
        Vector<RecipeGroup> children = new Vector<RecipeGroup>();
        do {
            // Same walk as getParents, over the CHILD_NAME_ keys.
            childName = getParam("CHILD_NAME_" + seqNo++);
            if (childName != null){
                RecipeGroup child = store.getRecipeGroup(childName);
                if (child != null){
                    children.add(child);
                }
            }
        } while (childName != null);
        return children;
    }

    /**
     * Sets the children groups.
     * 
     * @param recipeGroups recipe groups
     */
    public void setChildren(final Vector<RecipeGroup> recipeGroups){
        synchronized (params){
            int seqNo = 1;
            // Clearing first removes leftover keys when the new list is shorter: replacing three
            // children with one leaves only CHILD_NAME_1.
            for (String key : getParamKeys("CHILD_NAME_")){
                removeParam(key);
            }
            for (RecipeGroup child : recipeGroups) {
                addParam("CHILD_NAME_" + seqNo++, child.getName());
            }
        }
    }
    
    /**
     * Returns the quantity.
     * 
     * @return the quantity
     */
    public Integer getQuantity(){
        // Returns null when QUANTITY is unset; a non-numeric value throws NumberFormatException.
        return getParam("QUANTITY") == null?null:Integer.parseInt(getParam("QUANTITY"));
    }
    
    /**
     * Sets the quantity.
     * 
     * @param quantity quantity
     */
    public void setQuantity(final int quantity){
        addParam("QUANTITY", Integer.toString(quantity));
    }
        
    /**
     * Returns the order types.
     * 
     * @return the order types.
     */
    public Vector<Integer> getOrderTypes() {
        Vector<Integer> orderTypes = new Vector<Integer>();
        // Stops at the first missing ORDER_TYPE_ number; each value must parse as an integer.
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
            // The lock is held across clearing and renumbering, so another block locking params
            // cannot run between the two steps.
            for (String key : getParamKeys("ORDER_TYPE_")){
                removeParam(key);
            }
            for (Integer type : orderTypes) {
                addParam("ORDER_TYPE_" + i++, type.toString());
            }
        }
    }
    
}
