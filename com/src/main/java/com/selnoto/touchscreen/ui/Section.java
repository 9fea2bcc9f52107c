/*
 * Turns a com.selnoto.Section tree into display records and converts them to and from maps through
 * a MappingFactory. The constructors walk the source tree recursively, copying id and name and
 * taking both colours from the store returned by Manager.getStore(). Read and write use the same
 * keys and recurse into nested sections and items, read through factory.create and write through
 * each child's own write. An empty or null child list is left out of the map, so a fresh instance
 * read back from that map holds null there, not an empty list.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Display form of a com.selnoto.Section: id, name, colours, nested subsections and, optionally, its
 * items.
 */
public class Section extends MappableAdapter {
    protected long id;
    protected String name;
    protected String fontColor;
    protected String backgroundColor; 
    /**
     * Null means the constructor found no subsections, or read saw no "sections" key; callers must
     * check for null before iterating.
     */
    protected List<Section> sections;
    protected List<Item> items;
    
    public Section() {
    }

    /**
     * Passes false for withItems, so items stays null at every depth of the tree.
     */
    public Section(Store store, com.selnoto.Section section) {
        this(store, section, false);
    }
    
    /**
     * Builds the whole subtree, passing store and withItems to every nested section. This means
     * items are included at every depth or at none.
     */
    public Section(Store store, com.selnoto.Section section, boolean withItems) {
        this.id = section.getId();
        this.name = section.getName();
        // Colours come from the store returned by Manager.getStore(), not from the store argument,
        // and every section in the tree gets the same values.
        this.fontColor = Manager.getStore().getParam("SECTION_FONT_COLOR");
        this.backgroundColor = Manager.getStore().getParam("SECTION_BUTTON_COLOR");
        // With no subsections, the list stays null, so write leaves out the "sections" key.
        if (section.getSectionCount() > 0) {
            this.sections = new ArrayList();
            for (com.selnoto.Section s : section.getSections()) {
                // Each child is built by the same three-argument constructor, so the recursion
                // goes as deep as the source tree.
                sections.add(new Section(store, s, withItems));
            }
        }
        if (withItems) {
            // With no items, or when withItems is false, items stays null.
            if (section.getItemCount() > 0) {
                this.items = new ArrayList();
                for (com.selnoto.Item i : section.getItemsVector()) {
                    items.add(new Item(store, i, false));
                }
            }
        }
    }

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setId(factory.getLong(o, "id"));
        setName(factory.getString(o, "name"));
        setFontColor(factory.getString(o, "fontColor"));
        setBackgroundColor(factory.getString(o, "backgroundColor"));
        // A missing or null "sections" value leaves the current list as it is rather than clearing
        // it. Each element is cast to Map, so an element of any other type throws
        // ClassCastException.
        if (o.get("sections") != null) {
            List<Section> list = new ArrayList();            
            for (Object m : (List<Map>)o.get("sections")) {
                list.add(factory.create(Section.class, (Map)m));
            }
            setSections(list);
        }
        // Same rule as for sections: with no "items" value the current items list is kept.
        if (o.get("items") != null) {
            List<Item> list = new ArrayList();            
            for (Object m : (List<Map>)o.get("items")) {
                list.add(factory.create(Item.class, (Map)m));
            }
            setItems(list);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map o = super.write(factory, forStorage);
        factory.put(o, "id", getId());
        factory.put(o, "name", getName());
        factory.put(o, "fontColor", getFontColor());
        factory.put(o, "backgroundColor", getBackgroundColor());
        // An empty list is handled like a null one here: no key is written. A three-level tree
        // writes maps nested three deep under "sections".
        if (sections != null && !sections.isEmpty()) {
            ArrayList list = new ArrayList();
            // The list is placed in the map before it is filled; the map holds that same list
            // object, so the adds below still end up in the map.
            o.put("sections", list);
            for (Section section : sections) {
                // Each child is written with this call's forStorage flag, so the whole subtree is
                // written in one mode.
                list.add(section.write(factory, forStorage));
            }
        }
        if (items != null && !items.isEmpty()) {
            ArrayList list = new ArrayList();
            o.put("items", list);
            for (Item item : items) {
                list.add(item.write(factory, forStorage));
            }
        }
        return o;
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

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
