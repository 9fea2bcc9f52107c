/*
 * Keeps one announcer's settings, its member lists and the status history of the selections it
 * handles. The member lists are recipes, areas, order areas, order types and dependent announcers.
 * read brings the members in line with a stored map, and write turns them back into lists of id
 * strings. Each add or remove records the change in an added or removed list, and written clears
 * those lists once this object has been stored. Status entries are kept per selection remote id
 * and per level, in sorted sets. The query methods read the last entry of a set as the current
 * one, fold entries into one status code, and count items and elapsed time. The routing methods
 * decide whether an order or selection belongs to this announcer and whether all of it is on hold.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class Announcer extends SerializableAdapter implements DeleteVetoListener, Params {
    /**
     * Values for groupBy. setGroupBy accepts any int, so these are only the named choices; the
     * chosen value is written and read under the key "groupBy".
     */
    public static int GROUP_BY_NONE = 0;
    public static int GROUP_BY_RECIPE_GROUP = 1;    
    public static int GROUP_BY_RECIPE_GROUP_GROUP = 2;  
    
    /**
     * Holds both the stored and the transient params. Only addParam and removeParam, which wrap
     * it, set updated; the other delegating methods below go straight to the adapter.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    protected String url = null;
    protected boolean changesOnly = false;
    protected boolean newItemsOnly = false;
    protected boolean announceIndividually = false;
    protected int groupBy = GROUP_BY_NONE;
        
    /**
     * Member lists. add and remove for each list lock on that list itself, and the getters return
     * the live Vector rather than a copy.
     */
    protected final Vector<Recipe> recipes = new Vector<Recipe>();
    protected final Vector<Area> areas = new Vector<Area>();    
    protected final Vector<Area> orderAreas = new Vector<Area>();    
    protected final Vector<Integer> orderTypes = new Vector<Integer>();  
    protected final Vector<Announcer> dependentAnnouncers = new Vector<Announcer>();    
    
    /**
     * Maps a selection remote id to its levels, and each level to its entries in AnnouncerStatus
     * natural order. first() is read as the earliest entry and last() as the current one. Only
     * removeAllAnnouncerStatusBeforeCurrentBatch prunes emptied levels and ids.
     */
    protected Hashtable<String, TreeMap<Integer, TreeSet<AnnouncerStatus>>> announcerStatus = 
                        new Hashtable<String, TreeMap<Integer, TreeSet<AnnouncerStatus>>>();
    
    /**
     * Changes since the last write. An add followed by a remove leaves the item only in the
     * removed list. A remove followed by a re-add leaves it in neither list, because add takes it
     * off the removed list instead of recording it as added.
     */
    protected final Vector<Recipe> addedRecipes = new Vector<Recipe>();
    protected final Vector<Recipe> removedRecipes = new Vector<Recipe>();
    
    protected final Vector<Area> addedAreas = new Vector<Area>();
    protected final Vector<Area> removedAreas = new Vector<Area>();
    
    protected final Vector<Area> addedOrderAreas = new Vector<Area>();
    protected final Vector<Area> removedOrderAreas = new Vector<Area>();
    
    protected final Vector<Announcer> addedDependentAnnouncers = new Vector<Announcer>();
    protected final Vector<Announcer> removedDependentAnnouncers = new Vector<Announcer>();

    /**
     * Brings this object in line with the map. For each list it first drops members whose id is
     * not listed, then adds each listed id. Recipes and areas that are dropped are also passed to
     * factory.delete; order types and dependent announcers are only unlinked.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        // Runs first so the base class reads its own keys before the fields below are set.
        super.read(factory, map);
        setURL((String)map.get("url"));
        setChangesOnly(factory.getBoolean(map, "changesOnly"));
        setNewItemsOnly(factory.getBoolean(map, "newItemsOnly"));
        setAnnounceIndividually(factory.getBoolean(map, "announceIndividually"));
        
        // A missing "params" entry is treated as an empty map, so every existing param is removed.
        // Keys are gathered first so removeParam is not called while the key set is being
        // iterated.
        Map<String, String> p = map.get("params") == null ? new HashMap<String, String>() : (Map)map.get("params");
        ArrayList<String> removableKeys = new ArrayList<String>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
        for (String key : getParamKeySet()) {
            if (!p.containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for (String key : removableKeys) {
            removeParam(key);
        }
        
        // An absent key leaves groupBy as it is. parseInt on toString accepts both a stored
        // Integer and a numeric string; any other text throws NumberFormatException.
        if (map.get("groupBy") != null) {
            setGroupBy(Integer.parseInt(map.get("groupBy").toString()));
        }
        
        // Ids are matched as decimal strings, so a recipe with getId 42 survives only if the list
        // holds "42". A missing key means an empty list, which drops every recipe.
        List<String> recipeList = map.get("recipes") == null ? new ArrayList<String>() : (List)map.get("recipes");
        ArrayList<Recipe> removableRecipes = new ArrayList<Recipe>();
        for (Recipe recipe : getRecipes()) {
            if (!recipeList.contains(Long.toString(recipe.getId()))) {
                removableRecipes.add(recipe);
            }
        }
        for (Recipe recipe : removableRecipes) {
            remove(recipe);
            factory.delete(recipe);
        }
        // Each id is looked up with the map's "@url". add ignores a null result and a recipe that
        // is already present, so ids kept from the step above cause no change.
        for (String recipeId : recipeList) {
            add(factory.<Recipe>get(Recipe.class, recipeId, factory.getString(map, "@url")));
        }            
        
        // Same sync as for recipes: unlisted areas are removed and deleted, then each listed id is
        // added.
        List<String> areaList = map.get("areas") == null ? new ArrayList<String>() : (List)map.get("areas");
        ArrayList<Area> removableAreas = new ArrayList<Area>();
        for (Area area : getAreas()) {
            if (!areaList.contains(Long.toString(area.getId()))) {
                removableAreas.add(area);
            }
        }
        for (Area area : removableAreas) {
            remove(area);
            factory.delete(area);
        }
        for (String areaId : areaList) {
            add(factory.<Area>get(Area.class, areaId, factory.getString(map, "@url")));
        }                       
        
        // Same sync again, against orderAreas. removeOrderArea and addOrderArea keep their own
        // change lists, apart from those of areas.
        List<String> orderAreaList = map.get("orderAreas") == null ? new ArrayList<String>() : (List)map.get("orderAreas");
        ArrayList<Area> removableOrderAreas = new ArrayList<Area>();
        for (Area area : getOrderAreas()) {
            if (!orderAreaList.contains(Long.toString(area.getId()))) {
                removableOrderAreas.add(area);
            }
        }
        for (Area area : removableOrderAreas) {
            removeOrderArea(area);
            factory.delete(area);
        }
        for (String areaId : orderAreaList) {
            addOrderArea(factory.<Area>get(Area.class, areaId, factory.getString(map, "@url")));
        }          
        
        // The value is cast to ArrayList and each element is parsed as an int, so a non-numeric
        // entry throws. Types are removed before adding, and addOrderType skips duplicates.
        ArrayList<String> types = map.get("orderTypes") == null ? new ArrayList<String>() : (ArrayList)map.get("orderTypes");
        ArrayList<Integer> list = new ArrayList<Integer>();
        ArrayList<Integer> removableTypes = new ArrayList<Integer>();
        for (String type : types) {
            list.add(Integer.parseInt(type));
        }
        for (Integer type : getOrderTypes()) {
            if (!list.contains(type)) {
                removableTypes.add(type);
            }
        }
        for (Integer type : removableTypes) {
            removeOrderType(type);
        }
        for (Integer type : list) {
            addOrderType(type);
        }   
        
        // The id list is used here only to unlink dependents whose id is not in it.
        List<String> dependentAnnouncerList = map.get("dependentAnnouncers") == null ? new ArrayList<String>() : (List)map.get("dependentAnnouncers");
        ArrayList<Announcer> removableDependentAnnouncers = new ArrayList<Announcer>();
        for (Announcer a : getDependentAnnouncers()) {
            if (!dependentAnnouncerList.contains(Long.toString(a.getId()))) {
                removableDependentAnnouncers.add(a);
            }
        }
        for (Announcer a : removableDependentAnnouncers) {
            removeDependent(a);
        }                                        
    }
    
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // Collections are written only when non-empty. An absent key is what read treats as empty,
        // so an empty list still round-trips to empty.
        Map map = super.write(factory, forStorage);
        factory.put(map, "url", getURL());
        factory.put(map, "changesOnly", isChangesOnly());
        factory.put(map, "newItemsOnly", isNewItemsOnly());
        factory.put(map, "announceIndividually", isAnnounceIndividually());
        factory.put(map, "groupBy", getGroupBy());            
        
        // A new HashMap is built from getParams, so later param changes do not alter the written
        // map.
        if (getParamCount() > 0) {
            map.put("params", new HashMap<String, String>(getParams()));
        }          
        
        // Ids go out as decimal strings, the same form that read compares against.
        if (!recipes.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("recipes", list);                
            
            for (Recipe recipe : recipes) {
                list.add(Long.toString(recipe.getId()));
            }
        }
        
        if (!areas.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("areas", list);                
            
            for (Area area : areas) {
                list.add(Long.toString(area.getId()));
            }
        }         
        
        if (!orderAreas.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("orderAreas", list);                
            
            for (Area area : orderAreas) {
                list.add(Long.toString(area.getId()));
            }
        }                 
         
        // Order types are written as strings because read parses each entry with Integer.parseInt.
        if (!orderTypes.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("orderTypes", list);                
            
            for (Integer orderType : orderTypes) {
                list.add(Integer.toString(orderType));
            }
        }        
        
        if (!dependentAnnouncers.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("dependentAnnouncers", list);                
            
            for (Announcer a : dependentAnnouncers) {
                list.add(Long.toString(a.getId()));
            }
        }                      
        
        return map;
    }
    
    /**
     * Sets updated only when the value is new or differs. Putting the same value again returns it
     * and leaves updated as it was.
     */
    public String addParam(String key, String value) {
        String oldValue = params.addParam(key, value);
        if (oldValue == null || !oldValue.equals(value)) {
            updated = true;
        }
        return oldValue;
    }
    
    /**
     * Sets updated only when a value was actually present. Removing a missing key returns null and
     * changes nothing.
     */
    public String removeParam(String key) {
        String value = params.removeParam(key);
        if (value != null) {
            updated = true;
        }
        return value;
    }    
    
    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }

    public String getParam(String key) {
        return params.getParam(key);
    }

    /**
     * Own value first, then the store's. Null comes back when neither has the key or the store is
     * null.
     */
    public String getParam(Store store, String key) {
        String value = getParam(key);
        if (value == null) {
            value = store == null ? null : store.getParam(key);
        }
        return value;
    }    
    
    /**
     * Null-aware comparison: updated is set only when the url really changes, including to or from
     * null. Setting an equal string is a no-op.
     */
    public void setURL(String url) {
        if (this.url == null && url != null || 
                    this.url != null && url == null || 
                        this.url != null && url != null && !this.url.equals(url)) {
            this.url = url;
            updated = true;
        }
    }

    public String getURL() {
        return url;
    }
    
    /**
     * Like the other setters below, this sets updated only when the value changes, so read can
     * replay unchanged values without marking the object dirty.
     */
    public void setChangesOnly(boolean changesOnly) {
        if (this.changesOnly != changesOnly) {
            this.changesOnly = changesOnly;
            updated = true;
        }
    }

    public boolean isChangesOnly() {
        return changesOnly;
    }

    public void setNewItemsOnly(boolean newItemsOnly) {
        if (this.newItemsOnly != newItemsOnly) {
            this.newItemsOnly = newItemsOnly;
            updated = true;
        }
    }

    public boolean isNewItemsOnly() {
        return newItemsOnly;
    }

    public void setAnnounceIndividually(boolean announceIndividually) {
        if (this.announceIndividually != announceIndividually) {
            this.announceIndividually = announceIndividually;
            updated = true;
        }
    }

    public boolean isAnnounceIndividually() {
        return announceIndividually;
    }

    public void setGroupBy(int groupBy) {
        if (this.groupBy != groupBy) {
            this.groupBy = groupBy;
            updated = true;
        }
    }

    public int getGroupBy() {
        return groupBy;
    }

    /**
     * Returns the live list, which written empties once this object is stored.
     */
    public Iterable<Recipe> getRemovedRecipes() {
        return removedRecipes;
    }
    
    /**
     * True only for recipes added since the last write that were not removed again in that time.
     */
    public boolean isNew(Recipe recipe) {
        return addedRecipes.contains(recipe);
    }

    /**
     * Null and duplicate recipes are ignored. If the recipe was removed since the last write, it
     * is taken off the removed list instead of being recorded as added. It also registers this
     * object as a delete-veto listener on the recipe's serializer.
     */
    public void add(Recipe recipe) {
        synchronized (recipes) {
            if (recipe != null && !recipes.contains(recipe)) {
                recipes.addElement(recipe);
                if (!removedRecipes.remove(recipe)) {
                    addedRecipes.addElement(recipe);
                }
                recipe.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }

    /**
     * Does anything only if the recipe was present: it unregisters the listener and records the
     * removal.
     */
    public void remove(Recipe recipe) {
        synchronized (recipes) {
            if (recipes.remove(recipe)) {
                recipe.getSerializer().removeDeleteVetoListener(this);
                removedRecipes.addElement(recipe);
                addedRecipes.remove(recipe);
                updated = true;
            }        
        }
    }
    
    /**
     * Records each recipe as removed, then empties the list. Unlike remove, it sets updated even
     * when there was nothing to remove.
     */
    public void removeAllRecipes() {
        synchronized (recipes) {
            for (Recipe recipe : recipes) {
                recipe.getSerializer().removeDeleteVetoListener(this);
                removedRecipes.addElement(recipe);
                addedRecipes.remove(recipe);
            }        
            recipes.removeAllElements();
            updated = true;
        }
    }    

    public boolean contains(Recipe recipe) {
        return recipes.contains(recipe);
    }

    /**
     * Callers iterate the live list; read and cleanupAnnouncer copy members aside before removing
     * any.
     */
    public Iterable<Recipe> getRecipes() {
        return recipes;
    }
    
    public int getRecipeCount() {
        return recipes.size();
    }    
    
    public Iterable<Area> getRemovedAreas() {
        return removedAreas;
    }    
    
    public boolean isNew(Area area) {
        return addedAreas.contains(area);
    }    
    
    /**
     * Same rules as add(Recipe), applied to areas and their change lists.
     */
    public void add(Area area) {
        synchronized (areas) {
            if (area != null && !areas.contains(area)) {
                areas.addElement(area);
                if (!removedAreas.remove(area)) {
                    addedAreas.addElement(area);
                }
                area.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }

    /**
     * Acts only when the area was in areas; membership in orderAreas is handled separately.
     */
    public void remove(Area area) {
        synchronized (areas) {
            if (areas.remove(area)) {
                area.getSerializer().removeDeleteVetoListener(this);
                removedAreas.addElement(area);
                addedAreas.remove(area);
                updated = true;
            }        
        }
    }
    
    public void removeAllAreas() {
        synchronized (areas) {
            for (Area area : areas) {
                area.getSerializer().removeDeleteVetoListener(this);
                removedAreas.addElement(area);
                addedAreas.remove(area);
            }        
            areas.removeAllElements();
            updated = true;
        }
    }    

    public boolean contains(Area area) {
        return areas.contains(area);
    }

    public Iterable<Area> getAreas() {
        return areas;
    }
    
    public int getAreaCount() {
        return areas.size();
    }      
    
    public Iterable<Area> getRemovedOrderAreas() {
        return removedOrderAreas;
    }     
    
    public boolean isNewOrderArea(Area area) {
        return addedOrderAreas.contains(area);
    }      
    
    /**
     * The same area can also be in areas. Both paths register this object on the area's
     * serializer, and each remove path unregisters it.
     */
    public void addOrderArea(Area area) {
        synchronized (orderAreas) {
            if (area != null && !orderAreas.contains(area)) {
                orderAreas.addElement(area);
                if (!removedOrderAreas.remove(area)) {
                    addedOrderAreas.addElement(area);
                }
                area.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }

    /**
     * Only removes from orderAreas and its change lists; areas is left as it is.
     */
    public void removeOrderArea(Area area) {
        synchronized (orderAreas) {
            if (orderAreas.remove(area)) {
                area.getSerializer().removeDeleteVetoListener(this);
                removedOrderAreas.addElement(area);
                addedOrderAreas.remove(area);
                updated = true;
            }        
        }
    }
    
    public void removeAllOrderAreas() {
        synchronized (orderAreas) {
            for (Area area : orderAreas) {
                area.getSerializer().removeDeleteVetoListener(this);
                removedOrderAreas.addElement(area);
                addedOrderAreas.remove(area);
            }        
            orderAreas.removeAllElements();
            updated = true;
        }
    }    

    public boolean containsOrderArea(Area area) {
        return orderAreas.contains(area);
    }

    public Iterable<Area> getOrderAreas() {
        return orderAreas;
    }
    
    public int getOrderAreaCount() {
        return orderAreas.size();
    }     
    
    public Iterable<Announcer> getRemovedDependentAnnouncers() {
        return removedDependentAnnouncers;
    }     
    
    public boolean isNewDependent(Announcer dependentAnnouncer) {
        return addedDependentAnnouncers.contains(dependentAnnouncer);
    }      
    
    /**
     * Same pattern for dependent announcers: this object listens on the dependent's serializer.
     */
    public void addDependent(Announcer dependentAnnouncer) {
        synchronized (dependentAnnouncers) {
            if (dependentAnnouncer != null && !dependentAnnouncers.contains(dependentAnnouncer)) {
                dependentAnnouncers.addElement(dependentAnnouncer);
                if (!removedDependentAnnouncers.remove(dependentAnnouncer)) {
                    addedDependentAnnouncers.addElement(dependentAnnouncer);
                }
                dependentAnnouncer.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }

    public void removeDependent(Announcer dependentAnnouncer) {
        synchronized (dependentAnnouncers) {
            if (dependentAnnouncers.remove(dependentAnnouncer)) {
                dependentAnnouncer.getSerializer().removeDeleteVetoListener(this);
                removedDependentAnnouncers.addElement(dependentAnnouncer);
                addedDependentAnnouncers.remove(dependentAnnouncer);
                updated = true;
            }        
        }
    }
    
    public void removeAllDependentAnnouncers() {
        synchronized (dependentAnnouncers) {
            for (Announcer dependentAnnouncer : dependentAnnouncers) {
                dependentAnnouncer.getSerializer().removeDeleteVetoListener(this);
                removedDependentAnnouncers.addElement(dependentAnnouncer);
                addedDependentAnnouncers.remove(dependentAnnouncer);
            }        
            dependentAnnouncers.removeAllElements();
            updated = true;
        }
    }    

    public boolean containsDependent(Announcer dependentAnnouncer) {
        return dependentAnnouncers.contains(dependentAnnouncer);
    }

    public Iterable<Announcer> getDependentAnnouncers() {
        return dependentAnnouncers;
    }  
    
    public int getDependentAnnouncerCount() {
        return dependentAnnouncers.size();
    }          
    
    /**
     * Looks up the stored entry that matches the given one. ceiling returns the smallest entry at
     * or above it, and anything not equal to it is treated as absent, so the result is null unless
     * an equal entry is stored.
     */
    public AnnouncerStatus get(AnnouncerStatus as) {
        synchronized(announcerStatus) {
            AnnouncerStatus status = null;
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(as.getSelectionRemoteId());
            if (levels != null) {
                TreeSet<AnnouncerStatus> set = levels.get(as.getLevel());
                if (set != null) {
                    status = set.ceiling(as);
                    if (status != null && !status.equals(as)) {
                        status = null;
                    }
                }
            }
            return status;
        }
    }
    
    /**
     * Creates the level map and the level set on first use. Returns false when the set already
     * holds an entry that compares equal, and the new one is then not stored.
     */
    public boolean add(AnnouncerStatus as) {
        synchronized(announcerStatus) {
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(as.getSelectionRemoteId());
            if (levels == null) {
                levels = new TreeMap<Integer, TreeSet<AnnouncerStatus>>();
                announcerStatus.put(as.getSelectionRemoteId(), levels);
            }
            TreeSet<AnnouncerStatus> set = levels.get(as.getLevel());
            if (set == null) {
                set = new TreeSet<AnnouncerStatus>();
                levels.put(as.getLevel(), set);
            }
            return set.add(as);
        }
    }

    /**
     * Returns whether the entry was found. An emptied level set and its id map are left in place.
     */
    public boolean remove(AnnouncerStatus as) {
        synchronized(announcerStatus) {
            boolean removed = false;
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(as.getSelectionRemoteId());
            if (levels != null) {
                TreeSet<AnnouncerStatus> set = levels.get(as.getLevel());
                if (set != null) {
                    removed = set.remove(as);
                }
            }
            return removed;
        }
    }

    public void removeAllAnnouncerStatus() {
        synchronized(announcerStatus) {
            announcerStatus.clear();
        }
    }    
    
    /**
     * Drops entries whose batch id is lower than the store's, then prunes emptied levels and ids.
     * For example, with store batch 7, a level holding batches 5 and 7 keeps only 7; a level
     * holding 5 and 6 is removed, and an id with no levels left is removed too.
     */
    public void removeAllAnnouncerStatusBeforeCurrentBatch(Store store) {
        synchronized(announcerStatus) {
            Iterator<String> selectionRemoteIdsIter = announcerStatus.keySet().iterator();
            while (selectionRemoteIdsIter.hasNext()) {
                String selectionRemoteId = selectionRemoteIdsIter.next();
                TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
                Iterator<Integer> levelsITerator = levels.keySet().iterator();
                while (levelsITerator.hasNext()) {
                    Integer level = levelsITerator.next();
                    Iterator<AnnouncerStatus> asIter = levels.get(level).iterator();
                    while (asIter.hasNext()) {
                        AnnouncerStatus as = asIter.next();
                        // Every removal goes through the iterator, because removing from the set
                        // or map directly during iteration would throw
                        // ConcurrentModificationException.
                        if (as.getBatchId() < store.getBatchId()) {
                            asIter.remove();
                        }
                    }
                    if (levels.get(level).isEmpty()) {
                        levelsITerator.remove();
                    }
                }
                if (announcerStatus.get(selectionRemoteId).isEmpty()) {
                    selectionRemoteIdsIter.remove();
                }
            }
        }
    }        

    public Integer getAnnouncerStatusMaxLevel(Selection selection) {
        return getAnnouncerStatusMaxLevel(selection.getRemoteId());
    }
    
    /**
     * -1 for an unknown id; otherwise the highest level key, since the TreeMap keeps levels in
     * ascending order.
     */
    public Integer getAnnouncerStatusMaxLevel(String selectionRemoteId) {
        synchronized(announcerStatus) {
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            return levels == null ? Integer.valueOf(-1) : levels.lastKey();
        }
    }
    
    public Integer getAnnouncerStatus(Selection selection, int level) {
        return getAnnouncerStatus(selection.getRemoteId(), level);
    }    
    
    /**
     * The status code of the level's current entry, or null when the id or the level is absent.
     */
    public Integer getAnnouncerStatus(String selectionRemoteId, int level) {
        synchronized(announcerStatus) {
            Integer status = null;
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            if (levels != null) {
                TreeSet<AnnouncerStatus> set = levels.get(level);
                status = set == null ? null : set.last().getStatus();
            }
            return status;
        }
    }  
  
    public TreeSet<Integer> getAnnouncerStatusLevels(Selection selection) {
        return getAnnouncerStatusLevels(selection.getRemoteId());
    }    
    
    /**
     * Returns a new ascending set of level numbers, so callers such as setStatus can add entries
     * while iterating it.
     */
    public TreeSet<Integer> getAnnouncerStatusLevels(String selectionRemoteId) {
        synchronized(announcerStatus) {
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            return levels == null ? new TreeSet<Integer>() : new TreeSet<Integer>(levels.keySet());
        }        
    }

    public AnnouncerStatus getFirstAnnouncerStatus(Selection selection, int level, int status) {
        return getFirstAnnouncerStatus(selection.getRemoteId(), level, status);
    }       
    
    /**
     * Scans the level oldest-first and returns the earliest entry with that status code, or null.
     */
    public AnnouncerStatus getFirstAnnouncerStatus(String selectionRemoteId, int level, int status) {
        synchronized(announcerStatus) {
            AnnouncerStatus result = null;
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            if (levels != null) {
                TreeSet<AnnouncerStatus> set = levels.get(level);
                if (set != null) {
                    for (AnnouncerStatus s : set) {
                        if (s.getStatus() == status) {
                            result = s;
                            break;
                        }
                    }
                }
            }                
            return result;
        }
    }
    
    public TreeSet<AnnouncerStatus> getFirstAnnouncerStatus(Selection selection) {
        return getFirstAnnouncerStatus(selection.getRemoteId());
    }    
    
    /**
     * The earliest entry of each level, merged into a new set in natural order.
     */
    public TreeSet<AnnouncerStatus> getFirstAnnouncerStatus(String selectionRemoteId) {
        synchronized(announcerStatus) {
            TreeSet<AnnouncerStatus> status = new TreeSet<AnnouncerStatus>();
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            if (levels != null) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {
                    status.add(set.first());
                }
            }
            return status;
        }
    }        
    
    /**
     * Compares the current entry of every level of every selection and keeps the greatest in
     * natural order. Null when nothing is stored.
     */
    public AnnouncerStatus getLatestAnnouncerStatus() {
        synchronized(announcerStatus) {
            AnnouncerStatus latest = null;
            for (TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values()) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {                
                    if (latest == null || latest.compareTo(set.last()) < 0) {
                        latest = set.last();
                    }
                }
            }          
            return latest;
        }
    }    
    
    /**
     * Only levels whose current entry has this status take part; an older matching entry further
     * back in a level is not considered.
     */
    public AnnouncerStatus getLatestAnnouncerStatus(int status) {
        synchronized(announcerStatus) {
            AnnouncerStatus latest = null;
            for (TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values()) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {                
                    if (set.last().getStatus() == status && (latest == null || latest.compareTo(set.last()) < 0)) {
                        latest = set.last();
                    }
                }
            }          
            return latest;
        }
    }        
    
    public TreeSet<AnnouncerStatus> getLatestAnnouncerStatus(Selection selection) {
        return getLatestAnnouncerStatus(selection.getRemoteId());
    }    
    
    /**
     * The current entry of each level, as a new set. getAnnouncerQuantity and the status fold
     * build on this.
     */
    public TreeSet<AnnouncerStatus> getLatestAnnouncerStatus(String selectionRemoteId) {
        synchronized(announcerStatus) {
            TreeSet<AnnouncerStatus> status = new TreeSet<AnnouncerStatus>();
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            if (levels != null) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {
                    status.add(set.last());
                }
            }            
            return status;
        }
    }    
    
    public AnnouncerStatus getLatestAnnouncerStatus(Selection selection, int level) {
        return getLatestAnnouncerStatus(selection.getRemoteId(), level);
    }    
    
    public AnnouncerStatus getLatestAnnouncerStatus(String selectionRemoteId, int level) {
        synchronized(announcerStatus) {
            AnnouncerStatus status = null;
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            if (levels != null) {
                TreeSet<AnnouncerStatus> set = levels.get(level);
                status = set == null ? null : set.last();                
            }
            return status;
        }        
    }
    
    public AnnouncerStatus getLatestAnnouncerStatus(Selection selection, int level, int status) {
        return getLatestAnnouncerStatus(selection.getRemoteId(), level, status);
    }    
    
    /**
     * Walks the level newest-first, so the result can be older than the level's current entry. For
     * example, in ANNOUNCED, PREPARING, ANNOUNCED, BUMPED, asking for ANNOUNCED gives the second
     * ANNOUNCED.
     */
    public AnnouncerStatus getLatestAnnouncerStatus(String selectionRemoteId, int level, int status) {
        synchronized(announcerStatus) {
            AnnouncerStatus result = null;
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            if (levels != null) {
                TreeSet<AnnouncerStatus> set = levels.get(level);
                if (set != null) {
                    for (AnnouncerStatus s : set.descendingSet()) {
                        if (s.getStatus() == status) {
                            result = s;
                            break;
                        }
                    }
                }
            }                
            return result;
        }
    }

    public TreeSet<AnnouncerStatus> getAllAnnouncerStatus(Selection selection) {
        return getAllAnnouncerStatus(selection.getRemoteId());
    }    
    
    /**
     * A new set holding every entry of every level for one selection, in natural order.
     */
    public TreeSet<AnnouncerStatus> getAllAnnouncerStatus(String selectionRemoteId) {
        synchronized(announcerStatus) {
            TreeSet<AnnouncerStatus> status = new TreeSet<AnnouncerStatus>();
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionRemoteId);
            if (levels != null) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {
                    status.addAll(set);
                }
            }            
            return status;
        }
    }    
    
    /**
     * headSet excludes the given entry, so this returns the entry just before it in the same
     * level, or null if it is the first.
     */
    public AnnouncerStatus getPreviousAnnouncerStatus(AnnouncerStatus as) {
        synchronized(announcerStatus) {
            AnnouncerStatus result = null;
            TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(as.getSelectionRemoteId());
            if (levels != null) {
                TreeSet<AnnouncerStatus> set = levels.get(as.getLevel());
                if (set != null) {
                    SortedSet<AnnouncerStatus> headSet = set.headSet(as);
                    if (headSet != null && !headSet.isEmpty()) {
                        result = headSet.last();
                    }
                }
            }
            return result;
        }
    }    
    
    /**
     * Adds quantity minus voided of each level's current entry. For example, current entries of
     * quantity 3 with 1 voided and quantity 2 with 0 voided give 4. Locking is done inside
     * getLatestAnnouncerStatus.
     */
    public int getAnnouncerQuantity(String selectionRemoteId) {
        int announcerQuantity = 0;
        for (AnnouncerStatus as : getLatestAnnouncerStatus(selectionRemoteId)) {
            announcerQuantity += as.getQuantity() - as.getVoided();
        }
        return announcerQuantity;
    }        
    
    /**
     * A new set of every stored entry, in natural order, taken under the lock.
     */
    public Iterable<AnnouncerStatus> getAnnouncerStatus() {
        synchronized(announcerStatus) {
            TreeSet<AnnouncerStatus> result = new TreeSet<AnnouncerStatus>();
            for (TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values()) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {                
                    result.addAll(set);
                }
            }                      
            return result;
        }
    }
    
    /**
     * Applies the same tier rule as the String overload, but over the combined code of each active
     * main selection of a combo. A combo with no active selections leaves all three flags true and
     * so returns RECALLED. A selection that is not a combo goes straight to its own remote id.
     */
    public int getAnnouncerStatus(Selection selection) {
        // Each active main selection is folded through this same method, and the flags are then
        // reduced with the same tier rule as the String overload.
        int status = AnnouncerStatus.ANNOUNCED;
        if (selection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection)selection;
            boolean recalled = true;
            boolean bumped = true;
            boolean ready = true;            
            for (MainSelection main : comboSelection.getActiveSelections()) {
                int s = getAnnouncerStatus(main);
                // A RECALLED member keeps every flag. BUMPED clears only recalled, READY clears
                // recalled and bumped, and any other code clears all three. For example, members
                // BUMPED and READY end with only ready set, which gives READY.
                if (s != AnnouncerStatus.RECALLED) {
                    recalled = false;
                    if (s != AnnouncerStatus.BUMPED) {
                        bumped = false;
                        if (s != AnnouncerStatus.READY) {
                            ready = false;
                            if (s == AnnouncerStatus.PREPARING) {
                                status = AnnouncerStatus.PREPARING;
                            }                            
                        }                        
                    }
                }
            }            
            // The first flag still set wins. When none is set, status stays PREPARING if any
            // member was preparing, and ANNOUNCED if not.
            if (recalled) {
                status = AnnouncerStatus.RECALLED;
            } else if (bumped) {
                status = AnnouncerStatus.BUMPED;
            } else if (ready) {
                status = AnnouncerStatus.READY;
            }            
        } else {
            status = getAnnouncerStatus(selection.getRemoteId());
        }
        return status;
    }    
    
    /**
     * Folds the latest entry of every level into one code. The result is the lowest of RECALLED,
     * BUMPED and READY that every level has reached. Otherwise it is PREPARING if any level is
     * preparing, and ANNOUNCED if not. For example, latest {RECALLED, BUMPED} gives BUMPED,
     * {RECALLED, READY} gives READY, {READY, PREPARING} gives PREPARING, {READY, ANNOUNCED} gives
     * ANNOUNCED, and no entries at all gives ANNOUNCED.
     */
    private int getAnnouncerStatus(String selectionRemoteId) {
        int status = AnnouncerStatus.ANNOUNCED;
        TreeSet<AnnouncerStatus> set = getLatestAnnouncerStatus(selectionRemoteId);
        // The flags start true only when entries exist. In the combo overload they start true
        // unconditionally, which is why an empty combo gives RECALLED.
        boolean recalled = !set.isEmpty();
        boolean bumped = !set.isEmpty();
        boolean ready = !set.isEmpty();
        for (AnnouncerStatus as : set) {
            if (as.getStatus() != AnnouncerStatus.RECALLED) {
                recalled = false;
                if (as.getStatus() != AnnouncerStatus.BUMPED) {
                    bumped = false;
                    if (as.getStatus() != AnnouncerStatus.READY) {
                        ready = false;
                        if (as.getStatus() == AnnouncerStatus.PREPARING) {
                            status = AnnouncerStatus.PREPARING;
                        }                            
                    }                        
                }
            }
        }
        if (recalled) {
            status = AnnouncerStatus.RECALLED;
        } else if (bumped) {
            status = AnnouncerStatus.BUMPED;
        } else if (ready) {
            status = AnnouncerStatus.READY;
        }
        return status;
    }

    /**
     * Returns every entry created strictly after the given time in milliseconds, through a set
     * ordered by announcer, then by creation date. Entries without a date sort after dated ones of
     * the same announcer.
     */
    public SortedSet<AnnouncerStatus> getAnnouncerStatus(long fromDateCreated) {
        synchronized(announcerStatus) {
            TreeSet<AnnouncerStatus> result = new TreeSet<AnnouncerStatus>(new Comparator<AnnouncerStatus>(){
                public int compare(AnnouncerStatus a1, AnnouncerStatus a2) {
                    int result = 0;
                    // Equal entries compare 0, so only one of them is kept. A hashCode tiebreak
                    // keeps distinct entries that share announcer and time as separate elements.
                    if (!a1.equals(a2)) {
                        if (a1.getAnnouncer().equals(a2.getAnnouncer())) {
                            if (a1.getDateCreated() == null) {
                                result = 1;
                            } else if (a2.getDateCreated() == null) {
                                result = -1;
                            } else {
                                result = a1.getDateCreated().getTime() < a2.getDateCreated().getTime() ? -1 : 
                                            a1.getDateCreated().getTime() == a2.getDateCreated().getTime() ? 0 : 1; 
                            }
                        } else {
                            result = a1.getAnnouncer().compareTo(a2.getAnnouncer());
                        }
                        if (result == 0) {
                            result = a1.hashCode() < a2.hashCode() ? -1 : 
                                        a1.hashCode() == a2.hashCode() ? 0 : 1; 
                        }
                    }
                    return result;                        
                }                
            });
            for (TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values()) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {                
                    result.addAll(set);
                }
            }                        
            // The first element in this order whose date is later than the cutoff becomes the
            // start. For example, with one announcer and dates 100, 200 and 300 and a cutoff of
            // 150, the tail starts at 200 and also takes any undated entries sorted after it.
            AnnouncerStatus fromElement = null;
            for (AnnouncerStatus status : result) {
                if (status.getDateCreated() != null && status.getDateCreated().getTime() > fromDateCreated) {
                    fromElement = status;
                    break;
                }                
            }
            // An empty set is returned when no dated entry is later than the cutoff. Otherwise the
            // result is a tail view of the set built above, starting at that element.
            return result.isEmpty() ? result : fromElement == null ? new TreeSet<AnnouncerStatus>() : result.tailSet(fromElement);
        }
    }
    
    /**
     * Counts quantity minus voided for levels whose current status is neither BUMPED nor READY.
     */
    public int getPendingItemCount() {
        synchronized(announcerStatus) {
            int count = 0;
            for (TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values()) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {                
                    // Only each level's current entry counts. For example, a level currently
                    // PREPARING with quantity 2 and one currently READY with quantity 1 give 2.
                    if (set.last().getStatus() != AnnouncerStatus.BUMPED && set.last().getStatus() != AnnouncerStatus.READY) {
                        count += set.last().getQuantity() - set.last().getVoided();
                    }
                }
            }                                 
            return count;
        }
    }      
    
    /**
     * The same sum as the pending count but over every level whatever its status. For example, the
     * levels above would give 3.
     */
    public int getTotalItemCount() {
        synchronized(announcerStatus) {
            int count = 0;
            for (TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values()) {
                for (TreeSet<AnnouncerStatus> set : levels.values()) {                
                    count += set.last().getQuantity() - set.last().getVoided();
                }
            }                                 
            return count;
        }
    }      
    
    /**
     * Average time from the latest ANNOUNCED entry to the current BUMPED entry, per item, over
     * levels whose latest status is BUMPED. Levels without an ANNOUNCED entry are skipped. For
     * example, one level bumped 120000 after announce with quantity 2, and one bumped 60000 after
     * with quantity 1, gives 180000 / 3 = 60000 in getLocalCreated units. The division truncates,
     * and no qualifying items gives 0.
     */
    public long getAverageTimePerItem() {
        synchronized(announcerStatus) {
            long count = 0;
            long elapsed = 0;
            for (String selectionRemoteId : announcerStatus.keySet()) {
                for (Integer level : announcerStatus.get(selectionRemoteId).keySet()) {
                    TreeSet<AnnouncerStatus> set = announcerStatus.get(selectionRemoteId).get(level);
                    if (set.last().getStatus() == AnnouncerStatus.BUMPED) {
                        // This call takes the announcerStatus lock again while it is already held,
                        // which is allowed because Java monitors are reentrant.
                        AnnouncerStatus latestAnnounced = getLatestAnnouncerStatus(selectionRemoteId, level, AnnouncerStatus.ANNOUNCED);
                        if (latestAnnounced != null) {
                            elapsed += set.last().getLocalCreated() - latestAnnounced.getLocalCreated();
                            count += set.last().getQuantity() - set.last().getVoided();
                        }
                    }
                }
            }                                 
            // Guards the division. count can be 0 even with elapsed time, when every counted
            // quantity is fully voided.
            return count == 0 ? 0 : elapsed / count;
        }        
    }

    /**
     * super.written runs for any source. The change lists are cleared only when this object itself
     * was written, after which isNew answers false and the removed lists are empty.
     */
    public void written(EventObject event) {
        Object o = event.getSource();
        super.written(event);
        if (o.equals(this)) {
            addedRecipes.removeAllElements();
            removedRecipes.removeAllElements();
            addedAreas.removeAllElements();        
            removedAreas.removeAllElements();
            addedOrderAreas.removeAllElements();
            removedOrderAreas.removeAllElements();
            addedDependentAnnouncers.removeAllElements();
            removedDependentAnnouncers.removeAllElements();
        }
    }        
    
    /**
     * When this object is deleted, it unregisters from every member's serializer so members stop
     * notifying it, then empties all lists. super.deleted still runs for events from any source.
     */
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            for (Recipe recipe : recipes) {
                recipe.getSerializer().removeDeleteVetoListener(this);
            }        
            for (Area area : areas) {
                area.getSerializer().removeDeleteVetoListener(this);
            }     
            for (Area area : orderAreas) {
                area.getSerializer().removeDeleteVetoListener(this);
            }                 
            for (Announcer dependentAnnouncer : dependentAnnouncers) {
                dependentAnnouncer.getSerializer().removeDeleteVetoListener(this);
            }            
            recipes.removeAllElements();
            addedRecipes.removeAllElements();
            removedRecipes.removeAllElements();
            areas.removeAllElements();
            addedAreas.removeAllElements();        
            removedAreas.removeAllElements();
            orderAreas.removeAllElements();
            addedOrderAreas.removeAllElements();        
            removedOrderAreas.removeAllElements();  
            dependentAnnouncers.removeAllElements();
            addedDependentAnnouncers.removeAllElements();        
            removedDependentAnnouncers.removeAllElements();              
        }
        super.deleted(event);
    }

    /**
     * Throws nothing, so this object never vetoes a deletion it is notified of.
     */
    public void deleting(EventObject event) throws DeleteVetoException {

    }

    public int getOrderTypeCount() {
        synchronized(orderTypes) {
            return orderTypes.size();
        }
    }

    /**
     * An empty list means every order type is accepted. For example, with no types every order
     * passes, while with types {1, 2} an order of type 3 is rejected.
     */
    public boolean isOrderTypeSupported(int type) {
        synchronized(orderTypes) {
            return orderTypes.isEmpty() ? true : orderTypes.contains(type);
        }
    }
    
    /**
     * Boxing to Integer makes contains and removeElement match by value; on a Vector, remove(int)
     * would instead treat the number as an index.
     */
    public void addOrderType(int type) {
        synchronized(orderTypes) {
            Integer t = type;
            if (!orderTypes.contains(t)) {
                orderTypes.addElement(t);
                updated = true;
            }
        }
    }

    public void removeOrderType(int type) {
        synchronized(orderTypes) {
            Integer t = type;
            if (orderTypes.removeElement(t)) {
                updated = true;
            }
        }
    }
    
    public void removeAllOrderTypes() {
        synchronized(orderTypes) {
            if (orderTypes.size() > 0) {
                orderTypes.removeAllElements();
                updated = true;
            }
        }
    }

    public Iterable<Integer> getOrderTypes() {
        return orderTypes;
    }
    
    /**
     * Clears the list, then re-adds each type, so duplicates in the input collapse. addOrderType
     * takes the same monitor again, which Java allows. updated is set even when the list ends up
     * unchanged.
     */
    public void setOrderTypes(Iterable<Integer> types) {
        synchronized(orderTypes) {
            orderTypes.clear();
            for (Integer type : types) {
                addOrderType(type);
            }
            updated = true;            
        }
    } 
    
    // order types at or below -100 skip the area checks
    public boolean announce(Terminal terminal, CustomerOrder order, boolean areaSupport) {
        // Needs three things: the announcer is enabled, both area checks pass, and the order type
        // is supported. Each area check passes when area support is off, the area is null or the
        // list is empty; otherwise the area must be listed. For example, with area support on,
        // terminal area A and areas {B}, the result is false.
        return !isDisabled() && 
                (!areaSupport || 
                    order.getType() <= -100 || 
                            terminal.getArea() == null || 
                                    getAreaCount() == 0 || 
                                            contains(terminal.getArea())) &&
                                                
                (!areaSupport || 
                    order.getType() <= -100 || 
                            order.getArea() == null || 
                                    getOrderAreaCount() == 0 || 
                                            containsOrderArea(order.getArea())) &&
                                                
                isOrderTypeSupported(order.getType());
    }    
    
    /**
     * True once any active selection of the order has status entries here, at any level.
     */
    public boolean isAnnounced(Store store, CustomerOrder order) {
        synchronized(announcerStatus) {
            boolean isAnnounced = false;
            for (MainSelection s : order.getActiveSelections()) {
                if (announcerStatus.containsKey(s.getRemoteId())) {
                    isAnnounced = true;
                    break;
                }
            }        
            return isAnnounced;
        }
    }        
    
    /**
     * Courses of the active selections that have status entries here, each listed once, in the
     * order first seen.
     */
    public ArrayList<Integer> getAnnouncedCourses(Store store, CustomerOrder order) {
        ArrayList<Integer> announcedCourses = new ArrayList<Integer>();
        synchronized(announcerStatus) {
            for (MainSelection s : order.getActiveSelections()) {
                if (!announcedCourses.contains(s.getCourse())) {
                    if (announcerStatus.containsKey(s.getRemoteId())) {
                        announcedCourses.add(s.getCourse());
                    }
                }
            }        
        }
        return announcedCourses;
    }     
    
    public boolean isHoldAll(Store store, CustomerOrder order) {
        return isHoldAll(store, order, new Date());
    }
    
    /**
     * True for an order with no active selections. The loop stops at the first selection that is
     * not held.
     */
    public boolean isHoldAll(Store store, CustomerOrder order, Date date) {
        boolean isHoldAll = true;
        for (MainSelection s : order.getActiveSelections()) {
            isHoldAll = isHoldAll(store, s, date);
            if (!isHoldAll) {
                break;
            }
        }        
        return isHoldAll;
    }
    
    /**
     * A selection counts as not held when it belongs to this announcer, has no hold or a hold at
     * or before the date, and its status here is not BUMPED. Combo children and sides are checked
     * recursively in the same way.
     */
    public boolean isHoldAll(Store store, Selection selection, Date date) {
        boolean isHoldAll = true;
        if (belongsToAnnouncer(store, selection) && 
                (selection.getHold() == null || selection.getHold().getTime() <= date.getTime()) && 
                    selection.getAnnouncerStatus(store, this).intValue() != AnnouncerStatus.BUMPED) {  
            isHoldAll = false;
        }
        // Combo members are checked only while everything so far is held, and the loop stops at
        // the first member that is not.
        if (isHoldAll && selection instanceof ComboSelection) {
            for (MainSelection m : ((ComboSelection)selection).getActiveSelections()) {
                isHoldAll = isHoldAll(store, m, date);
                if (!isHoldAll) {
                    break;
                }
            }
        }
        // Sides are taken from getSides here, whereas belongsToAnnouncer looks only at
        // getActiveSides.
        if (isHoldAll && selection instanceof MainSelection) {
            for (MainSelection.Side s : ((MainSelection)selection).getSides()) {
                isHoldAll = isHoldAll(store, s.getSelection(), date);
                if (!isHoldAll) {
                    break;
                }
            }
        }
        return isHoldAll;
    }    
    
    /**
     * True when any active selection of the order belongs here, counting its sides and combo
     * members.
     */
    public boolean belongsToAnnouncer(Store store, CustomerOrder order) {
        boolean belongsToAnnouncer = false;
        for (MainSelection s : order.getActiveSelections()) {
            if (belongsToAnnouncer(store, s, true)) {
                belongsToAnnouncer = true;
                break;
            }
        }        
        return belongsToAnnouncer;
    }    
    
    public boolean belongsToAnnouncer(Store store, Selection selection) {
        return belongsToAnnouncer(store, selection, true);
    }
    
    public boolean belongsToAnnouncer(Store store, Selection selection, boolean deep) {
        boolean belongsToAnnouncer = false;
        // When the store's USE_WEIGH_ONLY param parses as true, a main selection that uses the
        // scale is considered only if it is weigh-only. Otherwise it is excluded along with its
        // sides, since the deep checks are inside this branch.
        if (!Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY")) || 
                !(selection instanceof MainSelection) || 
                    !((MainSelection)selection).usesScale(store) ||
                        ((MainSelection)selection).isWeighOnly(store)) {
            // Direct match: the order type is supported and the selection's recipe is one of this
            // announcer's recipes.
            if (isOrderTypeSupported(selection.getOrder().getType()) && 
                    selection.getRecipe() != null && contains(selection.getRecipe())) {
                belongsToAnnouncer = true;
            }           
            // Sides and combo members are checked through the deep overload, so the search goes
            // down every level until one matches.
            if (!belongsToAnnouncer && deep) {
                if (selection instanceof MainSelection) {
                    for (MainSelection.Side side : ((MainSelection)selection).getActiveSides()) {
                        if (belongsToAnnouncer(store, side.getSelection())) {
                            belongsToAnnouncer = true;
                            break;
                        }
                    }
                }
                if (!belongsToAnnouncer && selection instanceof ComboSelection) {
                    for (MainSelection main : ((ComboSelection)selection).getActiveSelections()) {
                        if (belongsToAnnouncer(store, main)) {
                            belongsToAnnouncer = true;
                            break;
                        }
                    }
                }
            }
        }
        return belongsToAnnouncer;
    }      
    
    /**
     * Reads the flag through Configuration, handing it both this announcer and the store.
     */
    public boolean needsAggregateItems(Store store) {
        return Configuration.getBooleanParam(this, store, "ANNOUNCER_AGGREGATE_ITEMS");
    }    
    
    public boolean needsSeparateItems(Store store) {
        return Configuration.getBooleanParam(this, store, "ANNOUNCER_SEPARATE_ITEMS");        
    }            
    
    /**
     * Disabled recipes are collected first so the list is not changed while it is being iterated.
     * remove takes the same recipes lock again and records each one as removed for the next write.
     */
    public void cleanupAnnouncer() {
        synchronized (recipes) {
            ArrayList<Recipe> disabledRecipes = new ArrayList<Recipe>();
            for (Recipe recipe : getRecipes()) {
                if (recipe.isDisabled()) {
                    disabledRecipes.add(recipe);
                }
            }
            for (Recipe recipe : disabledRecipes) {
                remove(recipe);
            }
        }        
    }
    
    public void setStatus(Store store, Selection selection, int status, boolean fireEvent, boolean fireChange) {
        synchronized(announcerStatus) {
            TreeSet<Integer> levels = getAnnouncerStatusLevels(selection);
            // A selection without entries gets one new entry built from the store's batch id and
            // the selection's absolute quantity. The two zeros sit where the other call passes
            // level and voided.
            if (levels.isEmpty()) { 
                add(new AnnouncerStatus(store.getBatchId(), this, selection.getRemoteId(), 
                                            status, 0, selection.getAbsoluteQuantity(), 0));
            } else {
                // For each existing level, a new entry is added that copies the current entry's
                // batch, announcer, id, level, quantity, voided and original local time, but only
                // when that entry accepts the new status as a valid next one.
                for (Integer level : levels) {
                    AnnouncerStatus as = announcerStatus.get(selection.getRemoteId()).get(level).last();
                    if (as.isValidNextStatus(status)) {
                        add(new AnnouncerStatus(as.getBatchId(), as.getAnnouncer(), as.getSelectionRemoteId(), 
                                            status, as.getLevel(), as.getQuantity(), as.getVoided(), new Date(as.getOrigLocalCreated())));                  
                    }
                }
            }
        }
    }
    
    /**
     * An absent param parses as false.
     */
    public boolean isIgnoreHold() {
        return Boolean.parseBoolean(getParam("IGNORE_HOLD"));
    }

    /**
     * False removes the key instead of storing "false", so isIgnoreHold reads absent as false.
     * Both branches set updated only on a real change.
     */
    public void setIgnoreHold(boolean ignoreHold) {
        if (ignoreHold) {
            addParam("IGNORE_HOLD", Boolean.valueOf(ignoreHold).toString());
        } else {
            removeParam("IGNORE_HOLD");
        }
    }    
    
    public boolean containsKey(String key) {
        return params.containsKey(key);
    }
  
    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }
   
    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }
   
    public boolean containsValue(String value) {
        return params.containsValue(value);
    }
    
    public boolean equalsParams(HashMap params) {
        return this.params.equals(params);
    }

    public int getParamCount() {
        return params.getParamCount();
    }
      
    public int getParamCount(String prefix) {
        return params.getParamCount(prefix);
    }
  
    public HashMap<String, String> getParams() {
        return params.getParams();
    }
 
    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }
    
    public int getTransientParamCount(String prefix) {
        return params.getTransientParamCount(prefix);
    }
  
    /**
     * Goes straight to the adapter, so unlike removeParam it does not set updated.
     */
    public boolean removeAllParams() {
        return params.removeAllParams();
    }
  
    public void setParamDateUpdated(Date date) {
        params.setParamDateUpdated(date);
    }
    
    /**
     * Goes straight to the adapter and does not set updated, unlike addParam.
     */
    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }
  
    public void setTransientParamDateUpdated(Date date) {
        params.setTransientParamDateUpdated(date);
    }
    
    /**
     * Transient params go straight to the adapter and never set updated.
     */
    public String addTransientParam(String key, String value) {
        return params.addTransientParam(key, value);
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }
 
    public Set<String> getTransientParamKeys(String prefix) {
        return params.getTransientParamKeys(prefix);
    }

    public String removeTransientParam(String key) {
        return params.removeTransientParam(key);
    }
    
    /**
     * True is stored as "true" and false removes the key, so getBooleanParam reads both absent and
     * false as false. Returns the previous value, or null.
     */
    public String addBooleanParam(String key, boolean value) {
        if (value) {
            return addParam(key, "true");
        } else {
            return removeParam(key);
        }
    }
    
    /**
     * Boolean.parseBoolean gives false for a missing key and for any text other than "true" in any
     * case.
     */
    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }    
}
