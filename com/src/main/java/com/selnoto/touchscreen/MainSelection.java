/*
 * Touchscreen version of the shared main selection. It adds an id setter that ignores -1, a weight
 * setter that can save the old multiplier as the reference number for weigh-only items, and
 * equality by identity only. Release first gathers the selection's preparations, its change
 * ingredients and recipes, its default side recipes and its main recipe, and then calls free().
 * After that it deletes each gathered object through the factory's serializers and skips any
 * delete that is vetoed or fails with SQLException.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.ordyximpl.SQLException;

import java.util.Enumeration;
import java.util.Vector;

public class MainSelection extends com.selnoto.MainSelection implements SettableId {

    public MainSelection() {
        super(null);
    }

    public MainSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id) {
        // -1 is treated as no id, so a call with -1 leaves the current id in place.
        if(id != -1){
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order); 
    }

    public void setWeight(Store store, User user, int weight, boolean isManual) {
        if(isWeighOnly(store)) {
            // The old multiplier is kept as the reference number only for weigh-only items, and
            // only when the weight is not manual, the user holds REMOVE_WEIGH_ONLY, or the store
            // has no scales. For example, a multiplier of 250 becomes reference number "250"
            // before the new weight replaces it.
            if(!isManual || user.isGranted("REMOVE_WEIGH_ONLY") || !store.hasScales()) {
                setReferenceNumber(Integer.toString(getMultiplier()));
            }
        }
        setMultiplier(weight);
    }

    // Identity equality only
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    public static void release(com.selnoto.MainSelection mainSelection) {
        // All objects to delete are copied into local vectors before free() is called, so the
        // deletes below use these copies and not the selection.
        Vector preparations  = new Vector();
        Vector ingredients  = new Vector();
        Vector recipes = new Vector();
        for (com.selnoto.Preparation preparation : mainSelection.getPreparations()) {
            preparations.addElement(preparation);
        }
        for (Selection.Change change : mainSelection.getChanges()) {
            ingredients.addElement(change.getIngredient());
            recipes.addElement(change.getRecipe());
        }
        for (Enumeration e = mainSelection.getDefaultSides(); e.hasMoreElements();) {
            recipes.addElement((Recipe)e.nextElement());
        }

        // The main recipe is also read before free(), and it is deleted first.
        Recipe recipe = (Recipe)mainSelection.getRecipe();
        mainSelection.free();


        if(recipe != null) {
            // Each delete has its own try block, so a veto or SQL error on one object does not
            // stop the deletes that follow.
            try {
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (SQLException | DeleteVetoException ex) {
            }
        }

        for (Enumeration e = preparations.elements(); e.hasMoreElements();) {
            try {
                ((Preparation)e.nextElement()).getSerializer(Factory.getInstance()).delete();
            } catch (SQLException | DeleteVetoException ex) {
            }
        }

        for (Enumeration e = ingredients.elements(); e.hasMoreElements();) {
            try {
                ((Ingredient)e.nextElement()).getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
            }
        }

        // This vector holds both the change recipes and the default side recipes.
        for (Enumeration e = recipes.elements(); e.hasMoreElements();) {
            try {
                ((Recipe)e.nextElement()).getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
            }

        }

    }

    @Override
    public void release() {
        release(this);
    }
}
