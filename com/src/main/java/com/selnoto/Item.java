/*
 * Item stores a sale item's base and addition prices, optional credit prices, four per-tax amount
 * maps, a validity window, a recipe link, display and prompt settings, loyalty values and
 * per-preparation charges. read() applies a MappingFactory map through the setters so the
 * inherited updated flag is raised, and reconciles the tax maps and preparation charges against
 * the map's keys; write() produces the matching map. Setting a recipe or adding an item-level tax
 * or a preparation registers this item as a delete veto listener on that object's serializer, and
 * the removers unregister it. deleting() then blocks deletion of a recipe, preparation or tax the
 * item still references. The tax getters return a stored amount when present and otherwise compute
 * a share of the price.
 */
package com.selnoto;

import com.selnoto.Preparation.PreparationCharge;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.RoundingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A menu item with its prices, taxes and preparation charges.
 */
public class Item extends SerializableAdapter implements DeleteVetoListener {
    
    protected int sideCount = 0;
    /**
     * Base price; getTax uses it as the basis when no explicit amount is stored for a tax.
     */
    protected long price = 0;
    /**
     * Optional credit price; null makes getTaxCredit fall back to price.
     */
    protected Long priceCredit = null;
    protected long additionPrice = 0;
    protected Long additionPriceCredit = null;
    /**
     * Explicit amount per tax, overriding the computed share of price; a stored 0 is what isExempt
     * and getExemptions treat as an exemption. TreeMap keys are matched by the Tax ordering, not
     * by equals.
     */
    protected final TreeMap<Tax, Long> taxes = new TreeMap<Tax, Long>();
    /**
     * Credit-side counterpart of taxes; values may be null, since addTaxAmountCredit(Tax, Long)
     * stores whatever it is given.
     */
    protected final TreeMap<Tax, Long> taxesCredit = new TreeMap<Tax, Long>();
    /**
     * Amounts for the addition price; shares its listener registration with additionTaxesCredit,
     * so the remove methods keep the listener while the tax is still in the other map.
     */
    protected final TreeMap<Tax, Long> additionTaxes = new TreeMap<Tax, Long>();
    protected final TreeMap<Tax, Long> additionTaxesCredit = new TreeMap<Tax, Long>();
    /**
     * Together with validTo, the window checked by isValid(); both must be non-null before
     * isValid() is called.
     */
    protected Date validFrom = null;
    protected Date validTo = null;
    protected Recipe recipe = null;
    /**
     * -1 is the "no shortcut" sentinel used by hasShortcut and removeShortcut.
     */
    protected int shortcut = -1;
    protected boolean promptForPrice = false;
    protected boolean promptForQuantity = false;
    protected boolean promptForName = false;
    protected boolean useScale = false;
    /**
     * -1 means the item is not time based; any other value is returned as the interval.
     */
    protected long timeBased = -1;
    /**
     * Hashtable, so its own methods are synchronized and null keys or values throw
     * NullPointerException; add() skips a null preparation for this reason.
     */
    protected final Hashtable<Preparation, PreparationCharge> preparationCharges = new Hashtable<Preparation, PreparationCharge>();
    /**
     * -1 means no color, as tested by hasBackgroundColor; fontColor uses the same sentinel.
     */
    protected int backgroundColor = -1;
    protected int fontColor = -1;
    /**
     * Defaults to -1 like the other ints, but no has-method tests it; callers get the raw value.
     */
    protected int loyaltyPoints = -1;
    protected int loyaltyPointsNeeded = -1;

    /**
     * Restores the item from a factory map. Scalars go through setters; tax maps and preparation
     * charges are reconciled so the item ends up holding exactly the entries in the map, and a
     * missing key empties the corresponding collection.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception{
        // Runs first so the inherited state, such as the id, is in place before references are
        // resolved.
        super.read(factory, map);
        
        // Both addition prices are assigned directly rather than through a setter.
        additionPrice = factory.getLong(map, "additionPrice");
        additionPriceCredit = factory.getLong(map, "additionPriceCredit");
        // setPrice and setPriceCredit raise updated unconditionally, so every read leaves the item
        // marked updated even when nothing changed.
        setPrice(factory.getLong(map, "price"));
        setPriceCredit(factory.getLong(map, "priceCredit"));
        
        setValidFrom(factory.getDate(map, "validFrom"));
        setValidTo(factory.getDate(map, "validTo"));

        // The recipe is only touched when the key is present; without it the current recipe stays,
        // because setRecipe would ignore null anyway.
        if(map.get("recipe") != null) {
            setRecipe(factory.<Recipe>get(Recipe.class,
                factory.getLong(map, "recipe"), factory.getString(map, "@url")));
        }
        
        // These setters raise updated only on an actual change.
        setShortcut(factory.getInteger(map, "shortcut"));
        setPromptForPrice(factory.getBoolean(map, "promptForPrice"));
        setPromptForQuantity(factory.getBoolean(map, "promptForQuantity"));
        setPromptForName(factory.getBoolean(map, "promptForName"));
        setUseScale(factory.getBoolean(map, "useScale"));
        setTimeBasedInterval(factory.getLong(map, "timeBased"));
        
        setBackgroundColor(factory.getInteger(map, "backgroundColor"));
        setFontColor(factory.getInteger(map, "fontColor"));
        setLoyaltyPoints(factory.getInteger(map, "loyaltyPoints"));
        setLoyaltyPointsNeeded(factory.getInteger(map, "loyaltyPointsNeeded"));

        // Entries in the map are added or overwritten, then any local tax whose id was not seen is
        // removed. Example: local {1:50, 2:0} and map {"2":"10","3":"7"} leave {2:10, 3:7}, and
        // tax 1 is removed together with its listener registration.
        if(map.get("taxes") != null) {
            // Ids seen in the map. Removals are gathered in removableTaxes and done after the loop,
            // because removing from the TreeMap while iterating its key set would throw
            // ConcurrentModificationException.
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
            // Keys are tax ids and values amounts, both as decimal strings, matching write(); a
            // malformed string makes Long.parseLong throw and leaves the item partly read.
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("taxes")).entrySet()) {
                // Each tax is resolved by id against the source given by the map's @url.
                Tax tax = factory.<Tax>get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                addTaxAmount(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }
            for(Tax tax : getTaxAmounts()) {
                if(!taxIds.contains(tax.getId())) {
                    removableTaxes.add(tax);
                }
            }
            for(Tax tax : removableTaxes) {
                removeTaxAmount(tax);
            }
        } else {
            removeAllTaxAmounts();
        }
        
        // Same reconciliation as for taxes, applied to taxesCredit.
        if(map.get("taxesCredit") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("taxesCredit")).entrySet()) {
                Tax tax = factory.<Tax>get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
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
        } else {
            removeAllTaxAmountsCredit();
        }
        
        // Same reconciliation, applied to additionTaxes.
        if(map.get("additionTaxes") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("additionTaxes")).entrySet()) {
                Tax tax = factory.<Tax>get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                addAdditionTaxAmount(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }
            for(Tax tax : getAdditionTaxAmounts()) {
                if(!taxIds.contains(tax.getId())) {
                    removableTaxes.add(tax);
                }
            }
            for(Tax tax : removableTaxes) {
                removeAdditionTaxAmount(tax);
            }
        } else {
            removeAllAdditionTaxAmounts();
        }
        
        // Same reconciliation, applied to additionTaxesCredit.
        if(map.get("additionTaxesCredit") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("additionTaxesCredit")).entrySet()) {
                Tax tax = factory.<Tax>get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                addAdditionTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }
            for(Tax tax :getAdditionTaxAmountsCredit()) {
                if(!taxIds.contains(tax.getId())) {
                    removableTaxes.add(tax);
                }
            }
            for(Tax tax : removableTaxes) {
                removeAdditionTaxAmountCredit(tax);
            }
        } else {
            removeAllAdditionTaxAmountsCredit();
        }
        
        // Preparations missing from the map are removed first, then each listed one is added or
        // updated and its PreparationCharge reads its nested map.
        if(map.get("preparationCharges") != null) {
            // Ids are compared as strings, so local ids are converted with Long.toString below to
            // match.
            Set<String> preparationIds = ((Map<String, String>)map.get("preparationCharges")).keySet();
            ArrayList<Preparation> preps = new ArrayList<Preparation>();
            // Removals are collected first because getPreparations() is a live view of the
            // Hashtable's key set.
            for(Preparation prep : getPreparations()) {
                if(!preparationIds.contains(Long.toString(prep.getId()))) {
                    preps.add(prep);
                }
            }
            
            for(Preparation prep : preps) {
                remove(prep);
            }
            
            for(Map.Entry<String, Map> entry : ((Map<String, Map>)map.get("preparationCharges")).entrySet()) {
                Preparation prep = factory.<Preparation>get(Preparation.class, 
                    Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                // Copies the parent's @url into the nested map so the charge's own read resolves
                // references against the same source.
                factory.put(entry.getValue(), "@url", factory.getString(map, "@url"));
                // add() creates the charge when it is missing, so the getPreparationCharge call
                // below never sees null for this preparation.
                add(prep, 
                    factory.getLong(entry.getValue(), "price"), 
                    factory.getLong(entry.getValue(), "priceCredit"));
                getPreparationCharge(prep).read(factory, entry.getValue());
            }
        } else {
            // A missing key clears all charges and unregisters this item from every preparation.
            removeAllPreparationCharges();
        }
    }

    /**
     * Builds the map that read() consumes: the superclass's entries plus this item's scalars, the
     * recipe id, the tax maps and nested preparation charge maps.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        
        factory.put(map, "sideCount", getSideCount());
        factory.put(map, "price", getPrice());
        factory.put(map, "priceCredit", getPriceCredit());
        factory.put(map, "additionPrice", getAdditionPrice());
        factory.put(map, "additionPriceCredit", getAdditionPriceCredit());
        factory.put(map, "validFrom", getValidFrom());
        factory.put(map, "validTo", getValidTo());

        // Omitted when there is no recipe; on read, a missing key leaves the existing recipe in
        // place.
        if(getRecipe() != null) {
            factory.put(map, "recipe", getRecipe().getId());
        }
        
        factory.put(map, "shortcut", getShortcut());
        factory.put(map, "promptForPrice", promptForPrice());
        factory.put(map, "promptForQuantity", promptForQuantity());
        factory.put(map, "promptForName", promptForName());
        factory.put(map, "useScale", useScale());
        factory.put(map, "timeBased", getTimeBasedInterval());
        
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "loyaltyPoints", getLoyaltyPoints());
        factory.put(map, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
                
        // Tax maps are written only when non-empty; read() clears a map whose key is missing, so
        // an empty map round-trips as empty. Ids and amounts are written as strings, matching
        // read's parsing.
        if(!taxes.isEmpty()) {
            HashMap m = new HashMap();
            map.put("taxes", m);
            for(Map.Entry<Tax, Long> entry : taxes.entrySet()) {
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }

        if(!taxesCredit.isEmpty()) {
            HashMap m = new HashMap();
            map.put("taxesCredit", m);
            for(Map.Entry<Tax, Long> entry : taxesCredit.entrySet()) {
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }
        
        if(!additionTaxes.isEmpty()) {
            HashMap m = new HashMap();
            map.put("additionTaxes", m);
            for(Map.Entry<Tax, Long> entry : additionTaxes.entrySet()) {
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }

        if(!additionTaxesCredit.isEmpty()) {
            HashMap m = new HashMap();
            map.put("additionTaxesCredit", m);
            for(Map.Entry<Tax, Long> entry : additionTaxesCredit.entrySet()) {
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }

        // Each preparation's charge is written as a nested map keyed by the preparation id string.
        if(!preparationCharges.isEmpty()) {
            HashMap m = new HashMap();
            map.put("preparationCharges", m);
            for(Map.Entry<Preparation, PreparationCharge> entry : preparationCharges.entrySet()) {
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().write(factory, forStorage));
            }
        }
        
        return map;
    }

    /**
     * Uses the recipe's announcer name when a recipe is set, otherwise the item's own name.
     */
    public String getAnnouncerName(){
        return recipe == null ? getName() : recipe.getAnnouncerName();
    }

    /**
     * Same fallback as getAnnouncerName, for the OLO name.
     */
    public String getOloName(){
        return recipe == null ? getName() : recipe.getOloName();
    }

    public boolean hasShortcut() {
        return shortcut != -1;
    }
    
    public int getShortcut() {
        return shortcut;
    }
    
    /**
     * Raises updated only when the value actually changes.
     */
    public void setShortcut(int shortcut) {
        if(this.shortcut != shortcut) {
            this.shortcut = shortcut;
            updated = true;
        }
    }

    /**
     * Writes the -1 sentinel, so hasShortcut() becomes false.
     */
    public void removeShortcut() {
        setShortcut(-1);
    }
    
    public boolean hasBackgroundColor(){
        return backgroundColor != -1;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    public void setBackgroundColor(int backgroundColor) {
        if(this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            updated = true;
        }
    }

    /**
     * Writes the -1 sentinel, so hasBackgroundColor() becomes false.
     */
    public void removeBackgroundColor() {
        setBackgroundColor(-1);
    }

    public boolean hasFontColor(){
        return fontColor != -1;
    }
    
    public int getFontColor() {
        return fontColor;
    }
    
    public void setFontColor(int fontColor) {
        if(this.fontColor != fontColor) {
            this.fontColor = fontColor;
            updated = true;
        }
    }

    /**
     * Writes the -1 sentinel, so hasFontColor() becomes false.
     */
    public void removeFontColor() {
        setFontColor(-1);
    }

    public int getLoyaltyPoints(){
        return loyaltyPoints;
    }
    
    public void setLoyaltyPoints(int loyaltyPoints) {
        if(this.loyaltyPoints != loyaltyPoints) {
            this.loyaltyPoints = loyaltyPoints;
            updated = true;
        }
    }

    public int getLoyaltyPointsNeeded(){
        return loyaltyPointsNeeded;
    }

    public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
        if(this.loyaltyPointsNeeded != loyaltyPointsNeeded) {
            this.loyaltyPointsNeeded = loyaltyPointsNeeded;
            updated = true;
        }
    }

    public boolean promptForPrice() {
        return promptForPrice;
    }
    
    public void setPromptForPrice(boolean promptForPrice) {
        if(this.promptForPrice != promptForPrice) {
            this.promptForPrice = promptForPrice;
            updated = true;
        }
    }    

    public boolean promptForQuantity() {
        return promptForQuantity;
    }
    
    public void setPromptForQuantity(boolean promptForQuantity) {
        if(this.promptForQuantity != promptForQuantity) {
            this.promptForQuantity = promptForQuantity;
            updated = true;
        }
    }    

    public boolean promptForName() {
        return promptForName;
    }
    
    public void setPromptForName(boolean promptForName) {
        if(this.promptForName != promptForName) {
            this.promptForName = promptForName;
            updated = true;
        }
    }    

    public boolean useScale() {
        return useScale;
    }
    
    public void setUseScale(boolean useScale) {
        if(this.useScale != useScale) {
            this.useScale = useScale;
            updated = true;
        }
    }

    public boolean isTimeBased() {
        return timeBased != -1;
    }    

    public long getTimeBasedInterval() {
        return timeBased;
    }    

    /**
     * Setting -1 turns time-based pricing off, as isTimeBased() tests for that value.
     */
    public void setTimeBasedInterval(long interval) {
        if(timeBased != interval) {
            timeBased = interval;
            updated = true;
        }
    }    

    /**
     * A null recipe or an equal one is ignored, so the recipe cannot be cleared here. On a change,
     * the item unregisters from the old recipe's serializer before registering with the new one,
     * so deleting the old recipe is no longer vetoed by this item.
     */
    public void setRecipe(Recipe recipe) {
        if(recipe != null && (this.recipe == null || !this.recipe.equals(recipe))) {
            if(this.recipe != null){
                this.recipe.getSerializer().removeDeleteVetoListener(this);
            }
            recipe.getSerializer().addDeleteVetoListener(this);
            this.recipe = recipe;
            updated = true;
        }
    }

    public long getAdditionPrice() {
        return additionPrice;
    }
    
    public Long getAdditionPriceCredit() {
        return additionPriceCredit;
    }
    
    public int getSideCount() {
        return sideCount;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /**
     * Raises updated even when the value is unchanged, unlike the flag setters.
     */
    public void setPrice(long price) {
        this.price = price;
        updated = true;
    }
    
    public long getPrice() {
        return price;
    }

    /**
     * Null is allowed and makes credit tax fall back to the base price.
     */
    public void setPriceCredit(Long priceCredit) {
        this.priceCredit = priceCredit;
        updated = true;
    }
    
    public Long getPriceCredit() {
        return priceCredit;
    }

    /**
     * An item without a recipe has null availability and counts as available; otherwise the
     * recipe's availability must be at least 100. Example: 99 gives false, 100 gives true.
     */
    public boolean isAvailable() {
        Integer available = getAvailable();
        return available == null || available >= 100;
    }
    
    public Integer getAvailable(){
        return recipe == null ? null : recipe.getAvailability();
    }

    public Date getValidFrom() {
        return validFrom;
    }
    
    public Date getValidTo() {
        return validTo;
    }

    /**
     * Strict comparisons on both ends, so the exact validFrom or validTo instant counts as
     * invalid; a null date throws NullPointerException.
     */
    public boolean isValid() {
        Date now = new Date();
        return now.getTime() > validFrom.getTime() && now.getTime() < validTo.getTime();
    }

    /**
     * Valid for a store only when the store finds a menu for this item and that menu is itself
     * valid.
     */
    public boolean isValid(Store store) {
        boolean isValid = false;
        Menu menu = store.getMenu(this);
        if(menu != null && menu.isValid()) {
            isValid = true;
        }
        return isValid;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
        updated = true;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
        updated = true;
    }

    /**
     * Adds or updates a charge with no credit price.
     */
    public synchronized void add(Preparation preparation, long charge) {
        add(preparation, charge, null);
    }
    
    /**
     * Creates a charge owned by this item when none exists; for an existing one it overwrites
     * price and credit but keeps its tax amounts. The listener is registered again on every call,
     * including updates.
     */
    public synchronized void add(Preparation preparation, long charge, Long chargeCredit) {
        if(preparation != null) {
            PreparationCharge pc = preparationCharges.get(preparation);
            if(pc == null) {
                pc = new PreparationCharge(this);
                preparationCharges.put(preparation, pc);
            }
            pc.setPrice(charge);
            pc.setPriceCredit(chargeCredit);
            preparation.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }       
    }

    /**
     * Unregisters the listener only when the preparation was actually present.
     */
    public synchronized void remove(Preparation preparation) {
        if(preparationCharges.remove(preparation) != null) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Unregisters from every preparation before clearing so none of them stays vetoed by this
     * item.
     */
    public synchronized void removeAllPreparationCharges() {
        if(!preparationCharges.isEmpty()) {
            for(Preparation preparation : preparationCharges.keySet()) {
                preparation.getSerializer().removeDeleteVetoListener(this);
            }
            preparationCharges.clear();
            updated = true;
        }
    }

    /**
     * Null when the preparation has no charge.
     */
    public Long getCharge(Preparation preparation){
        PreparationCharge pc = preparationCharges.get(preparation);
        return pc == null ? null : pc.getPrice();
    }
        
    public Long getChargeCredit(Preparation preparation){
        PreparationCharge pc = preparationCharges.get(preparation);
        return pc == null ? null : pc.getPriceCredit();
    }
    
    public PreparationCharge getPreparationCharge(Preparation preparation) {
        return preparationCharges.get(preparation);
    }
    
    public boolean contains(Preparation preparation){
        return preparationCharges.containsKey(preparation);
    }

    public int getPreparationCount() {
        return preparationCharges.size();
    }

    /**
     * Live key-set view of the Hashtable; callers that remove while iterating must collect first,
     * as read() does.
     */
    public Iterable<Preparation> getPreparations() {
        return preparationCharges.keySet();
    }

    /**
     * Creates an empty charge when the preparation has none. Unlike add(), it neither registers
     * the delete veto listener nor raises updated, and Hashtable rejects a null preparation with
     * NullPointerException.
     */
    public synchronized void addTaxAmount(Preparation preparation, Tax tax, long amount) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc == null) {
            pc = new PreparationCharge(this);
            preparationCharges.put(preparation, pc);
        }
        pc.addTaxAmount(tax, amount);
    }
    
    public synchronized void removeTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            pc.removeTaxAmount(tax);
        }
    }
    
    public synchronized void removeAllTaxAmounts(Preparation preparation) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            pc.removeAllTaxAmounts();
        }
    }

    /**
     * A stored amount wins, including 0 for an exemption; otherwise it computes price times
     * percentage divided by 10000.0 and rounds with the tax's rounding method. Example: price 1000
     * and percentage 825 give 82.5 before rounding.
     */
    public Long getTax(Tax tax) {
        Long taxCharge = getTaxAmount(tax);
        if(taxCharge == null) {
            double t = (getPrice() * tax.getPercentage()) / 10000.0;
            taxCharge = RoundingUtils.round(t, tax.getRoundingMethod());
        }
        return taxCharge;
    }
    
    public Long getTaxAmount(Preparation preparation, Tax tax) {
        Long taxAmount = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            taxAmount = pc.getTaxAmount(tax);
        }
        return taxAmount;
    }

    public boolean containsTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        return pc != null && pc.containsTaxAmount(tax);
    }
    
    public int getTaxAmountCount(Preparation preparation) {
        int count = 0;
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            count = pc.getTaxAmountCount();
        }
        return count;
    }

    /**
     * Returns a new empty TreeSet instead of null when there is no charge or it returns no set.
     */
    public Set<Tax> getTaxAmounts(Preparation preparation) {
        Set set = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            set = pc.getTaxAmounts();
        }
        return set == null ? new TreeSet<Tax>() : set;
    }

    /**
     * Only an explicitly stored 0 counts; a tax with no entry is not exempt, even if its computed
     * share rounds to 0.
     */
    public boolean isExempt(Tax tax) {
        return getTaxAmount(tax) != null && getTaxAmount(tax) == 0;
    }

    public boolean isExempt(Preparation preparation, Tax tax) {
        return getTaxAmount(preparation, tax) != null && getTaxAmount(preparation, tax) == 0;
    }
    
    /**
     * Collects taxes whose stored amount is 0; values in taxes come from a long parameter, so
     * unboxing here never meets null.
     */
    public Iterable<Tax> getExemptions(){
        Vector<Tax> exemptions = new Vector<Tax>();
        for(Tax tax : taxes.keySet()) {
            if(taxes.get(tax) == 0) {
                exemptions.addElement(tax);
            }
        }
        return exemptions;
    }
    
    /**
     * A null credit amount removes the entry rather than storing null.
     */
    public synchronized void addTaxAmountCredit(Preparation preparation, Tax tax, Long amountCredit) {
        if(amountCredit == null) {
            removeTaxAmountCredit(preparation, tax);
        } else {
            PreparationCharge pc = preparationCharges.get(preparation);
            if(pc == null) {
                pc = new PreparationCharge(this);
                preparationCharges.put(preparation, pc);
            }
            pc.addTaxAmountCredit(tax, amountCredit);
        }
    }
    
    public synchronized void removeTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            pc.removeTaxAmountCredit(tax);
        }
    }
    
    public synchronized void removeAllTaxAmountsCredit(Preparation preparation) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            pc.removeAllTaxAmountsCredit();
        }
    }

    /**
     * Uses a stored credit amount when present; otherwise the share is computed on priceCredit, or
     * on price when priceCredit is null. Example: priceCredit null, price 1000 and percentage 825
     * give 82.5 before rounding.
     */
    public Long getTaxCredit(Tax tax) {
        Long taxCharge = getTaxAmountCredit(tax);
        if(taxCharge == null) {
            double t = ((getPriceCredit() == null ? getPrice() : getPriceCredit()) * tax.getPercentage()) / 10000.0;
            taxCharge = RoundingUtils.round(t, tax.getRoundingMethod());
        }
        return taxCharge;
    }
    
    public Long getTaxAmountCredit(Preparation preparation, Tax tax) {
        Long taxAmountCredit = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            taxAmountCredit = pc.getTaxAmountCredit(tax);
        }
        return taxAmountCredit;
    }

    public boolean containsTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        return pc != null && pc.containsTaxAmountCredit(tax);
    }
    
    public int getTaxAmountCreditCount(Preparation preparation) {
        int count = 0;
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            count = pc.getTaxAmountCreditCount();
        }
        return count;
    }

    public Set<Tax> getTaxAmountsCredit(Preparation preparation) {
        Set set = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if(pc != null) {
            set = pc.getTaxAmountsCredit();
        }
        return set == null ? new TreeSet<Tax>() : set;
    }

    public boolean isExemptCredit(Tax tax) {
        return getTaxAmountCredit(tax) != null && getTaxAmountCredit(tax) == 0;
    }

    public boolean isExemptCredit(Preparation preparation, Tax tax) {
        return getTaxAmountCredit(preparation, tax) != null && getTaxAmountCredit(preparation, tax) == 0;
    }
    
    /**
     * The null check is needed because taxesCredit can hold null values.
     */
    public Iterable<Tax> getExemptionsCredit(){
        Vector<Tax> exemptions = new Vector<Tax>();
        for(Tax tax : taxesCredit.keySet()) {
            Long amount = taxesCredit.get(tax);
            if(amount != null && amount == 0) {
                exemptions.addElement(tax);
            }
        }
        return exemptions;
    }
    
    /**
     * Looks for the preparation, matched by name or id, first in the recipe's preparation groups
     * and then, only if not found there, in the store's groups. The recipe must be set, or
     * getRecipe() dereferences null. The break leaves only the inner loop, but once set, exists
     * stays true.
     */
    public boolean isAvailable(Store store, Preparation preparation) {
        boolean exists = false;
        Enumeration e = getRecipe().getPreparationGroups();
        while(e.hasMoreElements()) {
            PreparationGroup pg = (PreparationGroup)e.nextElement();
            Enumeration s = pg.getPreparations();
            while(s.hasMoreElements()) {
                Preparation p = (Preparation)s.nextElement();
                if(p.getName().equals(preparation.getName()) || p.getId() == preparation.getId()) {
                    exists = true;
                    break;
                }
            }
        }

        if(!exists) {
            Enumeration e_ = store.getPreparationGroups(true);
            while(e_.hasMoreElements()) {
                PreparationGroup pg = (PreparationGroup)e_.nextElement();
                Enumeration s = pg.getPreparations();
                while(s.hasMoreElements()) {
                    Preparation p = (Preparation)s.nextElement();
                    if(p.getName().equals(preparation.getName()) || p.getId() == preparation.getId()) {
                        exists = true;
                        break;
                    }
                }
            }
        }
 
        return exists;
    }
    
    /**
     * Overwrites any previous amount for the tax and registers this item as a delete veto listener
     * on the tax.
     */
    public synchronized void addTaxAmount(Tax tax, long amount) {
        if(tax != null) {
            taxes.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * The listener is unregistered only when an entry was actually removed.
     */
    public synchronized void removeTaxAmount(Tax tax) {
        if(taxes.remove(tax) != null) {
            tax.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    public synchronized void removeAllTaxAmounts() {
        if(taxes.size() > 0) {
            for(Tax tax : taxes.keySet()) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            taxes.clear();
            updated = true;
        }
    }
    
    public Long getTaxAmount(Tax tax) {
        return taxes.get(tax);
    }

    public boolean containsTaxAmount(Tax tax) {
        return taxes.containsKey(tax);
    }

    public int getTaxAmountCount() {
        return taxes.size();
    }

    public Iterable<Tax> getTaxAmounts() {
        return taxes.keySet();
    }

    public synchronized void addAdditionTaxAmount(Tax tax, long amount) {
        if(tax != null) {
            additionTaxes.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Keeps the listener while the tax still appears in additionTaxesCredit.
     */
    public synchronized void removeAdditionTaxAmount(Tax tax) {
        if(additionTaxes.remove(tax) != null) {
            if(!additionTaxesCredit.containsKey(tax)){
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            updated = true;
        }
    }

    /**
     * Same rule as removeAdditionTaxAmount, applied to every key before the map is cleared.
     */
    public synchronized void removeAllAdditionTaxAmounts() {
        if(additionTaxes.size() > 0) {
            for(Tax tax : additionTaxes.keySet()) {
                if(!additionTaxesCredit.containsKey(tax)){
                    tax.getSerializer().removeDeleteVetoListener(this);
                }
            }
            additionTaxes.clear();
            updated = true;
        }
    }
    
    public Long getAdditionTaxAmount(Tax tax) {
        return additionTaxes.get(tax);
    }
    
    public boolean containsAdditionTaxAmount(Tax tax) {
        return additionTaxes.containsKey(tax);
    }

    public int getAdditionTaxAmountCount() {
        return additionTaxes.size();
    }
    
    public Iterable<Tax> getAdditionTaxAmounts() {
        return additionTaxes.keySet();
    }
    
    /**
     * Accepts null amounts and stores them as given, unlike the preparation overload, which
     * removes on null.
     */
    public synchronized void addTaxAmountCredit(Tax tax, Long amountCredit) {
        if(tax != null) {
            taxesCredit.put(tax, amountCredit);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Keeps the listener while the tax still appears in additionTaxes.
     */
    public synchronized void removeTaxAmountCredit(Tax tax) {
        if(taxesCredit.remove(tax) != null) {
            if(!additionTaxes.containsKey(tax)){
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            updated = true;
        }
    }
    
    /**
     * Keeps the listener for taxes that still appear in additionTaxesCredit.
     */
    public synchronized void removeAllTaxAmountsCredit() {
        if(taxesCredit.size() > 0) {
            for(Tax tax : taxesCredit.keySet()) {
                if(!additionTaxesCredit.containsKey(tax)){
                    tax.getSerializer().removeDeleteVetoListener(this);
                }
            }
            taxesCredit.clear();
            updated = true;
        }
    }
    
    public Long getTaxAmountCredit(Tax tax) {
        return taxesCredit.get(tax);
    }

    public boolean containsTaxAmountCredit(Tax tax) {
        return taxesCredit.containsKey(tax);
    }

    public int getTaxAmountCreditCount() {
        return taxesCredit.size();
    }

    public Iterable<Tax> getTaxAmountsCredit() {
        return taxesCredit.keySet();
    }

    public synchronized void addAdditionTaxAmountCredit(Tax tax, Long amountCredit) {
        if(tax != null) {
            additionTaxesCredit.put(tax, amountCredit);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }    

    /**
     * Keeps the listener while the tax still appears in additionTaxes.
     */
    public synchronized void removeAdditionTaxAmountCredit(Tax tax) {
        if(additionTaxesCredit.remove(tax) != null) {
            if(!additionTaxes.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            updated = true;
        }
    }

    public synchronized void removeAllAdditionTaxAmountsCredit() {
        if(additionTaxesCredit.size() > 0) {
            for(Tax tax : additionTaxesCredit.keySet()) {
                if(!additionTaxes.containsKey(tax)) {
                    tax.getSerializer().removeDeleteVetoListener(this);
                }
            }
            additionTaxesCredit.clear();
            updated = true;
        }
    }
    
    public Long getAdditionTaxAmountCredit(Tax tax) {
        return additionTaxesCredit.get(tax);
    }
    
    public boolean containsAdditionTaxAmountCredit(Tax tax) {
        return additionTaxesCredit.containsKey(tax);
    }

    public int getAdditionTaxAmountCreditCount() {
        return additionTaxesCredit.size();
    }
    
    public Iterable<Tax> getAdditionTaxAmountsCredit() {
        return additionTaxesCredit.keySet();
    }
    
    /**
     * Vetoes a pending deletion by throwing DeleteVetoException with a localized message naming
     * the object and this item. It checks the recipe, the preparations with charges, and the taxes
     * in taxes and additionTaxes.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        if(obj instanceof Recipe && recipe != null && recipe.equals(obj)) {
            String[] parms = { ((Recipe)obj).getName(), getName() };
            throw new DeleteVetoException(this, 
                ResourceBundle.getInstance().getString("ITEM_RECIPE_X_IS_PART_OF_ITEM_Y", parms));
        } else if(obj instanceof Preparation && preparationCharges.containsKey((Preparation)obj)) {
            String[] parms = { ((Preparation)obj).getName(), getName() };
            throw new DeleteVetoException(this, 
                ResourceBundle.getInstance().getString("ITEM_PREPARATION_X_IS_PART_OF_ITEM_Y", parms));
        } else if(obj instanceof Tax && taxes.containsKey((Tax)obj)) {
            String[] parms = { ((Tax)obj).getName(), getName() };
            throw new DeleteVetoException(this, 
                ResourceBundle.getInstance().getString("ITEM_TAX_X_IS_PART_OF_ITEM_Y", parms));
        } else if(obj instanceof Tax && additionTaxes.containsKey((Tax)obj)) {
            String[] parms = { ((Tax)obj).getName(), getName() };
            throw new DeleteVetoException(this, 
                ResourceBundle.getInstance().getString("ITEM_TAX_X_IS_PART_OF_ITEM_Y", parms));
        }
    }

    /**
     * When this item itself is deleted, it unregisters from its recipe and preparations and drops
     * the charges; super.deleted runs for every event.
     */
    public void deleted(EventObject event) {
        if(event.getSource() == this) {
            if(recipe != null) {
                recipe.getSerializer().removeDeleteVetoListener(this);
            }
            Enumeration e = preparationCharges.keys();
            while(e.hasMoreElements()) {
                ((Preparation)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            preparationCharges.clear();

        }
        super.deleted(event);
    }

    /**
     * Builds a new list pairing each preparation with its charge object; the charges themselves
     * are the live instances, not copies.
     */
    private Iterable<PreparationChargeInfo> getPreparationCharges() {
        ArrayList<PreparationChargeInfo> info = new ArrayList<PreparationChargeInfo>();
        for(Preparation preparation : preparationCharges.keySet()) {
            info.add(new PreparationChargeInfo(preparation, preparationCharges.get(preparation)));
        }
        return info;
    }
    
    /**
     * Clears the map directly, without unregistering listeners, then rebuilds it through add() and
     * the per-preparation tax methods; a null tax amount removes that entry instead of storing it.
     */
    private void setPreparationCharges(Iterable<PreparationChargeInfo> pc) {
        this.preparationCharges.clear();
        for(PreparationChargeInfo info : pc) {
            add(info.getPreparation(), info.getCharge().price, info.getCharge().priceCredit);
            for(Tax tax : info.getCharge().taxes.keySet()) {
                Long amount = info.getCharge().getTaxAmount(tax);
                if(amount != null) {
                    addTaxAmount(info.getPreparation(), tax, amount);
                } else {
                    removeTaxAmount(info.getPreparation(), tax);
                }
            }
            for(Tax tax : info.getCharge().taxesCredit.keySet()) {
                Long amount = info.getCharge().getTaxAmountCredit(tax);
                if(amount != null) {
                    addTaxAmountCredit(info.getPreparation(), tax, amount);
                } else {
                    removeTaxAmountCredit(info.getPreparation(), tax);                    
                }
            }
        }
    }

    /**
     * Plain pair of a preparation and its charge, with a no-argument constructor and setters for
     * property-based population.
     */
    public static class PreparationChargeInfo {
        protected Preparation preparation;
        protected PreparationCharge charge;
        
        protected PreparationChargeInfo() {};
        
        public PreparationChargeInfo(Preparation p, PreparationCharge c){
            preparation = p;
            charge = c;
        }
        
        public Preparation getPreparation() {
            return preparation;
        }
        
        public void setPreparation(Preparation preparation) {
            this.preparation = preparation;
        }
        
        public PreparationCharge getCharge() {
            return charge;
        }
        
        public void setCharge(PreparationCharge charge) {
            this.charge = charge;
        }
    }

    private ArrayList<TaxAmountInfo> getTaxAmountInfo(){
        return getTaxAmountInfo(taxes);
    }

    /**
     * Replaces the map contents directly, touching neither listener registrations nor the updated
     * flag; the other set methods below follow the same pattern.
     */
    private void setTaxAmountInfo(ArrayList<TaxAmountInfo> info){
        taxes.clear();
        taxes.putAll(getTaxAmountInfo(info));
    }

    private ArrayList<TaxAmountInfo> getAdditionTaxAmountInfo(){
        return getTaxAmountInfo(additionTaxes);
    }

    private void setAdditionTaxAmountInfo(ArrayList<TaxAmountInfo> info){
        additionTaxes.clear();
        additionTaxes.putAll(getTaxAmountInfo(info));
    }

    private ArrayList<TaxAmountInfo> getTaxAmountInfoCredit(){
        return getTaxAmountInfo(taxesCredit);
    }

    private void setTaxAmountInfoCredit(ArrayList<TaxAmountInfo> info){
        taxesCredit.clear();
        taxesCredit.putAll(getTaxAmountInfo(info));
    }

    private ArrayList<TaxAmountInfo> getAdditionTaxAmountInfoCredit(){
        return getTaxAmountInfo(additionTaxesCredit);
    }

    private void setAdditionTaxAmountInfoCredit(ArrayList<TaxAmountInfo> info){
        additionTaxesCredit.clear();
        additionTaxesCredit.putAll(getTaxAmountInfo(info));
    }

    /**
     * Converts a tax map to a list in the TreeMap's tax order.
     */
    public static ArrayList<TaxAmountInfo> getTaxAmountInfo(TreeMap<Tax, Long> taxAmount) {
        ArrayList<TaxAmountInfo> info = new ArrayList<TaxAmountInfo>();
        for(Tax tax : taxAmount.keySet()) {
            info.add(new TaxAmountInfo(tax, taxAmount.get(tax)));
        }
        return info;
    }
    
    /**
     * Converts back; when the same tax appears twice, the later entry overwrites the earlier one.
     */
    public static TreeMap<Tax, Long> getTaxAmountInfo(ArrayList<TaxAmountInfo> info){
        TreeMap<Tax, Long> taxAmount = new TreeMap<Tax, Long>();
        for(TaxAmountInfo i : info){
            taxAmount.put(i.getTax(), i.getAmount());
        }
        return taxAmount;
    }

    /**
     * Plain pair of a tax and its amount, with a no-argument constructor and setters for
     * property-based population.
     */
    public static class TaxAmountInfo {
        protected Tax tax;
        protected Long amount;
        
        protected TaxAmountInfo() {};
        
        public TaxAmountInfo(Tax t, Long a) {
            tax = t;
            amount = a;
        }
        
        public Tax getTax() {
            return tax;
        }
        
        public void setTax(Tax tax) {
            this.tax = tax;
        }
        
        public Long getAmount() {
            return amount;
        }
        
        public void setAmount(Long amount) {
            this.amount = amount;
        }
    }
}
