/*
 * Keeps a named set of recipes, with a flag for seat counting, and maps it to and from a plain Map
 * that lists recipe ids as strings. While a recipe is in the set, this group is a delete-veto
 * listener on that recipe's serializer, so deleting the recipe is refused with a localized
 * message. Each member is wrapped in a RecipeGroupRecipe whose serialized flag is set once this
 * group is written, which lets isNew pick out recipes added since the last write. Setters and
 * membership changes set the inherited updated flag only when something actually changes.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.ordyximpl.XmlAccessType;
import com.selnoto.ordyximpl.XmlAccessorType;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.NONE)
public class RecipeGroup extends SerializableAdapter implements DeleteVetoListener {
    protected String group = null; 
    /**
     * Keyed by the recipe itself; the value only carries the per-recipe serialized flag.
     */
    protected Hashtable<Recipe, RecipeGroupRecipe> recipes = new Hashtable<>();
    protected boolean useForSeatCount = false;

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setGroup((String)map.get("group"));
        setUseForSeatCount(factory.getBoolean(map, "useForSeatCount"));
        // A missing recipes entry counts as an empty list, so every current member is then
        // removed.
        List<String> recipeList = map.get("recipes") == null ? new ArrayList<>() : (List)map.get("recipes");
        // Removals are collected first because removing from the Hashtable while iterating its
        // keySet would break that iteration.
        ArrayList<Recipe> removableRecipes = new ArrayList<>();
        for (Recipe recipe : recipes.keySet()) {
            if (!recipeList.contains(Long.toString(recipe.getId()))) {
                removableRecipes.add(recipe);
            }
        }

        for (Recipe recipe : removableRecipes) {
            remove(recipe);
        }
        
        // Example: with members 1 and 2 and a list of 2 and 3, member 1 is removed, 3 is added,
        // and 2 is skipped by add because it is already present.
        for (String recipeId : recipeList) {
            // Each id is looked up through the factory along with the map's @url string; a null
            // result is ignored by add.
            add(factory.get(Recipe.class, recipeId, factory.getString(map, "@url")));
        }
    }

    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "group", getGroup());
        factory.put(map, "useForSeatCount", isUseForSeatCount());
        // The recipes key is written only when the group has members, and read treats its absence
        // as an empty list; the order of ids follows the Hashtable and is unspecified.
        if (!recipes.isEmpty()) {
            ArrayList<String> list = new ArrayList<>();
            map.put("recipes", list);
            for (RecipeGroupRecipe recipeGroupRecipe : recipes.values()) {
                list.add(Long.toString(recipeGroupRecipe.recipe.getId()));
            }
        }
        return map;
    }
    
    @JsonProperty
    public void setGroup(String group) {
        // Null-aware comparison: updated is set only when the old and new names differ, including
        // a change to or from null.
        if ((group == null && this.group != null) || (this.group == null && group != null) ||
            (this.group != null && group != null && !this.group.equals(group))) {
            this.group = group;
            updated = true;
        }
    }

    @JsonProperty
    public String getGroup() {
        return group;
    }
    
    @JsonProperty
    public boolean isUseForSeatCount() {
        return useForSeatCount;
    }

    @JsonProperty
    public void setUseForSeatCount(boolean useForSeatCount) {
        if (this.useForSeatCount != useForSeatCount) {
            this.useForSeatCount = useForSeatCount;
            updated = true;
        }
    }
    
    /**
     * Ignores null and recipes already present; a new member registers this group as a delete-veto
     * listener so the recipe cannot be deleted while grouped.
     */
    protected synchronized void add(Recipe recipe) {
        if (recipe != null) {
            RecipeGroupRecipe r = getRecipeGroupRecipe(recipe);
            if (r == null) {
                recipes.put(recipe, new RecipeGroupRecipe(recipe));
                recipe.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }
    
    /**
     * The listener is removed only if the recipe really was a member.
     */
    public synchronized void remove(Recipe recipe) {
        if (recipes.remove(recipe) != null) {
            recipe.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    protected RecipeGroupRecipe getRecipeGroupRecipe(Recipe recipe) {
        return recipes.get(recipe);
    }
    
    public boolean contains(Recipe recipe) {
        return recipes.containsKey(recipe);
    }
    
    @JsonIgnore
    public Enumeration getRecipes() {
        // Copies the keys into a new Vector, so the enumeration is unaffected by later adds or
        // removes.
        return new Vector(recipes.keySet()).elements();
    }

    public void written(EventObject event) {
        super.written(event);
        // Marks every current member as written; members added later stay new until this group is
        // written again.
        if (event.getSource().equals(this)) {
            for (RecipeGroupRecipe rgr : recipes.values()) {
                rgr.serialized = true;
            }
        }
    } 

    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        // Only a recipe that is a member is vetoed, and any other source passes; the message takes
        // the recipe's name and this group's name as its two parameters.
        if (obj instanceof Recipe && contains((Recipe)obj)) {
            String[] parms = {((Recipe)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("RECIPEGROUP_RECIPE_X_IS_PART_OF_RECIPEGROUP_Y", parms));
        }
    }

    public void deleted(EventObject event) {
        // On its own deletion the group releases its hold on every member recipe before clearing,
        // so those recipes can then be deleted.
        if (event.getSource() == this) {
            for (RecipeGroupRecipe rgr : recipes.values()) {
                rgr.recipe.getSerializer().removeDeleteVetoListener(this);
            }
            recipes.clear();
        }
        super.deleted(event);
    }
    
    /**
     * True both for a recipe that is not a member and for one added since the last write.
     */
    public boolean isNew(Recipe recipe) {
        RecipeGroupRecipe r = getRecipeGroupRecipe(recipe);
        return r == null || !r.serialized;
    }

    /**
     * Inner, non-static class tying a member recipe to whether this group has been written while
     * it was a member.
     */
    class RecipeGroupRecipe {
        boolean serialized = false;
        Recipe recipe = null;
        
        public RecipeGroupRecipe(Recipe recipe) {
            this.recipe = recipe; 
        }
    }
}
