/*
 * Builds a touchscreen-side view of a preparation group: id, name, hex colour strings, minimum and
 * maximum counts, whether the item's recipe requires the group, and the group's preparations as ui
 * Preparation objects. The main constructor turns each com.selnoto.Preparation from the group's
 * enumeration into a Preparation priced for the same item, section and menu. read and write copy
 * these fields to and from a Map through a MappingFactory. Each preparation is nested as its own
 * map in a list under the "preparations" key.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class PreparationGroup extends MappableAdapter {

    protected long id;
    protected String name;
    protected String fontColor;
    protected String backgroundColor;
    protected int minAllowed;
    protected int maxAllowed;
    protected boolean required;
    /**
     * Stays null rather than empty when a group has no preparations, both after the data
     * constructor and after read of a map without the key, so callers of getPreparations must
     * allow for null.
     */
    protected List<Preparation> preparations;
    
    public PreparationGroup() {
    }

    /**
     * item must not be null because getRecipe is called on it; section and menu are only passed
     * through to each Preparation for pricing.
     */
    public PreparationGroup(com.selnoto.Item item, com.selnoto.Section section, com.selnoto.Menu menu, com.selnoto.PreparationGroup preparationGroup) {
        id = preparationGroup.getId();
        name = preparationGroup.getName();
        // Same colour rule as Preparation, but falling back to the PREP_GROUP_* store parameters,
        // so a group and its preparations can get different default colours.
        fontColor = preparationGroup.hasFontColor() ? Formatter.lpad(Integer.toHexString(preparationGroup.getFontColor()), '0', 6) : Manager.getStore().getParam("PREP_GROUP_FONT_COLOR");
        backgroundColor = preparationGroup.hasBackgroundColor() ? Formatter.lpad(Integer.toHexString(preparationGroup.getBackgroundColor()), '0', 6) : Manager.getStore().getParam("PREP_GROUP_BUTTON_COLOR");
        minAllowed = preparationGroup.getMinAllowed();
        maxAllowed = preparationGroup.getMaxAllowed();
        // With no recipe the group is not required; otherwise the recipe decides for this
        // particular group.
        required = item.getRecipe() == null ? false : item.getRecipe().isRequired(preparationGroup);
        Enumeration e = preparationGroup.getPreparations();
        while (e.hasMoreElements()) {
            com.selnoto.Preparation preparation = (com.selnoto.Preparation)e.nextElement();
            // The list is created only when the first element arrives, which is why an empty
            // enumeration leaves preparations null.
            if (preparations == null) {
                preparations = new ArrayList<Preparation>();
            }
            // A null Announcer makes each Preparation take its name from getName rather than
            // getAnnouncerName.
            preparations.add(new Preparation(item, section, menu, preparation, null));
        }
    }
    
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setName(factory.getString(map, "name"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        setMinAllowed(factory.getInteger(map, "minAllowed"));
        setMaxAllowed(factory.getInteger(map, "maxAllowed"));
        setRequired(factory.getBoolean(map, "required"));
        if (map.get("preparations") != null) {
            List<Preparation> list = new ArrayList<Preparation>();
            for (Map m : (List<Map>)map.get("preparations")) {
                // Each list entry must be a Map; factory.create is asked to build a Preparation
                // from it, which reaches Preparation.read.
                list.add(factory.create(Preparation.class, m));
            }
            setPreparations(list);
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "minAllowed", getMinAllowed());
        factory.put(map, "maxAllowed", getMaxAllowed());
        factory.put(map, "required", isRequired());
        // An empty list is treated like null and the key is left out, so reading the result back
        // never yields an empty list.
        if (preparations != null && !preparations.isEmpty()) {
            ArrayList list = new ArrayList();
            // The list is put into the map before it is filled; each Preparation writes itself
            // with the same forStorage flag.
            map.put("preparations", list);
            for (Preparation preparation : preparations) {
                list.add(preparation.write(factory, forStorage));
            }
        }
        return map;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the fontColor
     */
    public String getFontColor() {
        return fontColor;
    }

    /**
     * @param fontColor the fontColor to set
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * @return the backgroundColor
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the required
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * @return the maxAllowed
     */
    public int getMaxAllowed() {
        return maxAllowed;
    }

    /**
     * @param maxAllowed the maxAllowed to set
     */
    public void setMaxAllowed(int maxAllowed) {
        this.maxAllowed = maxAllowed;
    }

    /**
     * @return the minAllowed
     */
    public int getMinAllowed() {
        return minAllowed;
    }

    /**
     * @param minAllowed the minAllowed to set
     */
    public void setMinAllowed(int minAllowed) {
        this.minAllowed = minAllowed;
    }

    /**
     * @param required the required to set
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * @return the preparations
     */
    public List<Preparation> getPreparations() {
        return preparations;
    }

    /**
     * @param preparations the preparations to set
     */
    public void setPreparations(List<Preparation> preparations) {
        this.preparations = preparations;
    }

}
