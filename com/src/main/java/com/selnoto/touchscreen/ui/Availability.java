/*
 * Holds two sorted sets of availability items, one for items that are not available and one
 * listing availability, and copies them to and from a map as lists of item maps. Sorting and
 * duplicate removal come from AvailabilityItem's name comparison, so two items with equal names
 * are kept only once in a set.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Availability extends MappableAdapter {

    public TreeSet<AvailabilityItem> notAvailable = new TreeSet<AvailabilityItem>();
    public TreeSet<AvailabilityItem> availability = new TreeSet<AvailabilityItem>();

    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);

        // Each entry is built by the factory as an AvailabilityItem. A missing key empties the
        // set, the counterpart of write leaving the key out when a set is empty.
        if (m.get("notAvailable") != null) {
            for (Map map : (List<Map>) m.get("notAvailable")) {
                notAvailable.add(factory.create(AvailabilityItem.class, map));
            }
        } else {
            notAvailable.clear();
        }

        if (m.get("availability") != null) {
            for (Map map : (List<Map>) m.get("availability")) {
                availability.add(factory.create(AvailabilityItem.class, map));
            }
        } else {
            availability.clear();
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map m = super.write(factory, forStorage);

        // Items are written in the set's name order, so each list in the map is sorted by name.
        if (!notAvailable.isEmpty()) {
            ArrayList childObjects = new ArrayList();
            for (AvailabilityItem item : notAvailable) {
                childObjects.add(item.write(factory, forStorage));
            }
            m.put("notAvailable", childObjects);
        }

        if (!availability.isEmpty()) {
            ArrayList childObjects = new ArrayList();
            for (AvailabilityItem item : availability) {
                childObjects.add(item.write(factory, forStorage));
            }
            m.put("availability", childObjects);
        }

        return m;
    }

}
