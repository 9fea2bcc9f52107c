/*
 * Models a combo item: an item built from an ordered list of main items, which may repeat, plus
 * combo groups that each carry an item count, with optional display-name overrides and icon,
 * alternate icon and video metadata. read and write turn it to and from a Map through a
 * MappingFactory. Main items can arrive as bare ids, so they are held as pending until
 * completeItems resolves them against a Store. Every main item and combo group it holds gets this
 * item registered as a delete-veto listener on its serializer. The removal and clearing paths, and
 * deleted, unregister it again, so deleting behaves as a guard that refuses to delete anything
 * still referenced.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ComboItem extends MainItem {
    
    protected String announcerName = null;
    protected String oloName = null;
    /**
     * Resolved main items in display order; the same instance may appear several times, and
     * getAvailable counts those repeats.
     */
    protected Vector<MainItem> mainItems = new Vector<MainItem>();
    protected Vector<ComboItemComboGroup> comboGroups = new Vector<ComboItemComboGroup>();
    /**
     * Set when an id was added without its MainItem; completeItems clears it once every id
     * resolves.
     */
    protected boolean needsCompleting = false;
    /**
     * One id per add call, including ids whose MainItem is not yet known; write falls back to this
     * list when no items are resolved.
     */
    protected Vector<Long> mainItemIds = new Vector<Long>();
    /**
     * Cleared after each write event in written; exposed only through getRemovedComboGroups.
     */
    protected Vector removedComboGroups = new Vector();
    protected String iconPath = null;
    protected String iconMimeType = null;
    /**
     * -1 is the default until read or a setter supplies a server timestamp; the other two
     * LastModifiedOnServer fields use the same default.
     */
    protected long iconLastModifiedOnServer = -1;

    protected String oloIconPath = null;
    protected String oloIconMimeType = null;
    protected long oloIconLastModifiedOnServer = -1;
    protected String videoPath = null;
    protected String videoMimeType = null;
    protected long videoLastModifiedOnServer = -1;
    
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setAnnouncerName((String)map.get("announcerName"));
        setOloName((String)map.get("oloName"));
        setIconPath((String)map.get("iconPath"));
        setIconMimeType((String)map.get("iconMimeType"));
        setIconLastModifiedOnServer(factory.getLong(map, "iconLastModifiedOnServer"));
        setOloIconPath((String)map.get("oloIconPath"));
        setOloIconMimeType((String)map.get("oloIconMimeType"));
        setOloIconLastModifiedOnServer(factory.getLong(map, "oloIconLastModifiedOnServer"));
        setVideoPath((String)map.get("videoPath"));
        setVideoMimeType((String)map.get("videoMimeType"));
        setVideoLastModifiedOnServer(factory.getLong(map, "videoLastModifiedOnServer"));
        
        // Main items are rebuilt from scratch. Each one is added by id only, so it stays pending
        // until completeItems runs.
        removeAllMainItems();
        if(map.get("mainItems") != null) {
            Iterator i = ((List)map.get("mainItems")).iterator();
            while(i.hasNext()) {
                // Ids are stored as strings, matching write; a non-numeric entry makes
                // Long.parseLong throw and aborts the read.
                add(Long.parseLong((String)i.next()));
            }
        }
        if(map.get("comboGroups") != null) {
            List<Long> comboGroupIds = new ArrayList<Long>();
            List<ComboGroup> removableComboGroups = new ArrayList<ComboGroup>();

            ArrayList<Map> comboGroups = (ArrayList<Map>)map.get("comboGroups");
            for (Map m : comboGroups) {
                ComboItemComboGroup group = new ComboItemComboGroup();
                // The parent's @url is copied into each group's map so that
                // ComboItemComboGroup.read can resolve its ComboGroup from the same source.
                factory.put(m, "@url", factory.getString(map, "@url"));
                group.read(factory, m);
                // add drops any existing entry for the same ComboGroup before appending, so
                // re-reading a group replaces it instead of duplicating it.
                add(group);
                comboGroupIds.add(group.getComboGroup().getId());
            }

            // Let's remove those that are no longer part of the comboItem
            Enumeration groupsEnum = getComboItemComboGroups();
            while(groupsEnum.hasMoreElements()) {
                ComboItemComboGroup group = (ComboItemComboGroup) groupsEnum.nextElement();
                if(!comboGroupIds.contains(group.getComboGroup().getId())) {
                    removableComboGroups.add(group.getComboGroup());
                }
            }

            for(ComboGroup comboGroup : removableComboGroups) {
                remove(comboGroup);
            }
        } else {
            // write omits the comboGroups key when there are none, so a missing key means the item
            // now has no groups.
            removeAllComboGroups();
        }
    }    
    
    public Map write(com.selnoto.db.MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "announcerName", getAnnouncerName());
        factory.put(map, "oloName", getOloName());
        factory.put(map, "iconPath", getIconPath());
        factory.put(map, "iconMimeType", getIconMimeType());
        factory.put(map, "iconLastModifiedOnServer", getIconLastModifiedOnServer());
        factory.put(map, "oloIconPath", getOloIconPath());
        factory.put(map, "oloIconMimeType", getOloIconMimeType());
        factory.put(map, "oloIconLastModifiedOnServer", getOloIconLastModifiedOnServer());
        factory.put(map, "videoPath", getVideoPath());
        factory.put(map, "videoMimeType", getVideoMimeType());
        factory.put(map, "videoLastModifiedOnServer", getVideoLastModifiedOnServer());

        // Resolved items take priority. Only when none are resolved are the raw ids written, so
        // pending references still survive a round trip.
        if (!mainItems.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("mainItems", list);
            for (MainItem mainItem : mainItems) {
                list.add(Long.toString(mainItem.getId()));
            }
        } else if (!mainItemIds.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("mainItems", list);
            for (Long id : mainItemIds) {
                list.add(Long.toString(id));
            }
        }
        // Each entry writes its own map holding the group id and item count; read rebuilds the
        // entries from that list.
        if (!comboGroups.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("comboGroups", list);
            for (ComboItemComboGroup comboItemComboGroup : comboGroups) {
                list.add(comboItemComboGroup.write(factory, forStorage));
            }
        }
        return map;
    }
    
    /**
     * Returns the explicit announcer name, or falls back to the inherited name when no override is
     * stored.
     */
    public String getAnnouncerName() {
        String name = null;
        if(announcerName != null) {
            name = announcerName;
        } else {
            name = super.name;
        }
        return name;
    }

    /**
     * Returns only the override, null when the inherited name is in effect.
     */
    public String getAnnouncerNameValue() {
        return announcerName;
    }
    
    /**
     * Null, empty, or a value equal to the current name is stored as null, so the getter falls
     * back. For example, with name "Menu", setting "Menu" stores null and getAnnouncerName still
     * yields "Menu".
     */
    public void setAnnouncerName(String announcerName) {
        if(announcerName != null && announcerName.length() > 0 &&
                (name == null || !name.equals(announcerName))) {
            this.announcerName = announcerName;
        } else {
            this.announcerName = null;
        }        
    }
    
    
    /**
     * Same fallback as getAnnouncerName, applied to the oloName override.
     */
    public String getOloName() {
        String name = null;
        if(oloName != null) {
            name = oloName;
        } else {
            name = super.name;
        }
        return name;
    }

    public String getOloNameValue() {
        return oloName;
    }

    /**
     * Same rule as setAnnouncerName: null, empty or equal to name clears the override.
     */
    public void setOloName(String oloName) {
        if(oloName != null && oloName.length() > 0  &&
                (name == null || !name.equals(oloName))) {
            this.oloName = oloName;
        } else {
            this.oloName = null;
        }        
    }
    
    public Enumeration getRemovedComboGroups() {
        return removedComboGroups.elements();
    }
    
    /**
     * Does nothing and returns true unless needsCompleting is set. Otherwise it drops every
     * resolved item and looks all ids up again. Example: ids [5, 7] with only 5 in the store gives
     * mainItems [item 5], mainItemIds back to [5, 7], a false result and needsCompleting still
     * true.
     */
    public boolean completeItems(Store store) {
        boolean completed = true;
        if(needsCompleting) {
            if(mainItems.size() > 0) {
                Enumeration m = mainItems.elements();
                while(m.hasMoreElements()) {
                    MainItem mainItem = (MainItem)m.nextElement();
                    // Each resolved item is unregistered here because the add calls below register
                    // the listener again.
                    mainItem.getSerializer().removeDeleteVetoListener(this);
                    updated = true;
                }
                mainItems.removeAllElements();
            }
            if(mainItemIds.size() > 0) {
                // A copy is iterated because add appends to mainItemIds while the loop runs.
                Vector ids = new Vector(mainItemIds);
                mainItemIds.removeAllElements();
                Enumeration m = ids.elements();
                while(m.hasMoreElements()) {
                    long id = ((Long)m.nextElement()).longValue();
                    MainItem mainItem = (MainItem)store.getItem(id);
                    if(mainItem == null) {
                        completed = false;
                    }
                    // A null lookup goes through add as a pending id; the final assignment to
                    // needsCompleting overrides the flag that add sets.
                    add(mainItem, id);
                }
                if(!completed) {
                    // After a partial resolve, the saved copy replaces the list that the add calls
                    // rebuilt.
                    mainItemIds = ids;
                }
            }
        }
        needsCompleting = !completed;
        return completed;
    }
    
    /**
     * Uses the item's own id; a null item throws here. Use add(long) for ids that are not yet
     * resolved.
     */
    public synchronized void add(MainItem mainItem) {
        add(mainItem, mainItem.getId());
    }

    public synchronized void add(long mainItemId) {
        add((MainItem) null, mainItemId);
    }

    /**
     * The id is always recorded, but the item and its veto registration only when it is non-null.
     * A null item marks the combo as needing completion.
     */
    public synchronized void add(MainItem mainItem, long mainItemId) {
        if(mainItem == null) {
            needsCompleting = true;
        } else {
            mainItem.getSerializer().addDeleteVetoListener(this);
            mainItems.addElement(mainItem);
        }
        mainItemIds.addElement(new Long(mainItemId));
        updated = true;
    }

    /**
     * Removes only when the element at index is this exact instance. Otherwise it puts the element
     * back, leaving both lists unchanged. The listener stays registered while another copy of the
     * item remains in the list.
     */
    public synchronized void remove(MainItem mainItem, int index) {
        if(mainItem != null && mainItems.size() > index) {
            MainItem i = mainItems.remove(index);
            if(i == mainItem) {
                if(!mainItems.contains(mainItem)) {
                    mainItem.getSerializer().removeDeleteVetoListener(this);
                }
                // The same index is removed from mainItemIds to keep it aligned with mainItems.
                mainItemIds.removeElementAt(index);
                updated = true;
            } else {
                mainItems.insertElementAt(i, index);
            }
        }
    }

    public boolean contains(MainItem mainItem) {
        return mainItems.contains(mainItem);
    }

    public Enumeration getMainItems() {
        return mainItems.elements();
    }

    public int getMainItemCount() {
        return mainItems.size();
    }

    /**
     * Unregisters from every resolved item before clearing both lists, so no stale veto listeners
     * remain.
     */
    public synchronized void removeAllMainItems() {
        Enumeration e = mainItems.elements();
        while(e.hasMoreElements()) {
            MainItem mainItem = (MainItem)e.nextElement();
            mainItem.getSerializer().removeDeleteVetoListener(this);
        }
        mainItems.removeAllElements();
        mainItemIds.removeAllElements();
        updated = true;
    }
    
    public int indexOf(MainItem mainItem) {
        return mainItems.indexOf(mainItem);
    }
    
    public int indexOf(MainItem mainItem, int index) {
        return mainItems.indexOf(mainItem, index);
    }

    /**
     * Moves only if the item sits exactly at oldIndex. A newIndex past the end after the removal
     * appends instead. Example: with 3 items, moving index 0 to 5 leaves 2 items, and 5 > 2, so
     * the item goes last.
     */
    public synchronized void moveTo(MainItem mainItem, int oldIndex, int newIndex) {
        if(newIndex >= 0) {
            int i = indexOf(mainItem, oldIndex);
            if(i != -1 && i == oldIndex && i != newIndex) {
                mainItems.remove(oldIndex);
                if(newIndex > mainItems.size()) {
                    mainItems.addElement(mainItem);
                } else {
                    mainItems.insertElementAt(mainItem, newIndex);
                }
                updated = true;
            }
        }
    }

    /**
     * An existing entry for the group only has its count updated. A new group is registered for
     * delete vetoes and appended. Either way the item is marked updated.
     */
    public synchronized void add(ComboGroup comboGroup, int itemCount) {
        ComboItemComboGroup g = null;
        if(comboGroup != null) {
            g = getComboItemComboGroup(comboGroup);
        }
        if(g == null) {
            comboGroup.getSerializer().addDeleteVetoListener(this);
            comboGroups.addElement(new ComboItemComboGroup(comboGroup, itemCount));
        } else {
            g.setItemCount(itemCount);
        }
        updated = true;
    }

    /**
     * Any current entry for the same group is removed first, unregistering its listener, then this
     * entry is registered and appended.
     */
    public synchronized void add(ComboItemComboGroup group) {
        remove(group.getComboGroup());
        group.getComboGroup().getSerializer().addDeleteVetoListener(this);
        comboGroups.addElement(group);
        updated = true;
    }

    /**
     * The lookup matches by ComboGroup.equals. The Vector removal then matches by identity through
     * ComboItemComboGroup.equals, so exactly the found entry goes.
     */
    public synchronized void remove(ComboGroup comboGroup) {
        ComboItemComboGroup c = getComboItemComboGroup(comboGroup);
        if ( c != null && comboGroups.remove(c) ) {
            comboGroup.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void removeAllComboGroups() {
        Enumeration e = comboGroups.elements();
        while(e.hasMoreElements()) {
            ComboItemComboGroup comboItemComboGroup = (ComboItemComboGroup)e.nextElement();
            comboItemComboGroup.getComboGroup().getSerializer().removeDeleteVetoListener(this);
        }
        comboGroups.removeAllElements();
        updated = true;
    }

    /**
     * Returns the first entry whose group equals the argument, or null when none does.
     */
    public ComboItemComboGroup getComboItemComboGroup(ComboGroup comboGroup) {
        ComboItemComboGroup comboItemComboGroup = null;
        Enumeration e = comboGroups.elements();
        while(e.hasMoreElements()) {
            ComboItemComboGroup c = (ComboItemComboGroup)e.nextElement();
            if(c.comboGroup.equals(comboGroup)) {
                comboItemComboGroup = c;
                break;
            }
        }
        return comboItemComboGroup;
    }

    public Enumeration getComboItemComboGroups() {
        return comboGroups.elements();
    }

    public int getComboGroupCount() {
        return comboGroups.size();
    }

    /**
     * Returns 0 for a group that is not part of this combo.
     */
    public int getItemCount(ComboGroup comboGroup) {
        ComboItemComboGroup group = getComboItemComboGroup(comboGroup);
        return group == null ? 0 : group.getItemCount();
    }

    public boolean contains(ComboGroup comboGroup) {
        return (getComboItemComboGroup(comboGroup) != null);
    }

    public int indexOf(ComboItemComboGroup group) {
        return comboGroups.indexOf(group);
    }
    
    public int indexOf(ComboItemComboGroup group, int index) {
        return comboGroups.indexOf(group, index);
    }

    /**
     * Finds the entry by identity and reinserts it at index, appending when index exceeds the
     * shortened list.
     */
    public synchronized void moveTo(ComboItemComboGroup group, int index) {
        if(index >= 0) {
            int i = indexOf(group);
            if(i != -1 && i != index) {
                if(comboGroups.remove(group)) {
                    if(index > comboGroups.size()) {
                        comboGroups.addElement(group);
                    } else {
                        comboGroups.insertElementAt(group, index);
                    }
                    updated = true;
                }
            }
        }
    }

    /**
     * Null means no member limits availability; otherwise at least 100 is needed to count as
     * available.
     */
    public boolean isAvailable() {
        Integer available = getAvailable();
        return (available == null || available.intValue() >= 100);
    }
    
    /**
     * Returns the minimum over members of their availability divided by how often they are used,
     * rounded down to a multiple of 100. Null means no member reported a value.
     */
    public Integer getAvailable() {
        Integer available = null;
        
        Vector processed = new Vector();
        Enumeration e = mainItems.elements();
        while(e.hasMoreElements()) {
            MainItem i = (MainItem)e.nextElement();
            if(!processed.contains(i)) {
                Integer avail = i.getAvailable();
                int count = 0;
                int pos = 0;
                // Counts every occurrence of this item in mainItems by scanning on from just past
                // each match.
                while((pos = indexOf(i,pos)) != -1) {
                    count++;
                    pos++;
                }
                processed.addElement(i);
                
                if(avail != null) {
                    // Example: avail 750 used twice gives remainder 750 % 200 = 150, then (750 -
                    // 150) / 2 = 300.
                    int remainder = avail.intValue() % ( count * 100);
                    avail = new Integer( ((avail.intValue() - remainder) /  count));
                }
                if(available == null && avail != null) {
                    available = avail;
                } else if(avail != null) {
                    available = new Integer(Math.min(available.intValue(), avail.intValue()));
                }                
            }
        }
        
        e = comboGroups.elements();
        while(e.hasMoreElements()) {
            ComboItemComboGroup g = (ComboItemComboGroup)e.nextElement();
            ComboGroup comboGroup = g.getComboGroup();
            // Only groups with a single choice and a positive count limit availability, divided by
            // the group's item count the same way; groups with several choices are skipped.
            if (comboGroup.getComboGroupMainItemCount() == 1 && g.getItemCount() > 0) {
                MainItem item = ((ComboGroup.ComboGroupMainItem)comboGroup.getComboGroupMainItems().nextElement()).getMainItem();
                Integer avail = item.getAvailable();
                if(avail != null) {
                    int remainder = avail.intValue() % ( g.getItemCount() * 100);
                    avail = new Integer( ((avail.intValue() - remainder) /  g.getItemCount()));
                }
                if(available == null && avail != null) {
                    available = avail;
                } else if(avail != null) {
                    available = new Integer(Math.min(available.intValue(), avail.intValue()));
                }                
            }
        }
        return available;
    }
        
    /**
     * Every main item must be valid. Each combo group with a positive count needs at least one
     * valid choice, while groups with count 0 are ignored. The first failure stops the checks.
     */
    public boolean isValid(Store store) {
        boolean isValid = true;
        Enumeration e = mainItems.elements();
        while(e.hasMoreElements()) {
            MainItem i = (MainItem)e.nextElement();
            if(!i.isValid(store)) {
                isValid = false;
                break;
            }
        }
        if(isValid) {
            e = comboGroups.elements();
            while(e.hasMoreElements()) {
                ComboItemComboGroup g = (ComboItemComboGroup)e.nextElement();
                if (g.getItemCount() > 0) {
                    ComboGroup comboGroup = g.getComboGroup();
                    boolean containsValidItem = false;
                    Enumeration m = comboGroup.getComboGroupMainItems();
                    while (m.hasMoreElements()) {
                        MainItem item = ((ComboGroup.ComboGroupMainItem)m.nextElement()).getMainItem();
                        if (item.isValid(store)) {
                            containsValidItem = true;
                            break;
                        }
                    }
                    if(!containsValidItem) {
                        isValid = false;
                        break;
                    }
                }
            }
        }
        return isValid;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
        updated = true;
    }

    public String getIconMimeType() {
        return iconMimeType;
    }

    public void setIconMimeType(String iconMimeType) {
        this.iconMimeType = iconMimeType;
        updated = true;
    }

    /**
     * Builds "<id>_<current millis>.<extension>" from the original name's last dot. It returns an
     * empty string for null, empty, or extension-less input; for example, id 42 with "photo.png"
     * gives "42_<millis>.png".
     */
    public static String getIconFilename(ComboItem comboItem, String origFilename){
        String filename = "";
        if(origFilename != null && origFilename.length() > 0) {
            int index = origFilename.lastIndexOf(".");
            if(index != -1) {
                filename = comboItem.getId() + "_" + System.currentTimeMillis() + "." + origFilename.substring(index+1);
            }
        }
        return filename;
    }
    
    /**
     * Returns the part after the last '/', the whole path when there is none, or empty when the
     * path is unset; for example, "a/b/c.png" gives "c.png".
     */
    public String getIconFilename(){
        String filename = "";
        if(iconPath != null && iconPath.length() > 0) {
            int index = iconPath.lastIndexOf("/");
            if(index == -1) {
                filename = iconPath;
            } else {
                filename = iconPath.substring(index+1);
            }
        }
        return filename;
    }

    public long getIconLastModifiedOnServer() {
        return iconLastModifiedOnServer;
    }

    public void setIconLastModifiedOnServer(long iconLastModifiedOnServer) {
        this.iconLastModifiedOnServer = iconLastModifiedOnServer;
        updated = true;
    }

    public String getOloIconPath() {
        return oloIconPath;
    }

    public void setOloIconPath(String oloIconPath) {
        this.oloIconPath = oloIconPath;
        updated = true;
    }

    public String getOloIconMimeType() {
        return oloIconMimeType;
    }

    public void setOloIconMimeType(String oloIconMimeType) {
        this.oloIconMimeType = oloIconMimeType;
        updated = true;
    }

    /**
     * Same pattern as getIconFilename, with "_olo_" between id and timestamp.
     */
    public static String getOloIconFilename(ComboItem comboItem, String origFilename){
        String filename = "";
        if(origFilename != null && origFilename.length() > 0) {
            int index = origFilename.lastIndexOf(".");
            if(index != -1) {
                filename = comboItem.getId() + "_olo_" + System.currentTimeMillis() + "." + origFilename.substring(index+1);
            }
        }
        return filename;
    }

    /**
     * Last path segment of oloIconPath, as in getIconFilename.
     */
    public String getOloIconFilename(){
        String filename = "";
        if(oloIconPath != null && oloIconPath.length() > 0) {
            int index = oloIconPath.lastIndexOf("/");
            if(index == -1) {
                filename = oloIconPath;
            } else {
                filename = oloIconPath.substring(index+1);
            }
        }
        return filename;
    }

    public long getOloIconLastModifiedOnServer() {
        return oloIconLastModifiedOnServer;
    }

    public void setOloIconLastModifiedOnServer(long oloIconLastModifiedOnServer) {
        this.oloIconLastModifiedOnServer = oloIconLastModifiedOnServer;
        updated = true;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        updated = true;
    }

    public String getVideoMimeType() {
        return videoMimeType;
    }

    public void setVideoMimeType(String videoMimeType) {
        this.videoMimeType = videoMimeType;
        updated = true;
    }

    /**
     * Same naming pattern as getIconFilename, so the two differ only by timestamp and extension.
     */
    public static String getVideoFilename(ComboItem comboItem, String origFilename){
        String filename = "";
        if(origFilename != null && origFilename.length() > 0) {
            int index = origFilename.lastIndexOf(".");
            if(index != -1) {
                filename = comboItem.getId() + "_" + System.currentTimeMillis() + "." + origFilename.substring(index+1);
            }
        }
        return filename;
    }

    /**
     * Last path segment of videoPath, as in getIconFilename.
     */
    public String getVideoFilename(){
        String filename = "";
        if(videoPath != null && videoPath.length() > 0) {
            int index = videoPath.lastIndexOf("/");
            if(index == -1) {
                filename = videoPath;
            } else {
                filename = videoPath.substring(index+1);
            }
        }
        return filename;
    }

    public long getVideoLastModifiedOnServer() {
        return videoLastModifiedOnServer;
    }

    public void setVideoLastModifiedOnServer(long videoLastModifiedOnServer) {
        this.videoLastModifiedOnServer = videoLastModifiedOnServer;
        updated = true;
    }

    /**
     * Pairs one ComboGroup with how many items this combo takes from it. Equality is by identity,
     * so Vector lookups and removals in the outer class match only the exact entry instance. It
     * reports itself as new until the outer written event marks it serialized.
     */
    public class ComboItemComboGroup extends SerializableAdapter {

        protected ComboGroup comboGroup = null;
        protected int itemCount = 1;
        protected boolean serialized = false;

        public ComboItemComboGroup(){}

        public ComboItemComboGroup(ComboGroup comboGroup, int itemCount) {
            this.comboGroup = comboGroup;
            this.itemCount = itemCount;
        }

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // The group is resolved by its stored id through the factory, using the @url the outer
            // read copied into this map.
            comboGroup = factory.get(ComboGroup.class, factory.getLong(map, "comboGroup").longValue(),  factory.getString(map, "@url"));
            setItemCount(factory.getInteger(map, "itemCount"));
        }
        
        public Map write(com.selnoto.db.MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "comboGroup", getComboGroup().getId());
            factory.put(map, "itemCount", getItemCount());
            return map;
        }
        
        @Override
        public boolean isNew() {
            return !serialized;
        }

        public ComboGroup getComboGroup() {
            return comboGroup;
        }

        public int getItemCount() {
            return itemCount;
        }

        protected void setItemCount(int itemCount) {
            // Only a real change marks the entry updated.
            if(this.itemCount != itemCount) {
                this.itemCount = itemCount;
                updated = true;
            }
        }
        
        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }
    
    public void written(EventObject event) {
        super.written(event);
        // Only the combo item's own write event marks its group entries as persisted, which makes
        // isNew false and clears their updated flags.
        if(event.getSource().equals(this)) {
            Enumeration e = comboGroups.elements();
            while(e.hasMoreElements()) {
                ComboItemComboGroup c = (ComboItemComboGroup)e.nextElement();
                c.serialized = true;
                c.setUpdated(false);
            }
        }
        // This runs for every written event, not only this item's own.
        removedComboGroups.removeAllElements();
    }

    /**
     * Vetoes deleting any main item or combo group this combo still references, with a localized
     * message naming both. Sources of any other type are allowed through.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        if(obj instanceof MainItem) {
            if(mainItems.contains(obj)) {
                String[] parms = {((MainItem)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MAIN_ITEM_X_IS_PART_OF_COMBO_ITEM_Y", parms));
            }
        }
        if(obj instanceof ComboGroup) {
            if(contains((ComboGroup)obj)) {
                String[] parms = {((ComboGroup)obj).getName(), getName()};
                throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("COMBO_GROUP_X_IS_PART_OF_COMBO_ITEM_Y", parms));
            }
        }
    }

    public void deleted(EventObject event) {
        // When this item itself is deleted, it stops listening to every referenced item and group
        // and empties both lists. super.deleted is still called for every event.
        if(event.getSource() == this) {
            Enumeration e = mainItems.elements();
            while(e.hasMoreElements()) {
                MainItem mainItem = (MainItem)e.nextElement();
                mainItem.getSerializer().removeDeleteVetoListener(this);
            }
            mainItems.removeAllElements();
            e = comboGroups.elements();
            while(e.hasMoreElements()) {
                ComboItemComboGroup c = (ComboItemComboGroup)e.nextElement();
                c.getComboGroup().getSerializer().removeDeleteVetoListener(this);
            }
            comboGroups.removeAllElements();
        }
        super.deleted(event);
    }

}
