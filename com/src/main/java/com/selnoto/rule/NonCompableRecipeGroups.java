package com.selnoto.rule;

import com.selnoto.RecipeGroup;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Recipe groups are stored by name under RECIPE_GROUP_n, numbered from 1.
 */
public class NonCompableRecipeGroups extends Rule {
    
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
        // Reading stops at the first missing index.
        for (int i=1; ;i++){
            String recipeGroupName = getParam("RECIPE_GROUP_" + i);
            if (recipeGroupName != null){
                names.addElement(recipeGroupName);
            } else {
                break;
            }
        }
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
        synchronized (params){
            int i = 1;
            // Only the numbered group entries are cleared; other params such as REMOTE_ID_
            // entries are kept.
            for (String key : getParamKeys("RECIPE_GROUP_")) {
                removeParam(key);
            }
            for (Enumeration<RecipeGroup> e = recipeGroups.elements(); e.hasMoreElements();) {
                RecipeGroup recipeGroup = e.nextElement();
                addParam("RECIPE_GROUP_" + i++, recipeGroup.getName());
            }
        }
    }

}
