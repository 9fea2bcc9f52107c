package com.selnoto.touchscreen.ui;

import com.selnoto.MainItem;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Mappable view of one combo group of a combo item: its name, how many of its items the combo
 * includes, and the items to choose from.
 */
public class ComboGroup extends MappableAdapter {
    protected long id;
    protected String name;
    protected int itemCount;
    protected List<Item> items;

    public ComboGroup() {
    }

    /**
     * itemCount is the number of items the combo includes from this group. Each item is built in
     * full (deep), so its preparation groups and sides can be offered once it is chosen. Inside a
     * group an item's price is the group's addition price for it, not the item's own price. Entries
     * whose main item is not loaded are left out.
     */
    public ComboGroup(Store store, com.selnoto.ComboGroup comboGroup, int itemCount) {
        id = comboGroup.getId();
        name = comboGroup.getName();
        this.itemCount = itemCount;
        Enumeration e = comboGroup.getComboGroupMainItems();
        while (e.hasMoreElements()) {
            com.selnoto.ComboGroup.ComboGroupMainItem comboGroupMainItem = (com.selnoto.ComboGroup.ComboGroupMainItem)e.nextElement();
            MainItem mainItem = comboGroupMainItem.getMainItem();
            if (mainItem != null) {
                Item item = new Item(store, mainItem, true);
                item.setPrice(comboGroupMainItem.getAdditionPrice());
                if (items == null) {
                    items = new ArrayList<Item>();
                }
                items.add(item);
            }
        }
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setName(factory.getString(map, "name"));
        setItemCount(factory.getInteger(map, "itemCount"));
        if (map.get("items") != null) {
            List<Item> list = new ArrayList<Item>();
            for (Map m : (List<Map>)map.get("items")) {
                list.add(factory.create(Item.class, m));
            }
            setItems(list);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "itemCount", getItemCount());
        if (items != null && !items.isEmpty()) {
            ArrayList list = new ArrayList();
            map.put("items", list);
            for (Item item : items) {
                list.add(item.write(factory, forStorage));
            }
        }
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
