package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

/**
 * Wraps an Ingredient change in a way that provides a readable toString.
 */
public class ChangeInfo extends Info {
    private Ingredient ingredient = null;
    private Recipe recipe = null;
    private ResourceBundle resource = null;

    /**
     * Constructor for change wrapper without an announcer.
     *
     * @param resource The resource bundle used for the change labels.
     * @param parent The parent serializable object.
     * @param selection The selection object on which the change was made.
     * @param ingredient The ingredient that was changed.
     * @param recipe A specific recipe that was altered.
     */
    public ChangeInfo(final ResourceBundle resource, final Serializable parent, final Selection selection, final Ingredient ingredient, final Recipe recipe) {
        this(resource, parent, null, selection, ingredient, recipe);
    }
    
    public ChangeInfo(final ResourceBundle resource, final Serializable parent, final Announcer announcer, final Selection selection, final Ingredient ingredient, final Recipe recipe) {
        super(parent, announcer, selection);
        this.resource = resource;
        this.ingredient = ingredient;
        this.recipe = recipe;
    }

    /**
     * Return the ingredient that was altered.
     *
     * @return the ingredient.
     */
    public Ingredient getIngredient() {
        return ingredient;
    }

    /**
     * Override toString
     * @return the ingredient's changes
     */
    @Override
    public String toString() {
        // With an announcer, the announcer names of the ingredient and recipe are used.
        String change = (announcer == null) ? ingredient.getName() : ingredient.getAnnouncerName();
        long charge = selection.getCharge(ingredient);
        int quantity = selection.getQuantity(ingredient);

        // If the ingredient is part of the selection's recipe, display the change type
        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {
            // CHANGE_EXTRA, CHANGE_LIGHT and CHANGE_NONE put a label before the name, and
            // CHANGE_ON_THE_SIDE puts one after it. Any other code leaves the name as it is.
            switch (selection.getChangeType(ingredient)) {
                case Selection.CHANGE_EXTRA:
                    change = resource.getString("CHANGE_EXTRA") + " " + change;
                    break;
                case Selection.CHANGE_LIGHT:
                    change = resource.getString("CHANGE_LIGHT") + " " + change;
                    break;
                case Selection.CHANGE_NONE:
                    change = resource.getString("CHANGE_NONE") + " " + change;
                    break;
                case Selection.CHANGE_ON_THE_SIDE:
                    change = change + " " + resource.getString("CHANGE_ON_THE_SIDE");
                    break;
            }
        } else if (recipe != null) {
            change = (announcer == null) ? recipe.getName() : recipe.getAnnouncerName();
        }

        // If the quantity specified is greater than 1, we will prepend the quantity to the change
        if (quantity > 1) {
            change = quantity + " - " + change;
        }

        // If the charge is not equal to 0, append the charge to the change
        if (charge != 0) {
            change += " (" + Formatter.formatAmount(charge) + ")";
        }

        return change;
    }
}
