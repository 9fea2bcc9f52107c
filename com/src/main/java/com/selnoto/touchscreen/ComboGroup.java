/*
 * Before the shared read of a combo group's map, removes main items no longer listed under
 * "mainItems" and deletes the data stored for them.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class ComboGroup extends com.selnoto.ComboGroup {
    
    protected ComboGroup(long id) {
        super();
        this.id = id;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        List<Long> mainItemIds = new ArrayList<>();
        // A missing "mainItems" key counts as an empty list, which removes every current main
        // item. Ids arrive as strings and are parsed to longs.
        List<Map> mainItemList = map.get("mainItems") == null? new ArrayList<Map>():(List<Map>)map.get("mainItems");
        List<ComboGroupMainItem> removableMainItems = new ArrayList<>();
        
        for (Map m :mainItemList) {
            mainItemIds.add(Long.parseLong((String)m.get("mainItem")));
        }
        
        Enumeration itemsEnum = getComboGroupMainItems();
        
        while(itemsEnum.hasMoreElements()){
            ComboGroupMainItem item = (ComboGroupMainItem)itemsEnum.nextElement();
            // Removals are collected first and applied after the enumeration ends, so the group is
            // not changed while it is being enumerated.
            if(!mainItemIds.contains(item.getMainItemId())){
                removableMainItems.add(item);
            }
        }

        for (ComboGroupMainItem item: removableMainItems) {
            remove(item);
            // Only deletable links also lose default sides and taxes and get their main item
            // deleted, then the recipe captured before the delete.
            if (item.getSerializer(Factory.getInstance()).isDeletable()) {
                com.selnoto.Recipe recipe = item.getMainItem().getRecipe();
                Store.removeDefaultSides((MainItem)item.getMainItem());
                Store.removeTaxes(item.getMainItem());
                try {
                    item.getMainItem().getSerializer(Factory.getInstance()).delete();
                    if (recipe != null) {
                        recipe.getSerializer(Factory.getInstance()).delete();
                    }
                } catch (Exception e) {
                    //ignored, the item is already removed from the group
                }
            }
        }
        
        // The parent read runs last, once stale items are gone.
        super.read(factory, map);
    } 
}
