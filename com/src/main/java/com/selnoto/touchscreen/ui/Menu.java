/*
 * Builds a menu description for the UI from a domain menu and copies it to and from a plain map.
 * The conversion constructor turns colours into hex strings, picks an icon path and wraps each
 * domain section in a UI Section. read and write carry the same fields, with sections nested as a
 * list of maps that Section itself reads and writes.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * UI-side view of a com.selnoto.Menu that is mapped to and from a map under the keys id, name,
 * fontColor, backgroundColor, iconUrl and sections.
 */
public class Menu extends MappableAdapter {

    protected long id;
    protected String name;
    protected String fontColor;
    protected String backgroundColor;
    protected String iconUrl;

    /**
     * Null when the domain menu had no sections, so callers must check before iterating.
     */
    protected List<Section> sections;

    public Menu() {
    }

    /**
     * Delegates with includeItems false, and that flag is passed on to every Section built.
     */
    public Menu(Store store, com.selnoto.Menu menu) {
        this(store, menu, false);
    }

    public Menu(Store store, com.selnoto.Menu menu, boolean includeItems) {
        id = menu.getId();
        name = menu.getName();
        // Integer.toHexString drops leading zeros, so a colour of 255 yields "ff", which is passed
        // to Formatter.lpad with '0' and width 6. A negative int gives eight hex digits, e.g. -1
        // gives "ffffffff". A menu without its own colour takes the MENU_FONT_COLOR parameter from
        // Manager.getStore(), not from the store argument.
        fontColor = menu.hasFontColor() ?
            Formatter.lpad(Integer.toHexString(menu.getFontColor()), '0', 6)
            :
            Manager.getStore().getParam("MENU_FONT_COLOR");
        backgroundColor = menu.hasBackgroundColor() ?
            Formatter.lpad(Integer.toHexString(menu.getBackgroundColor()), '0', 6)
            :
            Manager.getStore().getParam("MENU_BUTTON_COLOR");

        // On a kiosk terminal the OLO icon path wins. If it is null, or the terminal is not a
        // kiosk, the plain icon path is used, and with neither path set iconUrl stays null.
        if(Manager.getTerminal().isKiosk() && menu.getOloIconPath() != null) {
            iconUrl = "./icons/" + menu.getOloIconPath();
        } else if(menu.getIconPath() != null) {
            iconUrl = "./icons/" + menu.getIconPath();
        }

        if (menu.getSectionCount() > 0) {
            List<Section> list = sections = new ArrayList<Section>();
            for (com.selnoto.Section sec : menu.getSections()) {
                list.add(new Section(store, sec, includeItems));
            }
        }
    }

    /**
     * Base fields are read first. Sections are replaced only when the map has a non-null sections
     * entry, so a map without one keeps whatever list this object already had.
     */
    public void read(MappingFactory factory, Map mapped) throws Exception {
        super.read(factory, mapped);
        setId(factory.getLong(mapped, "id"));
        setName(factory.getString(mapped, "name"));
        setFontColor(factory.getString(mapped, "fontColor"));
        setBackgroundColor(factory.getString(mapped, "backgroundColor"));
        setIconUrl(factory.getString(mapped, "iconUrl"));
        if (mapped.get("sections") != null) {
            List<Section> list = new ArrayList<>();
            for (Map m : (List<Map>) mapped.get("sections")) {
                list.add(factory.create(Section.class, m));
            }
            setSections(list);
        }
    }

    /**
     * A null or empty section list writes no sections key. A menu written with zero sections
     * therefore reads back into a fresh object with null sections rather than an empty list.
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        Map mapped = super.write(factory, forStorage);
        factory.put(mapped, "id", getId());
        factory.put(mapped, "name", getName());
        factory.put(mapped, "fontColor", getFontColor());
        factory.put(mapped, "backgroundColor", getBackgroundColor());
        factory.put(mapped, "iconUrl", getIconUrl());
        if (sections != null && !sections.isEmpty()) {
            List<Map> list = new ArrayList<>();
            mapped.put("sections", list);
            for (Section section : sections) {
                list.add(section.write(factory, forStorage));
            }
        }
        return mapped;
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }
}
