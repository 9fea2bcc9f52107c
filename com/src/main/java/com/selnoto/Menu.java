/*
 * Models a menu: ordered sections, schedules, side items and additional ingredients, plus a charge
 * record per preparation, a set of areas and display settings such as two colors, two icons and an
 * online-ordering date. read merges a MappingFactory map into the existing object, and write
 * produces the matching map. Sections travel as nested maps, preparation charges as a map keyed by
 * id, and the other collections as lists of id strings. The add and remove methods register or
 * unregister this menu as a delete-veto listener on each child's serializer, so deleting() can
 * refuse to delete a child the menu still holds. Area additions and removals are tracked until
 * written() reports that this menu was written.
 */
package com.selnoto;

import com.selnoto.Preparation.PreparationCharge;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.ordyximpl.XmlAccessType;
import com.selnoto.ordyximpl.XmlAccessorType;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

@XmlAccessorType(XmlAccessType.NONE)
public class Menu extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Top-level sections in display order; read and moveTo keep this order in step with the
     * serialized list. Unlike the other collections, which are written as id strings, sections are
     * written inline as full maps.
     */
    protected Vector<Section> sections = new Vector<Section>(4);
    protected Vector<Schedule> schedules = new Vector<Schedule>();
    protected Vector<SideItem> sideItems = new Vector<SideItem>();
    protected Vector<AdditionalIngredient> additionalIngredients = new Vector<AdditionalIngredient>();    
    /**
     * Maps each preparation offered on this menu to its charge record, which holds the price,
     * price credit and tax amounts. Because preparations are the keys, a preparation appears at
     * most once; write emits each entry keyed by the preparation id as a string.
     */
    protected Hashtable<Preparation, PreparationCharge> preparationCharges = new Hashtable<Preparation, PreparationCharge>();
    protected Vector<Area> areas = new Vector<Area>();
    /**
     * A non-null date means the menu is enabled for online ordering. isEnabledForOnlineOrdering
     * only tests for null, so the date value is never compared with the current time in this
     * class.
     */
    protected Date enabledForOnlineOrdering = null;
    /**
     * Kept as an Integer so that "not set" (null) stays distinct from zero; its setter uses a
     * null-safe change check.
     */
    protected Integer combineSides = null;
    protected boolean groupSideButtons = true;
    /**
     * -1 means "no color" for both colors: the has methods test for it and the remove methods
     * restore it.
     */
    protected int backgroundColor = -1;
    protected int fontColor = -1;
    protected String iconPath = null;
    protected String iconMimeType = null;   
    /**
     * -1 means unknown; read also maps a missing value to -1, so an absent key and a fresh object
     * agree.
     */
    protected long iconLastModifiedOnServer = -1;
    protected String oloIconPath = null;
    protected String oloIconMimeType = null;   
    protected long oloIconLastModifiedOnServer = -1;

    /**
     * Areas added and removed since this menu was last written. add, remove and removeAllAreas
     * maintain both lists, and written() empties them when the event source is this menu.
     */
    protected Vector addedAreas = new Vector();
    protected Vector removedAreas = new Vector();
    
    /**
     * Merges the map into this existing object instead of rebuilding it. Scalar fields go through
     * the setters, so updated is set only where a setter marks it. Each collection is reconciled
     * against the map: listed children are looked up and added or repositioned, and children the
     * map no longer lists are removed. A missing key counts as an empty collection, which matches
     * write, since write omits empty collections.
     */
    @Override
    public void read(MappingFactory mf, Map m) throws Exception {
        super.read(mf, m);
       
        int index = 0;
        
        setEnabledForOnlineOrdering(mf.getDate(m, "enabledForOnlineOrdering"));
        
        setCombineSides(mf.getInteger(m, "combineSides"));
        
        setGroupSideButtons(mf.getBoolean(m, "groupSideButtons"));
        
        setBackgroundColor(mf.getInteger(m, "backgroundColor"));
        
        setFontColor(mf.getInteger(m, "fontColor"));
        
        setIconPath((String)m.get("iconPath"));
        
        setIconMimeType((String)m.get("iconMimeType"));
        
        // A missing value becomes -1, the same default the field starts with.
        setIconLastModifiedOnServer(mf.getLong(m, "iconLastModifiedOnServer") == null ? -1 : mf.getLong(m, "iconLastModifiedOnServer"));
        
        setOloIconPath((String)m.get("oloIconPath"));
        
        setOloIconMimeType((String)m.get("oloIconMimeType"));
        
        setOloIconLastModifiedOnServer(mf.getLong(m, "oloIconLastModifiedOnServer") == null ? -1 : mf.getLong(m, "oloIconLastModifiedOnServer"));
        
        ArrayList<Long> sectionIds = new ArrayList<Long>();
        // A missing sections key is treated as an empty list, so the removal pass below detaches
        // every existing section.
        List<Map> sectionList = m.get("sections") == null ? new ArrayList<Map>() : (List)m.get("sections");
        ArrayList<Section> removableSections = new ArrayList<Section>();
        
        index = 0;
        for(Map sectionMap : sectionList) {
            // Looks for an existing section by the map's id. A new section is created from the map
            // only when none is found; otherwise the existing object reads the map in place and
            // keeps its identity.
            Section section = mf.get(Section.class, (String)sectionMap.get("id"), mf.getString(m, "@url"));
            // Copies the menu map's @url into the section map before the section is created or
            // read, so the nested read receives the same value.
            mf.put(sectionMap, "@url", mf.getString(m, "@url"));
            if (section == null) {
                section = mf.create(Section.class, sectionMap);
                add(section);
            } else {
                section.read(mf, sectionMap);
            }
            
            // For a section created just above, this repeats the earlier add and has no effect,
            // because add skips sections already present. For an existing section, it attaches the
            // section if it was not yet in this menu.
            add(section);
            // Moves the section to its position in the map's list. Example: the current list is
            // [B, A] and the map lists A then B. A moves to 0, giving [A, B], and B is then
            // already at 1, so nothing more changes.
            moveTo(section, index++);

            sectionIds.add(section.getId());
        }
        
        // Look for removed sections 
        for (Section section : this.sections) {
            if (!sectionIds.contains(section.getId())) {
                removableSections.add(section);
            }
        }

        for (Section section : removableSections) {
            remove(section);
        }

        // Schedules, side items, additional ingredients and areas arrive as lists of id strings,
        // so each existing child is matched through Long.toString of its id. For example, id 12
        // must appear as "12".
        List<String> scheduleList = m.get("schedules") == null ? new ArrayList<String>() : (List)m.get("schedules");
        ArrayList<Schedule> removableSchedules = new ArrayList<Schedule>();
        
        // Look for removed schedules 
        for (Schedule schedule : this.schedules) {
            if (!scheduleList.contains(Long.toString(schedule.getId()))) {
                removableSchedules.add(schedule);
            }
        }

        for (Schedule schedule : removableSchedules) {
            // Schedules dropped from the map are also deleted through mf.delete, unlike sections,
            // side items and additional ingredients. remove runs first, so the schedule is no
            // longer in this menu and the menu is no longer its veto listener when the delete
            // happens. deleting() would otherwise veto any schedule still in the list.
            remove(schedule);
            mf.delete(schedule);
        }

        index = 0;
        // Adds each listed schedule and moves it to its list position. add ignores null and
        // duplicates, so a schedule already present only has its position adjusted.
        for(String scheduleId : scheduleList) {
            Schedule schedule = mf.get(Schedule.class, scheduleId, mf.getString(m, "@url"));
            add(schedule);
            moveTo(schedule, index++);
        }
        
        List<String> sideItemList = m.get("sideItems") == null ? new ArrayList<String>() : (List)m.get("sideItems");
        ArrayList<SideItem> removablesideItems = new ArrayList<SideItem>();
        
        // Look for removed sideItems 
        for (SideItem sideItem : this.sideItems) {
            if (!sideItemList.contains(Long.toString(sideItem.getId()))) {
                removablesideItems.add(sideItem);
            }
        }

        for (SideItem sideItem : removablesideItems) {
            // Side items dropped from the map are only detached from this menu, not deleted.
            remove(sideItem);
        }
        
        index = 0;
        for(String sideItemId : sideItemList) {
            SideItem sideItem = mf.get(SideItem.class, sideItemId, mf.getString(m, "@url"));
            add(sideItem);
            moveTo(sideItem, index++);
        }
        
        List<String> additionalIngredientList = m.get("additionalIngredients") == null ? new ArrayList<String>() : (List)m.get("additionalIngredients");
        ArrayList<AdditionalIngredient> removableAdditionalIngredients = new ArrayList<AdditionalIngredient>();

        // Look for removed addtionalIngredients
        for (AdditionalIngredient additionalIngredient : this.additionalIngredients) {
            if (!additionalIngredientList.contains(Long.toString(additionalIngredient.getId()))) {
                removableAdditionalIngredients.add(additionalIngredient);
            }
        }
        
        for(AdditionalIngredient additionalIngredient : removableAdditionalIngredients) {
            remove(additionalIngredient);
        }
        
        index = 0;
        for(String additionalIngredientId : additionalIngredientList) {
            AdditionalIngredient additionalIngredient = mf.get(AdditionalIngredient.class, additionalIngredientId, mf.getString(m, "@url"));
            add(additionalIngredient);
            moveTo(additionalIngredient, index++);
        }
        
        ArrayList<Long> preparationIds = new ArrayList<Long>();
        // Preparation charges arrive as a map from the preparation id string to a charge map, the
        // same shape write produces.
        Map<String, Map> preparartionChargeList = m.get("preparationCharges") == null ? new HashMap<String, Map>() : (Map)m.get("preparationCharges");
        ArrayList<Preparation> removablePreparations = new ArrayList<Preparation>();

        for(Map.Entry<String, Map> entry : preparartionChargeList.entrySet()) {
            // The key is parsed with Long.parseLong. A non-numeric key throws
            // NumberFormatException after the earlier collections have already been reconciled.
            Preparation preparation = mf.get(Preparation.class, Long.parseLong(entry.getKey()), mf.getString(m, "@url"));
            PreparationCharge preparationCharge = getPreparationCharge(preparation);
            mf.put(entry.getValue(), "@url", mf.getString(m, "@url"));
            // When no charge exists yet, add creates one with the price and price credit and
            // registers the veto listener, and the new charge then reads the rest of the map. An
            // existing charge reads the map in place.
            if (preparationCharge == null) {
                add(preparation, mf.getLong(entry.getValue(), "price"), mf.getLong(entry.getValue(), "priceCredit"));
                getPreparationCharge(preparation).read(mf, entry.getValue());
            } else {
                preparationCharge.read(mf, entry.getValue());
            }
            preparationIds.add(preparation.getId());
        }
        
        // Remove removed preparations
        for (Preparation preparation : this.preparationCharges.keySet()) {
            if (!preparationIds.contains(preparation.getId())) {
                removablePreparations.add(preparation);
            }
        }
        
        for (Preparation preparation : removablePreparations) {
            // As with schedules, remove runs before mf.delete, so the preparation has left
            // preparationCharges and the listener is gone before deletion.
            remove(preparation);
            mf.delete(preparation);
        }

        List<String> areaList = m.get("areas") == null ? new ArrayList<String>() : (List)m.get("areas");
        ArrayList<Area> removableAreas = new ArrayList<Area>();
        
        // Remove removed areas
        for (Area area : this.areas) {
            if (!areaList.contains(Long.toString(area.getId()))) {
                removableAreas.add(area);
            }
        }
        
        for(Area area : removableAreas) {
            remove(area);
            mf.delete(area);
        }

        // Areas are only added, never repositioned. New areas are appended in map order, and areas
        // already present keep their place. Each genuinely new area is also recorded in addedAreas
        // unless it was waiting in removedAreas.
        for(String areaId : areaList) {
            add(mf.get(Area.class, areaId, mf.getString(m, "@url")));
        }
        
    }

    /**
     * Builds the map that read consumes. Scalar fields are always written, and each collection
     * only when non-empty. forStorage is passed down to the nested section and charge writes.
     */
    public Map write(MappingFactory mf, boolean forStorage) {
        Map m = super.write(mf, forStorage);

        mf.put(m, "enabledForOnlineOrdering", getEnabledForOnlineOrdering());
        
        mf.put(m, "combineSides", getCombineSides());

        mf.put(m, "groupSideButtons", isGroupSideButtons());
        
        mf.put(m, "backgroundColor", getBackgroundColor());
        
        mf.put(m, "fontColor", getFontColor());
        
        mf.put(m, "iconPath", getIconPath());
        
        mf.put(m, "iconMimeType", getIconMimeType());
        
        mf.put(m, "iconLastModifiedOnServer", getIconLastModifiedOnServer());
         
        mf.put(m, "oloIconPath", getOloIconPath());
        
        mf.put(m, "oloIconMimeType", getOloIconMimeType());
        
        mf.put(m, "oloIconLastModifiedOnServer", getOloIconLastModifiedOnServer());
         
        // An empty collection leaves its key out entirely. read treats the missing key as an empty
        // list, so a round trip still clears the collection.
        if (!sections.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            m.put("sections", list);
            
            for (Section s : sections) {
                list.add(s.write(mf, forStorage));
            }
        }

        if (!schedules.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            m.put("schedules", list);
            
            for (Schedule schedule : schedules) {
                list.add(Long.toString(schedule.getId()));
            }
        }
        
        if (!sideItems.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            m.put("sideItems", list);
            
            for (SideItem sideItem : sideItems) {
                list.add(Long.toString(sideItem.getId()));
            }
        }
        
        if (!additionalIngredients.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            m.put("additionalIngredients", list);
            
            for (AdditionalIngredient additionalIngredient : additionalIngredients) {
                list.add(Long.toString(additionalIngredient.getId()));
            }
        }
        
        if (!preparationCharges.isEmpty()) {
            Map<String, Map> m1 = new HashMap<String, Map>();
            m.put("preparationCharges", m1);
            
            for(Map.Entry<Preparation, PreparationCharge> preparationCharge : this.preparationCharges.entrySet()) {
                // Keyed by Long.toString of the preparation id; for example, id 42 gives the key
                // "42", which read turns back into a long with Long.parseLong.
                m1.put(Long.toString(preparationCharge.getKey().getId()), preparationCharge.getValue().write(mf, forStorage));
            }
        }
        
        if (!areas.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            m.put("areas", list);
            
            for (Area area : areas) {
                list.add(Long.toString(area.getId()));
            }
        }
        
        return m;
    }

    /**
     * Marks the menu updated only on a real change. Null and non-null always differ, and two dates
     * are compared with equals, so setting the same date twice leaves updated untouched.
     */
    public void setEnabledForOnlineOrdering(Date enabledForOnlineOrdering) {
        if ((this.enabledForOnlineOrdering == null && enabledForOnlineOrdering != null) ||
            (this.enabledForOnlineOrdering != null && enabledForOnlineOrdering == null) ||
            (this.enabledForOnlineOrdering != null && enabledForOnlineOrdering != null && !this.enabledForOnlineOrdering.equals(enabledForOnlineOrdering))) {
            this.enabledForOnlineOrdering = enabledForOnlineOrdering;   
            updated = true;
        }
    }

    @JsonIgnore
    public Date getEnabledForOnlineOrdering() {
        return this.enabledForOnlineOrdering;
    }

    @JsonIgnore
    public boolean isEnabledForOnlineOrdering() {
        return this.enabledForOnlineOrdering != null;
    }
    
    @JsonIgnore
    public void setCombineSides(Integer combineSides) {
        if ((this.combineSides == null && combineSides != null) ||
            (this.combineSides != null && combineSides == null) ||
            (this.combineSides != null && combineSides != null && !this.combineSides.equals(combineSides))) {
            this.combineSides = combineSides;   
            updated = true;
        }
    }

    @JsonIgnore
    public Integer getCombineSides() {
        return this.combineSides;
    }


    @JsonIgnore
    public void setGroupSideButtons(boolean groupSideButtons) {
        // Marks updated only when the flag actually flips.
        if (this.groupSideButtons != groupSideButtons) {
            this.groupSideButtons = groupSideButtons;
            updated = true;
        }
    }

    @JsonIgnore
    public boolean isGroupSideButtons() {
        return this.groupSideButtons;
    }
    
    /**
     * True when any additional ingredient, side item or section item uses the recipe; it relies on
     * getItem(Recipe) and so uses the same search order.
     */
    public boolean isUsed(Recipe recipe) {
        return getItem(recipe) != null;
    }

    @JsonProperty
    public Iterable<Section> getSections() {
        return sections;
    }

    @JsonIgnore
    public Enumeration getSchedules() {
        return schedules.elements();
    }

    /**
     * Returns the first match in a fixed order: additional ingredients, then side items, then each
     * top-level section in list order through Section.getItem. If the same id appears in two
     * groups, the earlier group wins. Null means no match anywhere.
     */
    public Item getItem(long itemId) {
        Item item = null;
        Enumeration e = getAdditionalIngredients();
        while(e.hasMoreElements()) {
            Item i = (Item)e.nextElement();
            if (i.getId() == itemId) {
                item = i;
                break;
            }
        }
        
        if (item == null) {
            e = getSideItems();
            while(e.hasMoreElements()) {
                Item i = (Item)e.nextElement();
                if (i.getId() == itemId) {
                    item = i;
                    break;
                }
            }
        }        

        if (item == null) {
            e = sections.elements();
            while(e.hasMoreElements()) {
                Section s = (Section)e.nextElement();
                item = s.getItem(itemId);
                if (item != null) {
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Same search order as getItem(long), matching items whose recipe equals the argument. Items
     * without a recipe are skipped in the first two groups, so they can never match there.
     */
    public Item getItem(Recipe recipe) {
        Item item = null;
        Enumeration e = getAdditionalIngredients();
        while(e.hasMoreElements()) {
            Item i = (Item)e.nextElement();
            if (i.getRecipe() != null && i.getRecipe().equals(recipe)) {
                item = i;
                break;
            }
        }
        
        if (item == null) {
            e = getSideItems();
            while(e.hasMoreElements()) {
                Item i = (Item)e.nextElement();
                if (i.getRecipe() != null && i.getRecipe().equals(recipe)) {
                    item = i;
                    break;
                }
            }
        }

        if (item == null) {
            for(Section section : getSections()) {
                Item i = section.getItem(recipe);
                if (i != null) {
                    item = i;
                    break;
                }
            }
        }
        
        return item;
    }

    /**
     * Looks only at the side items, not at sections or additional ingredients; null when no side
     * item uses the recipe.
     */
    public SideItem getSideItem(Recipe recipe) {
        SideItem item = null;
        Enumeration e = getSideItems();
        while(e.hasMoreElements()) {
            Item i = (Item)e.nextElement();
            if (i.getRecipe() != null && i.getRecipe().equals(recipe)) {
                item = (SideItem)i;
                break;
            }
        }
        return item;
    }

    /**
     * Looks only in the sections and casts the first item a section returns for the recipe to
     * MainItem. Any other item type found there would throw ClassCastException.
     */
    public MainItem getMainItem(Recipe recipe) {
        MainItem item = null;
        for(Section section : getSections()) {
            Item i = section.getItem(recipe);
            if (i != null) {
                item = (MainItem)i;
                break;
            }
        }
        return item;
    }    
    
    /**
     * Case-insensitive name match in the same order as the other getItem overloads; for example,
     * "fries" finds an item named "Fries". A null argument never matches in the first two groups,
     * because equalsIgnoreCase(null) is false.
     */
    public Item getItem(String name) {
        Item item = null;
        Enumeration e = getAdditionalIngredients();
        while(e.hasMoreElements()) {
            Item i = (Item)e.nextElement();
            if (i.getName().equalsIgnoreCase(name)) {
                item = i;
                break;
            }
        }
       
        if (item == null) {
            e = getSideItems();
            while(e.hasMoreElements()) {
                Item i = (Item)e.nextElement();
                if (i.getName().equalsIgnoreCase(name)) {
                    item = i;
                    break;
                }
            }
        }
        
        if (item == null) {
            for(Section section : getSections()) {
                Item i = section.getItem(name);
                if (i != null) {
                    item = i;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Linear search by id over the additional ingredients only; null when absent.
     */
    public AdditionalIngredient getAdditionalIngredient(long additionalIngredientId) {
        AdditionalIngredient additionalIngredient = null;
        Enumeration e = additionalIngredients.elements();
        while(e.hasMoreElements()) {
            AdditionalIngredient i = (AdditionalIngredient)e.nextElement();
            if (additionalIngredientId == i.getId()) {
                additionalIngredient = i;
                break;
            }
        }
        return additionalIngredient;
    }

    /**
     * Linear search by id over the side items only; null when absent.
     */
    public SideItem getSideItem(long sideItemId) {
        SideItem sideItem = null;
        Enumeration e = sideItems.elements();
        while(e.hasMoreElements()) {
            SideItem i = (SideItem)e.nextElement();
            if (sideItemId == i.getId()) {
                sideItem = i;
                break;
            }
        }
        return sideItem;
    }
    
    /**
     * Asks each top-level section in turn to resolve the id and returns the first non-null result.
     * The answer is whatever that section's getSection returns for the id, not just a direct match
     * in this list.
     */
    public Section getSection(long sectionId) {
        Section section = null;
        Enumeration sectionElements = sections.elements();
        while(sectionElements.hasMoreElements()) {
            Section s = (Section)sectionElements.nextElement();
            section = s.getSection(sectionId);
            if (section != null) {
                break;
            }
        }
        return section;
    }

    /**
     * Finds the first top-level section whose contains accepts the item, then asks that section
     * which section holds it. Returns null when no top-level section contains the item.
     */
    public Section getSection(Item item) {
        Section section = null;
        Enumeration sectionElements = sections.elements();
        while(sectionElements.hasMoreElements()) {
            Section s = (Section)sectionElements.nextElement();
            if (s.contains(item)) {
                section = s.getSection(item);
                break;
            }
        }
        return section;
    }

    public Schedule getSchedule(long scheduleId) {
        Schedule schedule = null;
        Enumeration scheduleElements = schedules.elements();
        while(scheduleElements.hasMoreElements()) {
            Schedule s = (Schedule)scheduleElements.nextElement();
            if (s.getId() == scheduleId) {
                schedule = s;
                break;
            }
        }
        return schedule;
    }

    @JsonIgnore
    public boolean isEmpty() {
        return sections.isEmpty();
    }

    /**
     * A menu with no schedules is valid at any date. Otherwise it is valid when at least one
     * schedule accepts the date. Example: with a lunch and a dinner schedule and a date only the
     * dinner schedule accepts, the result is true after checking both.
     */
    public boolean isValid(Date date) {
        boolean valid = false;

        if (!schedules.isEmpty()) {
            for(Enumeration e = getSchedules();e.hasMoreElements();) {
                Schedule s = (Schedule)e.nextElement();
                if (s.isValid(date)) {
                    valid = true;
                    break;
                }
            }
        } else {
            valid = true;
        }
        return valid;
    }

    @JsonIgnore
    public boolean isValid() {
        return isValid(new Date());
    }
    
    /**
     * Membership is decided through the sections only; side items and additional ingredients do
     * not count here.
     */
    protected boolean contains(Item item) {
        return getSection(item) != null;
    }
    
    public int indexOf(Section section) {
        return sections.indexOf(section);
    }

    /**
     * Searches forward starting at the given index, following Vector.indexOf semantics.
     */
    public int indexOf(Section section, int index) {
        return sections.indexOf(section, index);
    }
    
    /**
     * Does nothing for a negative index or a section not in the list. The section is removed
     * before reinsertion, so the index counts positions in the shortened list, and an index past
     * its end appends. Example: with [A, B, C], moveTo(A, 2) removes A to get [B, C] and inserts
     * at 2, giving [B, C, A]; moveTo(A, 9) also yields [B, C, A].
     */
    synchronized public void moveTo(Section section, int index) {
        if (index >= 0) {
            int i = indexOf(section);
            if (i != -1 && i != index) {
                if (sections.remove(section)) {
                    if (index > sections.size()) {
                        sections.addElement(section);
                    } else {
                        sections.insertElementAt(section, index);
                    }
                    updated = true;
                }
            }
        }
    }

    public int indexOf(Schedule schedule) {
        return schedules.indexOf(schedule);
    }

    public int indexOf(Schedule schedule, int index) {
        return schedules.indexOf(schedule, index);
    }
    
    /**
     * Same remove-then-insert rule as moveTo for sections, applied to the schedules list.
     */
    synchronized public void moveTo(Schedule schedule, int index) {
        if (index >= 0) {
            int i = indexOf(schedule);
            if (i != -1 && i != index) {
                if (schedules.remove(schedule)) {
                    if (index > schedules.size()) {
                        schedules.addElement(schedule);
                    } else {
                        schedules.insertElementAt(schedule, index);
                    }
                    updated = true;
                }
            }
        }
    }

    public int indexOf(SideItem item) {
        return sideItems.indexOf(item);
    }

    public int indexOf(SideItem item, int index) {
        return sideItems.indexOf(item, index);
    }
    
    /**
     * Same remove-then-insert rule as moveTo for sections, applied to the side items.
     */
    synchronized public void moveTo(SideItem item, int index) {
        if (index >= 0) {
            int i = indexOf(item);
            if (i != -1 && i != index) {
                if (sideItems.remove(item)) {
                    if (index > sideItems.size()) {
                        sideItems.addElement(item);
                    } else {
                        sideItems.insertElementAt(item, index);
                    }
                    updated = true;
                }
            }
        }
    }

    public int indexOf(AdditionalIngredient item) {
        return additionalIngredients.indexOf(item);
    }

    public int indexOf(AdditionalIngredient item, int index) {
        return additionalIngredients.indexOf(item, index);
    }
    
    /**
     * Same remove-then-insert rule as moveTo for sections, applied to the additional ingredients.
     */
    synchronized public void moveTo(AdditionalIngredient item, int index) {
        if (index >= 0) {
            int i = indexOf(item);
            if (i != -1 && i != index) {
                if (additionalIngredients.remove(item)) {
                    if (index > additionalIngredients.size()) {
                        additionalIngredients.addElement(item);
                    } else {
                        additionalIngredients.insertElementAt(item, index);
                    }
                    updated = true;
                }
            }
        }
    }

    /**
     * Ignores null and items already present, so a repeated call has no effect. A real add
     * registers this menu as a delete-veto listener on the item's serializer and marks the menu
     * updated. Unlike sections and schedules, no parent is set.
     */
    synchronized public void add(SideItem sideItem) {
        if (sideItem != null && !sideItems.contains(sideItem)) {
            sideItems.addElement(sideItem);
            sideItem.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Only an item actually found in the list is unregistered and marks the menu updated; any
     * other argument changes nothing.
     */
    synchronized public void remove(SideItem sideItem) {
        if (sideItems.remove(sideItem)) {
            sideItem.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Besides registering the veto listener, makes this menu the section's parent; remove sets the
     * parent back to null.
     */
    synchronized public void add(Section section) {
        if (section != null && !sections.contains(section)) {
            sections.addElement(section);
            section.setParent(this);
            section.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    synchronized public void remove(Section section) {
        if (sections.remove(section)) {
            section.setParent(null);
            section.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    @JsonIgnore
    synchronized public int getSectionCount() {
        return sections.size();
    }


    /**
     * Same pattern as add for sections: parent set to this menu, veto listener registered,
     * duplicates and null ignored.
     */
    synchronized public void add(Schedule schedule) {
        if (schedule != null && !schedules.contains(schedule)) {
            schedules.addElement(schedule);
            schedule.setParent(this);
            schedule.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    synchronized public void remove(Schedule schedule) {
        if (schedules.remove(schedule)) {
            schedule.setParent(null);
            schedule.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Same pattern as add for side items: no parent, listener registered, duplicates and null
     * ignored.
     */
    synchronized public void add(AdditionalIngredient additionalIngredient) {
        if (additionalIngredient != null && !additionalIngredients.contains(additionalIngredient)) {
            additionalIngredients.addElement(additionalIngredient);
            additionalIngredient.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    synchronized public void remove(AdditionalIngredient additionalIngredient) {
        if (additionalIngredients.remove(additionalIngredient)) {
            additionalIngredient.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    @JsonIgnore
    public Enumeration getAdditionalIngredients() {
        return additionalIngredients.elements();
    }

    @JsonIgnore
    public int getAdditionalIngredientCount() {
        return additionalIngredients.size();
    }

    @JsonIgnore
    public Enumeration getSideItems() {
        return sideItems.elements();
    }

    @JsonIgnore
    public int getSideItemCount() {
        return sideItems.size();
    }
    
    @JsonIgnore
    public int getScheduleCount() {
        return schedules.size();
    }
   
    synchronized public void add(Preparation preparation, long charge) {
        add(preparation, charge, null);
    }
    
    /**
     * Creates the charge entry when missing; otherwise it overwrites the price and credit on the
     * existing charge and leaves the rest of that charge as it is. For any non-null preparation,
     * every call registers the veto listener and marks the menu updated, even when the entry
     * already existed.
     */
    synchronized public void add(Preparation preparation, long charge, Long chargeCredit) {
        if (preparation != null) {
            PreparationCharge pc = this.preparationCharges.get(preparation);
            if (pc == null) {
                pc = new PreparationCharge(this);
                this.preparationCharges.put(preparation, pc);
            }
            pc.setPrice(charge);
            pc.setPriceCredit(chargeCredit);                
            preparation.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Removing before put means the given preparation instance becomes the key, even when an equal
     * but different instance was stored before. put alone would keep the old key object and only
     * swap the value.
     */
    synchronized public void add(Preparation preparation, PreparationCharge preparationCharge) {
        this.preparationCharges.remove(preparation);
        this.preparationCharges.put(preparation, preparationCharge);
        preparation.getSerializer().addDeleteVetoListener(this);
        updated = true;
    }
    
    /**
     * Unregisters and marks updated only when an entry was actually removed.
     */
    synchronized public void remove(Preparation preparation) {
        if (this.preparationCharges.remove(preparation) != null) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Null when the preparation has no charge entry.
     */
    public Long getCharge(Preparation preparation) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        return pc == null ? null : pc.getPrice();
    }
    
    public Long getChargeCredit(Preparation preparation) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        return pc == null ? null : pc.getPriceCredit();
    }
    
    public PreparationCharge getPreparationCharge(Preparation preparation) {
        return this.preparationCharges.get(preparation);
    }
    
    public boolean contains(Preparation preparation) {
        return this.preparationCharges.containsKey(preparation);
    }
    
    @JsonIgnore
    public int getPreparationCount() {
        return this.preparationCharges.size();
    }
    
    @JsonIgnore
    public Enumeration getPreparations() {
        return this.preparationCharges.keys();
    }
    
    /**
     * When the preparation has no charge yet, creates an empty one so the tax amount has a record
     * to live in; the amount itself is stored by PreparationCharge.addTaxAmount.
     */
    synchronized public void addTaxAmount(Preparation preparation, Tax tax, long amount) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc == null) {
            pc = new PreparationCharge(this);
            this.preparationCharges.put(preparation, pc);
        }
        pc.addTaxAmount(tax, amount);
    }
    
    synchronized public void removeTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeTaxAmount(tax);
        }
    }
            
    synchronized public void removeAllTaxAmounts(Preparation preparation) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeAllTaxAmounts();
        }
    }
    
    /**
     * Null when there is no charge entry, otherwise whatever the charge reports for the tax.
     */
    public Long getTaxAmount(Preparation preparation, Tax tax) {
        Long taxAmount = null;
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            taxAmount = pc.getTaxAmount(tax);
        }
        return taxAmount;
    }
    
    public boolean containsTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        return pc == null ? false : pc.containsTaxAmount(tax);
    }
    
    public int getTaxAmountCount(Preparation preparation) {
        int count = 0;
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            count = pc.getTaxAmountCount();
        }
        return count;
    }
    
    /**
     * Never returns null: a missing charge, or a charge that reports no set, yields a new empty
     * TreeSet.
     */
    public Set<Tax> getTaxAmounts(Preparation preparation) {
        Set set = null; 
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            set = pc.getTaxAmounts();
        }
        return set == null ? new TreeSet<Tax>() :set;
    }
    
    /**
     * A null credit means "no credit" and removes the tax's credit instead of storing null;
     * otherwise it creates the charge when missing, like addTaxAmount.
     */
    synchronized public void addTaxAmountCredit(Preparation preparation, Tax tax, Long amountCredit) {
        if (amountCredit == null) {
            removeTaxAmountCredit(preparation, tax);
        } else {
            PreparationCharge pc = this.preparationCharges.get(preparation);
            if (pc == null) {
                pc = new PreparationCharge(this);
                this.preparationCharges.put(preparation, pc);
            }
            pc.addTaxAmountCredit(tax, amountCredit);
        }
    }

    synchronized public void removeTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeTaxAmountCredit(tax);
        }
    }
           
    synchronized public void removeAllTaxAmountsCredit(Preparation preparation) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeAllTaxAmountsCredit();
        }
    }
    
    public Long getTaxAmountCredit(Preparation preparation, Tax tax) {
        Long taxAmountCredit = null;
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            taxAmountCredit = pc.getTaxAmountCredit(tax);
        }
        return taxAmountCredit;
    }
    
    public boolean containsTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge pc = this.preparationCharges.get(preparation);
        return pc == null ? false : pc.containsTaxAmountCredit(tax);
    }
    
    public int getTaxAmountCreditCount(Preparation preparation) {
        int count = 0;
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            count = pc.getTaxAmountCreditCount();
        }
        return count;
    }
    
    /**
     * Never returns null, by the same rule as getTaxAmounts.
     */
    public Set<Tax> getTaxAmountsCredit(Preparation preparation) {
        Set set = null;
        PreparationCharge pc = this.preparationCharges.get(preparation);
        if (pc != null) {
            set = pc.getTaxAmountsCredit();
        }
        return set == null ? new TreeSet<Tax>() : set;
    }
    
    @JsonIgnore
    public Enumeration getRemovedAreas() {
        return removedAreas.elements();
    }

    /**
     * True for an area added since this menu was last written.
     */
    public boolean isNew(Area area) {
        return addedAreas.contains(area);
    }
    
    /**
     * If the area was removed and then re-added before a write, it is only dropped from
     * removedAreas and is not recorded as new, so the two changes cancel. Example: remove(a) puts
     * a in removedAreas, and add(a) then takes it out, so addedAreas never holds a.
     */
    synchronized public void add(Area area) {
        if (area != null && !this.areas.contains(area)) {
            this.areas.addElement(area);
            
            if (!removedAreas.remove(area)) {
                addedAreas.addElement(area);
            }
            area.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Records the area as removed and drops it from addedAreas. An area that is added and then
     * removed before a write therefore ends up listed as removed.
     */
    synchronized public void remove(Area area) {
        if (this.areas.remove(area)) {
            area.getSerializer().removeDeleteVetoListener(this);
            removedAreas.addElement(area);
            addedAreas.remove(area);
            updated = true;
        }
    }
    
    /**
     * Applies remove's bookkeeping to every area and then clears the list. It marks the menu
     * updated even when there were no areas.
     */
    synchronized public void removeAllAreas() {
        Enumeration e = this.areas.elements();
        while(e.hasMoreElements()) {
            Area area = (Area)e.nextElement();
            area.getSerializer().removeDeleteVetoListener(this);
            removedAreas.addElement(area);
            addedAreas.remove(area);
        }
        this.areas.removeAllElements();
        updated = true;
    }
    
    public boolean contains(Area area) {
        return this.areas.contains(area);
    }
    
    @JsonIgnore
    public Enumeration getAreas() {
        return this.areas.elements();
    }
    
    @JsonIgnore
    public int getAreaCount() {
        return this.areas.size();
    }
    
    /**
     * False while the color holds the -1 "no color" value.
     */
    @JsonIgnore
    public boolean hasBackgroundColor() {
        return backgroundColor != -1;
    }

    @JsonProperty
    public int getBackgroundColor() {
        return backgroundColor;
    }
   
    @JsonProperty
    public void setBackgroundColor(int backgroundColor) {
        // Marks updated only on an actual change.
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            updated = true;
        }
    }

    @JsonIgnore
    public void removeBackgroundColor() {
        setBackgroundColor(-1);
    }

    @JsonIgnore
    public boolean hasFontColor() {
        return fontColor != -1;
    }

    @JsonProperty
    public int getFontColor() {
        return fontColor;
    }
   
    /**
     * Marks updated only on an actual change, like the background color setter.
     */
    @JsonProperty
    public void setFontColor(int fontColor) {
        if (this.fontColor != fontColor) {
            this.fontColor = fontColor;
            updated = true;
        }
    }

    @JsonIgnore
    public void removeFontColor() {
        setFontColor(-1);
    }

    @JsonProperty
    public String getIconPath() {
        return iconPath;
    }
    
    /**
     * Unlike the color setters, this and the other icon setters mark the menu updated on every
     * call without comparing with the current value.
     */
    @JsonProperty
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
        updated = true;
    }
    
    @JsonIgnore
    public String getIconMimeType() {
        return iconMimeType;
    }
    
    @JsonIgnore
    public void setIconMimeType(String iconMimeType) {
        this.iconMimeType = iconMimeType;
        updated = true;
    }
    
    /**
     * Builds a new file name from the menu id, the current time in milliseconds and the extension
     * after the last dot of the given name. For example, menu id 7 and "logo.png" give
     * "7_<millis>.png". A null or empty name, or one without a dot, yields an empty string. Names
     * made in different milliseconds differ.
     */
    public static String getIconFilename(Menu menu, String origFilename) {
        String filename = "";
        if (origFilename != null && origFilename.length() > 0) {
            int index = origFilename.lastIndexOf(".");
            if (index != -1) {
                filename = menu.getId() + "_" + System.currentTimeMillis() + "." + origFilename.substring(index+1);
            }
        }
        return filename;
    }
    
    /**
     * Returns the part of iconPath after the last slash, or the whole path when it has no slash.
     * For example, "images/7_123.png" gives "7_123.png". A null or empty path gives an empty
     * string.
     */
    @JsonIgnore
    public String getIconFilename() {
        String filename = "";
        if (this.iconPath != null && this.iconPath.length() > 0) {
            int index = iconPath.lastIndexOf("/");
            if (index == -1) {
                filename = this.iconPath;
            } else {
                filename = iconPath.substring(index+1);
            }
        }
        return filename;
    }
    
    @JsonIgnore
    public long getIconLastModifiedOnServer() {
        return iconLastModifiedOnServer;
    }
    
    @JsonIgnore
    public void setIconLastModifiedOnServer(long iconLastModifiedOnServer) {
        this.iconLastModifiedOnServer = iconLastModifiedOnServer;
        updated = true;
    }

    @JsonProperty
    public String getOloIconPath() {
        return oloIconPath;
    }
    
    @JsonProperty
    public void setOloIconPath(String oloIconPath) {
        this.oloIconPath = oloIconPath;
        updated = true;
    }
    
    @JsonIgnore
    public String getOloIconMimeType() {
        return oloIconMimeType;
    }
    
    @JsonIgnore
    public void setOloIconMimeType(String oloIconMimeType) {
        this.oloIconMimeType = oloIconMimeType;
        updated = true;
    }
    
    /**
     * Same rule as getIconFilename(Menu, String), with "_olo_" between the id and the timestamp;
     * menu id 7 and "a.jpg" give "7_olo_<millis>.jpg".
     */
    public static String getOloIconFilename(Menu menu, String origFilename) {
        String filename = "";
        if (origFilename != null && origFilename.length() > 0) {
            int index = origFilename.lastIndexOf(".");
            if (index != -1) {
                filename = menu.getId() + "_olo_" + System.currentTimeMillis() + "." + origFilename.substring(index+1);
            }
        }
        return filename;
    }
    
    /**
     * Same last-segment rule as getIconFilename(), applied to oloIconPath.
     */
    @JsonIgnore
    public String getOloIconFilename() {
        String filename = "";
        if (this.oloIconPath != null && this.oloIconPath.length() > 0) {
            int index = oloIconPath.lastIndexOf("/");
            if (index == -1) {
                filename = this.oloIconPath;
            } else {
                filename = oloIconPath.substring(index+1);
            }
        }
        return filename;
    }
    
    @JsonIgnore
    public long getOloIconLastModifiedOnServer() {
        return oloIconLastModifiedOnServer;
    }
    
    @JsonIgnore
    public void setOloIconLastModifiedOnServer(long oloIconLastModifiedOnServer) {
        this.oloIconLastModifiedOnServer = oloIconLastModifiedOnServer;
        updated = true;
    }

    /**
     * After the superclass handles the event, clears the area change lists only when this menu
     * itself was written, so isNew and getRemovedAreas describe changes made since the last write.
     */
    public void written(EventObject event) {
        Object o = event.getSource();
        super.written(event);
        if (o.equals(this)) {
            addedAreas.removeAllElements();
            removedAreas.removeAllElements();
        }
    }
    /**
     * Throws DeleteVetoException to veto deleting an object that is still in one of this menu's
     * collections, with a localized message. Objects detached first, as read does before
     * mf.delete, pass without an exception. Each check first tests the type and then membership,
     * so an object of an unrelated type never causes a veto.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        if (obj instanceof Section) {
            if (sections.contains(obj)) {
                // The child's name fills the first placeholder of the message and the menu's name
                // the second.
                String[] parms = {((Section)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MENU_SECTION_X_IS_PART_OF_MENU_Y", parms));
            }
        }
        if (obj instanceof Schedule) {
            if (schedules.contains(obj)) {
                String[] parms = {((Schedule)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MENU_SCHEDULE_X_IS_PART_OF_MENU_Y", parms));
            }
        }
        if (obj instanceof SideItem) {
            if (sideItems.contains(obj)) {
                String[] parms = {((SideItem)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MENU_SIDEITEM_X_IS_PART_OF_MENU_Y", parms));
            }
        }
        if (obj instanceof AdditionalIngredient) {
            if (additionalIngredients.contains(obj)) {
                String[] parms = {((AdditionalIngredient)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MENU_ADDLINGRED_X_IS_PART_OF_MENU_Y", parms));
            }
        }
        if (obj instanceof Preparation) {
            if (this.preparationCharges.containsKey((Preparation)obj)) {
                String[] parms = {((Preparation)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MENU_PREPARATION_X_IS_PART_OF_MENU_Y", parms));
            }
        }
        if (obj instanceof Area) {
            if (areas.contains(obj)) {
                String[] parms = {((Area)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MENU_AREA_X_IS_PART_OF_MENU_Y", parms));
            }
        }
    }

    /**
     * Acts only when the deleted object is this menu. It unregisters from every child's serializer
     * before clearing all collections and the area change lists, so no former child keeps a
     * listener that points to the deleted menu. For any other source, only super.deleted runs.
     */
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            Enumeration e = sections.elements();
            while(e.hasMoreElements()) {
                ((Section)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            e = schedules.elements();
            while(e.hasMoreElements()) {
                ((Schedule)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            e = sideItems.elements();
            while(e.hasMoreElements()) {
                ((SideItem)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            e = additionalIngredients.elements();
            while(e.hasMoreElements()) {
                ((AdditionalIngredient)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            e = preparationCharges.keys();
            while(e.hasMoreElements()) {
                ((Preparation)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            e = areas.elements();
            while(e.hasMoreElements()) {
                ((Area)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            sections.removeAllElements();
            schedules.removeAllElements();
            sideItems.removeAllElements();
            additionalIngredients.removeAllElements();
            preparationCharges.clear();
            areas.removeAllElements();
            addedAreas.removeAllElements();
            removedAreas.removeAllElements();
        }
        super.deleted(event);
    }

}
