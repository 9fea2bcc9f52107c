/*
 * Side selection with identity equality whose release deletes the stored objects it referred to.
 * It collects its preparations, the ingredient and recipe of each change, and its own recipe
 * before super.release() runs. It deletes each of them afterwards. A delete veto or SQL error on
 * one object is ignored, so the rest are still deleted. contains reports whether any preparation
 * of a group is selected.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.Serializable;
import com.selnoto.ordyximpl.SQLException;

import java.util.Enumeration;
import java.util.Vector;

public class SideSelection extends com.selnoto.SideSelection implements SettableId {

    public SideSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    public void setId(long id) {
        // -1 is ignored, keeping the current id.
        if (id != -1) {
            this.id = id;
        }
    }

    protected Serializable getChange(Ingredient ingredient) {
        return super.getChange(ingredient);
    }    
    
    public boolean equals(Object o) {
        return this == o;
    }
    
    public boolean contains(PreparationGroup prepGroup) {
        boolean found = false;
        // The loop stops at the first contained preparation; an empty group yields false.
        for (Enumeration prepsEnum = prepGroup.getPreparations(); prepsEnum.hasMoreElements() && !found;) {
            com.selnoto.Preparation preparation = (Preparation)prepsEnum.nextElement();
            found = contains(preparation);
        }
        return found;
    }
    
    public void release() {
        // Collects into local vectors so the deletions below act on what was held before
        // super.release() ran.
        Vector p = new Vector();
        Vector i = new Vector();
        Vector r = new Vector();
        for (com.selnoto.Preparation preparation : getPreparations()) {
            p.addElement(preparation);
        }
        for (Selection.Change change : getChanges()) {
            i.addElement(change.getIngredient());
            r.addElement(change.getRecipe());
        }        
        // Taken before the release for the same reason, and deleted only when non-null.
        Recipe originalRecipe = (Recipe)recipe;

        super.release();
        if (originalRecipe != null) {
            try {
                originalRecipe.getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
                // Nothing to do.
            }            
        }        
        
        // Each delete sits in its own try, so one failure does not stop the loop.
        for (Enumeration prepsEnum = p.elements(); prepsEnum.hasMoreElements();) {
            try {
                com.selnoto.Preparation preparation = (Preparation)prepsEnum.nextElement();
                preparation.getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
                // Nothing to do.
            }            
        }
        
        for (Enumeration ingredientsEnum = i.elements(); ingredientsEnum.hasMoreElements();) {
            try {
                com.selnoto.Ingredient ingredient = (Ingredient)ingredientsEnum.nextElement();
                ingredient.getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
                // Nothing to do.
            }            
        }
        
        for (Enumeration recipesEnum = r.elements(); recipesEnum.hasMoreElements();) {
            try {
                com.selnoto.Recipe recipe = (Recipe)recipesEnum.nextElement();
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
                // Nothing to do.
            }            
        }        
        
    }    

    public void setParent(Serializable parent) {
        super.setParent(parent);
    }    
    
}
