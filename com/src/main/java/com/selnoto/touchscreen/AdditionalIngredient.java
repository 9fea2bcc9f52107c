/*
 * Touchscreen additional ingredient that displays as its name and exposes its recipe's first
 * ingredient.
 */
package com.selnoto.touchscreen;

public class AdditionalIngredient extends com.selnoto.AdditionalIngredient {
   protected AdditionalIngredient(long id) {
        this.id = id;
    }
    
    public Ingredient getIngredient() {
        Ingredient ingredient = null;
        // Null when the recipe is empty; otherwise the iterator's first element.
        if(recipe.getIngredientCount() > 0) {
            ingredient = (Ingredient)recipe.getIngredients().iterator().next();
        }
        return ingredient;
    }
    
    /**
     {@inheritDoc }
     */
    @Override
    public String toString() {
        return name;
    }
}
