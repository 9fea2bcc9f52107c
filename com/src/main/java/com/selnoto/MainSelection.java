/*
 * Models a main order item that owns side selections, default side recipes and two tiers of tax
 * exemptions, and prices and taxes it together with those sides. read and write convert this state
 * to and from plain maps through a MappingFactory; read reconciles existing sides by remote id
 * instead of rebuilding them. Mutators set the inherited updated flag and register or unregister
 * this object as a delete-veto listener on the recipes and side selections they add or drop, which
 * lets deleting refuse a deletion. calculateSidesCharge fills each Side's default and extra
 * counts, and Side.getCharge and getSidesTaxAmount price units from those counts. Order, hold,
 * seat, course, multiplier and pricing setters pass their change down to the side selections.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.util.EventObject;
import com.selnoto.util.Filter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.RoundingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class MainSelection extends Selection {
    /**
     * Recipes this item includes by default; addDefaultSide keeps the list free of nulls and
     * duplicates and registers this object as a delete-veto listener on each one.
     */
    protected final Vector<Recipe> defaultSides = new Vector<>();
    /**
     * One Side per distinct side selection; adding an equal selection again raises its quantity
     * instead of adding a second Side.
     */
    protected final Vector<Side> sides = new Vector<>();
    /**
     * Explicit exemptions; add and addDefault keep this list disjoint from defaultExemptions, and
     * isExempt checks both lists.
     */
    protected final Vector<CustomerOrderTax> exemptions = new Vector<>();
    protected final Vector<CustomerOrderTax> defaultExemptions = new Vector<>();
    /**
     * Sides dropped since the last write, exposed through getRemovedSides and cleared by written
     * and free.
     */
    protected final Vector<Side> removedSides = new Vector<>();
    
    protected String message = null;
    /**
     * Written by id only; read resolves it back to a User through the factory.
     */
    protected User changedBy = null;

    /**
     * A side counts as active while its selection is not deleted; pricing, seat, course and
     * multiplier work uses only active sides.
     */
    public static final Filter<Side> ACTIVE_SIDE_SELECTIONS = new Filter<Side>() {
        public boolean passes(Side s) {
            return !s.getSelection().isDeleted();
        }
    };

    public static final Filter<Side> DELETED_SIDE_SELECTIONS = new Filter<Side>() {
        public boolean passes(Side s) {
            return s.getSelection().isDeleted();
        }
    };    
    

    public MainSelection(CustomerOrder order) {
        super(order);
    }

    
    /*-- Serializable Implementation --------------------------------------*/

    /**
     * @inheritDoc
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        // Every collection below is reconciled against the map: entries present are added or
        // refreshed, entries absent are removed, and a missing key empties the collection.
        super.read(factory, map);

        // The changedBy user...
        if (map.get("changedBy") != null) {
            // The user is looked up through the factory using the map's @url; when the key is
            // absent the current changedBy is left as it is.
            setChangedBy(factory.get(User.class, factory.getLong(map, "changedBy"), factory.getString(map, "@url")));
        } 

        // The default sides...
        if (map.get("defaultSides") != null) {
            // The ids read here are kept so that any existing default side missing from the map
            // can be found and removed afterwards.
            ArrayList<Long> recipeIds = new ArrayList<Long>();
            ArrayList<Recipe> removableRecipes = new ArrayList<Recipe>();
            for (String recipeId : (ArrayList<String>)map.get("defaultSides")) {
                // addDefaultSide ignores recipes already present, so reading the same list twice
                // changes nothing.
                addDefaultSide(factory.get(Recipe.class, Long.parseLong(recipeId), factory.getString(map, "@url")));
                recipeIds.add(Long.parseLong(recipeId));
            }

            // Checking for removable recipes...
            for (Enumeration e = getDefaultSides(); e.hasMoreElements();) {
                Recipe recipe = (Recipe)e.nextElement();
                if (!recipeIds.contains(recipe.getId())) {
                    removableRecipes.add(recipe);
                }
            }

            // Removing any removable recipes...
            for (Recipe recipe : removableRecipes) {
                removeDefaultSide(recipe);
            }
        } else {
            // No defaultSides key means the item has no default sides, so all are dropped and
            // their veto listeners removed.
            removeAllDefaultSides();
        }
        
        // The sides...
        ArrayList<String> remoteIds = new ArrayList<String>();
        List<Map> sideList;
        // A missing sides key is read as an empty list, which makes every existing side removable
        // below.
        if (map.get("sides") == null) {
            sideList = new ArrayList<Map>();
        } else {
            sideList = (List<Map>)map.get("sides");
        }
        ArrayList<Side> removableSides = new ArrayList<Side>();
        for (Map m : sideList) {
            Map selectionMap = (Map)m.get("selection");
            // The remote id is what links a side in the map to a Side already held.
            String remoteId = factory.getString(selectionMap, "remoteId");
            Side side = getSide(remoteId);
            // For an unknown remote id the order is put into the selection map so the
            // factory-built selection is created against this order; add wraps it in a Side, and
            // read is told to skip the selection so the new object is not released and rebuilt.
            if (side == null) {
                selectionMap.put("customerOrder", getOrder());
                SideSelection sideSelection = factory.create(SideSelection.class, selectionMap);
                add(sideSelection);
                side = getSide(sideSelection);
                side.read(factory, m, true);
            } else {
                // For a known side the public read releases the old selection and creates a fresh
                // one from the map.
                side.read(factory, m);
            }
            remoteIds.add(remoteId);
        }

        // Check all sides for removable ones...
        for (Side side : getSides()) {
            // Sides whose remote id did not appear in the map are collected and removed after the
            // scan.
            if (!remoteIds.contains(side.getSelection().getRemoteId())) {
                removableSides.add(side);
            }
        }

        // Remove any removable sides...
        for (Side side : removableSides) {
            // remove takes away one unit per call and drops the Side only when one unit remains,
            // so it is called quantity times; with quantity 3, two calls reduce it to 1 and the
            // third moves the Side into removedSides.
            for (int q = side.getSelection().getQuantity(); q > 0; q--) {
                remove(side.getSelection());
            }
        }
        
        // Tax Exemptions?
        if (map.get("exemptions") != null) {
            ArrayList<String> taxes = new ArrayList<String>();
            ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<CustomerOrderTax>();
            // A name that is exempt but not also listed as a default is first taken out of
            // defaultExemptions, because add ignores a tax already in that list; a tax that was
            // default-exempt and is now only explicit becomes an explicit exemption this way.
            for (String name : (ArrayList<String>)map.get("exemptions")) {
                List defaultNames = (List)map.get("defaultExemptions");
                if (defaultNames == null || !defaultNames.contains(name)) {
                    removeDefault(getOrder().getTax(name));
                }
                add(getOrder().getTax(name));
                taxes.add(name);
            }

            // Checking for removable taxes...
            for (Enumeration e = getExemptions(); e.hasMoreElements();) {
                CustomerOrderTax customerOrderTax = (CustomerOrderTax)e.nextElement();
                if (!taxes.contains(customerOrderTax.getName())) {
                    removableTaxes.add(customerOrderTax);
                }
            }

            // Removing any removable taxes...
            for (CustomerOrderTax customerOrderTax : removableTaxes) {
                remove(customerOrderTax);
            }
        } else {
            // A missing exemptions key clears all explicit exemptions.
            removeAllExemptions();
        }
        
        // Default Tax Exemptions?
        if (map.get("defaultExemptions") != null) {
            ArrayList<String> taxes = new ArrayList<String>();
            ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<CustomerOrderTax>();
            for (String name : (ArrayList<String>)map.get("defaultExemptions")) {
                // Defaults are applied after explicit exemptions, and addDefault removes the tax
                // from exemptions, so a name in both lists ends up only in defaultExemptions.
                addDefault(getOrder().getTax(name));
                taxes.add(name);
            }

            // Checking for removable taxes...
            for (Enumeration e = getDefaultExemptions(); e.hasMoreElements();) {
                CustomerOrderTax customerOrderTax = (CustomerOrderTax)e.nextElement();
                if (!taxes.contains(customerOrderTax.getName())) {
                    removableTaxes.add(customerOrderTax);
                }
            }

            // Removing any removable taxes...
            for (CustomerOrderTax customerOrderTax : removableTaxes) {
                removeDefault(customerOrderTax);
            }
        } else {
            removeAllDefaultExemptions();
        }        
    }
    
    /**
     * @inheritDoc
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        // List keys are written only for non-empty collections; read treats a missing key as
        // empty, so the two stay in step.
        Map map = super.write(factory, forStorage);

        // The changedBy user...
        if (getChangedBy() != null) {
            factory.put(map, "changedBy", getChangedBy().getId());
        }
        
        factory.put(map, "message", getMessage());

        // The default sides...
        if (!defaultSides.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("defaultSides", list);
            for (Recipe recipe : defaultSides) {
                // Recipe ids are stored as strings, and read parses them back with Long.parseLong.
                list.add(Long.toString(recipe.getId()));
            }
        }

        // The sides...
        if (!sides.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("sides", list);
            for (Side side : sides) {
                // Each Side writes a nested map holding its selection, defaultCount and
                // extraCount, which Side.read restores.
                list.add(side.write(factory, forStorage));
            }
        }
        
        // Default Tax Exemptions...
        if (!defaultExemptions.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("defaultExemptions", list);
            for (CustomerOrderTax tax : defaultExemptions) {
                // Taxes are stored by name and resolved on read with the order's getTax(name).
                list.add(tax.getName());
            }
        }
        
        // Tax Exemptions...
        if (!exemptions.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("exemptions", list);
            for (CustomerOrderTax tax : exemptions) {
                list.add(tax.getName());
            }
        }

        return map;
    }

    

    /*-------------------------- Setters/Getters -------------------------*/    
    
    
    public void setOrder(CustomerOrder order) {
        super.setOrder(order);
        // The order goes to every side, deleted ones included, unlike seat, course and multiplier,
        // which go only to active sides.
        for (Side side : getSides()) {
            side.getSelection().setOrder(order);
        }
    }

    public void setHold(Date hold, boolean deep) {
        super.setHold(hold, deep);
        // Side selections get the hold only when deep is set; otherwise only this item is held.
        if (deep) {
            for (Side side : getSides()) {
                side.getSelection().setHold(hold, deep);
            }
        }
    }
    
    public void setIndefiniteHold(boolean deep) {
        super.setIndefiniteHold(deep);
        if (deep) {
            for (Side side : getSides()) {
                side.getSelection().setIndefiniteHold(deep);
            }
        }
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setChangedBy(User changedBy) {
        this.changedBy = changedBy;
        updated = true;
    }
    
    public void setSeat(int seat) {
        super.setSeat(seat);
        // Only active sides follow the seat, so deleted sides keep their previous seat.
        for (Side side : getActiveSides()) {
            side.getSelection().setSeat(seat);
        }
    }
    
    public void setCourse(int course) {
        super.setCourse(course);
        for (Side side : getActiveSides()) {
            side.getSelection().setCourse(course);
        }
    }
    
    public void setMultiplier(int multiplier) {
        super.setMultiplier(multiplier);
        for (Side side : getActiveSides()) {
            side.getSelection().setMultiplier(multiplier);
        }
    }

    public String getMessage() {
        return message;
    }
    
    public User getChangedBy() {
        return changedBy;
    }

    public void clearPricing() {
        super.clearPricing();
        // Pricing is cleared on all sides, deleted ones included.
        for (Side side : getSides()) {
            side.getSelection().clearPricing();
        }
        updated = true;
    }
	
    public Enumeration getRemovedSides() {
        return removedSides.elements();
    }
    
    
    
    /*--------------------------- Utility Methods ------------------------*/
    
    
    /**
     * Adds a the default side
     * 
     * @param recipe - the recipe
     */
    public synchronized void addDefaultSide(Recipe recipe) {
        // Registering as a delete-veto listener means this object's deleting is consulted before
        // the recipe can be deleted.
        if (recipe != null && !defaultSides.contains(recipe)) {
            defaultSides.addElement(recipe);
            recipe.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Removes default side
     *
     * @param recipe - the recipe
     */
    public synchronized void removeDefaultSide(Recipe recipe) {
        // Vector.remove returns false when the recipe is absent, so the listener is only
        // unregistered for a recipe that was actually held.
        if (recipe != null && defaultSides.remove(recipe)) {
            recipe.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Removes all default sides
     */
    protected synchronized void removeAllDefaultSides() {
        // updated is set only when at least one default side existed, so clearing an empty list
        // does not mark the item dirty.
        Enumeration s = defaultSides.elements();
        while (s.hasMoreElements()) {
            ((Recipe)s.nextElement()).getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
        defaultSides.removeAllElements();
    }
    
    /**
     * Utility method to determine if this recipe is one of our default sides
     * 
     * @param recipe - the recipe
     * @return true if this is found in the default side
     */
    public boolean containsDefaultSide(Recipe recipe) {
        return defaultSides.contains(recipe);
    }
        
    /**
     * Sets side count
     *
     * @param sideCount - the side count
     */
    public void setSideCount(int sideCount) {
        this.sideCount = sideCount;
        updated = true;
    }

    /**
     * Returns the deafult sides
     * 
     * @return enumeration of recipes 
     */
    public Enumeration getDefaultSides() {
        return defaultSides.elements();
    }
    
    public int getDefaultSidesCount() {
        return defaultSides.size();
    }
        
    /**
     * Checks to see if any options of this preparation group 
     * have been selected.
     *
     * @param prepGroup - preparation group
     * @return true if any options of this group were selected
     */
    public boolean contains(PreparationGroup prepGroup) {
        boolean found = false;
        // Each preparation of the group is passed to contains(Preparation), and the loop stops at
        // the first match; an empty group gives false.
        for (Enumeration prepsEnum = prepGroup.getPreparations(); prepsEnum.hasMoreElements() && !found; ) {
            found = contains((Preparation) prepsEnum.nextElement());
        }
        return found;
    }

    /**
     * Finds the active side whose recipe matches the side item's recipe
     * 
     * @param item - a side item
     * @return the side
     */
    public Side getSide(SideItem item) {
        Side side = null;
        // Only active sides are searched, sides whose selection has no recipe are skipped, and the
        // first side with an equal recipe wins.
        for (Side s : getActiveSides()) {
            if (s.getSelection().getRecipe() != null && s.getSelection().getRecipe().equals(item.getRecipe())) {
                side = s;
                break;
            }
        }
        return side;
    }

    /**
     * Utility method to determine if the side item's recipe is one of our active sides
     * 
     * @param item - a side item
     * @return true if this is found in the sides
     */
    public boolean contains(SideItem item) {
        return getSide(item) != null;
    }
    
    /**
     * Finds a side selection by its id.
     * 
     * @param id - the id
     * @return the selection
     */
    public Selection getSelection(long id) {
        Selection selection = null;

        // See if we have it in our sides...
        for (Side side : getSides()) {
            Selection s = side.getSelection();
            if (s.getId() == id) {
                selection = s;
                break;
            }
        }
        
        return selection;
    }

    /**
     * Finds a side selection by its remote id.
     * 
     * @param remoteId - the remote id
     * @return the selection
     */
    public Selection getSelection(String remoteId) {
        Selection selection = null;

        // See if we have it in our sides...
        for (Side side : getSides()) {
            Selection s = side.getSelection();
            if (s.getRemoteId().equals(remoteId)) {
                selection = s;
                break;
            }
        }
        
        return selection;
    }

    /**
     * Finds a selection and returns the index of that selection.
     * 
     * @param remoteId - the remote id
     * @return the index, or -1 if not found
     */
    public int indexOf(String remoteId) {
        int index = -1;
        Selection selection = null;

        // See if we have it in our sides...
        for (Side side : getSides()) {
            Selection s = side.getSelection();
            // The index is raised before the comparison, so the first side gives 0 and the third
            // gives 2; it counts deleted sides as well, matching the order of getSides.
            index++;
            if (s.getRemoteId().equals(remoteId)) {
                selection = s;
                break;
            }
        }

        // Finally, we return the index -1 if not found...
        return selection == null ? -1 : index;
    }

    /**
     * Finds a side selection by its reference number.
     * 
     * @param referenceNumber - the reference number
     * @return the selection
     */
    public Selection getSelectionByReferenceNumber(String referenceNumber) {
        Selection selection = null;

        // See if we have it in our sides...
        for (Side side : getSides()) {
            Selection s = side.getSelection();
            // Sides without a reference number are skipped.
            if (s.getReferenceNumber() != null && s.getReferenceNumber().equals(referenceNumber)) {
                selection = s;
                break;
            }
        }
        
        return selection;
    }

    /**
     * Lists all remote ids of the side selections contained within this selection. 
     * 
     * @param deep - the deep flag
     * @return the remote ids of the sides
     */
    public TreeSet<String> getSelectionRemoteIds(boolean deep) {
        // A TreeSet returns the remote ids sorted and without repeats.
        TreeSet<String> remoteIds = new TreeSet<String>();
        
        for (Side side : getSides()) {
            remoteIds.add(side.getSelection().getRemoteId());
        }
        return remoteIds;
    }

    /**
     * @inheritDoc
     */
    public void written(EventObject event) {
        super.written(event);

        // Making sure this is us...
        if (event.getSource().equals(this)) {
           for (Side side : getSides()) {
                side.serialized = true;
                side.setUpdated(false);
            }
            removedSides.removeAllElements();
        }
    }

    /**
     * @inheritDoc
     */
    public void deleted(EventObject event) {
        // When this item is the deleted object, its sides and exemptions are released before the
        // base class handles the event.
        if (event.getSource() == this) {
            release();
        }
        super.deleted(event);
    }

    /**
     * @inheritDoc
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        // The base class check runs first and may veto on its own; after it, a source held in
        // defaultSides is refused with a localized message naming that source and this item.
        super.deleting(event);
        if (obj instanceof Selection) {
            if (defaultSides.contains(obj)) {
                String[] parms = { ((Selection)obj).getName(), getName() };
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MAINSEL_SELECTION_X_IS_PART_OF_MAINSEL_Y", parms));
            } 
        }
    }    
    
    /**
     * @inheritDoc
     */
    public void release() {
        free();
    }

    /**
     * Releases this selection along with its sides and exemptions
     */
    public void free() {
        // The base class release is called directly; calling this class's release here would lead
        // straight back into free.
        super.release();
        
        // Sides...
        removeAllDefaultSides();
        // Each side selection is released before removeAllSides moves the Sides into removedSides,
        // which is then emptied, so nothing stays tracked afterwards.
        for (Side side : getSides()) {
            side.getSelection().release();
        }
        removeAllSides();
        removedSides.removeAllElements();
        
        // Tax Exemptions...
        exemptions.removeAllElements();
        defaultExemptions.removeAllElements();
    }

    public boolean isExempt(CustomerOrderTax tax) {
        // A tax is exempt when it is in either list; getTax still charges it when the order
        // overrides the tax for this item.
        return exemptions.contains(tax) || defaultExemptions.contains(tax);
    }

    public boolean isExemptByDefault(CustomerOrderTax tax) {
        return defaultExemptions.contains(tax);
    }
    
    public synchronized void add(CustomerOrderTax tax) {
        // A tax already default-exempt is ignored, which keeps the explicit and default lists
        // disjoint.
        if (tax != null && !exemptions.contains(tax) && !defaultExemptions.contains(tax)) {
            exemptions.addElement(tax);
            updated = true;
        }
    }

    public synchronized void addDefault(CustomerOrderTax tax) {
        if (tax != null && !defaultExemptions.contains(tax)) {
            defaultExemptions.addElement(tax);
            exemptions.remove(tax); // No need for duplicate switches
            updated = true;
        }
    }
    
    public synchronized void remove(CustomerOrderTax tax) {
        if (exemptions.remove(tax)) {
            updated = true;
        }
    }

    public synchronized void removeDefault(CustomerOrderTax tax) {
        if (defaultExemptions.remove(tax)) {
            updated = true;
        }
    }
    
    public Enumeration getExemptions() {
        return exemptions.elements();
    }

    public Enumeration getDefaultExemptions() {
        return defaultExemptions.elements();
    }
    
    public synchronized void removeAllExemptions() {
        exemptions.removeAllElements();
        updated = true;
    }

    public synchronized void removeAllDefaultExemptions() {
        defaultExemptions.removeAllElements();
        updated = true;
    }
    
    
    /**
     * Sums Side.getCharge over active sides, so the result depends on the default and extra counts
     * set by calculateSidesCharge.
     */
    protected long getSidesCharge(CustomerOrderTax tax) {
        long charge = 0;
        for (Side s : getActiveSides()) {
            charge += s.getCharge(tax);
        }
        return charge;
    }
    
    protected long getExtraCharge(CustomerOrderTax tax) {
        return getIngredientsCharge(tax) + getPreparationsCharge(tax) + getSidesCharge(tax);
    }
    
    protected long getExtraTaxAmount(CustomerOrderTax tax) {
        long extra = getIngredientsTaxAmount(tax) + getPreparationsTaxAmount(tax) + getSidesTaxAmount(tax);
        
        // Addition tax amounts count here only when this item sits inside a ComboSelection, and
        // they are scaled by applyMultiplier first.
        if (getParent() instanceof ComboSelection) {
            Long at = getAdditionTaxAmount(tax);
            if (at != null) {
                extra += applyMultiplier(at);
            }
        }
        
        return extra;
    }

    public long getTax() {
        return getTax(true);
    }

    public long getTax(boolean afterCompAndDisc) {
        long taxTotal = 0;
        // Each order tax is computed separately with getTax(tax, afterCompAndDisc) and the results
        // are added.
        for (CustomerOrderTax tax : order.getTaxes()) {
            taxTotal += getTax(tax, afterCompAndDisc);
        }
        // For a refund order, the total tax is reported with its sign flipped.
        return order.getType() == CustomerOrder.TYPE_REFUND ? -taxTotal : taxTotal;
    }

    public long getTax(CustomerOrderTax tax) {
        return getTax(tax, true);
    }

    public long getTax(CustomerOrderTax tax, boolean afterCompAndDisc) {
        long taxTotal = 0;
        // Nothing is charged for an exempt tax unless the order overrides the exemption for this
        // item.
        if (!isExempt(tax) || order.isTaxOverride(tax, this)) {
            long chargeForTaxCalculation = getChargeForTaxCalculation(tax);
            // Comps and the order's discount for this item are subtracted before the percentage is
            // applied, but only when afterCompAndDisc is set.
            long compAndDiscount = afterCompAndDisc ? getComplimentaryAmount(chargeForTaxCalculation) + order.getSelectionDiscount(this) : 0;

            // Percentage tax for one unit: the charge for all units, less comps and discount,
            // times the percentage, divided by 10000 and by quantity. With charge 1000, no comp,
            // percentage 800 and quantity 2 this gives 1000 × 800 / 20000 = 40.
            double t = ((chargeForTaxCalculation - compAndDiscount) * tax.getPercentage()) / (10000.0 * quantity);

            SelectionChargeRule rule = (SelectionChargeRule) order.getSelectionChargeRule(this);
            Double taxAmountsMultiplier = null;
            // Under the newer X-for-Y tax calculation, when the rule taxes free items, fixed tax
            // amounts are scaled by the rule charge over the plain charge; a rule charge of 500
            // against a charge of 1000 gives 0.5 and halves them. Nothing is scaled when the two
            // charges match.
            if (rule != null && order.isNewXForYTaxCalc() && rule.isFreeItemsTaxable()) {
                long ruleCharge = rule.getCharge(this, tax.isBeforeLoyalty());
                long charge = getCharge(getPrice(), tax.isBeforeLoyalty(), false, null);
                if (ruleCharge != charge) {
                    taxAmountsMultiplier = (double) ruleCharge / (double) charge;
                }
            }

            // A discount larger than the charge would make the tax negative, so it is held at
            // zero; the part of the discount beyond the charge is carried forward as remainder
            // below.
            if(t < 0) {
                t = 0;
            }
            taxTotal = RoundingUtils.round(t, tax.getRoundingMethod());

            long taxAmountsTotal = 0;
            Long ta = getTaxAmount(tax);
            if(ta != null) {
                // Under the newer tax calculation the fixed tax amount is scaled by the item
                // multiplier; otherwise it is used as stored.
                taxAmountsTotal = order.isNewTaxCalc() ? applyMultiplier(ta) : ta;
            }

            taxAmountsTotal += getExtraTaxAmount(tax);

            if (taxAmountsMultiplier != null) {
                taxAmountsTotal = RoundingUtils.round(taxAmountsMultiplier * taxAmountsTotal, tax.getRoundingMethod());
            }
            taxTotal += taxAmountsTotal;
            long remainder = 0;
            // Discount beyond the percentage-taxed charge, plus the comp on the part of the charge
            // not taxed by percentage, reduces the fixed tax amounts in proportion. For example,
            // fixed amounts 60, untaxed charge 300 and a remainder of 100 take away 60 × 100 / 300
            // = 20.
            if (chargeForTaxCalculation < compAndDiscount) {
                remainder = compAndDiscount - chargeForTaxCalculation;
            }
            long chargeForTaxAmount = getCharge() - chargeForTaxCalculation;
            compAndDiscount = (afterCompAndDisc ? getComplimentaryAmount(chargeForTaxAmount) : 0) + remainder;
            if (compAndDiscount > 0) {
                t = (double) (taxAmountsTotal * compAndDiscount) / (double) chargeForTaxAmount;
                taxTotal -= RoundingUtils.round(t, tax.getRoundingMethod());
            }
            // The per-unit result is multiplied by quantity, so the rounding above is applied to
            // one unit.
            taxTotal *= quantity;
        }
        return taxTotal;
    }

    protected long getSidesTaxAmount(CustomerOrderTax tax) {
        long taxAmount = 0;
        for (Side side : getActiveSides()) {
            // A side's fixed tax amount applies to its extra units and its addition tax amount to
            // the units that are neither default nor extra; default units add nothing. With
            // quantity 3, one extra, one default, t 50 and at 20 the side adds 50 + 20 = 70.
            Long t = side.getSelection().getTaxAmount(tax) == null ? null : applyMultiplier(side.getSelection().getTaxAmount(tax));
            Long at = side.getSelection().getAdditionTaxAmount(tax) == null ? null : applyMultiplier(side.getSelection().getAdditionTaxAmount(tax));
            taxAmount += side.getExtraCount() * (t == null ? 0 : t);
            taxAmount += (side.getSelection().getQuantity() - side.getExtraCount() - side.getDefaultCount()) * (at == null ? 0 : at);
        }
        return taxAmount;
    }
    
    public long getTaxPercentage() {
        long taxPercentage = 0;
        // Adds the percentages of all order taxes that apply to this item, skipping exempt taxes
        // unless the order overrides them.
        for (CustomerOrderTax tax : order.getTaxes()) {
            if (isExempt(tax) && !order.isTaxOverride(tax, this)) {
                continue; // Nothing to do...
            }
            taxPercentage += tax.getPercentage();
        }
        return taxPercentage;
    }
    
    protected synchronized void calculateSidesCharge() {
        int numberOfSides = 0;

        // Need to clear out all these so the calculateCharge can start over...
        for (Side side : getActiveSides()) {
            // Counts are reset on every run so the split is always computed from scratch.
            side.setDefaultCount(0);

            // Setting it as extra in case it's not part of the default sides
            if (sideCount == 0 && combineSides == null) {
                side.setExtraCount(side.getSelection().getQuantity());
            } else {
                side.setExtraCount(0);
            }
            numberOfSides += side.getSelection().getQuantity();
        }

        if (combineSides == null) {
            // With a free-side allowance, each default recipe first marks one unit of its cheapest
            // matching side as default, then the most expensive remaining units are marked extra
            // until all units beyond sideCount are extra. Units left over are charged at addition
            // price. With sideCount 2, three units and one default recipe, one unit becomes
            // default, one extra and one addition.
            if (sideCount > 0) {
                int pickedExtraSides = 0;

                // Looping through all default sides and choosing the cheapest one for each...
                for (Enumeration s = getDefaultSides(); s.hasMoreElements(); ) {
                    Side side = getCheapestDefaultSide((Recipe) s.nextElement());
                    if (side != null) {
                        side.setDefaultCount(side.getDefaultCount() + 1);
                    }
                }

                // Now looping through the extras to find the most expensive one...
                for ( ; pickedExtraSides < (numberOfSides - sideCount); ) {
                    Side side = getMostExpensiveExtraSide();
                    if (side != null) {
                        side.setExtraCount(side.getExtraCount() + 1);
                        pickedExtraSides++;
                    } else {
                        break;
                    }
                }
            }
        } else {
            // With a combining rule, units are packed into groups measured in multiplier points,
            // where a plain unit counts 100, scaled by its selection and preparation multipliers.
            // The first unit of each group is counted as extra and the rest as default. With
            // combineSides 200 and plain units, the first unit is extra, the second fills the
            // group to 200 as default, the third does not fit, combinedSoFar resets to 0, and the
            // next unit starts a new group as extra.
            int combinedSoFar = 0;

            // Grouping the sides into combine groups, most expensive first...
            while (hasItemsLeftToCombine()) {
                Side side = getMostExpensiveExtraSideWithinCombineSides(combinedSoFar);
                if (side != null) {
                    double m = 100;
                    if(side.getSelection().getMultiplier() != DEFAULT_MULTIPLIER) {
                        m *= side.getSelection().getMultiplierForCalculation();
                    }
                     if(side.getSelection().getPreparationMultiplier() != 100) {
                         m *= side.getSelection().getPreparationMultiplier() / 100d;
                     }
                     int multiplier = (int) Math.round(m);
                    if (combinedSoFar == 0) {
                        side.setExtraCount(side.getExtraCount() + 1);
                    } else {
                        side.setDefaultCount(side.getDefaultCount() + 1);
                    }
                    combinedSoFar += multiplier;
                } else {
                    // Reset if we can't pick any side because of combine.
                    combinedSoFar = 0;
                }
            }

            // Default counts need to be reset since we will be charging
            // extra for everything after all those free sides, always
            // charging the cheapest side.
            for (Side current : getActiveSides()) {
                current.setDefaultCount(0);
            }

            // Each pass removes one extra unit from the side with the lowest per-unit extra
            // charge, up to sideCount times, stopping early when no side has an extra unit left.
            // With sideCount 1 and extras priced 300 and 500 per unit, the 300 side loses its
            // extra count.
            for (int sc = sideCount; sc > 0;) {
                Side cheapestSide = null;
                for (Side current : getActiveSides()) {
                    if (current.getExtraCount() > 0 &&
                            (cheapestSide == null || (current.getExtraCharge() / current.getSelection().getQuantity())
                            < (cheapestSide.getExtraCharge() / cheapestSide.getSelection().getQuantity()))) {
                        cheapestSide = current;
                    }
                }
                if (cheapestSide != null) {
                    cheapestSide.setExtraCount(cheapestSide.getExtraCount() - 1);
                    sc--;
                } else {
                    // No more side items to deduct from. Fall back and end loop.
                    sc = 0;
                }
            }
        }
    }

    // Helpers that work with the combine sides rule
    protected Side getMostExpensiveExtraSideWithinCombineSides(int combinedSoFar) {
        Side side = null;
        long extraCharge = 0;
        double multiplier = 0;
        // divider is the number of groups touched so far, combinedSoFar divided by combineSides
        // and rounded up; with combinedSoFar 150 and combineSides 100, remainder is 50 and divider
        // is 2.
        int remainder = combinedSoFar % combineSides;
        int divider = ((combinedSoFar - remainder) / combineSides) + (remainder == 0 ? 0 : 1);
        for (Side current : getActiveSides()) {
            // Only sides that still have units not counted as default or extra are candidates.
            if (current.getSelection().getQuantity() > (current.getDefaultCount() + current.getExtraCount())) {
                double m = 100;
                long currentExtraCharge = current.getExtraCharge() / current.getSelection().getQuantity();
                if(current.getSelection().getMultiplier() != DEFAULT_MULTIPLIER) {
                    m *= current.getSelection().getMultiplierForCalculation();
                }
                 if(current.getSelection().getPreparationMultiplier() != 100) {
                     m *= current.getSelection().getPreparationMultiplier() / 100d;
                 }
                 // Candidates are ranked by per-unit extra charge, and a tie goes to the larger
                 // multiplier.
                 if ((side == null || currentExtraCharge > extraCharge || (m > multiplier && currentExtraCharge == extraCharge))) {
                     if (combinedSoFar == 0) {
                         side = current;
                         extraCharge = currentExtraCharge;
                         multiplier = m;
                     } else {
                         // Test if this item is within combine groups.
                         int combined = combinedSoFar + (int) Math.round(m);
                         int combinedRemainder = combined % combineSides;
                         int combinedDivider = ((combined - combinedRemainder) / combineSides) + (combinedRemainder == 0 ? 0 : 1);
                         if (combinedDivider <= divider) {
                             side = current;
                             extraCharge = currentExtraCharge;
                             multiplier = m;
                         }
                     }
                 }
            }
        }
        return side;
    }

    protected boolean hasItemsLeftToCombine() {
        boolean itemsLeft = false;
        for (Side current : getActiveSides()) {
            // True while any active side still has units not yet counted as default or extra,
            // which keeps the grouping loop running.
            if (current.getSelection().getQuantity() > (current.getDefaultCount() + current.getExtraCount())) {
                itemsLeft = true;
                break;
            }
        }
        return itemsLeft;
    }

    protected Side getMostExpensiveExtraSide() {
        Side side = null;
        for (Side current : getActiveSides()) {
            // Uncounted units are ranked by the size of the gap between price and addition price,
            // whichever way it goes; on a tie the side found first is kept.
            if ((current.getSelection().getQuantity() > (current.getDefaultCount() + current.getExtraCount())) &&
                    (side == null || Math.abs((current.getSelection().getPrice() - current.getSelection().getAdditionPrice())) > Math.abs((side.getSelection().getPrice() - side.getSelection().getAdditionPrice())))) {
                side = current;
            }
        }
        return side;
    }

    protected Side getCheapestDefaultSide(Recipe recipe) {
        Side side = null;
        for (Side current : getActiveSides()) {
            // Among active sides of this recipe that still have uncounted units, the one with the
            // lowest price wins; on a tie the side found first is kept.
            if (current.getSelection().getRecipe() != null &&
                    current.getSelection().getRecipe().equals(recipe) &&
                    current.getSelection().getQuantity() > (current.getDefaultCount() + current.getExtraCount()) &&
                    (side == null || (current.getSelection().getPrice() < side.getSelection().getPrice()))) {
                side = current;
            }
        }
        return side;
    }

    /**
     * Adds a side selection
     *
     * @param selection - the selection
     */
    public synchronized void add(SideSelection selection) {
        if (selection != null) {
            // A new selection takes this item's order, parent link and multiplier and gets this
            // object as its delete-veto listener; a selection already held only has its quantity
            // raised by one.
            Side side = getSide(selection);
            if (side == null) {
                sides.addElement(new Side(selection));
                selection.setOrder(order);
                selection.setParent(this);
                selection.setMultiplier(multiplier);
                selection.getSerializer().addDeleteVetoListener(this);
            } else {
                side.getSelection().setQuantity(side.getSelection().getQuantity() + 1);
            }
            updated = true;
        }
    }

    /**
     * Removes a selection
     *
     * @param selection - the selection
     */
    public synchronized void remove(Selection selection) {
        // Only the last unit removes the Side. It is then recorded in removedSides, its tax
        // amounts are cleared and its veto listener is dropped. Otherwise the quantity falls by
        // one.
        Side side = getSide(selection);
        if (side != null) {
            if (side.getSelection().getQuantity() == 1) {
                if (sides.remove(side)) {
                    removedSides.addElement(side);
                    side.getSelection().removeAllTaxAmounts();
                    side.getSelection().removeAllAdditionTaxAmounts();
                    side.getSelection().getSerializer().removeDeleteVetoListener(this);
                    updated = true;
                }
            } else {
                side.getSelection().setQuantity(side.getSelection().getQuantity() - 1);
                updated = true;
            }
        }
    }

    /**
     * Returns the sides 
     * 
     * @return iterator of sides 
     */
    public Iterable<Side> getSides() {
        return sides;
    }

    public Iterable<Side> getActiveSides() {
        // An empty Vector is returned as it is, without going through the filter.
        return sides.isEmpty() ? sides : ACTIVE_SIDE_SELECTIONS.filter(sides);
    }
    
    public Iterable<Side> getDeletedSides() {
        return sides.isEmpty() ? sides : DELETED_SIDE_SELECTIONS.filter(sides);
    }
    
    /**
     * Removes all the sides
     */
    public synchronized void removeAllSides() {
        // Every Side is recorded in removedSides before the list is cleared, so getRemovedSides
        // reports them until the next written event.
        removedSides.addAll(sides);
        for (Side side : getSides()) {
            side.getSelection().removeAllTaxAmounts();
            side.getSelection().removeAllAdditionTaxAmounts();
            side.getSelection().getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
        sides.removeAllElements();
    }

    /**
     * Utility method to determine if this selection is one of our sides
     * 
     * @param selection - the selection
     * @return true if this is found in the side
     */
    public boolean contains(Selection selection) {
        return getSide(selection) != null;
    }

    /**
     * Utility method to determine if this selection is one of our sides
     * 
     * @param remoteId - the remote id
     * @return true if this is found in the side
     */
    public boolean contains(String remoteId) {
        return getSide(remoteId) != null;
    }

    /**
     * Utility method to determine if this selection is one of our sides
     * 
     * @param selection - the selection
     * @return the side
     */
    public Side getSide(Selection selection) {
        Side side = null;
        // All sides are searched, deleted ones included, and selections are matched with equals.
        for (Side s : getSides()) {
            if (s.getSelection().equals(selection)) {
                side = s;
                break;
            }
        }
        return side;
    }

    /**
     * Utility method to determine if this recipe is one of our sides
     * 
     * @param recipe - the recipe
     * @return the side
     */
    public Side getSide(Recipe recipe) {
        Side side = null;
        // Only active sides with a non-null recipe are searched, so a deleted side using this
        // recipe is not found.
        for (Side s : getActiveSides()) {
            if (s.getSelection().getRecipe() != null && s.getSelection().getRecipe().equals(recipe)) {
                side = s;
                break;
            }
        }
        return side;
    }
    
    /**
     * Utility method to determine if this remote id is one of our sides
     * 
     * @param remoteId - the remote id
     * @return the side
     */
    public Side getSide(String remoteId) {
        Side side = null;
        // All sides are searched, deleted ones included.
        for (Side s : getSides()) {
            if (s.getSelection().getRemoteId().equals(remoteId)) {
                side = s;
                break;
            }
        }
        return side;
    }

    /**
     * Utility method to determine if this selection or any of its sides uses the recipe
     * 
     * @param recipe - the recipe
     * @return true if the recipe is used
     */
    public boolean uses(Recipe recipe) {
        // This item's own recipe use is checked first, and the sides are scanned only when it does
        // not use the recipe.
        boolean uses = super.uses(recipe);
        if (!uses) {
            for (Side side : getSides()) {
                if (side.getSelection().uses(recipe)) {
                    uses = true;
                    break;
                }
            }
        }
        return uses;
    }
    
    /**
     * Utility method to determine if this selection is really the same thing
     * 
     * @param obj - the selection
     * @return true if equvalent
     */
    public boolean isEquivalent(Object obj, boolean checkComp, boolean checkTax, boolean checkPrice, boolean checkQuantity, boolean checkOrderedBy, boolean checkLoyaltyBy, boolean checkSeat, boolean checkCourse, boolean checkHold) {
        boolean equivalent = false;
        // Only an instance of this class or a subclass can match; base equivalence is checked
        // first, then default sides, tax exemptions when checkTax is set, and finally sides.
        if (getClass().isInstance(obj)) {
            MainSelection selection = (MainSelection)obj;
            equivalent = super.isEquivalent(obj,  checkComp, checkTax, checkPrice, checkQuantity, checkOrderedBy,  checkLoyaltyBy,  checkSeat,  checkCourse,  checkHold);
            if (equivalent) {
                // Same size and one-way containment are enough because addDefaultSide never stores
                // duplicates.
                if (defaultSides.size() == selection.defaultSides.size()) {
                    for (Enumeration r = getDefaultSides(); r.hasMoreElements(); ) {
                        Recipe recipe = (Recipe)r.nextElement();
                        if (!selection.containsDefaultSide(recipe)) {
                            equivalent = false;
                            break;
                        }
                    }
                } else {
                    equivalent = false;
                }
            }

            if (equivalent && checkTax) {
                // Exemptions are compared by tax name, and both the explicit and the default lists
                // must match in size and content.
                if (exemptions.size() == selection.exemptions.size() && defaultExemptions.size() == selection.defaultExemptions.size()) {
                    for (Enumeration t = getExemptions(); t.hasMoreElements(); ) {
                        CustomerOrderTax tax = (CustomerOrderTax)t.nextElement();
                        boolean contains = false;
                        for (Enumeration e = selection.getExemptions(); e.hasMoreElements(); ) {
                            if(tax.getName().equals(((CustomerOrderTax)e.nextElement()).getName())) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            equivalent = false;
                            break;
                        }
                    }
                    if (equivalent) {
                        for (Enumeration t = getDefaultExemptions(); t.hasMoreElements(); ) {
                            CustomerOrderTax tax = (CustomerOrderTax)t.nextElement();
                            boolean contains = false;
                            for (Enumeration e = selection.getDefaultExemptions(); e.hasMoreElements(); ) {
                                if(tax.getName().equals(((CustomerOrderTax)e.nextElement()).getName())) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                equivalent = false;
                                break;
                            }
                        }
                    }
                } else {
                    equivalent = false;
                }
            }

            if (equivalent) {
                // Sides are compared pairwise in list order, so the same sides held in a different
                // order are not equivalent.
                if (sides.size() == selection.sides.size()) {
                    Iterator<Side> iter = selection.getSides().iterator();
                    for (Iterator<Side> iterator = getSides().iterator(); iterator.hasNext(); ) {
                        Side side = iterator.next();
                        Side s = iter.next();
                        if (!side.getSelection().isEquivalent(s.getSelection(), checkComp, checkTax, checkPrice, checkQuantity, checkOrderedBy, checkLoyaltyBy, checkSeat, checkCourse, checkHold)) {
                            equivalent = false;
                            break;
                        }
                    }
                } else {
                    equivalent = false;
                }
            }
        }
        return equivalent;
    }    
    
    public void switchPricing(Store store, boolean credit) {
        // Dual pricing is applied only when the store has the MODULE_DUAL_PRICE parameter enabled.
        if(Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
            switchPricing(credit);
        }
    }
    
    /**
     * switches pricing based on payment method
     * 
     * @param credit - false for cash, true for credit card pricing
     */
    protected void switchPricing(boolean credit) {
        super.switchPricing(credit);
        // Only active sides are switched.
        for (Side side : getActiveSides()) {
            side.getSelection().switchPricing(credit);
        }            
    }    
    
    /**
     * A side selection with its default and extra counts
     */
    public class Side extends SerializableAdapter {
        /**
         * The units of the wrapped selection are split three ways: defaultCount free units,
         * extraCount units at full price, and the rest at addition price.
         */
        protected Selection selection = null;
        protected int defaultCount = 0;
        protected int extraCount = 0;
        /**
         * Set by the outer written handler; isNew returns its negation.
         */
        protected boolean serialized = false;

        
        /**
         * Creates a side
         * 
         * @param selection - the selection
         */
        public Side(Selection selection) {
            this.selection = selection;
            // The parent is the enclosing item, which equals compares along with the selection.
            parent = MainSelection.this;
        }

        /*-- Serializable Implementation --------------------------------------*/
    
        /**
         * @inheritDoc
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            // The public read replaces the selection from the map; the private variant skips that
            // when the caller has already created the selection.
            read(factory, map, false);
        }
        
        private void read(MappingFactory factory, Map map, boolean skipSelection) throws Exception {
            super.read(factory, map);

            // Hydrating the selection...
            if (!skipSelection) {
                if (selection != null) {
                    // The old selection is released before it is replaced.
                    selection.release();
                }
                selection = factory.create(Selection.class, (Map)map.get("selection"));
            }

            // Counts come from the map as stored and stand until calculateSidesCharge runs again.
            setDefaultCount(factory.getInteger(map, "defaultCount"));
            setExtraCount(factory.getInteger(map, "extraCount"));
        }
        
        /**
         * @inheritDoc
         */
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            map.put("selection", selection.write(factory, forStorage));
            factory.put(map, "defaultCount", getDefaultCount());
            factory.put(map, "extraCount", getExtraCount());
            return map;
        }

        public boolean isNew() {
            return !serialized;
        }
        
        public Selection getSelection() {
            return selection;
        }
        
        public int getDefaultCount() {
            return defaultCount;
        }
        
        public int getExtraCount() {
            return extraCount;
        }
        
        public void setDefaultCount(int defaultCount) {
            // Both this Side and the enclosing item are marked updated only when the value
            // actually changes, so a recalculation that gives the same split leaves them clean.
            if (this.defaultCount != defaultCount) {
                this.defaultCount = defaultCount;
                updated = true;
                MainSelection.this.updated = true;
            }
        }

        public void setExtraCount(int extraCount) {
            if (this.extraCount != extraCount) {
                this.extraCount = extraCount;
                updated = true;
                MainSelection.this.updated = true;
            }
        }
        
        /**
         * Calculates the charge
         * 
         * @return the calculated charge
         */
        public long getCharge() {
            return getCharge(null);
        }
         
         /**
         * Calculates the charge
         * 
         * @param tax - the tax
         * @return the calculated charge
         */
        public long getCharge(CustomerOrderTax tax) {
            long charge = 0;
            // Units that are neither extra nor default are addition units; with quantity 3, one
            // extra and one default, one unit is charged at addition price.
            int additionCount = selection.getQuantity() - extraCount - defaultCount;
            boolean isTaxOverride = MainSelection.this.order.isTaxOverride(tax, selection);
            // For a given tax, the full-price part is left out when the selection has a fixed tax
            // amount for it, unless the order overrides the tax and that amount is zero; with no
            // tax, extra units are always charged at the multiplied price.
            charge += (tax != null &&
                       selection.containsTaxAmount(tax) &&
                       (!isTaxOverride || selection.getTaxAmount(tax).longValue() != 0) ? 0 : (extraCount * MainSelection.this.applyMultiplier(selection.getPrice())));
            // The addition part follows the same rule using the addition tax amount and the
            // addition price.
            charge += (tax != null &&
                       selection.containsAdditionTaxAmount(tax) &&
                       (!isTaxOverride || selection.getAdditionTaxAmount(tax).longValue() != 0) ? 0 : (additionCount * MainSelection.this.applyMultiplier(selection.getAdditionPrice())));
            // Ingredients and preparations are charged for every unit, whatever its count
            // category.
            charge += selection.getQuantity() * selection.getIngredientsCharge(tax);
            charge += selection.getQuantity() * selection.getPreparationsCharge(tax);
            return charge;
        }

        /**
         * Charges every unit at full price regardless of the counts; calculateSidesCharge divides
         * this by quantity to rank sides by per-unit cost.
         */
        protected long getExtraCharge() {
            long charge = 0;
            charge += selection.getQuantity() * MainSelection.this.applyMultiplier(selection.getPrice());
            charge += selection.getQuantity() * selection.getIngredientsCharge(null);
            charge += selection.getQuantity() * selection.getPreparationsCharge(null);
            return charge;
        }

        /**
         * Utility method to determine if this compare equals eqachother
         * 
         * @param obj - the object
         * @return true if equals
         */
        public boolean equals(Object obj) {
            boolean equal = false;

            // Two Sides are equal when they wrap equal selections and belong to the same enclosing
            // item.
            if (obj != null && obj.getClass().isInstance(this)) {
                if (((Side)obj).getSelection().equals(selection) && ((Side)obj).getParent().equals(MainSelection.this)) {
                    equal = true;
                }
            }
            
            return equal;
        }
    }

}
