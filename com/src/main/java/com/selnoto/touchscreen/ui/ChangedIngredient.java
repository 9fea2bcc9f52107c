/*
 * Builds the display text for one ingredient change on a selection, in three forms: a plain name,
 * a cash name and a credit name, each carrying its own charge. The constructor picks a base label,
 * adds a change-type word or replaces the label with the recipe name, prefixes the quantity, and
 * then appends the charges. read and write only move the id and the three strings through the
 * MappingFactory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.Ingredient;
import com.selnoto.Recipe;
import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Map;

public class ChangedIngredient extends MappableAdapter {
    protected long id;
    protected String name;
    protected String nameCash;
    protected String nameCredit;

    public ChangedIngredient() {
    }

    public ChangedIngredient(Store store, com.selnoto.Selection selection, com.selnoto.Selection selectionCash, com.selnoto.Selection selectionCredit, Ingredient ingredient, Recipe recipe, Announcer announcer) {
        ResourceBundle resource = ResourceBundle.getInstance();

        // Whenever an announcer is passed, the announcer names of the ingredient and recipe are
        // used instead of the plain names.
        String change = announcer == null ? ingredient.getName() : ingredient.getAnnouncerName();
        long charge = selection.getCharge(ingredient);
        // With no cash or credit selection, the charge comes from the main selection. The matching
        // label then shows the same charge as the plain name.
        Long chargeCash = (selectionCash == null ? selection : selectionCash).getCharge(ingredient);
        Long chargeCredit = (selectionCredit == null ? selection : selectionCredit).getCharge(ingredient);
        int quantity = selection.getQuantity(ingredient);
        // Only an ingredient in the selection's recipe gets a change-type word. A change type that
        // matches none of the four cases leaves the label as it is. For an ingredient outside the
        // recipe, a non-null recipe argument replaces the label with that recipe's name.
        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {  
            switch (selection.getChangeType(ingredient)) {
                case com.selnoto.Selection.CHANGE_NONE:
                    change = resource.getString("CHANGE_NONE") + " " + change;
                    break;

                case com.selnoto.Selection.CHANGE_LIGHT:
                    change = resource.getString("CHANGE_LIGHT") + " " + change;
                    break;

                case com.selnoto.Selection.CHANGE_EXTRA:
                    change = resource.getString("CHANGE_EXTRA") + " " + change;
                    break;

                // This word goes after the name, while the other three go before it. A name N
                // becomes "N " plus the CHANGE_ON_THE_SIDE text, but the CHANGE_LIGHT text plus "
                // N".
                case com.selnoto.Selection.CHANGE_ON_THE_SIDE:
                    change = change + " " + resource.getString("CHANGE_ON_THE_SIDE");
                    break;
            }
        } else if (recipe != null) {  
            change = announcer == null ? recipe.getName() : recipe.getAnnouncerName();
        }

        // A quantity of 3 turns the label L into "3 - L". A quantity of 1 or less adds nothing.
        if (quantity > 1) {
            change = quantity + " - " + change;
        }

        // The cash and credit labels are copied before any charge is appended, so each ends up
        // with only its own charge.
        nameCash = change;
        nameCredit = change;
        
        // A zero charge adds nothing. Any other charge, negative ones included, is appended in
        // parentheses through Formatter.formatAmount.
        if (charge != 0) {
            change += " (" + Formatter.formatAmount(charge) + ")";
        }
        if (chargeCash.longValue() != 0) {
            nameCash += " (" + Formatter.formatAmount(chargeCash.longValue()) + ")";
        }
        if (chargeCredit.longValue() != 0) {
            nameCredit += " (" + Formatter.formatAmount(chargeCredit.longValue()) + ")";
        }
        
        
        name = change;
        id = ingredient.getId();
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id")); 
        setName(factory.getString(map, "name"));
        setNameCash(factory.getString(map, "nameCash"));
        setNameCredit(factory.getString(map, "nameCredit"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "nameCash", getNameCash());
        factory.put(map, "nameCredit", getNameCredit());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCash() {
        return nameCash;
    }

    public void setNameCash(String nameCash) {
        this.nameCash = nameCash;
    }

    public String getNameCredit() {
        return nameCredit;
    }

    public void setNameCredit(String nameCredit) {
        this.nameCredit = nameCredit;
    }
}
