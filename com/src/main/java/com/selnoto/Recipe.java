/*
 * Models a sellable recipe made of ingredient entries and ordered preparation-group entries, plus
 * display, media and loyalty settings, and converts it to and from a map form through read and
 * write. read merges an incoming map into the existing entries: it updates or creates one entry
 * per listed item, puts preparation groups into the listed order, and then removes and deletes
 * items the map no longer lists. Each ingredient or group added becomes vetoed through this
 * recipe, so deleting one still in use throws from deleting. Availability is either a stored count
 * that order draws down under its own lock or, when none is stored and the recipe is monitored, a
 * value derived from stock. The written and deleted events reset per-entry save state and the log
 * of removed ingredients.
 */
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.NONE)
public class Recipe extends SerializableAdapter implements DeleteVetoListener, Cloneable {
    /**
     * Guards available in the availability methods and in order. It is a separate monitor from the
     * one the synchronized add, remove and moveTo methods use. getChangeLock creates it on first
     * use.
     */
    private transient Object changeLock;
    
    /**
     * Ingredient entries, at most one per ingredient as judged by Ingredient.equals, because both
     * add methods either skip or replace an existing entry for the same ingredient.
     */
    protected final Vector<RecipeIngredient> ingredients = new Vector<>();
    /**
     * Preparation-group entries in display order; read and moveTo set that order.
     */
    protected final Vector<RecipePreparation> preparationGroups = new Vector<>();
    protected boolean selectable = true;
    protected String barCode = null;
    /**
     * Stored availability. Null means no count is stored, so getAvailability may derive one from
     * stock instead.
     */
    protected Integer available = null;
    protected int calories = -1;
    protected int loyaltyPoints = -1;
    protected int loyaltyPointsNeeded = -1;
    protected long prepTime = 0;
    
    protected String iconPath = null;
    protected String iconMimeType = null;

    protected long iconLastModifiedOnServer = -1;
    protected String oloIconPath = null;
    protected String oloIconMimeType = null;
    protected long oloIconLastModifiedOnServer = -1;
    protected String videoPath = null;
    protected String videoMimeType = null;
    protected long videoLastModifiedOnServer = -1;
    protected String announcerName = null;
    protected String oloName = null;
    
    /**
     * Ingredients taken out by remove since the last written event on this recipe, which clears
     * the list; deleted clears it as well.
     */
    protected Vector<Ingredient> removedIngredients = new Vector<>();
    
    public Recipe() {
    }
    
    /**
     * Merges the map into this recipe rather than replacing it. Scalar fields go through their
     * setters, and then the ingredient and preparation lists are matched against the existing
     * entries. A missing list key counts as an empty list, so every existing entry of that kind is
     * removed.
     */
    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        setAnnouncerName((String)map.get("announcerName"));
        setOloName((String)map.get("oloName"));
        setSelectable(factory.getBoolean(map, "selectable"));
        setBarCode((String)map.get("barCode"));
        // A missing key keeps availability null so no stored limit is set and getAvailability can
        // derive one; factory.getInteger is only reached when the key exists.
        setAvailability(map.get("availability") == null ? null : factory.getInteger(map, "availability"));
        setCalories(factory.getInteger(map, "calories"));
        setLoyaltyPoints(factory.getInteger(map, "loyaltyPoints"));
        setLoyaltyPointsNeeded(factory.getInteger(map, "loyaltyPointsNeeded"));
        setPrepTime(factory.getLong(map, "prepTime"));
        setIconPath((String)map.get("iconPath"));
        setIconMimeType((String)map.get("iconMimeType"));
        setIconLastModifiedOnServer(factory.getLong(map, "iconLastModifiedOnServer"));
        setOloIconPath((String)map.get("oloIconPath"));
        setOloIconMimeType((String)map.get("oloIconMimeType"));
        setOloIconLastModifiedOnServer(factory.getLong(map, "oloIconLastModifiedOnServer"));
        setVideoPath((String)map.get("videoPath"));
        setVideoMimeType((String)map.get("videoMimeType"));
        setVideoLastModifiedOnServer(factory.getLong(map, "videoLastModifiedOnServer"));
        
        // Add new/update existing ingredients
        final ArrayList<Long> ingredientIds = new ArrayList<>();
        // Entries arrive as nested maps. An absent key yields an empty list, which makes the
        // removal pass below drop every current ingredient.
        final List<Map> ingredientList = map.get("ingredients") == null ? new ArrayList<Map>() : (List<Map>) map.get("ingredients");
        for(final Map m : ingredientList) {
            // References are resolved against the parent map's @url. factory.put below copies the
            // same @url into the child map so the entry's own read resolves against it too.
            final Ingredient ingredient = factory.get(Ingredient.class, factory.getLong(m, "ingredient"), factory.getString(map, "@url"));
            // Null means the recipe has no entry for this ingredient yet, so one is built from the
            // child map; otherwise the existing entry is updated in place.
            RecipeIngredient recipeIngredient = getRecipeIngredient(ingredient);
            factory.put(m, "@url", factory.getString(map, "@url"));
            if(recipeIngredient == null) {
                recipeIngredient = factory.create(RecipeIngredient.class, m);
                // add registers this recipe as a delete-veto listener on the ingredient. Because
                // no entry existed, the remove call inside add finds nothing and logs nothing.
                add(recipeIngredient);
            } else {
                recipeIngredient.read(factory, m);
            }
            
            recipeIngredient.setParent(this);                
            // Ids seen in the map, used by the next pass to find entries the map no longer lists;
            // matching there is by id, not by object.
            ingredientIds.add(ingredient.getId());
        }
        
        // Find existing ingredients no longer listed
        final ArrayList<Ingredient> removableIngredients = new ArrayList<>();
        // Candidates are gathered first and removed in a separate loop, because removing from the
        // Vector while its fail-fast iterator runs would throw ConcurrentModificationException.
        for(final RecipeIngredient recipeIngredient : ingredients) {
            if(!ingredientIds.contains(recipeIngredient.getIngredient().getId())) {
                removableIngredients.add(recipeIngredient.getIngredient());
            }
        }

        // Remove from recipe and delete
        for(final Ingredient ingredient : removableIngredients) {
            // remove runs before factory.delete. It takes the entry out, logs the ingredient and
            // drops this recipe as a veto listener, so this recipe's own deleting check no longer
            // finds the ingredient.
            remove(ingredient);
            factory.delete(ingredient);
        }
        
        // Add new/update existing preparations
        final ArrayList<Long> preparationGroupIds = new ArrayList<>();
        final List<Map> preparationGroupList = map.get("preparationGroups") == null ? new ArrayList<Map>() : (List<Map>) map.get("preparationGroups");
        int index = 0;
        for(final Map m : preparationGroupList) {
            // Each listed group is resolved against the parent map's @url, the same way
            // ingredients are.
            final PreparationGroup preparationGroup = factory.get(PreparationGroup.class, Long.parseLong((String) m.get("preparationGroup")), factory.getString(map, "@url"));
            RecipePreparation recipePreparartion = getRecipePreparation(preparationGroup);
            factory.put(m, "@url", factory.getString(map, "@url"));
            if(recipePreparartion == null) {
                recipePreparartion = factory.create(RecipePreparation.class, m);
                add(recipePreparartion);
            } else {
                recipePreparartion.read(factory, m);
            }
            
            recipePreparartion.setParent(this);                
            preparationGroupIds.add(preparationGroup.getId());
            // Places the group at its position in the incoming list. Example: existing [A, B] and
            // incoming [B, A]. B moves to 0, giving [B, A], and A is already at 1 and stays.
            // Unlisted groups end up after all listed ones until the pass below removes them.
            moveTo(preparationGroup, index++);
        }
        
        // Find existing preparations no longer listed
        final ArrayList<PreparationGroup> removablePreparationGroups = new ArrayList<>();
        // Same two-pass removal as for ingredients. remove(PreparationGroup) does not log anything
        // in removedIngredients.
        for(final RecipePreparation recipePreparation : preparationGroups) {
            if(!preparationGroupIds.contains(recipePreparation.getPreparationGroup().getId())) {
                removablePreparationGroups.add(recipePreparation.getPreparationGroup());
            }
        }

        // Remove from recipe and delete
        for(final PreparationGroup group : removablePreparationGroups) {
            remove(group);
            factory.delete(group);
        }        
    }
    
    /**
     * Builds the map on top of super.write. Nested entries are written by their own write with the
     * same forStorage flag.
     */
    @Override
    public Map write(final MappingFactory factory, final boolean forStorage) {
        final Map map = super.write(factory, forStorage);
        factory.put(map, "announcerName", getAnnouncerName());
        factory.put(map, "oloName", getOloName());
        factory.put(map, "selectable", isSelectable());
        factory.put(map, "barCode", getBarCode());
        // Only the stored amount is written. An amount derived from ingredients is left out, so
        // a reader derives it again instead of taking it as a fixed limit.
        if(getAvailabilityValue() != null) {
            factory.put(map, "availability", getAvailabilityValue());
        }
        factory.put(map, "calories", getCalories());
        factory.put(map, "loyaltyPoints", getLoyaltyPoints());
        factory.put(map, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
        factory.put(map, "prepTime", getPrepTime());
        factory.put(map, "iconPath", getIconPath());
        factory.put(map, "iconMimeType", getIconMimeType());
        factory.put(map, "iconLastModifiedOnServer", getIconLastModifiedOnServer());
        factory.put(map, "oloIconPath", getOloIconPath());
        factory.put(map, "oloIconMimeType", getOloIconMimeType());
        factory.put(map, "oloIconLastModifiedOnServer", getOloIconLastModifiedOnServer());
        factory.put(map, "videoPath", getVideoPath());
        factory.put(map, "videoMimeType", getVideoMimeType());
        factory.put(map, "videoLastModifiedOnServer", getVideoLastModifiedOnServer());
        // The list keys are left out when empty. read treats an absent key as an empty list, so a
        // round trip still clears the entries.
        if(!ingredients.isEmpty()) {
            final ArrayList<Map> list = new ArrayList<>();
            map.put("ingredients", list);
            for(final RecipeIngredient ingredient : ingredients) {
                list.add(ingredient.write(factory, forStorage));
            }
        }
        
        if(!preparationGroups.isEmpty()) {
            final ArrayList<Map> list = new ArrayList<>();
            map.put("preparationGroups", list);
            for(final RecipePreparation preparationGroup : preparationGroups) {
                list.add(preparationGroup.write(factory, forStorage));
            }
        }
        return map;
    }

    /**
     * Created lazily under this object's monitor, so concurrent first callers share one lock
     * object. The field is transient, so Java deserialization leaves it null, and this method
     * creates it again.
     */
    private synchronized Object getChangeLock() {
        if(changeLock == null) {
            changeLock = new Object();
        }
        return changeLock;
    }

    @JsonIgnore
    public Enumeration<Ingredient> getRemovedIngredients() {
        return removedIngredients.elements();
    }

    /**
     * Does nothing for a null ingredient or one already in the recipe, so calling again with a new
     * quantity leaves the existing entry unchanged. Registers this recipe as delete-veto listener
     * on the ingredient's serializer.
     */
    public synchronized void add(final Ingredient ingredient, final Measurement quantity, final boolean required, final boolean modifiable) {
        if(ingredient != null && !contains(ingredient)) {
            ingredients.addElement(new RecipeIngredient(this, ingredient, quantity, required, modifiable));
            ingredient.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Replaces any entry for the same ingredient. The old entry is removed first, which logs the
     * ingredient in removedIngredients and drops the veto listener before adding it back. Unlike
     * add(RecipePreparation), it does not set the entry's parent; read sets it afterward.
     */
    public synchronized void add(final RecipeIngredient recipeIngredient) {
        remove(recipeIngredient.getIngredient());
        ingredients.addElement(recipeIngredient);
        recipeIngredient.getIngredient().getSerializer().addDeleteVetoListener(this);
        updated = true;
    }
    
    /**
     * Acts only when an entry exists and is actually removed. The ingredient then stops being
     * vetoed by this recipe and stays logged as removed until the next written event.
     */
    public synchronized void remove(final Ingredient ingredient) {
        final RecipeIngredient ri = getRecipeIngredient(ingredient);
        if(ri != null && ingredients.removeElement(ri)) {
            ingredient.getSerializer().removeDeleteVetoListener(this);
            removedIngredients.addElement(ingredient);
            updated = true;
        }
    }
    
    /**
     * Linear scan through getRecipeIngredient, matching by Ingredient.equals.
     */
    public boolean contains(final Ingredient ingredient) {
        return getRecipeIngredient(ingredient) != null;
    }

    /**
     * Returns a fresh Vector of the ingredients in entry order. Callers can iterate it while
     * entries change, but changes to it do not reach the recipe.
     */
    @JsonProperty
    public Iterable<Ingredient> getIngredients() {
        final Vector<Ingredient> is = new Vector<>(ingredients.size());
        for(final RecipeIngredient ri : ingredients) {
            is.addElement(ri.getIngredient());
        }
        return is;
    }

    @JsonIgnore
    public int getIngredientCount() {
         return ingredients.size();
    }
    
    /**
     * True when stock should drive availability: a required ingredient is monitored, or a required
     * group with minAllowed above zero is monitored. Optional items never make the recipe
     * monitored.
     */
    @JsonIgnore
    public boolean isMonitored() {
        for(final RecipeIngredient ri : ingredients) {
            final Ingredient ingredient = ri.getIngredient();
            if(ingredient.isMonitored() && isRequired(ingredient)) {
                return true;
            }
        }
        for(final RecipePreparation rp : preparationGroups) {
            final PreparationGroup group = rp.getPreparationGroup();
            if(group.getMinAllowed() > 0 && group.isMonitored() && isRequired(group)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unlike isMonitored, this ignores whether an item is required and ignores a group's
     * minAllowed; any tracked ingredient or group counts.
     */
    @JsonIgnore
    public boolean isTracked() {
        for(final RecipeIngredient ri : ingredients) {
            final Ingredient ingredient = ri.getIngredient();
            if(ingredient.isTracked()) {
                return true;
            }
        }
        for(final RecipePreparation rp : preparationGroups) {
            final PreparationGroup group = rp.getPreparationGroup();
            if(group.isTracked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns how many whole recipes current stock allows, taking the lowest value over required
     * ingredients and required groups; -1 means no item set a limit. Example: an ingredient with
     * 10 available and 3 per recipe gives floor(10 / 3) = 3, a group whose preparations allow 2
     * and 4 gives 6, and the result is 3.
     */
    private int getAvailableBasedOnIngredients() {
        int lowest = -1;
        for(final RecipeIngredient ri : ingredients) {
            final Ingredient ingredient = ri.getIngredient();
            // Zero or negative per-recipe quantities are skipped, which also avoids dividing by
            // zero.
            if(isRequired(ingredient) && getQuantity(ingredient).doubleValue() > 0) {
                final Measurement available = ingredient.getAvailable();
                // The recipe quantity is converted into the stock's unit before dividing, so stock
                // and recipe can use different units.
                final int current = (int) Math.floor(available.doubleValue() / getQuantity(ingredient).doubleValue(available.getUnit()));
                // -1 stands for no limit yet, so the first qualifying item always sets lowest.
                if(current < lowest || lowest == -1) {
                    lowest = current;
                }
            }
        }
        for(final RecipePreparation rp : preparationGroups) {
            final PreparationGroup group = rp.getPreparationGroup();
            if(isRequired(group)) {
                // total stays -1 when no preparation has ingredients. Math.max(total, 0) starts
                // the sum at 0 so the sentinel is not added in. Example: availabilities 2 and 4
                // give 0 + 2 = 2, then 2 + 4 = 6.
                int total = -1;
                for(final Enumeration p = group.getPreparations(); p.hasMoreElements();) {
                    final Preparation preparation = (Preparation) p.nextElement();
                    if(preparation.hasIngredients()) {
                        total = Math.max(total, 0) + preparation.getAvailable();
                    }
                }
                // A group that counted no preparations sets no limit.
                if(total != -1 && (total < lowest || lowest == -1)) {
                    lowest = total;
                }
            }
        }
        return lowest;
    }
    
    /**
     * Null when the ingredient is not in the recipe.
     */
    public Measurement getQuantity(final Ingredient i) {
        final RecipeIngredient ri = getRecipeIngredient(i);
        return ri == null ? null : ri.getQuantity();
    }

    /**
     * False when the ingredient is not in the recipe.
     */
    public boolean isRequired(final Ingredient i) {
        final RecipeIngredient ri = getRecipeIngredient(i);
        return ri != null && ri.isRequired();
    }

    public boolean isModifiable(final Ingredient i) {
        final RecipeIngredient ri = getRecipeIngredient(i);
        return ri != null && ri.isModifiable();
    }
        
    @JsonProperty
    public boolean isSelectable() {
        return selectable;
    }

    @JsonProperty
    public void setSelectable(final boolean selectable) {
        // Marks updated only when the value changes. The String and long setters below mark it
        // every time.
        if(this.selectable != selectable) {
            this.selectable = selectable;
            updated = true;
        }
    }
        
    @JsonProperty
    public String getBarCode() {
        return barCode;
    }
    
    @JsonProperty
    public void setBarCode(final String barCode) {
        this.barCode = barCode;
        updated = true;
    }
    
    @JsonProperty
    public int getCalories() {
        return calories;
    }
    
    @JsonProperty
    public void setCalories(final int calories) {
        if(this.calories != calories) {
            this.calories = calories;
            updated = true;
        }
    }

    @JsonProperty
    public int getLoyaltyPoints() {
        return loyaltyPoints;
    }
    
    @JsonProperty
    public void setLoyaltyPoints(final int loyaltyPoints) {
        if(this.loyaltyPoints != loyaltyPoints) {
            this.loyaltyPoints = loyaltyPoints;
            updated = true;
        }
    }    
    
    @JsonProperty
    public int getLoyaltyPointsNeeded() {
        return loyaltyPointsNeeded;
    }
    
    @JsonProperty
    public void setLoyaltyPointsNeeded(final int loyaltyPointsNeeded) {
        if(this.loyaltyPointsNeeded != loyaltyPointsNeeded) {
            this.loyaltyPointsNeeded = loyaltyPointsNeeded;
            updated = true;
        }
    }    
    
    @JsonProperty
    public void setPrepTime(final long prepTime) {
        if(this.prepTime != prepTime) {
            this.prepTime = prepTime;
            updated = true;
        }
    }
    
    @JsonProperty
    public long getPrepTime() {
        return prepTime;
    }
    
    @JsonProperty
    public String getIconPath() {
        return iconPath;
    }

    @JsonProperty
    public void setIconPath(final String iconPath) {
        this.iconPath = iconPath;
        updated = true;
    }

    /**
     * Left out of JSON binding, yet write still stores the value in the map.
     */
    @JsonIgnore
    public String getIconMimeType() {
        return iconMimeType;
    }

    @JsonIgnore
    public void setIconMimeType(final String iconMimeType) {
        this.iconMimeType = iconMimeType;
        updated = true;
    }
    
    /**
     * Builds a new stored name from the recipe id, the current time in milliseconds and the
     * original extension; e.g. id 42 and "photo.png" give "42_<millis>.png". Returns an empty
     * string when the name is null or empty or has no dot.
     */
    public static String getIconFilename(final Recipe recipe, final String origFilename) {
        String filename = "";
        if(origFilename != null && origFilename.length() > 0) {
            final int index = origFilename.lastIndexOf(".");
            if(index != -1) {
                filename = recipe.getId() + "_" + System.currentTimeMillis() + "." + origFilename.substring(index + 1);
            }
        }
        return filename;
    }

    /**
     * Returns the part of iconPath after the last slash, or the whole path when it has no slash;
     * e.g. "icons/42_1.png" gives "42_1.png". Empty string when no path is set.
     */
    @JsonIgnore
    public String getIconFilename() {
        String filename = "";
        if(iconPath != null && iconPath.length() > 0) {
            final int index = iconPath.lastIndexOf("/");
            if(index == -1) {
                filename = iconPath;
            } else {
                filename = iconPath.substring(index + 1);
            }
        }
        return filename;
    }
    
    @JsonIgnore
    public long getIconLastModifiedOnServer() {
        return iconLastModifiedOnServer;
    }    

    @JsonIgnore
    public void setIconLastModifiedOnServer(final long iconLastModifiedOnServer) {
        this.iconLastModifiedOnServer = iconLastModifiedOnServer;
        updated = true;
    }    

    @JsonProperty
    public String getOloIconPath() {
        return oloIconPath;
    }

    @JsonProperty
    public void setOloIconPath(final String oloIconPath) {
        this.oloIconPath = oloIconPath;
        updated = true;
    }

    @JsonIgnore
    public String getOloIconMimeType() {
        return oloIconMimeType;
    }

    @JsonIgnore
    public void setOloIconMimeType(final String oloIconMimeType) {
        this.oloIconMimeType = oloIconMimeType;
        updated = true;
    }
     
    /**
     * Same rule as getIconFilename(Recipe, String), but with "_olo_" between the id and the time.
     */
    public static String getOloIconFilename(final Recipe recipe, final String origFilename) {
        String filename = "";
        if(origFilename != null && origFilename.length() > 0) {
            final int index = origFilename.lastIndexOf(".");
            if(index != -1) {
                filename = recipe.getId() + "_olo_" + System.currentTimeMillis() + "." + origFilename.substring(index + 1);
            }
        }
        return filename;
    }
    
    /**
     * Same rule as getIconFilename(), applied to oloIconPath.
     */
    @JsonIgnore
    public String getOloIconFilename() {
        String filename = "";
        if(oloIconPath != null && oloIconPath.length() > 0) {
            final int index = oloIconPath.lastIndexOf("/");
            if(index == -1) {
                filename = oloIconPath;
            } else {
                filename = oloIconPath.substring(index + 1);
            }
        }
        return filename;
    }

    @JsonIgnore
    public long getOloIconLastModifiedOnServer() {
        return oloIconLastModifiedOnServer;
    }

    @JsonIgnore
    public void setOloIconLastModifiedOnServer(final long oloIconLastModifiedOnServer) {
        this.oloIconLastModifiedOnServer = oloIconLastModifiedOnServer;
        updated = true;
    }

    @JsonProperty
    public String getVideoPath() {
        return videoPath;
    }

    @JsonProperty
    public void setVideoPath(final String videoPath) {
        this.videoPath = videoPath;
        updated = true;
    }

    @JsonIgnore
    public String getVideoMimeType() {
        return videoMimeType;
    }

    @JsonIgnore
    public void setVideoMimeType(final String videoMimeType) {
        this.videoMimeType = videoMimeType;
        updated = true;
    }
     
    /**
     * Same form as the plain icon name, so the two can differ only by time and extension.
     */
    public static String getVideoFilename(final Recipe recipe, final String origFilename) {
        String filename = "";
        if(origFilename != null && origFilename.length() > 0) {
            final int index = origFilename.lastIndexOf(".");
            if(index != -1) {
                filename = recipe.getId() + "_" + System.currentTimeMillis() + "." + origFilename.substring(index + 1);
            }
        }
        return filename;
    }
    
    /**
     * Returns the part of videoPath after the last slash, or the whole path when it has none;
     * empty string when no path is set.
     */
    @JsonIgnore
    public String getVideoFilename() {
        String filename = "";
        if(videoPath != null && videoPath.length() > 0) {
            final int index = videoPath.lastIndexOf("/");
            if(index == -1) {
                filename = videoPath.substring(index + 1);
            } else {
                filename = videoPath.substring(index + 1);
            }
        }
        return filename;
    }

    @JsonIgnore
    public long getVideoLastModifiedOnServer() {
        return videoLastModifiedOnServer;
    }

    @JsonIgnore
    public void setVideoLastModifiedOnServer(final long videoLastModifiedOnServer) {
        this.videoLastModifiedOnServer = videoLastModifiedOnServer;
        updated = true;
    }
    
    /**
     * Falls back to the recipe name when no separate announcer name is stored;
     * getAnnouncerNameValue returns only the stored value.
     */
    @JsonProperty
    public String getAnnouncerName() {
        String name = null;
        if(announcerName != null) {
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
     * Stores null for a null, empty or same-as-name value, so the getter then follows the recipe
     * name. Example: name "Burger". Setting "Burger" stores null, and a later rename to "Deluxe"
     * makes getAnnouncerName return "Deluxe".
     */
    @JsonProperty
    public void setAnnouncerName(final String announcerName) {
        if(announcerName == null || announcerName.length() == 0 || name != null && name.equals(announcerName)) {
            this.announcerName = null;
            updated = true;
        } else {
            this.announcerName = announcerName;
            updated = true;
        }
    }

    /**
     * Falls back to the recipe name when no separate name is stored.
     */
    @JsonProperty
    public String getOloName() {
        String name = null;
        if(oloName != null) {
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
     * Same rule as setAnnouncerName: a blank value or one equal to the name stores null.
     */
    @JsonProperty
    public void setOloName(final String oloName) {
        if(oloName == null || oloName.length() == 0 || name != null && name.equals(oloName)) {
            this.oloName = null;
            updated = true;
        } else {
            this.oloName = oloName;
            updated = true;
        }
    }

    /**
     * Linear scan for the first entry whose ingredient equals the argument; null when none
     * matches.
     */
    public RecipeIngredient getRecipeIngredient(final Ingredient ingredient) {
        RecipeIngredient ri = null;
        for(final RecipeIngredient current : ingredients) {
            if(current.getIngredient().equals(ingredient)) {
                ri = current;
                break;
            }
	}
        return ri;
    }
    
    /**
     * Does nothing for a null group or one already present. A new group is appended at the end and
     * registers this recipe as its delete-veto listener.
     */
    public synchronized void add(final PreparationGroup group, final boolean required) {
        if(group != null && !contains(group)) {
            preparationGroups.addElement(new RecipePreparation(this, group, required));
            group.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Replaces any entry for the same group, appends the new one at the end and sets this recipe
     * as its parent. Unlike the ingredient case, the replaced group is not logged anywhere.
     */
    public synchronized void add(final RecipePreparation recipePreparation) {
        remove(recipePreparation.getPreparationGroup());
        preparationGroups.addElement(recipePreparation);
        recipePreparation.getPreparationGroup().getSerializer().addDeleteVetoListener(this);
        recipePreparation.setParent(this);
        updated = true;
    }
    
    /**
     * Acts only when an entry exists and is removed; this recipe then stops vetoing the group's
     * deletion.
     */
    public synchronized void remove(final PreparationGroup group) {
        final RecipePreparation rp = getRecipePreparation(group);
        if(rp != null && preparationGroups.removeElement(rp)) {
            group.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    public int indexOf(final PreparationGroup group) {
        return indexOf(group, 0);
    }
    
    /**
     * Position of the group's entry at or after index. It is -1 when the group is absent or
     * appears only before index.
     */
    public int indexOf(final PreparationGroup group, final int index) {
        int i = -1;
        final RecipePreparation rp = getRecipePreparation(group);
        if(rp != null) {
            i = preparationGroups.indexOf(rp, index);
        }
        return i;
    }

    /**
     * Moves an existing group to index, shifting the others. A negative index, an absent group or
     * a move to the current position changes nothing. The entry is removed first, so an index
     * beyond the shortened list appends it. Example: for [A, B, C], moveTo(A, 5) removes A to give
     * [B, C], and since 5 > 2 the result is [B, C, A].
     */
    public synchronized void moveTo(final PreparationGroup group, final int index) {
        if(index >= 0) {
            final int i = indexOf(group);
            final RecipePreparation rp = getRecipePreparation(group);
            if(i != -1 && i != index && preparationGroups.remove(rp)) {
                if(index > preparationGroups.size()) {
                    preparationGroups.addElement(rp);
                } else {
                    preparationGroups.insertElementAt(rp, index);
                }
                updated = true;
            }
        }
    }

    /**
     * True for an ingredient not in the recipe, and for one whose entry has not been saved since
     * it was added or since the recipe was reset by deleted.
     */
    public boolean isNew(final Ingredient i) {
        final RecipeIngredient ri = getRecipeIngredient(i);
        return ri == null || ri.isNew();
    }

    public boolean isRequired(final PreparationGroup group) {
        final RecipePreparation rp = getRecipePreparation(group);
        return rp != null && rp.isRequired();
    }
    
    public boolean contains(final PreparationGroup group) {
        return getRecipePreparation(group) != null;
    }

    /**
     * Snapshot of the groups in display order, so changes to the recipe during the enumeration do
     * not affect it.
     */
    @JsonIgnore
    public Enumeration<PreparationGroup> getPreparationGroups() {
        final Vector ps = new Vector(preparationGroups.size());
        for(final RecipePreparation rp : preparationGroups) {
            ps.addElement(rp.getPreparationGroup());
        }
        return ps.elements();
    }
        
    @JsonIgnore
    public int getPreparationCount() {
         return preparationGroups.size();
    }
    
    /**
     * Linear scan for the first entry whose group equals the argument; null when none matches.
     */
    public RecipePreparation getRecipePreparation(final PreparationGroup group) {
        RecipePreparation rp = null;
        for(final RecipePreparation current : preparationGroups) {
            if(current.getPreparationGroup().equals(group)) {
                rp = current;
                break;
            }
	}
        return rp;
    }
    
    /**
     * Links one ingredient to a recipe with its quantity and its required and modifiable flags.
     * parent is the owning recipe, set by the constructor or by Recipe.read.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @XmlAccessorType(XmlAccessType.NONE)
    public static class RecipeIngredient extends SerializableAdapter implements Cloneable {
        protected Ingredient ingredient = null;
        protected Measurement quantity = null;
        protected boolean required = false;
        protected boolean modifiable = false;
        /**
         * Set by Recipe.written and cleared by Recipe.deleted; isNew reports its inverse.
         */
        protected boolean serialized = false;
        
        public RecipeIngredient() {
        }

        public RecipeIngredient(final Recipe recipe, final Ingredient ingredient, final Measurement quantity, final boolean required, final boolean modifiable) {
            this.ingredient = ingredient;
            this.quantity = quantity;
            this.required = required;
            this.modifiable = modifiable;
            parent = recipe;
        }
        
        @Override
        public void read(final MappingFactory factory, final Map map) throws Exception {
            super.read(factory, map);
            ingredient = factory.get(Ingredient.class, factory.getLong(map, "ingredient"), factory.getString(map, "@url"));
            setQuantity(factory.create(Measurement.class, (Map) map.get("quantity")));
            setRequired(factory.getBoolean(map, "required"));
            setModifiable(factory.getBoolean(map, "modifiable"));
        }
        
        /**
         * Needs a non-null ingredient and quantity. The quantity is nested as its own map.
         */
        @Override
        public Map write(final MappingFactory factory, final boolean forStorage) {
            final Map map = super.write(factory, forStorage);
            factory.put(map, "ingredient", getIngredient().getId());
            map.put("quantity", getQuantity().write(factory, forStorage));
            factory.put(map, "required", isRequired());
            factory.put(map, "modifiable", isModifiable());
            return map;
        }
        
        /**
         * Replaces the base class's sense of new with the serialized flag, which only the owning
         * Recipe changes.
         */
        @Override
	public boolean isNew() {
            return !serialized;
	}

        public void setSerialized(final boolean serialized) {
            this.serialized = serialized;
	}
        
        @JsonIgnore
	public Ingredient getIngredient() {
            return ingredient;
	}
        
        /**
         * Marks updated even when the same quantity is set again.
         */
        @JsonIgnore
        public void setQuantity(final Measurement quantity) {
            updated = true;
            this.quantity = quantity;
        }
        
        @JsonIgnore
        public Measurement getQuantity() {
            return quantity;
        }
        
        @JsonIgnore
        public void setRequired(final boolean required) {
            updated = true;
            this.required = required;
        }
        
        @JsonIgnore
        public boolean isRequired() {
            return required;
        }

        @JsonIgnore
        public void setModifiable(final boolean modifiable) {
            updated = true;
            this.modifiable = modifiable;
        }
        
        @JsonIgnore
        public boolean isModifiable() {
            return modifiable;
        }
        
        /**
         * Two entries are equal when they link equal ingredients under equal parents. The
         * isInstance test accepts an obj whose class is this class or one of its superclasses.
         */
        @Override
        public boolean equals(final Object obj) {
            boolean equal = false;
            if(obj != null && obj.getClass().isInstance(this) && ((RecipeIngredient) obj).getIngredient().equals(ingredient) && ((RecipeIngredient) obj).getParent().equals(parent)) {
                equal = true;
            }
            return equal;
        }
    }

    /**
     * Links one preparation group to a recipe with a required flag. The group's display position
     * lives in the recipe's list, not in this entry.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @XmlAccessorType(XmlAccessType.NONE)
    public static class RecipePreparation extends SerializableAdapter implements Cloneable {
        protected boolean required = false;
        protected PreparationGroup group = null;
        
        public RecipePreparation() {
        }

        public RecipePreparation(final Recipe recipe, final PreparationGroup group, final boolean required) {
            this.group = group;
            this.required = required;
            parent = recipe;
        }

        @Override
        public void read(final MappingFactory factory, final Map map) throws Exception {
            super.read(factory, map);
            setRequired(factory.getBoolean(map, "required"));
            group = factory.get(PreparationGroup.class, factory.getLong(map, "preparationGroup"), factory.getString(map, "@url"));
        }
        
        @Override
        public Map write(final MappingFactory factory, final boolean forStorage) {
            // The group is written by id only, and read resolves it through the factory again.
            final Map map = super.write(factory, forStorage);
            factory.put(map, "required", isRequired());
            factory.put(map, "preparationGroup", getPreparationGroup().getId());
            return map;
        }        
		
        @JsonIgnore
        public PreparationGroup getPreparationGroup() {
            return group;
        }
        
        @JsonIgnore
        public void setRequired(final boolean required) {
            updated = true;
            this.required = required;
        }
        
        @JsonIgnore
        public boolean isRequired() {
            return required;
        }
        
        /**
         * Same equality rule as RecipeIngredient: equal groups under equal parents.
         */
        @Override
        public boolean equals(final Object obj) {
            boolean equal = false;
            if(obj != null && obj.getClass().isInstance(this) && ((RecipePreparation) obj).getPreparationGroup().equals(group) && ((RecipePreparation) obj).getParent().equals(parent)) {
                equal = true;
            }
            return equal;
        }
    }

    /**
     * Acts only on this recipe's own write event. Every entry becomes saved, so isNew turns false,
     * and the removal log is emptied.
     */
    @Override
    public void written(final EventObject event) {
        super.written(event);
        if(event.getSource() == this) {
            for(final RecipeIngredient ri : ingredients) {
                ri.serialized = true;
            }
            removedIngredients.removeAllElements();
        }
    }
    
    /**
     * A Date in the event marks a soft delete: the recipe keeps its contents and records the date
     * as both disabled and updated. Otherwise the recipe is reset to an unsaved, empty state, with
     * id -1, fresh dates, veto listeners dropped and every list cleared. In both cases updated is
     * cleared.
     */
    @Override
    public void deleted(final EventObject event) {
        if(event.getSource() == this) {
            if(event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date) event.getData();
                dateUpdated = (Date) event.getData();
            } else {
                final Date date = new Date();
                dateCreated = date;
                dateUpdated = date;
                id = -1;
                for(final RecipeIngredient ri : ingredients) {
                    ri.serialized = false;
                    ri.ingredient.getSerializer().removeDeleteVetoListener(this);
                }

                for(final RecipePreparation rp : preparationGroups) {
                    rp.group.getSerializer().removeDeleteVetoListener(this);
                }
                removedIngredients.removeAllElements();
                ingredients.removeAllElements();
                preparationGroups.removeAllElements();
            }
            updated = false;
        }
    }
    
    /**
     * Vetoes deleting an ingredient or preparation group that this recipe still contains, with a
     * localized message naming the item and the recipe. The ingredient check applies only while
     * the recipe is not disabled.
     */
    @Override
    public void deleting(final EventObject event) throws DeleteVetoException {
        final Object obj = event.getSource();
        if(obj instanceof Ingredient) {
            if(disabled == null && contains((Ingredient) obj)) {
                final String[] parms = new String[]{((Ingredient) obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("RECIPE_INGRED_X_IS_PART_OF_RECIPE_Y", parms));
            }
        }
        if(obj instanceof PreparationGroup) {
            if(contains((PreparationGroup) obj)) {
                final String[] parms = new String[]{((PreparationGroup) obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("RECIPE_PREPGROUP_X_IS_PART_OF_RECIPE_Y", parms));
            }
        }
    }        

    /**
     * Builds a new Recipe and copies the fields assigned below. Entries are rebuilt through add so
     * the copy registers its own veto listeners. Ingredients and groups are shared, and only
     * quantities are cloned. Looping over copies of the Vectors keeps the loops independent of
     * later changes to this recipe's lists.
     */
    @Override
    public Object clone() {
        final Recipe obj = new Recipe();
        obj.name = name;
        obj.description = description;
        obj.selectable = selectable;
        obj.barCode = barCode;
        obj.available = available;
        obj.calories = calories;
        obj.loyaltyPoints = loyaltyPoints;
        obj.loyaltyPointsNeeded = loyaltyPointsNeeded;
        obj.videoPath = videoPath;
        obj.videoMimeType = videoMimeType;
        obj.videoLastModifiedOnServer = videoLastModifiedOnServer;
        obj.announcerName = announcerName;
        obj.oloName = oloName;
        for(final RecipeIngredient ri : new Vector<>(ingredients)) {
            obj.add(ri.getIngredient(), (Measurement) ri.getQuantity().clone(), ri.isRequired(), ri.isModifiable());
        }
        for(final RecipePreparation rp : new Vector<>(preparationGroups)) {
            obj.add(rp.getPreparationGroup(), rp.isRequired());
        }
        return obj;
    }
    
    /**
     * Null clears the stored count, so getAvailability derives one again when the recipe is
     * monitored.
     */
    @JsonProperty
    public void setAvailability(final Integer amount) {
        synchronized(getChangeLock()) {
            this.available = amount;
            updated = true;
        }
    }

    @JsonIgnore
    public Integer getAvailabilityValue() {
        synchronized(getChangeLock()) {
            return available;
        }
    }

    /**
     * A stored value wins. Otherwise a monitored recipe reports the whole recipes stock allows,
     * times 100, which matches order's default amount; e.g. stock for 3 recipes gives 300. When
     * nothing is stored and the recipe is not monitored, null is returned.
     */
    @JsonProperty
    public Integer getAvailability() {
        synchronized(getChangeLock()) {
            Integer result = available;
            if(available == null && isMonitored()) {
                result = getAvailableBasedOnIngredients() * 100;
            }
            return result;
        }
    }

    /**
     * Orders one recipe on the 100-per-recipe scale that getAvailability uses.
     */
    public int order() {
        return order(100);
    }
    
    /**
     * Takes up to amount from the stored availability and returns the amount granted. With nothing
     * stored, the full amount is granted and nothing changes. Example: stored 150, order(100)
     * grants 100 and leaves 50, the next order(100) grants 50 and leaves 0, and after that 0 is
     * granted. A zero or negative amount is granted as given, so a negative amount raises the
     * stored value.
     */
    public int order(final int amount) {
        synchronized(getChangeLock()) {
            int received = amount;
            if(available != null) {
                if(amount > 0) {
                    if(available > 0) {
                        if(available < amount) {
                            received = available;
                        }
                    } else {
                        received = 0;
                    }
                }
                // setAvailability takes the same lock again, which Java allows because monitors
                // are reentrant.
                setAvailability(available - received);
            }
            return received;
        }
    }
    
    /**
     * Reports the newest of this recipe's date, its ingredients' dates and the dates of
     * ingredients inside its groups' preparations, so a change to any of them shows here. Expects
     * dateUpdated and every ingredient date to be non-null.
     */
    @Override
    @JsonProperty
    public Date getDateUpdated() {
        Date latest = dateUpdated;
        for(final Ingredient ingredient : getIngredients()) {
            if(ingredient.getDateUpdated().getTime() > latest.getTime()) {
                latest = ingredient.getDateUpdated();
            }
        }
        for(Enumeration e = getPreparationGroups(); e.hasMoreElements();) {
            final PreparationGroup group = (PreparationGroup) e.nextElement();
            for(Enumeration g = group.getPreparations(); g.hasMoreElements();) {
                final Preparation preparation = (Preparation) g.nextElement();
                for(Enumeration p = preparation.getIngredients(); p.hasMoreElements();) {
                    final Ingredient ingredient = (Ingredient) p.nextElement();
                    if(ingredient.getDateUpdated().getTime() > latest.getTime()) {
                        latest = ingredient.getDateUpdated();
                    }
                }
            }
        }
        return latest;
    }
}
