/*
 * Holds a points-based loyalty promotion with an optional schedule, item quantities and levels.
 * read and write turn it into and out of a map through a MappingFactory. Each setter raises the
 * updated flag only when a value really changes. Levels keep a reference to their parent promotion
 * and re-key themselves in its levels map when their points change.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LoyaltyPromotion extends SerializableAdapter implements DeleteVetoListener {

    /**
     * Maps trimmed item names to quantities, kept in name order.
     */
    protected final TreeMap<String, Integer> itemQuantities = new TreeMap<String, Integer>();
    /**
     * Maps each level's point threshold to its level. The ascending key order is what getNextLevel
     * depends on.
     */
    protected final TreeMap<Integer, LoyaltyPromotionLevel> levels = new TreeMap<Integer, LoyaltyPromotionLevel>();
    protected int points = 0;
    protected Date startDate = null;
    protected Date endDate = null;
    protected boolean repeatable = true;
    protected boolean trackingOnly = false;
    protected boolean autoEnroll = true;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setPoints(factory.getInteger(map, "points"));
        setStartDate(factory.getDate(map, "startDate"));
        setEndDate(factory.getDate(map, "endDate"));
        setRepeatable(factory.getBoolean(map, "repeatable"));
        setTrackingOnly(factory.getBoolean(map, "trackingOnly"));
        setAutoEnroll(factory.getBoolean(map, "autoEnroll"));

         // Values are stored as strings and parsed back with Integer.parseInt. A missing key
         // clears every quantity, which matches write leaving the key out when the map is empty.
         if(map.get("itemQuantities") != null) {
                Map<String, String> iqm = (Map<String, String>)map.get("itemQuantities");
                for(Map.Entry<String, String> me : iqm.entrySet()) {
                    add(me.getKey(), Integer.parseInt(me.getValue()));
                }
        }else {
            removeAllItemQuantities();
        }

        if(map.get("levels") != null) {
            for(Map m : (ArrayList<Map>)map.get("levels")) {
                LoyaltyPromotionLevel loyaltyPromotionLevel = new LoyaltyPromotionLevel();
                // The parent must be set before read, because the level's setPoints looks up and
                // changes this promotion's levels map.
                loyaltyPromotionLevel.setParent(this);
                loyaltyPromotionLevel.read(factory, m);
                // This also covers a level whose points stay at 0, since setPoints does not re-key
                // it when the value is unchanged.
                add(loyaltyPromotionLevel);
            }
        }else {
            removeAllItemLevels();
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "points", getPoints());
        factory.put(map, "startDate", getStartDate());
        factory.put(map, "endDate", getEndDate());
        factory.put(map, "repeatable", isRepeatable());
        factory.put(map, "trackingOnly", isTrackingOnly());
        factory.put(map, "autoEnroll", isAutoEnroll());


        // Empty collections are left out of the map. read treats the missing key as "clear all".
        if(!itemQuantities.isEmpty()) {
            HashMap<String, String> m = new HashMap<String, String>();
            map.put("itemQuantities", m);
            for(Map.Entry<String, Integer> me : itemQuantities.entrySet()) {
                m.put(me.getKey(), me.getValue().toString());
            }
        }

        if(!levels.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("levels", list);
            for (LoyaltyPromotionLevel level : levels.values()) {
                list.add(level.write(factory, forStorage));
            }
        }
        
        return map;
    }

    public void setPoints(int p) {
        if(points != p) {
            points = p;
            updated = true;
        }
    }

    public int getPoints() {
        return points;
    }

    public void setStartDate(Date d) {
        // Compares the dates in a null-safe way, so setting the same date, or null over null,
        // leaves updated unchanged.
        if((startDate == null && d != null) ||
           (startDate != null && d == null) ||
           (startDate != null && d != null &&  !startDate.equals(d))) {
            startDate = d;
            updated = true;
        }    
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date d) {
        if((endDate == null && d != null) ||
           (endDate != null && d == null) ||
           (endDate != null && d != null &&  !endDate.equals(d))) {
            endDate = d;
            updated = true;
        }    
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setRepeatable(boolean r) {
        if(repeatable != r) {
            repeatable = r;
            updated = true;
        }
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public void setTrackingOnly(boolean t) {
        if(trackingOnly != t) {
            trackingOnly = t;
            updated = true;
        }
    }

    public boolean isTrackingOnly() {
        return trackingOnly;
    }

    public void setAutoEnroll(boolean a) {
        if(autoEnroll != a) {
            autoEnroll = a;
            updated = true;
        }
    }

    public boolean isAutoEnroll() {
        return autoEnroll;
    }

    public boolean isRunning(Store store) {
        return isRunning(store, new Date());
    }

    public boolean isRunning(Store store, Date date) {
        boolean running = true;
        
        // If we have a start or end date, then lets ensure
        // we are inside of the schedule
        if(startDate != null || endDate != null) {
            // Start dates are inclusive
            if (startDate != null && date.getTime() < startDate.getTime() &&
                !DateUtils.isSameDay(store.getTimeZone(), date, startDate)) {
                running = false;
                
                // End dates are inclusive
            } else if(endDate != null && date.getTime() > endDate.getTime()  &&
                    !DateUtils.isSameDay(store.getTimeZone(), date, endDate)) {
                running = false;
                
            }
        }
        return running;
    }

    private TreeMap<String, Integer> getItemQuantities() {
        return itemQuantities;
    }

    private void setItemQuantities(TreeMap<String, Integer> filter) {
        if(filter != null && !itemQuantities.equals(filter)) {
            itemQuantities.clear();
            itemQuantities.putAll(filter);
            updated = true;
        }
    }

    public boolean contains(Item item) {
        return contains(item.getName());
    }

    public boolean contains(String itemName) {
        // A null name gives false. The name is trimmed so it matches the trimmed keys that add
        // stores.
        return itemName == null ? false : itemQuantities.containsKey(itemName.trim());
    }

    public void add(Item item, int quantity) {
        add(item.getName(), quantity);
    }

    public boolean remove(Item item) {
        return remove(item.getName());
    }

    public void add(String itemName, int quantity) {
        synchronized (itemQuantities) {
            // put replaces any existing quantity for the same trimmed name.
            itemQuantities.put(itemName.trim(), quantity);
            updated = true;
        }
    }

    public boolean remove(String itemName) {
        boolean r;
        synchronized(itemQuantities) {
            r = itemQuantities.remove(itemName.trim()) != null;
            if(r) {
                updated = true;
            }
        }
        return r;
    }

    private void removeAllItemQuantities() {
        synchronized (itemQuantities) {
            if (!itemQuantities.isEmpty()) {
                itemQuantities.clear();
                updated = true;
            }
        }
    }

    public Iterable<String> getItems() {
        return itemQuantities.keySet();
    }

    public int getItemCount() {
        return itemQuantities.size();
    }

    public Integer getItemQuantity(String itemName) {
        return itemQuantities.get(itemName);    
    }

    public void add(int levelPoints, String levelName, String levelDescription) {
        synchronized(levels) {
            // A level that already has the same point value is replaced.
            levels.put(levelPoints, new LoyaltyPromotionLevel(this, levelPoints, levelName, levelDescription));
            updated = true;
        }
    }

    public void add(LoyaltyPromotionLevel promoLevel) {
        synchronized(levels) {
            levels.put(promoLevel.getPoints(), promoLevel);
            updated = true;
        }
    }

    public boolean removeLevel(int levelPoints) {
        boolean r;
        synchronized(levels) {
            r = levels.remove(levelPoints) != null;
            if(r) {
                updated = true;
            }
        }
        return r;
    }

    private void removeAllItemLevels() {
        synchronized (levels) {
            if (!levels.isEmpty()) {
                levels.clear();
                updated = true;
            }
        }
    }

    public Iterable<LoyaltyPromotionLevel> getLevels() {
        return levels.values();
    }

    public int getLevelCount() {
        return levels.size();
    }

    public LoyaltyPromotionLevel getLevel(int levelPoints) {
        return levels.get(levelPoints);
    }

    /**
     * Levels are walked in ascending points, so this returns the lowest level strictly above the
     * given value. For example, with levels 100, 250 and 500, getNextLevel(250) gives 500 and
     * getNextLevel(500) gives null.
     */
    public LoyaltyPromotionLevel getNextLevel(int levelPoints) {
        LoyaltyPromotionLevel next = null;
        for(LoyaltyPromotionLevel l : levels.values()) {
            if(l.getPoints() > levelPoints) {
                next = l;
                break;
            }
        }
        return next;
    }

    
    /**
     * Also reports true when any level has its own updated flag set, because level edits mark only
     * the level.
     */
    public boolean isUpdated() {
        boolean u = super.isUpdated();
        if(!u) {
            for(LoyaltyPromotionLevel l : levels.values()) {
                if(l.isUpdated()) {
                    u = true;
                    break;
                }
            }
        }
        return u;
    }

    public void deleting(EventObject e) throws DeleteVetoException {
    }

    public void deleted(EventObject e) {
        // Acts only on its own deletion. A Date in the event marks the promotion disabled at that
        // time. Otherwise the dates are reset and the id becomes -1, and in both cases updated is
        // cleared.
        if(e.getSource() == this) {
            if(e.getData() != null && e.getData() instanceof Date) {
                disabled = (Date)e.getData();
                dateUpdated = (Date)e.getData();
            }else {
                dateCreated = dateUpdated = new Date();
                id = -1;
            }
            updated = false;
        }
    }
    /**
     * One reward tier of a promotion, keyed in the parent's levels map by its point threshold.
     */
    public static class LoyaltyPromotionLevel extends SerializableAdapter implements Cloneable {
        protected int points = 0;

        public LoyaltyPromotionLevel() {

        }

        public LoyaltyPromotionLevel(LoyaltyPromotion p, int points, String name, String description) {
            this.points = points;
            this.name = name;
            this.description = description;
            parent = p;
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setPoints(factory.getInteger(map, "points"));
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "points", getPoints());
            return map;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int p) {
            if(points != p) {
                // The old key is removed only if it maps to this level, so a different level
                // sharing that threshold stays. Re-inserting under the new points replaces any
                // level already there.
                if(((LoyaltyPromotion)parent).levels.get(points) == this) {
                    ((LoyaltyPromotion)parent).levels.remove(points);
                }
                points = p;
                updated = true;
                ((LoyaltyPromotion)parent).levels.put(points, this);
            }
        }

        public boolean equals(Object obj) {
            boolean r = false;
            // Two levels are equal when their names match and their parents are equal. Points are
            // not compared.
            if (obj != null && obj.getClass().isInstance(this) && ((LoyaltyPromotionLevel) obj).getName().equals(name) && ((LoyaltyPromotionLevel) obj).getParent().equals(parent)) {
                r = true;
            }
            return r;
        }

        /** Orders levels by their names, ignoring case.
         * @param o Object
         * @return Comparative integer value representing how this compares.
         */
        public int compareTo(Object o) {
            int result = 0;
            // Equal levels compare as 0. When names differ only in case, the hash codes break the
            // tie.
            if (!equals(o)) {
                result = getName().toUpperCase().compareTo(((SerializableAdapter) o).
                        getName().toUpperCase());

                if (result == 0) { // If they have the same name use the hashcode
                    result = (this.hashCode() < o.
                            hashCode()) ? -1 : ( (this.hashCode() == o.
                                                  hashCode()) ? 0 : 1);

                }
            }
            return result;
        }


    }
}
