/*
 * Reconciles a section with incoming map data before running the inherited read. Items whose ids
 * are absent from the "items" list are removed and, when deletable, deleted along with their
 * recipe. Entries in "sections" update matching child sections in place or create new ones.
 * Existing child sections not listed are removed and, when deletable, deleted together with their
 * items and subsections.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.Item;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class Section extends com.selnoto.Section {

    protected Section(long id) {
        this.id = id;
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        // A missing "items" list counts as empty, so every current item is dropped. Ids are
        // matched as decimal strings of the item ids.
        List<String> itemIds = map.get("items") == null ? new ArrayList<String>() : (List<String>)map.get("items");
        // Removals are collected first and applied only after the enumeration finishes.
        ArrayList<Item> removableItems = new ArrayList<Item>();
        for (Enumeration itemsEnum = getItems(); itemsEnum.hasMoreElements();) {
            com.selnoto.Item item = (Item)itemsEnum.nextElement();
            if (!itemIds.contains(Long.toString(item.getId()))) {
                removableItems.add(item);
            }
        }
        for (Item item : removableItems) {
            remove(item);
            if (item.getSerializer(Factory.getInstance()).isDeletable()) {
                // The recipe is taken before the item is deleted and deleted after it. Any failure
                // in either delete is ignored.
                com.selnoto.Recipe recipe = item.getRecipe();
                if (item instanceof MainItem) {
                    Store.removeDefaultSides((MainItem)item);
                    Store.removeTaxes((MainItem)item);
                }
                try {
                    item.getSerializer(Factory.getInstance()).delete();
                    if (recipe != null) {
                        recipe.getSerializer(Factory.getInstance()).delete();
                    }
                } catch (Exception e) {
                    // Do Nothing.
                }
            }
        }
        
        ArrayList<Long> sectionIds = new ArrayList<Long>();
        List<Map> sectionList = map.get("sections") == null ? new ArrayList<Map>() : (List<Map>)map.get("sections");
        ArrayList<com.selnoto.Section> removableSections = new ArrayList<com.selnoto.Section>();
        for (Map m : sectionList) {
            Section section = factory.get(Section.class, (String)m.get("id"));
            // Copies the parent's "@url" into each child map before the child is created or read,
            // so nested sections carry the same origin.
            factory.put(m, "@url", factory.getString(map, "@url"));
            if (section == null) {
                section = factory.create(Section.class, m);
                add(section);
            } else {
                section.read(factory, m);
            }
            sectionIds.add(section.getId());
        }
        
        // Newly created children are in sectionIds, so only unlisted existing sections are
        // removed.
        for (com.selnoto.Section section : sections) {
            if (!sectionIds.contains(section.getId())) {
                removableSections.add(section);
            }
        }
        for (com.selnoto.Section section : removableSections) {
            remove(section);
            if (section.getSerializer(Factory.getInstance()).isDeletable()) {
                Store.removeItems((Section)section);
                Store.removeSections((Section)section);
                try {
                    section.getSerializer(Factory.getInstance()).delete();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }        
        // The inherited read runs only after both reconciliations.
        super.read(factory, map);
    }

    public String toString() {
        return name;
    }    
    
}
