/*
 * Holds two lists of Mappable entries, tools and order types, and writes each non-empty list under
 * its own key on top of the map the superclass builds. Read is not overridden here, so this class
 * does not fill the lists from a map.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class ToolsMenu extends MappableAdapter {
    protected ArrayList<Mappable> tools = new ArrayList<>();
    protected ArrayList<Mappable> orderTypes = new ArrayList<>();

    /**
     * forStorage reaches only the superclass call, because the lists are written through
     * Mappable.write without it. An empty list is left out entirely, so a reader finds no key
     * rather than an empty array.
     */
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        if (!tools.isEmpty()) {
            map.put("tools", Mappable.write(mappingFactory, getTools()));
        }
        if (!orderTypes.isEmpty()) {
            map.put("orderTypes", Mappable.write(mappingFactory, getOrderTypes()));
        }
        return map;
    }

    public ArrayList<Mappable> getTools() {
        return tools;
    }

    /**
     * write calls isEmpty on this list, so the list given here must not be null.
     */
    public void setTools(ArrayList<Mappable> tools) {
        this.tools = tools;
    }

    public ArrayList<Mappable> getOrderTypes() {
        return orderTypes;
    }

    public void setOrderTypes(ArrayList<Mappable> orderTypes) {
        this.orderTypes = orderTypes;
    }
}
