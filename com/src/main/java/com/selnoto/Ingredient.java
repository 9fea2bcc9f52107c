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
import com.selnoto.util.Measurement;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The Ingredient class handles ingredient serialization and manipulation of
 * ingredients contained within this ingredient.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.NONE)
public class Ingredient extends SerializableAdapter implements DeleteVetoListener {
    
    /**
     * Type codes for the type field. TYPE_UNKNOWN is 0, the field's default, and the categories
     * use negative values. getLabel maps each code to its resource key.
     */
    public static final int TYPE_UNKNOWN = 0;
    
    public static final int TYPE_SEAFOOD = -10;
    
    public static final int TYPE_MEAT_POULTRY = -11;
    
    public static final int TYPE_PRODUCE = -12;
    
    public static final int TYPE_DAIRY = -13;
    
    public static final int TYPE_DRY_GOODS = -14;
    
    public static final int TYPE_PAPER_GOODS = -15;
    
    public static final int TYPE_BEER = -16;
    
    public static final int TYPE_WINE = -17;
    
    public static final int TYPE_LIQUOR = -18;
    
    public static final int TYPE_BAKED_GOODS = -19;
    
	/**
	 * The ingredients making up this ingredient.
	 */
    protected Vector<SubIngredient> ingredients = new Vector<SubIngredient>();

	/**
	 * The ingredient type.
	 */
    protected long type = 0;
    
    /**
     * The shelf life in days.
     */
    protected int shelfLife = 0;

	/**
	 * The cost of this ingredient.
	 */
    protected long cost = 0;

	/**
	 * True if the item is monitored.
	 */
    protected boolean monitored = false;

	/**
	 * True if the item is tracked.
	 */
    protected boolean tracked = false;

    /**
     * The UPC.
     */
    protected String upc = null;
    
    /**
     * The measurement
     */
    protected Measurement measurement;
    
    /**
     * The available measurement.
     */
    protected Measurement available;
    
    /**
     * The par level
     */
    protected Measurement parLevel;
    
    /**
     * The reconciled on date.
     */
    protected java.util.Date reconciledOn;
    
    /**
     * The reconciled by.
     */
    protected User reconciledBy;
    
    /**
     * The yield.
     */
    protected int yield = 100;
    
    /**
     * The announcer name
     */
    protected String announcerName = null;
    
    /**
     * The olo name
     */
    protected String oloName = null;
    
    /**
     * Place to temporarily store removed ingredients.
     */
    protected Vector<Ingredient> removedIngredients = new Vector<Ingredient>();

    /**
     * Listeners for changes to an Ingredients inventory
     */
    protected Vector inventoryChangeListeners = new Vector();
    
    /**
     * Called to create an instance of this object.
     */
    public Ingredient() {
        super();
    }

    /**
     * Read the serialized data.
     * 
     * @param factory the factory used to build the other objects.
     * @param data the raw data.
     */
    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        // The base fields are read first. The name setters below compare against this.name, so it
        // must already hold its value when they run.
        super.read(factory, data);
        // An empty announcer or olo name, or one equal to the current name, is stored as null so
        // the getter falls back to the name.
        setAnnouncerName((String)data.get("announcerName"));
        setOloName((String)data.get("oloName"));
        setType(factory.getLong(data, "type"));
        setShelfLife(factory.getInteger(data, "shelfLife"));
        setCost(factory.getLong(data, "cost"));
        setMonitored(factory.getBoolean(data, "monitored"));
        setTracked(factory.getBoolean(data, "tracked"));
        setUPC((String)data.get("upc"));
        // Each measurement setter checks its type against the other two that are set, so a null is
        // accepted only while those are null too.
        if (data.get("measurement") != null) {
            setMeasurement(factory.create(Measurement.class, (Map)data.get("measurement")));
        } else {
            setMeasurement(null);
        }        
        if (data.get("available") != null) {
            setAvailable(factory.create(Measurement.class, (Map)data.get("available")));
        } else {
            setAvailable(null);
        }        
        if (data.get("parLevel") != null) {
            setParLevel(factory.create(Measurement.class, (Map)data.get("parLevel")));
        } else {
            setParLevel(null);
        }
        // An absent reconciledOn leaves the current value in place rather than clearing it; write
        // omits the key when the value is null.
        if (data.get("reconciledOn") != null) {
            setReconciledOn(factory.getDate(data, "reconciledOn"));
        }        
        // The same applies to reconciledBy. The user is resolved by id through the factory, using
        // this record's "@url".
        if (data.get("reconciledBy") != null) {
            setReconciledBy(factory.get(User.class, factory.getLong(data, "reconciledBy").longValue(), factory.getString(data, "@url")));
        }        
        setYield(factory.getInteger(data, "yield"));
        
        // Handle ingredients.
        List ingredientIds = new ArrayList();
        // A missing "ingredients" key is treated as an empty list. Every current sub ingredient is
        // then removed below, which matches write omitting the key when there are none.
        List<Map> linkedIngredients = (data.get("ingredients") == null) ? new ArrayList() : (List)data.get("ingredients");
        SubIngredient subIngredient;
        Ingredient ingredient;
        
        // Read change update or add.
        for (Map l : linkedIngredients) {
            // The referenced ingredient is resolved with the parent record's "@url", so nested
            // references resolve from the same source.
            ingredient = factory.get(Ingredient.class, factory.getLong(l, "ingredient").longValue(), 
                    factory.getString(data, "@url"));
            subIngredient = getSubIngredient(ingredient);
            // The child map is given the parent's "@url" so SubIngredient.read can resolve its
            // ingredient the same way.
            factory.put(l, "@url", factory.getString(data, "@url"));

            // An unknown ingredient gets a new entry bound to this parent. A known one is re-read
            // in place, which keeps its serialized flag.
            if (subIngredient == null) {
                subIngredient = new SubIngredient();
                subIngredient.setParent(this);
                subIngredient.read(factory, l);

                // Registers this ingredient as a delete veto listener of the sub ingredient.
                add(subIngredient);
            } else {
                subIngredient.read(factory, l);
            }
            
            // Build list.
            ingredientIds.add(ingredient.getId());
        }
        
        // Remove ingredients not on the list.
        List<Ingredient> removeCandidates = new ArrayList<Ingredient>();
        // Removals are collected first because remove() changes the ingredients vector, which must
        // not happen while it is being iterated.
        for (SubIngredient i : ingredients) {
            if (!ingredientIds.contains(i.getIngredient().getId())) {
                removeCandidates.add(i.getIngredient());
            }
        }
                
        // Remove.
        for (Ingredient i : removeCandidates) {
            // remove() detaches the veto listener and keeps the ingredient in removedIngredients
            // until the next write.
            remove(i);
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map data = super.write(factory, forStorage);
        factory.put(data, "announcerName", getAnnouncerName());
        factory.put(data, "oloName", getOloName());
        factory.put(data, "type", getType());
        factory.put(data, "shelfLife", getShelfLife());
        factory.put(data, "cost", getCost());
        factory.put(data, "monitored", isMonitored());
        factory.put(data, "tracked", isTracked());
        factory.put(data, "upc", getUPC());
        if (getMeasurement() != null) {
            data.put("measurement", getMeasurement().write(factory, forStorage));
        }
        if (getAvailable() != null) {
            data.put("available", getAvailable().write(factory, forStorage));
        }
        if (getParLevel() != null) {
            data.put("parLevel", getParLevel().write(factory, forStorage));
        }
        // Null reconciliation fields are omitted rather than written as null.
        if (getReconciledOn() != null) {
            factory.put(data, "reconciledOn", getReconciledOn());
        }        
        if (getReconciledBy() != null) {
            factory.put(data, "reconciledBy", getReconciledBy().getId());
        }        
        factory.put(data, "yield", getYield());
        
        // The "ingredients" key is written only when at least one sub ingredient exists.
        if (!ingredients.isEmpty()) {
            List list = new ArrayList();
            data.put("ingredients", list);
            for (SubIngredient subIngredient : ingredients) {
                list.add(subIngredient.write(factory, forStorage));
            }
        }
        return data;
    }    

    /**
     * Add a listener to be notified when the inventory changes.
     * Duplicates are not added
     */
    public void addInventoryChangeListener(InventoryChangeListener listener) {
        // A null listener is ignored. Duplicates are detected with equals, so a listener is
        // notified once per change.
        if (listener != null) {
            if (!inventoryChangeListeners.contains(listener)){
                inventoryChangeListeners.addElement(listener);
            }
        }
    }
    
    /**
     * Remove an inventory change listener
     */
    public void removeInventoryChangeListener(InventoryChangeListener listener) {
        inventoryChangeListeners.remove(listener);
    }
    
    /**
     * Notifies the listeners of an inventory change.
     */
    protected synchronized void fireChanging(InventoryChangeEvent event) {
        // Listeners are notified from a copy, so a listener may add or remove listeners during the
        // call without disturbing the loop.
        if (!inventoryChangeListeners.isEmpty()) {
            java.util.Enumeration l = new Vector(inventoryChangeListeners).elements();
            while (l.hasMoreElements()) {
                InventoryChangeListener listener = (InventoryChangeListener)l.nextElement();
                listener.change(event);
            }
        }
    }
    
    /**
     * Obtain the type of measurement this ingredient uses.
     * 
     * @return the measurement type.
     */
    public int getMeasurementType() {
        // The first non-null of measurement, available and parLevel decides the type, and 0 is
        // returned when all three are null. The setters keep every non-null one of the same type,
        // so the order only matters for nulls.
        int measurementType = 0;
        if (measurement != null) {
            measurementType = measurement.getType();
        } else if (available != null) {
            measurementType = available.getType();
        } else if (parLevel != null) {
            measurementType = parLevel.getType();
        } 
        
        return measurementType;
    }

	/**
	 * Set tracked.
	 * 
	 * @param tracked true if this ingredient is change tracked.
	 */
    @JsonIgnore
    public void setTracked(boolean tracked) {
        this.tracked = tracked;
        this.updated = true;
    }

	/**
	 * Return true if this ingredient is tracked.
	 * 
	 * @return true if this ingredient is tracked.
	 */
    @JsonIgnore
    public boolean isTracked() {
        return tracked;
    }

	/**
	 * Set montitored.
	 * 
	 * @param monitored true if monitored.
	 */
    @JsonIgnore
    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
        this.updated = true;
    }

	/**
	 * Returns true if monitored.
	 * 
	 * @return true if monitored.
	 */
    @JsonIgnore
    public boolean isMonitored() {
        return monitored;
    }

	/**
	 * Set the type.
	 * 
	 * @param type the type of this ingredient.
	 */
    @JsonIgnore
    public void setType(long type) {
        this.type = type;
        this.updated = true;
    }

	/**
	 * Obtain the type of this ingredient.
	 * 
	 * @return the type of this ingredient.
	 */
   @JsonIgnore
    public long getType() {
        return type;
    }

	/**
	 * Set the cost.
	 * 
	 * @param cost the cost os this ingredient. 
	 */
    @JsonIgnore
    public void setCost(long cost) {
        this.cost = cost;
        this.updated = true;
    }

	/**
	 * Return the cost of this ingredient.
	 * 
	 * @return the cost of this ingredient.
	 */
    @JsonIgnore
    public long getCost() {
        return cost;
    }
     
    /**
     * Increment the inventory by the specified usage amount.
     * 
     * @param usage the amount to increment the inventory.
     */
    public synchronized void increment(Measurement usage) {
        if (available != null) {
            // This does nothing while available is null. A usage of another measurement type
            // throws. Otherwise the usage is read in available's unit before it is added.
            if (available.getType() != usage.getType()) {
             throw new RuntimeException(ResourceBundle.getInstance().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }
            available.setValue(available.doubleValue() + usage.doubleValue(available.getUnit()));
            this.updated = true;
        }
    }

    /**
     * Decrement the inventory by the specified usage amount.
     * 
     * @param usage the amount to reduce the inventory.
     */
    public synchronized void decrement(Measurement usage) {
        if (available != null) {
            if (available.getType() != usage.getType()) {
             throw new RuntimeException(ResourceBundle.getInstance().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }
            available.setValue(available.doubleValue() - usage.doubleValue(available.getUnit()));
            this.updated = true;
        }
    }
     
    /**
     * Increment the inventory by the specified usage amount.
     * 
     * @param usage the amount to increment the inventory.
     * @param user the user causing the change.
     */
    public synchronized void increment(Measurement usage, User user, long reason, String description, Object connection) throws Exception {
        if (available != null) {
            if (available.getType() != usage.getType()) {
             throw new RuntimeException(ResourceBundle.getInstance().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }
            // The old value is cloned because available is changed in place, and the event needs
            // the value from before the change.
            Measurement oldValue = (Measurement)available.clone();
            // Both amounts are taken in available's unit.
            available.setValue(available.doubleValue() + usage.doubleValue(available.getUnit()));
            // Listeners run after the new value is set but before updated is marked. The event's
            // new value is the live available object, so later changes show through it.
            fireChanging(new InventoryChangeEvent(this, user, reason, description, oldValue, available, connection));
            this.updated = true;
        }
    }

    /**
     * Decrement the inventory by the specified usage amount.
     * 
     * @param usage the amount to reduce the inventory.
     * @param user the user causing the change.
     */
    public synchronized void decrement(Measurement usage, User user, long reason, String description, Object connection) throws Exception {
        if (available != null) {
            if (available.getType() != usage.getType()) {
             throw new RuntimeException(ResourceBundle.getInstance().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }
            // The clone keeps the pre-change value for the event, because available itself is
            // changed below.
            Measurement oldValue = (Measurement)available.clone();
            available.setValue(available.doubleValue() - usage.doubleValue(available.getUnit()));
            fireChanging(new InventoryChangeEvent(this, user, reason, description, oldValue, available, connection));
            this.updated = true;
        }
    }

    /**
     * Set reconciled on date.
     * 
     * @param reconciledOn reconciled date.
     */
    @JsonIgnore
    public void setReconciledOn(java.util.Date reconciledOn) {
        this.reconciledOn = reconciledOn;
        this.updated = true;
    }
    
    @JsonIgnore
    public java.util.Date getReconciledOn() {
        return reconciledOn;
    }

    /**
     * Set reconciled by.
     * 
     * @param reconciledBy reconciled by user.
     */
    @JsonIgnore
    public void setReconciledBy(User reconciledBy) {
        this.reconciledBy = reconciledBy;
        this.updated = true;
    }

    @JsonIgnore
    public User getReconciledBy() {
        return reconciledBy;
    }

    /**
     * Set the yield value.
     * 
     * @param yield the yield in percent.
     */
    @JsonIgnore
    public void setYield(int yield) {
        this.yield = yield;
        this.updated = true;
    }
    
    @JsonIgnore
    public int getYield() {
        return yield;
    }
    
    /**
     * Obtain the announcer name.
     * 
     * @return the announcer name.
     */
    @JsonProperty
    public String getAnnouncerName() {
        String name = null;
        // Falls back to the plain name when no distinct announcer name is stored.
        // getAnnouncerNameValue returns the stored value only.
        if (announcerName != null) {
            name = announcerName;
        } else {
            name = this.name;
        }
        return name;
    }

    @JsonIgnore
    public String getAnnouncerNameValue() {
        return announcerName;
    }

    /**
     * Set the announcer name.
     * 
     * @param announcerName the announcer name name.
     */
    @JsonProperty
    public void setAnnouncerName(String announcerName) {
        // Empty text or text equal to the current name is stored as null, so it will follow later
        // renames.
        if (announcerName == null || announcerName.length() <= 0 || 
                (this.name != null && this.name.equals(announcerName))) {
            this.announcerName = null;
        } else {
            this.announcerName = announcerName;
        }
    }

    /**
     * Obtain the olo name.
     * 
     * @return the olo name.
     */
    @JsonProperty
    public String getOloName() {
        String name = null;
        // Falls back to the plain name when no distinct olo name is stored. getOloNameValue
        // returns the stored value only.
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
     * Set the olo name.
     * 
     * @param oloName the olo name.
     */
    @JsonProperty
    public void setOloName(String oloName) {
        if (oloName == null || oloName.length() <= 0 || (this.name != null && this.name.equals(oloName))) {
            this.oloName = null;
        } else {
            this.oloName = oloName;
        }
    }

    /**
     * Set the measurement.
     * 
     * @param measurement the measurement.
     */
    @JsonIgnore
    public void setMeasurement(Measurement measurement) throws Exception {
        // The measurement, available and par level must share one measurement type. A mismatch
        // throws and leaves the field unchanged.
        if ((available != null && available.getType() != measurement.getType()) || 
            (parLevel != null && parLevel.getType() != measurement.getType())) {
            throw new Exception(ResourceBundle.getInstance().getString("INGRED_MEASUREM_TYPES_MUST_BE_SAME"));
        }
        this.measurement = measurement;
        this.updated = true;
    }

    @JsonIgnore
    public Measurement getMeasurement() {
        return measurement;
    }

    /**
     * Set the quantity available.
     * 
     * @param available the quantity available.
     */
    @JsonIgnore
    public void setAvailable(Measurement available) throws Exception {
        setAvailable(available, null, null);
    }
    
    /**
     * The one-argument form passes a null user and a null connection to the event.
     */
    public void setAvailable(Measurement available, User user, Object conn) throws Exception {
        // The same type rule applies as for the measurement. Here the new value must be non-null
        // whenever measurement or parLevel is set.
        if ((this.measurement != null && this.measurement.getType() != available.getType()) || 
            (this.parLevel != null && this.parLevel.getType() != available.getType())) {
            throw new Exception(ResourceBundle.getInstance().getString("INGRED_MEASUREM_TYPES_MUST_BE_SAME"));
        }
        // The event fires before the field is replaced, with reason REASON_ADJUSTMENT. Its old
        // value is the previous object, which may be null.
        fireChanging(new InventoryChangeEvent(this, user, InventoryChangeEvent.REASON_ADJUSTMENT, "", this.available, available, conn));
        this.available = available;
        this.updated = true;
    }
    
    @JsonIgnore
    public Measurement getAvailable() {
        return available;
    }

    /**
     * Set the par level.
     * 
     * @param parLevel the par level.
     */
    @JsonIgnore
    public void setParLevel(Measurement parLevel) throws Exception {
        // The par level follows the same shared-type rule as the measurement and available.
        if ((measurement != null && measurement.getType() != parLevel.getType()) || 
            (available != null && available.getType() != parLevel.getType())) {
            throw new Exception(ResourceBundle.getInstance().getString("INGRED_MEASUREM_TYPES_MUST_BE_SAME"));
        }
        this.parLevel = parLevel;
        this.updated = true;
    }
    
    @JsonIgnore
    public Measurement getParLevel() {
        return parLevel;
    }

    /** 
     * Set the UPC.
     * 
     * @param upc the UPC.
     */
    @JsonIgnore
    public void setUPC(String upc) {
        this.upc = upc;
        this.updated = true;
    }

    /**
     * Gets the UPC.
     * 
     * @return the UPC
     */
    @JsonIgnore
    public String getUPC() {
        return upc;
    }
    
    /**
     * Set the shelflife.
     * 
     * @param shelfLife the shelf life in days.
     */
    @JsonIgnore
    public void setShelfLife(int shelfLife) {
        this.shelfLife = shelfLife;
        this.updated = true;
    }
    
    /**
     * Obtain the shelf life 
     * 
     * @return the shelf life in days.
     */
    @JsonIgnore
    public int getShelfLife() {
        return shelfLife;
    }
        
    /**
     * Obtain the label for the specified ingredient type.
     * 
     * @param type the ingredient type.
     */
    public static String getLabel(int type) {
        ResourceBundle resource = ResourceBundle.getInstance();
        return getLabel(type, resource);
    }
    
    public static String getLabel(int type, String locale) {
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        return getLabel(type, resource);
    }    
    
    /**
     * Obtain the display label for the type
     * 
     * @param type the ingredient type
     * @param resource the resource bundle
     * @return the label
     */
    private static String getLabel(int type, ResourceBundle resource) {
        // A code not listed below yields the "UNKNOWN" key. TYPE_UNKNOWN itself maps to
        // "INGRED_UNKNOWN".
        String label = resource.getString("UNKNOWN");
       
        switch(type) {
            case Ingredient.TYPE_BAKED_GOODS:
                label = resource.getString("INGRED_BAKED_GOODS");
                break;
            case Ingredient.TYPE_BEER:
                label = resource.getString("INGRED_BEER");
                break;
            case Ingredient.TYPE_DAIRY:
                label = resource.getString("INGRED_DAIRY");
                break;
            case Ingredient.TYPE_DRY_GOODS:
                label = resource.getString("INGRED_DRY_GOODS");
                break;
            case Ingredient.TYPE_LIQUOR:
                label = resource.getString("INGRED_LIQUOR");
                break;
            case Ingredient.TYPE_MEAT_POULTRY:
                label = resource.getString("INGRED_MEAT_POULTRY");
                break;
            case Ingredient.TYPE_PAPER_GOODS:
                label = resource.getString("INGRED_PAPER_GOODS");
                break;
            case Ingredient.TYPE_PRODUCE:
                label = resource.getString("INGRED_PRODUCE");
                break;
            case Ingredient.TYPE_SEAFOOD:
                label = resource.getString("INGRED_SEAFOOD");
                break;
            case Ingredient.TYPE_UNKNOWN:
                label = resource.getString("INGRED_UNKNOWN");
                break;
            case Ingredient.TYPE_WINE:
                label = resource.getString("INGRED_WINE");
                break;
        }
        return label;
    }

    /**
     * Marks the sub ingredients as serialized once this ingredient is written.
     */
    @Override
    public void written(EventObject event) {
        super.written(event);
        // Only this ingredient's own write counts. Every sub ingredient is then marked stored, and
        // the pending removals are cleared because they are now persisted.
        if (event.getSource() == this) {
            for (SubIngredient si : ingredients) {
                si.serialized = true;
            }
            removedIngredients.removeAllElements();
        }
    }

    /**
     * Disables this ingredient, or resets sub ingredients to make them new.
     */
    @Override
    public void deleted(EventObject event) {
       if (event.getSource() == this) {
            // A Date in the event disables the ingredient as of that date. Any other delete resets
            // the ingredient so it is written again from scratch.
            if (event.getData() != null && event.getData() instanceof java.util.Date) {
                disabled = (java.util.Date)event.getData();
                dateUpdated = (java.util.Date)event.getData();
            } else {
                java.util.Date date = new java.util.Date();
                dateCreated = date;
                dateUpdated = date;
                id = -1;
                for (SubIngredient si : ingredients) {
                    si.serialized = false;
                    // Each sub ingredient is marked unserialized, and this ingredient stops
                    // vetoing deletes of its parts.
                    si.ingredient.getSerializer().removeDeleteVetoListener(this);
                }
            }
            // Both branches clear the updated flag.
            this.updated = false;
        }        
    }
    
    /**
     * Veto delete of an ingredient that is part of this ingredient, unless
     * this ingredient is disabled.
     */
    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        // Deleting an ingredient is vetoed while it is a part of this one, unless this ingredient
        // is disabled. The listener is registered in add().
        if (obj instanceof Ingredient && 
                disabled == null && 
                this.contains((Ingredient)obj)) {
           String[] parms = { ((Ingredient)obj).getName(), getName() };
           throw new DeleteVetoException(this, 
                   ResourceBundle.getInstance().getString("INGREDIENT_INGRED_X_IS_PART_OF_INGREDIENT_Y", parms));
        }
    }
    
    @Override
    @JsonProperty
    public java.util.Date getDateUpdated() {
        // Returns the latest of this ingredient's date and those of its parts, which applies
        // recursively through nested parts. For example, own 10:00 and part 10:05 gives 10:05.
        java.util.Date latest = this.dateUpdated;
        Enumeration e = getIngredients();
        
        while (e.hasMoreElements()) {
            Ingredient ingredient = (Ingredient)e.nextElement();
            if (ingredient.getDateUpdated().getTime() > latest.getTime()) {
                latest = ingredient.getDateUpdated();
            }
        }
        return latest;
    }    

    /**
     * Used to get removed ingredients so changes can be removed even when 
     * not yet serialized.
     */
     @JsonIgnore
    public Enumeration getRemovedIngredients() {
        // These are the ingredients removed since the last write; written() clears them.
        return removedIngredients.elements();
    }
    
    /**
     * Get the quantity.
     * 
     * @param i the ingredient to get the quantity of.
     * @return the measurement.
     */
    public Measurement getQuantity(Ingredient i) {
        SubIngredient si = getSubIngredient(i);
        return (si == null) ? null : si.getQuantity();
    }
    
    /**
     * True when the ingredient is not a part of this one, or its entry has not been stored yet.
     */
    public boolean isNew(Ingredient ingredient) {
        SubIngredient si = getSubIngredient(ingredient);
        return (si == null) || si.isNew();
    }
    
    /**
     * Add an ingredient.
     * 
     * @param ingredient the ingredient to be added.
     */
    public synchronized void add(Ingredient ingredient, Measurement quantity) {
        if (ingredient != null && !contains(ingredient)) {
            ingredients.addElement(this.new SubIngredient(ingredient, quantity));
            // Registers this ingredient to veto deletion of the new part.
            ingredient.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }

    /**
     * Add an ingredient.  If one already exists, it is replaced.
     * 
     * @param subIngredient the ingredient to be added.
     */
    public synchronized void add(SubIngredient subIngredient) {
        if (subIngredient != null) {
            // Any entry for the same ingredient is removed first, so each ingredient appears at
            // most once.
            remove(subIngredient.getIngredient());
        }
        ingredients.addElement(subIngredient);
        subIngredient.getIngredient().getSerializer().addDeleteVetoListener(this);
        this.updated = true;
    }
    
    /**
     * Remove an ingredient.
     * 
     * @param ingredient ingredient to be removed.
     */
    public synchronized void remove(Ingredient ingredient) {
        SubIngredient si = getSubIngredient(ingredient);
        // Nothing changes when the ingredient is not a part of this one.
        if (si != null && ingredients.removeElement(si)) {
            ingredient.getSerializer().removeDeleteVetoListener(this);
            removedIngredients.addElement(ingredient);
            this.updated = true;
        }
    }
    
    /**
     * Return true if ingredients contain this ingredient.
     * 
     * @return true if this ingredient contains the provided ingredient.
     */
    public boolean contains(Ingredient ingredient) {
        return getSubIngredient(ingredient) != null;
    }
    
    /**
     * Obtain the ingredients.
     * 
     * @return the ingredients contained within this ingredient.
     */
    @JsonIgnore
    public java.util.Enumeration getIngredients() {
        // Returns a snapshot of the Ingredient objects, not the SubIngredient entries. Later adds
        // and removes do not affect it.
        Vector is = new Vector(ingredients.size());
        for (SubIngredient si : ingredients) {
            is.addElement(si.getIngredient());
        }
        return is.elements();
    }
    
    /**
     * Obtain the ingredient count.
     * 
     * @return the ingredient count.
     */
    @JsonIgnore
    public int getIngredientCount() {
        return ingredients.size();
    }
    
    public SubIngredient getSubIngredient(Ingredient ingredient) {
        SubIngredient si = null;
        
        // Iterate through sub ingredients.
        for (SubIngredient current : ingredients) {
            // Returns the first entry whose ingredient equals the argument, or null when there is
            // none.
            if (current.getIngredient().equals(ingredient)) {
                si = current;
                break;
            }
        }
        return si;
    }
    
    /**========================================================================
     * The SubIngredient class contains the relationship to a sub ingredient,
     * as well as the quantity.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @XmlAccessorType(XmlAccessType.NONE)
    public class SubIngredient extends SerializableAdapter implements Cloneable {
        
	    /**
	     * The ingredient to be added to the parent ingredient.
	     */
        protected Ingredient ingredient = null;
        
        /**
         * The quantity.
         */
        protected Measurement quantity = null;
        
        /**
         * True if serialized.
         */
        protected boolean serialized = false;
        
        /**
         * Construct the object.
         */
        public SubIngredient() {
        }
        
        /**
         * Construct the objet.
         * 
         * @param ingredient the ingredient.
         * @param quantity the quantity.
         */
        public SubIngredient(Ingredient ingredient, Measurement quantity) {
            // This constructor binds the entry to the enclosing ingredient. The no-argument form
            // leaves the parent to be set by the caller.
            this.ingredient = ingredient;
            this.quantity = quantity;
            this.parent = Ingredient.this;
        }

        /**
         * Read the JSON information.
         * 
         * @param factory the mapping factory.
         * @param data the data.
         * @throw Exception if error.
         */
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            // The ingredient is resolved through the "@url" that the parent's read placed in this
            // map.
            this.ingredient = factory.get(Ingredient.class, factory.getLong(data, "ingredient").longValue(),
                    factory.getString(data, "@url"));
            this.quantity = factory.create(Measurement.class, (Map)data.get("quantity"));
        }
        
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map data = super.write(factory, forStorage);
            factory.put(data, "ingredient", ingredient.getId());
            data.put("quantity", getQuantity().write(factory, forStorage));
            return data;
        }    
    
        /**
         * Return true if we are new.
         */
        @Override
        @JsonIgnore
        public boolean isNew() {
            // The serialized flag is set by the parent's written() and cleared by its deleted().
            return !serialized;
        }
        
        /**
         * Set to false to cause object to be re-serialized. 
         * 
         * @param serialized true if serialized
         */
        @JsonIgnore
        public void setSerialized(boolean serialized) {
            this.serialized = serialized;
        }
        
        /**
         * Obtain the ingredient.
         * 
         * @return the ingredient.
         */
        @JsonProperty
        public Ingredient getIngredient() {
            return ingredient;
        }
    
        /**
         * Set the sub ingredient quantity.
         * 
         * @param quantity the quantity.
         */
        @JsonIgnore
        public void setQuantity(Measurement quantity) {
            // updated here is this entry's own inherited flag, not the parent's.
            updated = true;
            this.quantity = quantity;
        }

        /**
         * Return the quantity.
         * 
         * @return the quantity.
         */
        @JsonIgnore
        public Measurement getQuantity() {
            return quantity;
        }
            
        /**
         * Return 'true' if this object is equal to the one passed in.
         * The ingredient and parent are compared.
         *
         * @param obj Object  Object used for the comparison.
         */
        @Override
        public boolean equals(Object obj) {
          boolean equal = false;

          // Two entries are equal only when both the ingredient and the parent match.
          if (obj != null && obj.getClass().isInstance(this)) {
            if (((SubIngredient)obj).getIngredient().equals(ingredient) &&
                ((SubIngredient)obj).getParent().equals(Ingredient.this)) {
              equal = true;
            }
          }
          return equal;
        }        
    }        
}
