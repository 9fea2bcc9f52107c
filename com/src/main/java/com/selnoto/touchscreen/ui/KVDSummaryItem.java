/*
 * Summary row for one item name: a total quantity plus optional per-preparation and per-multiplier
 * breakdowns. The constructor flattens the incoming TreeMaps into HashMaps keyed by strings. read
 * and write move everything through the mapping factory, storing each breakdown as a nested map
 * whose counts are written as strings and parsed back to integers.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class KVDSummaryItem extends MappableAdapter {

    protected String name;
    protected int quantity;
    /**
     * Keyed by each preparation's announcer name rather than by the preparation itself; null when
     * no breakdown was given.
     */
    protected Map<String, Integer> preparationQuantities;
    protected Map<String, Integer> multiplierQuantities;

    public KVDSummaryItem() {
    }

    public KVDSummaryItem(String name, int quantity, TreeMap<com.selnoto.Preparation, Integer> preparationQuantities, TreeMap<String, Integer> multiplierQuantities) {
        this.name = name;
        this.quantity = quantity;
        // Null and empty inputs both leave the field null, so write later omits the key.
        if(preparationQuantities != null && !preparationQuantities.isEmpty()) {
            this.preparationQuantities = new HashMap<>();
            for(Map.Entry<com.selnoto.Preparation, Integer> entry : preparationQuantities.entrySet()) {
                // If two preparations share an announcer name, the one iterated later in the
                // TreeMap's order overwrites the earlier count.
                this.preparationQuantities.put(entry.getKey().getAnnouncerName(), entry.getValue());
            }
        }

        if(multiplierQuantities != null && !multiplierQuantities.isEmpty()) {
            this.multiplierQuantities = new HashMap<>();
            // Entries are copied into a new HashMap, so the TreeMap's key order is not kept.
            for(Map.Entry<String, Integer> entry : multiplierQuantities.entrySet()) {
                this.multiplierQuantities.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setQuantity(factory.getInteger(map, "quantity"));
        // An absent key keeps the existing map; a present one replaces it with a fresh HashMap.
        if(map.get("preparationQuantities") != null) {
            preparationQuantities = new HashMap<>();
            // The nested map holds counts as strings, the form write produces; a value that is not
            // a decimal integer makes Integer.parseInt throw NumberFormatException out of read.
            Set<Map.Entry<String, String>> entries = ((Map<String, String>)map.get("preparationQuantities")).entrySet();
            for(Map.Entry<String, String> entry : entries) {
                preparationQuantities.put(entry.getKey(), Integer.parseInt(entry.getValue()));
            }
        }
        if(map.get("multiplierQuantities") != null) {
            multiplierQuantities = new HashMap<>();
            Set<Map.Entry<String, String>> entries = ((Map<String, String>)map.get("multiplierQuantities")).entrySet();
            for(Map.Entry<String, String> entry : entries) {
                multiplierQuantities.put(entry.getKey(), Integer.parseInt(entry.getValue()));
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "name", getName());
        factory.put(map, "quantity", getQuantity());
        if(preparationQuantities != null && !preparationQuantities.isEmpty()) {
            Map<String, String> m = new HashMap<>();
            map.put("preparationQuantities", m);
            Set<Map.Entry<String, Integer>> entries = preparationQuantities.entrySet();
            for(Map.Entry<String, Integer> entry : entries) {
                // Counts are turned into strings, e.g. a count of 2 under key "A" is stored as "A"
                // -> "2", which read parses back to 2.
                m.put(entry.getKey(), entry.getValue().toString());
            }
        }
        if(multiplierQuantities != null && !multiplierQuantities.isEmpty()) {
            Map<String, String> m = new HashMap<>();
            map.put("multiplierQuantities", m);
            Set<Map.Entry<String, Integer>> entries = multiplierQuantities.entrySet();
            for(Map.Entry<String, Integer> entry : entries) {
                m.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return map;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Map<String, Integer> getPreparationQuantities() {
        return preparationQuantities;
    }

    public void setPreparationQuantities(Map<String, Integer> preparationQuantities) {
        this.preparationQuantities = preparationQuantities;
    }

    public Map<String, Integer> getMultiplierQuantities() {
        return multiplierQuantities;
    }

    public void setMultiplierQuantities(Map<String, Integer> multiplierQuantities) {
        this.multiplierQuantities = multiplierQuantities;
    }

}
