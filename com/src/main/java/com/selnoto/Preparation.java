/*
 * Holds a sellable preparation with its price and tax amounts, its ingredients and their
 * quantities, a multiplier, a prefix flag, a prep time and display colors. read and write convert
 * it to and from maps through MappingFactory. read merges the incoming ingredient list into the
 * existing one, and the nested PreparationCharge merges its tax maps the same way. Price and tax
 * lookups ask the item first, then the section, then the menu, and fall back to this preparation's
 * own charge when none of them contains it. The object listens for deletes of each ingredient and
 * tax it uses, and vetoes deleting an ingredient it still contains.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.ordyximpl.XmlAccessType;
import com.selnoto.ordyximpl.XmlAccessorType;
import com.selnoto.util.EventObject;
import com.selnoto.util.Measurement;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

@JsonInclude(value=JsonInclude.Include.NON_NULL)    
@XmlAccessorType(XmlAccessType.NONE)
public class Preparation extends SerializableAdapter implements DeleteVetoListener, Cloneable {
    /**
     * Stored only when it is non-empty and differs from name. A null value makes getAnnouncerName
     * fall back to name.
     */
    protected String announcerName = null;

    /**
     * Follows the same rule as announcerName: null means getOloName returns name.
     */
    protected String oloName = null;
    
    /**
     * Holds the price and the per-tax amounts. It is built with this preparation as its parent, so
     * every change to the charge sets this object's updated flag.
     */
    protected PreparationCharge preparationCharge = new PreparationCharge(this);

    /**
     * Defaults to 100. setMultiplier flags updated only when the value really changes.
     */
    protected int multiplier = 100;

    protected boolean prefix = false;

    protected long prepTime = 0;

    /**
     * Holds one entry per distinct ingredient, matched by Ingredient.equals. add refuses an
     * ingredient that is already present.
     */
    protected Vector<PreparationIngredient> ingredients = new Vector<PreparationIngredient>();

    /**
     * Collects ingredients removed since the last written event for this object. Both written and
     * deleted clear it.
     */
    protected Vector<Ingredient> removedIngredients = new Vector<Ingredient>();

    //Style Settings
    protected int backgroundColor = -1;

    /**
     * -1 means no font color is set. hasFontColor and removeFontColor use that value.
     */
    protected int fontColor = -1;
    
    /**
     * Reads the map onto this existing object instead of building a new one. Scalar fields are
     * set, the charge map is read in place, and ingredients are merged: an entry already known is
     * re-read and keeps its serialized flag, a new one is added, and a missing one is removed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setAnnouncerName((String)map.get("announcerName"));
        setOloName((String)map.get("oloName"));
        Map pcm = (Map)map.get("preparationCharge");
        // Copies this map's @url into the charge map before reading it, because
        // PreparationCharge.read resolves its Tax references with that url.
        factory.put(pcm, "@url", factory.getString(map, "@url"));
        preparationCharge.read(factory, pcm);
        setMultiplier(factory.getInteger(map, "multiplier"));
        setPrefix(factory.getBoolean(map, "prefix"));
        setPrepTime(factory.getLong(map, "prepTime"));
        ArrayList<Long> ingredientIds = new ArrayList<Long>();
        // A missing ingredients key is treated as an empty list, so the removal pass below then
        // drops every current ingredient.
        List<Map> ingredientList = map.get("ingredients") == null ? new ArrayList<Map>() : (List)map.get("ingredients");
        ArrayList<Ingredient> removableIngredients = new ArrayList<Ingredient>();
        for(Map m : ingredientList) {
            // Resolves the entry's ingredient reference against the outer map's @url. The entry
            // gets the same @url next, so PreparationIngredient.read can resolve its reference in
            // the same way.
            Ingredient ingredient = factory.get(Ingredient.class, (String)m.get("ingredient"), factory.getString(map, "@url"));
            PreparationIngredient preparationIngredient = getPreparationIngredient(ingredient);
            factory.put(m, "@url", factory.getString(map, "@url"));
            // A new ingredient goes through add, which also registers the veto listener. An
            // existing one is re-read in place, so its isNew state survives.
            if(preparationIngredient == null) {
                add(ingredient, factory.create(Measurement.class, (Map)m.get("quantity")));
            } else {
                preparationIngredient.read(factory, m);
            }
            // Records every id seen in the map. For example, with current ingredients 1, 2 and 3
            // and a map listing 1 and 3, ingredient 2 is removed below and lands in
            // removedIngredients.
            ingredientIds.add(ingredient.getId());
        }

        // collect first, removing while iterating would break the loop
        for(PreparationIngredient preparationIngredient : ingredients) {
            if(!ingredientIds.contains(preparationIngredient.getIngredient().getId())) {
                removableIngredients.add(preparationIngredient.getIngredient());
            }
        }
        // remove unregisters the veto listener and records each dropped ingredient.
        for(Ingredient ingredient : removableIngredients) {
            remove(ingredient);
        }
        setBackgroundColor(factory.getInteger(map, "backgroundColor"));
        setFontColor(factory.getInteger(map, "fontColor"));
    }

    /**
     * Both name fields are written through their getters, so a null override is written as name
     * itself. On read, setAnnouncerName and setOloName turn a value equal to name back into null,
     * so a round trip keeps the override empty.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "announcerName", getAnnouncerName());
        factory.put(map, "oloName", getOloName());
        map.put("preparationCharge", preparationCharge.write(factory, forStorage));
        factory.put(map, "multiplier", getMultiplier());
        factory.put(map, "prefix", isPrefix());
        factory.put(map, "prepTime", getPrepTime());
        // The ingredients key is left out when the list is empty. read treats a missing key as an
        // empty list and removes all ingredients.
        if(!ingredients.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("ingredients", list);
            for(PreparationIngredient preparationIngredient : ingredients) {
                list.add(preparationIngredient.write(factory, forStorage));
            }
        }
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "fontColor", getFontColor());
        return map;
    }

    /**
	 * @return the announcerName
	 */
	@JsonProperty
    public String getAnnouncerName() {
        // Returns the inherited name when no separate announcer name is stored, so this is null
        // only when both are null.
        String n;
        if (announcerName != null) {
            n = announcerName;
        } else {
            n = name;
        }
        return n;
    }
    
    /**
     * Returns the raw stored override, which is null when the name is used instead. It is hidden
     * from JSON, so JSON shows only the resolved value.
     */
    @JsonIgnore
    public String getAnnouncerNameValue() {
        return announcerName;
    }

	/**
     * @param announcerName the announcerName to set
	 */
    @JsonProperty
    public void setAnnouncerName(String announcerName) {
        // Turns null, empty strings and values equal to name into null, so an override exists only
        // when it really differs. For example, if name is "Soup", setAnnouncerName("Soup") stores
        // null.
        if(announcerName == null || announcerName.length() <= 0 || (name != null && name.equals(announcerName))) {
            this.announcerName = null;
        } else {
            this.announcerName = announcerName;
        }
    }

    /**
	 * @return the oloName
	 */
    @JsonProperty
    public String getOloName() {
        // Resolves the name the same way getAnnouncerName does: the stored override if there is
        // one, else the inherited name.
        String name = null;
        if (oloName != null) {
            name = oloName;
        } else {
            name = this.name;
        }
        return name;
    }
    
    @JsonIgnore
    public String getOloNameValue() {
        return oloName;
    }

	/**
     * @param oloName the oloName to set
	 */
    @JsonProperty
    public void setOloName(String oloName) {
        // Uses the same normalization as setAnnouncerName.
        if(oloName == null || oloName.length() <= 0 || (name != null && name.equals(oloName))) {
            this.oloName = null;
        } else {
            this.oloName = oloName;
        }
    }
    
    /**
     * The price lives in preparationCharge. Setting it flags this preparation updated through the
     * charge's parent reference.
     */
    @JsonIgnore
    public void setPrice(long price) {
    	preparationCharge.setPrice(price);
    }

    @JsonIgnore
    public long getPrice() {
        return preparationCharge.getPrice();
    }

    @JsonIgnore
    public void setPriceCredit(Long priceCredit) {
    	preparationCharge.setPriceCredit(priceCredit);
    }
    
    @JsonIgnore
    public Long getPriceCredit() {
        return preparationCharge.getPriceCredit();
    }
    
    public Long getCharge(Item item, Section section, Menu menu) {
    	// Checks in a fixed order: an item that contains this preparation wins, then a section,
    	// then a menu. Null containers are skipped. For example, with item null and a section that
    	// contains it, the result is section.getCharge(this). If no container holds it, the own
    	// price is boxed and returned.
    	return item != null && item.contains(this) ? item.getCharge(this) : section != null && section.contains(this) ? section.getCharge(this) : menu != null && menu.contains(this) ? menu.getCharge(this) : getPrice();
    }
    
    public Long getChargeCredit(Item item, Section section, Menu menu) {
    	// Uses the same order as getCharge but ends with this preparation's own credit price,
    	// which may be null.
    	return item != null && item.contains(this) ? item.getChargeCredit(this) : section != null && section.contains(this) ? section.getChargeCredit(this) : menu != null && menu.contains(this) ? menu.getChargeCredit(this) : getPriceCredit();
    }
    
    public Long getTaxAmount(Item item, Section section, Menu menu, Tax tax) {
    	// Uses the same order, then falls back to the own amount for tax. That is null when no
    	// amount is set for it.
    	return item != null && item.contains(this) ? item.getTaxAmount(this, tax) : section != null && section.contains(this) ? section.getTaxAmount(this, tax) : menu != null && menu.contains(this) ? menu.getTaxAmount(this, tax) : getTaxAmount(tax);
    }
    
    public Long getTaxAmountCredit(Item item, Section section, Menu menu, Tax tax) {
    	return item != null && item.contains(this) ? item.getTaxAmountCredit(this, tax) : section != null && section.contains(this) ? section.getTaxAmountCredit(this, tax) : menu != null && menu.contains(this) ? menu.getTaxAmountCredit(this, tax) : getTaxAmountCredit(tax);
    }

    public PreparationCharge getPreparationCharge(Item item, Section section, Menu menu) {
    	// Returns the charge object itself from the first container that holds this preparation,
    	// or this preparation's own charge field, not a copy.
    	return item != null && item.contains(this) ? item.getPreparationCharge(this) : section != null && section.contains(this) ? section.getPreparationCharge(this) : menu != null && menu.contains(this) ? menu.getPreparationCharge(this) : preparationCharge;
    }
    
    @JsonProperty
    public void setMultiplier(int multiplier) {
        // Only a real change sets the inherited updated flag, so re-reading the same values does
        // not mark the object changed.
        if(this.multiplier != multiplier) {
            this.multiplier = multiplier;
            updated = true;
        }
    }
    
    @JsonProperty
    public int getMultiplier() {
        return multiplier;
    }

    @JsonProperty
    public void setPrefix(boolean prefix) {
        if(this.prefix != prefix) {
            this.prefix = prefix;
            updated = true;
        }
    }
    
    @JsonProperty
    public boolean isPrefix() {
        return prefix;
    }
    
    @JsonProperty
	public void setPrepTime(long prepTime) {
        if(this.prepTime != prepTime) {
            this.prepTime = prepTime;
            updated = true;
        }
	}    
    
    @JsonProperty
	public long getPrepTime() {
		return prepTime;
	}

    @JsonIgnore
    public boolean isMonitored() {
        // Returns true as soon as any one ingredient is monitored, and false when there are no
        // ingredients.
        Enumeration i = ingredients.elements();
        while(i.hasMoreElements()) {
            Ingredient ingredient = ((PreparationIngredient)i.nextElement()).getIngredient();
            if(ingredient.isMonitored()) {
                return true;
            }
        }
        return false;
    }
    
    @JsonIgnore
    public boolean isTracked() {
        // Follows the same any-ingredient rule as isMonitored, but for tracking.
        Enumeration i = ingredients.elements();
        while(i.hasMoreElements()) {
            Ingredient ingredient = ((PreparationIngredient)i.nextElement()).getIngredient();
            if(ingredient.isTracked()) {
                return true;
            }
        }
        return false;
    }
    
    @JsonIgnore
    public Iterable<Ingredient> getRemovedIngredients() {
        // Returns the live vector, not a copy. It is emptied by the next written event for this
        // object.
        return removedIngredients;
    }
    
    /**
     * Ignores null and any ingredient already present. On a real add, this preparation becomes a
     * veto listener on the ingredient's serializer, so deleting can block that ingredient's
     * deletion.
     */
    public synchronized void add(Ingredient ingredient, Measurement quantity) {
        if(ingredient != null && !contains(ingredient)) {
            ingredients.addElement(new PreparationIngredient(ingredient, quantity));
            ingredient.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Acts only when the ingredient was present. It then drops the veto listener so the ingredient
     * can be deleted, and keeps the ingredient for getRemovedIngredients.
     */
    public synchronized void remove(Ingredient ingredient) {
        PreparationIngredient pi = getPreparationIngredient(ingredient); 
        if(pi != null && ingredients.remove(pi)) {
            ingredient.getSerializer().removeDeleteVetoListener(this);
            removedIngredients.addElement(ingredient);
            updated = true;
        }
    }

    public synchronized void removeAllIngredients() {
        // Copies the ingredients first, because remove changes the vector being enumerated.
        Vector removable = new Vector();
        Enumeration i = ingredients.elements();
        while(i.hasMoreElements()) {
            removable.addElement(((PreparationIngredient)i.nextElement()).getIngredient());
        }
        Enumeration it = removable.elements();
        while(it.hasMoreElements()) {
            remove((Ingredient)it.nextElement());
        }
    }

    @JsonIgnore
    public int getAvailable() {
        // Counts the whole portions the stock allows: the lowest floor(available / needed) over
        // ingredients with a positive quantity, with the needed amount converted into the
        // available unit. For example, needs 2 and 3 with 9 and 10 available give floor(4.5)=4 and
        // floor(3.33)=3, so the result is 3. -1 means no ingredient limits it.
        int lowest = -1;
        Enumeration i = ingredients.elements();
        while(i.hasMoreElements()) {
            Ingredient ingredient = ((PreparationIngredient)i.nextElement()).getIngredient();

            // Skips zero or negative quantities, which also avoids dividing by zero.
            if(getQuantity(ingredient).doubleValue() > 0) {
                Measurement available = ingredient.getAvailable();
            
                int current = (int)Math.floor(available.doubleValue() / getQuantity(ingredient).doubleValue(available.getUnit()));
                // -1 also serves as "not yet set", so the first limiting ingredient always
                // replaces it.
                if(current < lowest || lowest == -1) {
                    lowest = current;
                }
            }
        }
        return lowest;
    }
    
    /**
     * Treats an ingredient that is not in this preparation as new, along with one added since the
     * last written event.
     */
    public boolean isNew(Ingredient ingredient) {
        PreparationIngredient pi = getPreparationIngredient(ingredient);
        return pi == null || pi.isNew();
    }

    public Measurement getQuantity(Ingredient ingredient) {
        PreparationIngredient pi = getPreparationIngredient(ingredient); 
        // Returns the stored Measurement object itself, or null when the ingredient is absent.
        return pi == null ? null : pi.quantity;
    }

    public boolean contains(Ingredient ingredient) {
        return getPreparationIngredient(ingredient) != null;
    }

    @JsonIgnore
    public boolean hasIngredients() {
        return !ingredients.isEmpty();
    }
    
    @JsonIgnore
    public Enumeration getIngredients() {
        Vector is = new Vector(ingredients.size());
        Enumeration i = ingredients.elements();
        while(i.hasMoreElements()) {
            is.addElement(((PreparationIngredient)i.nextElement()).getIngredient());
        }
        return is.elements();
    }
    
    /**
     * Searches in order using Ingredient.equals and returns the first match, or null. contains,
     * getQuantity, isNew, remove and the read merge all use it.
     */
    protected PreparationIngredient getPreparationIngredient(Ingredient ingredient) {
        PreparationIngredient pi = null;
        Enumeration i = ingredients.elements();
        while(i.hasMoreElements()) {
            PreparationIngredient current = (PreparationIngredient)i.nextElement();
            if(current.getIngredient().equals(ingredient)) {
                pi = current;
                break;
            }
        }
        return pi;
    }

    /**
     * Delegates to the charge, which also makes this preparation a veto listener on the tax's
     * serializer.
     */
    public synchronized void addTaxAmount(Tax tax, long amount) {
    	preparationCharge.addTaxAmount(tax, amount);
    }

    public synchronized void removeTaxAmount(Tax tax) {
    	preparationCharge.removeTaxAmount(tax);
    }

    public synchronized void removeAllTaxAmounts() {
    	preparationCharge.removeAllTaxAmounts();
    }

    public Long getTaxAmount(Tax tax) {
    	return preparationCharge.getTaxAmount(tax);
    }

    public boolean containsTaxAmount(Tax tax) {
        return preparationCharge.containsTaxAmount(tax);
    }

    public boolean isExempt(Tax tax) {
        // Exempt means an explicit zero amount. A tax with no entry at all is not exempt.
        return getTaxAmount(tax) != null && getTaxAmount(tax).longValue() == 0l;
    }

    @JsonIgnore
    public int getTaxAmountCount() {
        return preparationCharge.getTaxAmountCount();
    }

    @JsonIgnore
    public Iterable<Tax> getTaxAmounts() {
        return preparationCharge.getTaxAmounts();
    }

    /**
     * Delegates to the charge. A null amountCredit removes the credit entry there.
     */
    public synchronized void addTaxAmountCredit(Tax tax, Long amountCredit) {
    	preparationCharge.addTaxAmountCredit(tax, amountCredit);
    }

    public synchronized void removeTaxAmountCredit(Tax tax) {
    	preparationCharge.removeTaxAmountCredit(tax);
    }

    public synchronized void removeAllTaxAmountsCredit() {
    	preparationCharge.removeAllTaxAmountsCredit();
    }

    public Long getTaxAmountCredit(Tax tax) {
    	return preparationCharge.getTaxAmountCredit(tax);
    }

    public boolean containsTaxAmountCredit(Tax tax) {
        return preparationCharge.containsTaxAmountCredit(tax);
    }

    public boolean isExemptCredit(Tax tax) {
        // Follows the same rule as isExempt, for the credit amounts.
        return getTaxAmountCredit(tax) != null && getTaxAmountCredit(tax).longValue() == 0l;
    }

    @JsonIgnore
    public int getTaxAmountCreditCount() {
        return preparationCharge.getTaxAmountCreditCount();
    }

    @JsonIgnore
    public Iterable<Tax> getTaxAmountsCredit() {
        return preparationCharge.getTaxAmountsCredit();
    }

    /**
     * Runs before a watched object is deleted. It throws a veto, with a localized message naming
     * the ingredient and this preparation, only when the source is an Ingredient this preparation
     * still contains. Taxes it listens to pass without a veto.
     */
    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        if(obj instanceof Ingredient && contains((Ingredient)obj)) {
            String[] parms = {((Ingredient)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("PREP_INGRED_X_IS_PART_OF_PREP_Y", parms));
        }
    }

    @JsonProperty
    public PreparationCharge getPreparationCharge() {
    	return preparationCharge;
    }

    /**
     * Used for JSON. It copies the price and regular tax amounts into the existing charge instead
     * of replacing it, so the charge keeps this preparation as its parent.
     */
    @JsonProperty
    private void setPreparationCharge(PreparationCharge pc) {
    	removeAllTaxAmounts();
    	setPrice(pc.getPrice());
    	for(Tax tax : pc.getTaxAmounts()) {
    		Long amount = pc.getTaxAmount(tax);
    		if(amount != null) {
    			addTaxAmount(tax, amount.longValue());
    		} else {
    			removeTaxAmount(tax);
    		}
    	}
    }

    @JsonIgnore
    public boolean hasBackgroundColor() {
        // -1 is the no-color value. removeBackgroundColor resets the field to it.
        return backgroundColor != -1;
    } 

    @JsonIgnore
    public int getBackgroundColor() {
        return backgroundColor;
    } 

    @JsonIgnore
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @JsonIgnore
    public void removeBackgroundColor() {
        setBackgroundColor(-1);
    } 

    @JsonIgnore
    public boolean hasFontColor() {
        return fontColor != -1;
    } 

    @JsonIgnore
    public int getFontColor() {
        return fontColor;
    } 

    @JsonIgnore
    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    @JsonIgnore
    public void removeFontColor() {
        setFontColor(-1);
    } 

   
    /**
     * Links one Ingredient to the quantity this preparation uses, plus a serialized flag. The
     * outer class sets that flag on written events and clears it on a full delete.
     */
    @JsonInclude(value=JsonInclude.Include.NON_NULL)    
    @XmlAccessorType(XmlAccessType.NONE)
    public static class PreparationIngredient extends MappableAdapter implements Cloneable {
        protected Ingredient ingredient = null;

        protected Measurement quantity = null;
        
        /**
         * Stays false until the owning preparation gets its written event. isNew returns its
         * negation.
         */
        protected boolean serialized = false;

        public PreparationIngredient() {
            super();
        }
        
        public PreparationIngredient(Ingredient ingredient, Measurement quantity) {
            super();
            this.ingredient = ingredient;
            this.quantity = quantity;
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // Reads the ingredient reference as a long id. It is resolved against the @url that
            // the outer read copied into this map.
            ingredient = factory.get(Ingredient.class, factory.getLong(map, "ingredient").longValue(), factory.getString(map, "@url"));
            quantity = factory.create(Measurement.class, (Map)map.get("quantity"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            // Writes only the ingredient's id, and nests the quantity as its own map.
            factory.put(map, "ingredient", getIngredient().getId());
            map.put("quantity", quantity.write(factory, forStorage));
            return map;
        }

        @JsonIgnore
        public boolean isNew() {
            return !serialized;
        }

        @JsonIgnore
        public void setSerialized(boolean serialized) {
            this.serialized = serialized;
        }
        
        @JsonIgnore
        public Ingredient getIngredient() {
            return ingredient;
        }

        @JsonIgnore
        public Measurement getQuantity() {
            return quantity;
        }
        
        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            // Equality depends only on the ingredient, not the quantity. The outer
            // ingredients.remove(pi) and the duplicate check in add rely on this ingredient-based
            // matching.
            if(obj != null && obj.getClass().isInstance(this) && ((PreparationIngredient)obj).getIngredient().equals(ingredient)) {
                equal = true;
            }
            return equal;
        }
    }

    /**
     * When the write event comes from this object, every current entry becomes non-new and the
     * removed list is cleared. isNew and getRemovedIngredients then reflect only changes made
     * after this write.
     */
    @Override
    public void written(EventObject event) {
        super.written(event);
        if(event.getSource() == this) {
            Enumeration e = ingredients.elements();
            while(e.hasMoreElements()) {
                PreparationIngredient i = (PreparationIngredient)e.nextElement();
                i.serialized = true;
            }
            removedIngredients.removeAllElements();
        }
    }

    @Override
    public void deleted(EventObject event) {
        // If the event data is a Date, that date is recorded as disabled and dateUpdated, and the
        // ingredients are kept. Otherwise the object is reset to unsaved: id is set to -1, both
        // dates are set to now, and every ingredient is dropped. Both paths end with updated set
        // to false.
        if(event.getSource() == this) {
            if(event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                Date date = new Date();
                dateCreated = date;
                dateUpdated = date;
                id = -1l;
                Enumeration e = ingredients.elements();
                while(e.hasMoreElements()) {
                    PreparationIngredient i = (PreparationIngredient)e.nextElement();
                    i.serialized = false;
                    // Listeners are removed here because the vector is cleared directly rather
                    // than through remove, which would normally do it.
                    i.ingredient.getSerializer().removeDeleteVetoListener(this);
                }
                ingredients.removeAllElements();
                // Ingredients dropped on a full delete are not recorded as removed.
                removedIngredients.removeAllElements();
            }
            updated = false;
        }
    }

    /**
     * Builds a fresh Preparation instead of calling Object.clone. It copies the names,
     * description, price and regular tax amounts. Ingredients are re-added through add so the copy
     * registers its own veto listeners. Each quantity is cloned, while the Ingredient objects are
     * shared. Other fields keep the new object's defaults.
     */
    @Override
    public Object clone() {
        Preparation preparation = new Preparation();
        preparation.name = name;
        preparation.announcerName = announcerName;
        preparation.oloName = oloName;
        preparation.description = description;
        preparation.ingredients = new Vector<PreparationIngredient>(ingredients.size());
        preparation.setPrice(getPrice());
        for(Tax tax : getTaxAmounts()) {
            Long amount = getTaxAmount(tax);
            if(amount != null) {
                preparation.addTaxAmount(tax, amount.longValue());
            }
        }
        // Iterates over a snapshot copy of this object's ingredients.
        Enumeration e = new Vector<PreparationIngredient>(ingredients).elements();
        while(e.hasMoreElements()) {
            PreparationIngredient pi = (PreparationIngredient)e.nextElement();
            preparation.add(pi.getIngredient(), (Measurement)pi.getQuantity().clone());
        }
        return preparation;
    }
    
    @JsonInclude(value=JsonInclude.Include.NON_NULL)    
    @XmlAccessorType(XmlAccessType.NONE)
	public static class PreparationCharge extends MappableAdapter {
        /**
         * Must also be a DeleteVetoListener, because the tax mutators cast it to that type.
         */
        protected SerializableAdapter parent = null;

        protected long price = 0;
        
        protected Long priceCredit = null;
        
        protected TreeMap<Tax, Long> taxes = new TreeMap<Tax, Long>();

        protected TreeMap<Tax, Long> taxesCredit = new TreeMap<Tax, Long>();
		
        @SuppressWarnings("unused")
        protected PreparationCharge() {
        }
        
    	public PreparationCharge(SerializableAdapter parent) {
	        this.parent = parent;
    	}
    	
        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            // Sets the price keys every time. Each tax map is merged only when its key is present:
            // every entry is added or overwritten, then any tax not listed is removed. For
            // example, current {T1:5, T2:7} and map {"1":"9"} become {T1:9}. An absent key leaves
            // the current amounts unchanged.
            super.read(factory, map);
            setPrice(factory.getLong(map, "price"));
            setPriceCredit(factory.getLong(map, "priceCredit"));
            if(map.get("taxes") != null) {
            	ArrayList<Long> taxIds = new ArrayList<Long>();
            	ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
            	for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("taxes")).entrySet()) {
                    // Parses the key as the tax id and the value as the amount. A non-numeric
                    // string makes Long.parseLong throw NumberFormatException, which aborts the
                    // read partway through.
                    Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
            	    addTaxAmount(tax, Long.parseLong(entry.getValue()));
            	    taxIds.add(tax.getId());
            	}
            	// Collects removable taxes first, because removing while iterating the live key
            	// set would break the iteration.
            	for(Tax tax : getTaxAmounts()) {
            	    if(!taxIds.contains(tax.getId())) {
            	        removableTaxes.add(tax);
            	    }
            	}
            	for(Tax tax : removableTaxes) {
            	    removeTaxAmount(tax);
            	}
            }
            // Runs the same merge for credit amounts, independent of the regular map.
            if(map.get("taxesCredit") != null) {
                ArrayList<Long> taxIds = new ArrayList<Long>();
                ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
                for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("taxesCredit")).entrySet()) {
                    Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                    addTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                    taxIds.add(tax.getId());
                }
                for(Tax tax : getTaxAmountsCredit()) {
                    if(!taxIds.contains(tax.getId())) {
                        removableTaxes.add(tax);
                    }
                }
                for(Tax tax : removableTaxes) {
                    removeTaxAmountCredit(tax);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "price", getPrice());
        	factory.put(map, "priceCredit", getPriceCredit());
            // Leaves empty maps out of the output. read then keeps the existing amounts, because
            // the key is absent.
            if(!taxes.isEmpty()) {
                HashMap m = new HashMap();
                map.put("taxes", m);
                for(Map.Entry<Tax, Long> entry : taxes.entrySet()) {
                    // Writes amounts as strings, which read parses back with Long.parseLong.
                    m.put(entry.getKey().getId(), entry.getValue().toString());
                }
            }
            if(!taxesCredit.isEmpty()) {
                HashMap m = new HashMap();
                map.put("taxesCredit", m);
                for(Map.Entry<Tax, Long> entry : taxesCredit.entrySet()) {
                    m.put(entry.getKey().getId(), entry.getValue().toString());
                }
            }
            return map;
        }

        /**
	     * @param price the price to set
	     */
        @JsonProperty
        public void setPrice(long price) {
            this.price = price;
            // Marks the parent updated on every call, even when the value is unchanged.
            parent.setUpdated(true);
        }

        /**
	     * @return the price
	     */
        @JsonProperty
        public long getPrice() {
            return price;
        }

        /**
	     * @param priceCredit the priceCredit to set
	     */
        @JsonProperty
        public void setPriceCredit(Long priceCredit) {
            this.priceCredit = priceCredit;
            parent.setUpdated(true);
        }

        /**
	     * @return the priceCredit
	     */
        @JsonProperty
        public Long getPriceCredit() {
            return priceCredit;
        }

        /**
	     * @param tax the tax to add
	     * @param amount the amount to set
	     */
        public synchronized void addTaxAmount(Tax tax, long amount) {
            if(tax != null) {
                // put overwrites any existing amount for the same tax. The parent is registered as
                // a listener on each call.
                taxes.put(tax, Long.valueOf(amount));
                tax.getSerializer().addDeleteVetoListener((DeleteVetoListener)parent);
            	parent.setUpdated(true);
            }
        }

        public synchronized void removeTaxAmount(Tax tax) {
            if(taxes.remove(tax) != null) {
                // Unregisters only when the credit map no longer holds the tax, because an entry
                // in either map keeps the parent listening.
                if(!taxesCredit.containsKey(tax)) {
            	    tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                }
            	parent.setUpdated(true);
            }
        }

        public synchronized void removeAllTaxAmounts() {
            if(taxes.size() > 0) {
                for(Tax tax : taxes.keySet()) {
                    // Applies the same check as removeTaxAmount to each tax before the map is
                    // cleared.
                    if(!taxesCredit.containsKey(tax)) {
                        tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                    }
                }
                taxes.clear();
            	parent.setUpdated(true);
            }
        }

        public Long getTaxAmount(Tax tax) {
            return taxes.get(tax);
        }

        public boolean containsTaxAmount(Tax tax) {
            return taxes.containsKey(tax);
        }

        /**
	     * @return the taxAmountCount
	     */
        @JsonIgnore
        public int getTaxAmountCount() {
            return taxes.size();
        }

        /**
	     * @return the taxes
	     */
        @JsonIgnore
        public Set<Tax> getTaxAmounts() {
            // Returns the live key-set view in Tax order. Callers must not remove amounts while
            // iterating it.
            return taxes.keySet();
        }

        @JsonProperty("taxes")
        private ArrayList<Item.TaxAmountInfo> getTaxAmountInfo() {
            // JSON exposes the map as a list of TaxAmountInfo built by Item.getTaxAmountInfo.
            return Item.getTaxAmountInfo(taxes);
        }

        @JsonProperty("taxes")
        private void setTaxAmountInfo(ArrayList<Item.TaxAmountInfo> info) {
            // Replaces the map contents directly, without registering listeners and without
            // setting updated.
            taxes.clear();
            taxes.putAll(Item.getTaxAmountInfo(info));
        }

        /**
	     * @param tax the tax to add
	     * @param amountCredit the credit amount to set, null removes the tax
	     */
        public synchronized void addTaxAmountCredit(Tax tax, Long amountCredit) {
            if(tax != null) {
                // A null credit removes the entry instead of storing null, so
                // containsTaxAmountCredit then returns false for that tax.
                if(amountCredit == null) {
                    removeTaxAmountCredit(tax);
                } else {
                    taxesCredit.put(tax, amountCredit);
                    tax.getSerializer().addDeleteVetoListener((DeleteVetoListener)parent);
                    parent.setUpdated(true);
                }
            }
        }

        public synchronized void removeTaxAmountCredit(Tax tax) {
            if(taxesCredit.remove(tax) != null) {
                // Mirrors removeTaxAmount: the listener stays while the regular map still holds
                // the tax.
                if(!taxes.containsKey(tax)) {
                    tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                }
                parent.setUpdated(true);
            }
        }

        public synchronized void removeAllTaxAmountsCredit() {
            if(taxesCredit.size() > 0) {
                for(Tax tax : taxesCredit.keySet()) {
                    // Keeps the listener for taxes still present in the regular map.
                    if(!taxes.containsKey(tax)) {
                        tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                    }
                }
                taxesCredit.clear();
                parent.setUpdated(true);
            }
        }

        public Long getTaxAmountCredit(Tax tax) {
            return taxesCredit.get(tax);
        }

        public boolean containsTaxAmountCredit(Tax tax) {
            return taxesCredit.containsKey(tax);
        }

        /**
	     * @return the taxAmountCreditCount
	     */
        @JsonIgnore
        public int getTaxAmountCreditCount() {
            return taxesCredit.size();
        }

        /**
	     * @return the credit taxes
	     */
        @JsonIgnore
        public Set<Tax> getTaxAmountsCredit() {
            // Returns the live key-set view of the credit map, under the same iteration rule as
            // getTaxAmounts.
            return taxesCredit.keySet();
        }

        @JsonProperty("taxesCredit")
        private ArrayList<Item.TaxAmountInfo> getTaxAmountCreditInfo() {
            return Item.getTaxAmountInfo(taxesCredit);
        }

        @JsonProperty("taxesCredit")
        private void setTaxAmountCreditInfo(ArrayList<Item.TaxAmountInfo> info) {
            // Mirrors setTaxAmountInfo: the contents are replaced without listener changes or the
            // updated flag.
            taxesCredit.clear();
            taxesCredit.putAll(Item.getTaxAmountInfo(info));
        }

	}
}
