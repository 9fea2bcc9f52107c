/*
 * Holds an ordered list of area locations and an optional background colour, and converts both to
 * and from raw maps through a MappingFactory. Changes made through add, remove, removeAllLocations
 * and moveTo set the inherited updated flag, and add and remove also track pending additions and
 * removals. A written event for this object clears those pending lists.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.layout.AreaLocation;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Area extends SerializableAdapter {
    protected final Vector<AreaLocation> locations = new Vector<AreaLocation>();
    protected Integer RGBBackgroundColor = null;

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory mf, Map rawData) throws Exception {
        super.read(mf, rawData);
        setRGBBackgroundColor(mf.getInteger(rawData, "rgbBackgroundColor"));
        // A missing locations entry counts as an empty list, so every current location is then
        // removed and deleted; entries are compared as decimal id strings.
        List<String> locations = rawData.get("locations") == null ? new ArrayList<String>() : (List<String>)rawData.get("locations");
        ArrayList<AreaLocation> removableLocations = new ArrayList<AreaLocation>();
        for(AreaLocation areaLocation : getLocations()) {
            if(!locations.contains(Long.toString(areaLocation.getId()))) {
                removableLocations.add(areaLocation);
            }
        }
        for(AreaLocation areaLocation : removableLocations) {
            remove(areaLocation);
            mf.delete(areaLocation);
        }
        // Removing and then re-adding moves each listed location to the end, so the final order
        // follows the raw list; for a location already held, remove records it as removed and add
        // takes it back out, leaving no pending change.
        for(String locationId : locations) {
            AreaLocation location = mf.get(AreaLocation.class, locationId, mf.getString(rawData, "@url"));
            remove(location);
            add(location);
        }

    }

    @Override
    public Map write(MappingFactory mf, boolean fullObject) {
        return write(mf, fullObject, false);
    }

    /**
     * With fullArea each location is written as its own map, otherwise as its id string, which is
     * the form read expects; an empty list leaves the key out.
     */
    public Map write(MappingFactory mf, boolean fullObject, boolean fullArea) {
        Map rawData = super.write(mf, fullObject);
        mf.put(rawData, "rgbBackgroundColor", getRGBBackgroundColor());
        if(!locations.isEmpty()) {
            if(fullArea) {
                ArrayList<Map> areas = new ArrayList<Map>();
                rawData.put("locations", areas);
                for(AreaLocation a : locations) {
                    areas.add(a.write(mf, fullArea));
                }
            } else {
                ArrayList<String> areas = new ArrayList<String>();
                rawData.put("locations", areas);
                for(AreaLocation a : locations) {
                    areas.add(Long.toString(a.getId()));
                }
                
            }
        }
        return rawData;
    }

    /**
     * Pending changes since the last written event for this object: add records a location here
     * unless it was pending removal, and remove does the reverse.
     */
    protected final Vector<AreaLocation> addedLocations = new Vector<AreaLocation>();
    protected final Vector<AreaLocation> removedLocations = new Vector<AreaLocation>();

    public void setRGBBackgroundColor(Integer rgbBackgroundColor) {
        // Only a real change, including to or from null, sets updated.
        if(this.RGBBackgroundColor == null && rgbBackgroundColor != null || 
                this.RGBBackgroundColor != null && rgbBackgroundColor == null || 
                this.RGBBackgroundColor != null && rgbBackgroundColor != null && !this.RGBBackgroundColor.equals(rgbBackgroundColor)) {
            this.RGBBackgroundColor = rgbBackgroundColor;
            updated = true;
        }
    }
    
    /**
     * A null colour is reported as -1.
     */
    public int getRGBBackgroundColor() {
        return RGBBackgroundColor == null ? -1 : RGBBackgroundColor.intValue();
    }

    public Iterable<AreaLocation> getRemovedLocations() {
        return removedLocations;
    }

    public boolean isNew(AreaLocation location) {
        return addedLocations.contains(location);
    }

    public boolean contains(AreaLocation location) {
        return locations.contains(location);
    }

    /**
     * Returns the live vector, so changes made through it bypass the pending lists and the updated
     * flag.
     */
    public Vector<AreaLocation> getLocationsVector() {
        return locations;
    }

    public int getLocationCount() {
        return locations.size();
    }
    
    public Iterable<AreaLocation> getLocations() {
        return locations;
    }
    
    /**
     * A location present both before and after ends up neither added nor removed, because add
     * cancels the removal that removeAllLocations recorded.
     */
    protected void setLocations(Iterable<AreaLocation> it) {
        removeAllLocations();
        for(AreaLocation l : it) {
            add(l);
        }
    }

    public AreaLocation getLocationAt(int i) {
        return locations.elementAt(i);
    }

    public synchronized void add(AreaLocation location) {
        if(location == null) {
            return;
        }
        if(!locations.contains(location)) {
            locations.addElement(location);
            if(!removedLocations.remove(location)) {
                addedLocations.addElement(location);
            }
            updated = true;
        }
    }

    public synchronized void remove(AreaLocation location) {
        if(locations.remove(location)) {
            removedLocations.addElement(location);
            addedLocations.remove(location);
            updated = true;
        }
    }

    /**
     * Every current location, including ones added since the last write, is recorded as removed;
     * updated is set even when the list was already empty.
     */
    public synchronized void removeAllLocations() {
        removedLocations.addAll(locations);
        addedLocations.removeAllElements();
        locations.removeAllElements();
        updated = true;
    }

    public int indexOf(AreaLocation location) {
        return locations.indexOf(location);
    }

    public int indexOf(AreaLocation location, int i) {
        return locations.indexOf(location, i);
    }

    /**
     * The index is a position in the list after the location is taken out, and an index past the
     * end appends. Example: [A, B, C] with moveTo(A, 2) gives [B, C, A], and moveTo(A, 5) gives
     * the same; the pending lists are untouched.
     */
    public synchronized void moveTo(AreaLocation location, int index) {
        if(index < 0) {
            return;
        }
        int loc = indexOf(location);
        if(loc == -1 || loc == index) {
            return;
        }
        if(locations.remove(location)) {
            if(index > locations.size()) {
                locations.addElement(location);
            } else {
                locations.insertElementAt(location, index);
            }
            updated = true;
        }
    }

    public boolean hasLayout() {
        return locations.size() > 0;
    }

    @Override
    public void written(EventObject d) {
        Object source = d.getSource();
        super.written(d);
        if(source.equals(this)) {
            addedLocations.removeAllElements();
            removedLocations.removeAllElements();
        }
    }

    @Override
    public void deleted(EventObject d) {
        // A Date payload marks the area disabled at that date; any other payload resets both dates
        // to now and the id to -1. updated is cleared in both cases.
        if(d.getSource() == this) {
            if(d.getData() != null && d.getData() instanceof Date) {
                disabled = (Date)d.getData();
                dateUpdated = (Date)d.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = -1L;
            }
            updated = false;
        }
    }
}
