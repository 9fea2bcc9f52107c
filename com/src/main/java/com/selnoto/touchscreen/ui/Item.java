/*
 * Turns a domain menu item into a flat, mappable view for the touchscreen UI, and restores that
 * view from a map. The three-argument constructor copies display fields from the item, using the
 * online-ordering name and icon when the terminal is a kiosk. When deep is true it also recurses
 * into child items, combo groups and preparation groups. write() emits every field and each
 * non-empty child list under fixed keys, recursing into children, and read() reverses this by
 * building the children through the factory. The domain-item constructors read the current
 * terminal and store from Manager, so both must exist before an Item is built that way.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.MainItem;
import com.selnoto.SideItem;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.ComboItem;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Mappable snapshot of a com.selnoto.Item, holding display fields, nested items, combo groups and
 * preparation groups. It can be built from the domain item or restored from a map through read().
 */
public class Item extends MappableAdapter {
    protected long id;
    protected String name;
    protected String description;
    protected String type;
    protected Long menu;
    protected Long recipe;
    protected String fontColor;
    protected String backgroundColor;
    protected String iconUrl;
    protected String barCode;
    protected long price;
    /**
     * Set only by a deep build of a MainItem, or by read(); otherwise it stays null.
     */
    protected Integer sideCount;
    /**
     * Whole units after the constructor divides the stored value by 100 and clamps negatives to 0;
     * null when the domain item reports no availability.
     */
    protected Integer available;
    /**
     * Computed by item.isValid against the store passed to the constructor, not re-evaluated
     * later.
     */
    protected boolean valid;
    protected boolean promptForName;
    protected boolean promptForPrice;
    protected boolean promptForQuantity;
    protected boolean useScale;
    
    /**
     * For a combo these are its main items; for a main item they are every side item of its menu.
     * The field stays null, not empty, when nothing is added.
     */
    protected List<Item> items;
    /**
     * Filled only for combos in a deep build; each entry carries the combo's item count for that
     * group.
     */
    protected List<ComboGroup> comboGroups;
    /**
     * The recipe's own groups come first, then on non-kiosk terminals the store's remaining
     * groups; null when the item has no recipe.
     */
    protected List<PreparationGroup> preparationGroups;
    
    /**
     * Leaves every field at its default so that read() can fill it from a map.
     */
    public Item(){
    }

    public Item(Store store, com.selnoto.Item item){
        // Always a deep build, so child items, combo groups and preparation groups are all
        // included.
        this(store, item, true);
    }

    /**
     * A shallow build (deep false) fills only the display and pricing fields, while description,
     * type, menu, sideCount and all three child lists stay null. Nested items are built with the
     * same deep value, so a deep build walks the whole tree.
     */
    public Item(Store store, com.selnoto.Item item, boolean deep){
        id = item.getId();
        // Stores only the recipe id, and null when the item has no recipe; barCode below follows
        // the same null rule.
        recipe = item.getRecipe() == null ? null : item.getRecipe().getId();
        // Integer.toHexString drops leading zeros (255 gives "ff"), so the text goes through
        // Formatter.lpad with '0' and width 6. Items without their own color take the
        // ITEM_FONT_COLOR or ITEM_BUTTON_COLOR store parameter instead.
        fontColor = (item.hasFontColor() ? Formatter.lpad(Integer.toHexString(item.getFontColor()), '0', 6) : Manager.getStore().getParam("ITEM_FONT_COLOR"));
        backgroundColor = (item.hasBackgroundColor() ? Formatter.lpad(Integer.toHexString(item.getBackgroundColor()), '0', 6) : Manager.getStore().getParam("ITEM_BUTTON_COLOR"));
        barCode = item.getRecipe() == null ? null : item.getRecipe().getBarCode();
        price = item.getPrice();
        promptForName = item.promptForName();
        promptForPrice = item.promptForPrice();
        promptForQuantity = item.promptForQuantity();
        useScale = item.useScale();
        // Kiosks show the online-ordering name when one is set, and fall back to the regular name
        // when it is null.
        if ((Manager.getTerminal().isKiosk()) && item.getOloName() != null){
            name = item.getOloName();
        } else {
            name = item.getName();
        }
        // This tests com.selnoto.touchscreen.ComboItem, while the deep branch below tests
        // com.selnoto.ComboItem. Combos take their icon from themselves and other items take it from
        // their recipe. A size of 0 means no icon, and iconUrl then stays null.
        if (item instanceof ComboItem){
            ComboItem combo = (ComboItem)item;
            if ((Manager.getTerminal().isKiosk()) && combo.getOloIconSize() > 0){
                iconUrl = combo.getOloIconFullPath();
            } else if (combo.getIconSize() > 0){
                iconUrl = combo.getIconFullPath();
            }
        } else if (item.getRecipe() != null){
            // This local recipe shadows the Long field of the same name, so the id stored earlier
            // is left unchanged.
            Recipe recipe = (Recipe)item.getRecipe();
            if ((Manager.getTerminal().isKiosk()) && recipe.getOloIconSize() > 0){
                iconUrl = recipe.getOloIconFullPath();
            } else if (recipe.getIconSize() > 0){
                iconUrl = ((Recipe)item.getRecipe()).getIconFullPath();
            }
        }
        
        available = item.getAvailable();
        // Example: a stored 250 becomes floor(2.5) = 2, and -30 becomes 0; a null value skips the
        // conversion and stays null.
        if (available != null){
            // stored quantities are scaled by 100
            available = (available < 0 ? 0 : (int)Math.floor((double)available / 100.0));
        }
        valid = item.isValid(store);
        
        // Everything below needs the menu lookup, which may be null when the store places the item
        // in no menu.
        if (deep){
            com.selnoto.Menu itemMenu = store.getMenu(item);
            // A null menu gives a null section, and both are still handed to each
            // PreparationGroup.
            com.selnoto.Section itemSection = itemMenu == null ? null : itemMenu.getSection(item);

            description = item.getDescription();
            // Stored as the simple type name so that the mapped form can tell combos, main items
            // and side items apart.
            type = getItemType(item);
            menu = itemMenu == null ? null : itemMenu.getId();
            
            if (item instanceof com.selnoto.ComboItem){
                com.selnoto.ComboItem comboItem = (com.selnoto.ComboItem)item;
                Enumeration itemEnum = comboItem.getMainItems();
                while (itemEnum.hasMoreElements()){
                    MainItem mi = (MainItem)itemEnum.nextElement();
                    // Each main item of the combo becomes a full child Item, including its own
                    // sides and preparation groups.
                    Item mainItem = new Item(store, mi, deep);
                    if (items == null){
                        items = new ArrayList();
                    }
                    items.add(mainItem);
                }

                Enumeration comboGroupsEnum = comboItem.getComboItemComboGroups();
                while (comboGroupsEnum.hasMoreElements()){
                    com.selnoto.ComboItem.ComboItemComboGroup comboItemComboGroup = (com.selnoto.ComboItem.ComboItemComboGroup)comboGroupsEnum.nextElement();
                    // Each group is paired with comboItem.getItemCount for that group, so the UI
                    // knows how many picks the group allows in this combo.
                    ComboGroup comboGroup = new ComboGroup(store, comboItemComboGroup.getComboGroup(), comboItem.getItemCount(comboItemComboGroup.getComboGroup()));
                    if (comboGroups == null){
                        comboGroups = new ArrayList();
                    }
                    comboGroups.add(comboGroup);
                }
            } else if (item instanceof MainItem){
                sideCount = item.getSideCount();
                if (itemMenu != null){
                    // Adds every side item offered by the menu, not a per-item list. With no menu,
                    // no sides are added but sideCount is still set.
                    Enumeration sideEnum = itemMenu.getSideItems();
                    while (sideEnum.hasMoreElements()){
                        SideItem s = (SideItem)sideEnum.nextElement();
                        Item side = new Item(store, s, deep);
                        if (items == null){
                            items = new ArrayList();
                        }
                        items.add(side);
                    }
                }
            }

            if (item.getRecipe() != null){
                // Ids of the recipe's groups, checked below so that a store-wide group already
                // added from the recipe is not added twice.
                List<Long> processed = new ArrayList();
                Enumeration preparationGroupsEnum = item.getRecipe().getPreparationGroups();
                while (preparationGroupsEnum.hasMoreElements()){
                    com.selnoto.PreparationGroup pg = (com.selnoto.PreparationGroup)preparationGroupsEnum.nextElement();
                    PreparationGroup preparationGroup = new PreparationGroup(item, itemSection, itemMenu, pg);
                    if (preparationGroups == null){
                        preparationGroups = new ArrayList();
                    }
                    preparationGroups.add(preparationGroup);
                    processed.add(pg.getId());
                }
                // Only non-kiosk terminals offer the store's other preparation groups on top of
                // the recipe's own. Kiosks show just the recipe's groups.
                if (!Manager.getTerminal().isKiosk()){
                    Enumeration preparationGroupsEnum1 = store.getPreparationGroups(true);
                    while (preparationGroupsEnum1.hasMoreElements()){
                        com.selnoto.PreparationGroup pg = (com.selnoto.PreparationGroup)preparationGroupsEnum1.nextElement();
                        if (!processed.contains(pg.getId())){
                            PreparationGroup preparationGroup = new PreparationGroup(item, itemSection, itemMenu, pg);
                            if (preparationGroups == null){
                                preparationGroups = new ArrayList();
                            }
                            preparationGroups.add(preparationGroup);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The combo test runs first, so a class that matches more than one check reports ComboItem.
     * Anything that matches none of the three checks also reports MainItem.
     */
    private String getItemType(com.selnoto.Item item){
        String itemType = "MainItem";
        if(item instanceof com.selnoto.ComboItem){
            itemType = "ComboItem";
        } else if(item instanceof MainItem){
            itemType = "MainItem";
        } else if(item instanceof SideItem){
            itemType = "SideItem";
        }
        return itemType;
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setName(factory.getString(map, "name"));
        setDescription(factory.getString(map, "description"));
        setType(factory.getString(map, "type"));
        setMenu(factory.getLong(map, "menu"));
        setRecipe(factory.getLong(map, "recipe"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        setIconUrl(factory.getString(map, "iconUrl"));
        setBarCode(factory.getString(map, "barCode"));
        setPrice(factory.getLong(map, "price"));
        setSideCount(factory.getInteger(map, "sideCount"));
        setAvailable(factory.getInteger(map, "available"));
        setValid(factory.getBoolean(map, "valid"));
        setPromptForName(factory.getBoolean(map, "promptForName"));
        setPromptForPrice(factory.getBoolean(map, "promptForPrice"));
        setPromptForQuantity(factory.getBoolean(map, "promptForQuantity"));
        setUseScale(factory.getBoolean(map, "useScale"));
        if (map.get("items") != null){
            List<Item> list = new ArrayList();        
            for (Map m : (List<Map>)map.get("items")){
                list.add(factory.create(Item.class, m));
            }
            setItems(list);
        }        
        if (map.get("comboGroups") != null){
            List<ComboGroup> list = new ArrayList();        
            for (Map m : (List<Map>)map.get("comboGroups")){
                list.add(factory.create(ComboGroup.class, m));
            }
            setComboGroups(list);
        }        
        if (map.get("preparationGroups") != null){
            List<PreparationGroup> list = new ArrayList();        
            for (Map m : (List<Map>)map.get("preparationGroups")){
                list.add(factory.create(PreparationGroup.class, m));
            }
            setPreparationGroups(list);
        }        
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "description", getDescription());
        factory.put(map, "type", getType());
        factory.put(map, "menu", getMenu());
        factory.put(map, "recipe", getRecipe());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "iconUrl", getIconUrl());
        factory.put(map, "barCode", getBarCode());
        factory.put(map, "price", getPrice());
        factory.put(map, "sideCount", getSideCount());
        factory.put(map, "available", getAvailable());
        factory.put(map, "valid", isValid());
        factory.put(map, "promptForName", isPromptForName());
        factory.put(map, "promptForPrice", isPromptForPrice());
        factory.put(map, "promptForQuantity", isPromptForQuantity());
        factory.put(map, "useScale", isUseScale());
        if (items != null && !items.isEmpty()){
            ArrayList list = new ArrayList();
            map.put("items", list);
            for (Item item : items){
                list.add(item.write(factory, forStorage));
            }
        }
        if (comboGroups != null && !comboGroups.isEmpty()){
            ArrayList list = new ArrayList();
            map.put("comboGroups", list);
            for (ComboGroup comboGroup : comboGroups){
                list.add(comboGroup.write(factory, forStorage));
            }
        }
        if (preparationGroups != null && !preparationGroups.isEmpty()){
            ArrayList list = new ArrayList();
            map.put("preparationGroups", list);
            for (PreparationGroup preparationGroup : preparationGroups){
                list.add(preparationGroup.write(factory, forStorage));
            }
        }
        return map;
    }

    public long getId(){
        return id;
    }
    
    public void setId(long id){
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getMenu() {
        return menu;
    }

    public void setMenu(Long menu) {
        this.menu = menu;
    }

    public Long getRecipe() {
        return recipe;
    }

    public void setRecipe(Long recipe) {
        this.recipe = recipe;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public Integer getSideCount() {
        return sideCount;
    }

    public void setSideCount(Integer sideCount) {
        this.sideCount = sideCount;
    }

    public Integer getAvailable() {
        return available;
    }

    public void setAvailable(Integer available) {
        this.available = available;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isPromptForName() {
        return promptForName;
    }

    public void setPromptForName(boolean promptForName) {
        this.promptForName = promptForName;
    }

    public boolean isPromptForPrice() {
        return promptForPrice;
    }

    public void setPromptForPrice(boolean promptForPrice) {
        this.promptForPrice = promptForPrice;
    }

    public boolean isPromptForQuantity() {
        return promptForQuantity;
    }

    public void setPromptForQuantity(boolean promptForQuantity) {
        this.promptForQuantity = promptForQuantity;
    }

    public boolean isUseScale() {
        return useScale;
    }

    public void setUseScale(boolean useScale) {
        this.useScale = useScale;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller change this Item.
     */
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<ComboGroup> getComboGroups() {
        return comboGroups;
    }

    public void setComboGroups(List<ComboGroup> comboGroups) {
        this.comboGroups = comboGroups;
    }

    public List<PreparationGroup> getPreparationGroups() {
        return preparationGroups;
    }

    public void setPreparationGroups(List<PreparationGroup> preparationGroups) {
        this.preparationGroups = preparationGroups;
    }

}
