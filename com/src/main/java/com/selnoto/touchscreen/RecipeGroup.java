/*
 * Touchscreen RecipeGroup that shows its name as text and reports whether any
 * NonCompableRecipeGroups rule in the store excludes it.
 */
package com.selnoto.touchscreen;

import com.selnoto.touchscreen.rule.NonCompableRecipeGroups;

import java.util.Enumeration;

@SuppressWarnings("all")
public class RecipeGroup extends com.selnoto.RecipeGroup {
   protected RecipeGroup(long id) {
      this.id = id;
   }
   
   public String toString() {
      return name;
   }

   /**
    * True unless some rule's group list contains this group; the loop stops at the first match.
    */
   public boolean isCompable(Store store) {
      boolean isCompable = true;
      Enumeration e = store.getRules(NonCompableRecipeGroups.class.getName()).elements();
      while(e.hasMoreElements() && isCompable) {
         NonCompableRecipeGroups rule = (NonCompableRecipeGroups)e.nextElement();
         if(rule.getRecipeGroups(store).contains(this)) {
            isCompable = false;
         }
      }
      return isCompable;
   }
}
