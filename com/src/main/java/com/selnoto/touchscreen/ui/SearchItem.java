/*
 * Flattens a menu item into a search result that carries the ids and names of the item, its menu
 * and its section, plus its price and an optional bar code. The constructors look up the menu and
 * section through the Store. read and write then copy the eight fields to and from a map under
 * keys matching the field names.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.MainItem;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Store;

import java.util.Map;

public class SearchItem extends MappableAdapter {
    protected long id;
    protected long menuId;
    /**
     * Boxed so it can be null, which the constructor uses to mark an item whose menu has only its
     * own single section.
     */
    protected Long sectionId;
    protected String name;
    protected String menu;
    protected String section;
    protected long price;
    protected String barCode;

    public SearchItem() {
    }

    public SearchItem(Store store, MainItem mi) {
        // Delegates with no bar code, so barCode stays null.
        this(store, mi, null);
    }
    
    /**
     * The store's menu for the item and that menu's section for the item must be
     * com.selnoto.touchscreen types. Any other type throws ClassCastException; a null menu throws
     * NullPointerException at the section lookup.
     */
    public SearchItem(Store store, MainItem mi, String barCode) {
        com.selnoto.touchscreen.Menu m = (com.selnoto.touchscreen.Menu)store.getMenu(mi);
        com.selnoto.touchscreen.Section s = (com.selnoto.touchscreen.Section)m.getSection(mi);
        id = mi.getId();
        menuId = m.getId();
        sectionId = s.getId();
        name = mi.getName();
        menu = m.getName();
        section = s.getName();
        price = mi.getPrice();
        this.barCode = barCode;
        
        // When the menu has exactly one section and it is the item's own, the section is dropped.
        // A menu whose sole section is s gives null sectionId and section, while a menu with two
        // sections keeps both.
        if (m.getSectionCount() == 1 && m.getSections().iterator().next() == s) {
            sectionId = null;
            section = null;
        }
    }
    
    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setId(factory.getLong(o, "id"));
        setMenuId(factory.getLong(o, "menuId"));
        // Stored through a Long setter, so a result of null leaves sectionId null, as in the
        // single-section case.
        setSectionId(factory.getLong(o, "sectionId"));
        setName(factory.getString(o, "name"));
        setMenu(factory.getString(o, "menu"));
        setSection(factory.getString(o, "section"));
        setPrice(factory.getLong(o, "price"));
        setBarCode(factory.getString(o, "barCode"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map o = super.write(factory, forStorage);
        factory.put(o, "id", getId());
        factory.put(o, "menuId", getMenuId());
        // sectionId and section are put even when the constructor nulled them, so the
        // single-section case is carried through the map as well.
        factory.put(o, "sectionId", getSectionId());
        factory.put(o, "name", getName());
        factory.put(o, "menu", getMenu());
        factory.put(o, "section", getSection());
        factory.put(o, "price", getPrice());
        factory.put(o, "barCode", getBarCode());
        return o;
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public Long getSectionId() {
        return sectionId;
    }

    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }
    
    
}
