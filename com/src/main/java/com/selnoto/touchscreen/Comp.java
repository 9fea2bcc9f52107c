/*
 * Comp with an id constructor, a field-by-field copy constructor and a percentage label.
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

public class Comp extends com.selnoto.Comp {
    
    public Comp(long id) {
        super();
        this.id = id;
    }

    /**
     * Fields are assigned directly, so objects such as schedules, recipe groups and the serializer
     * are shared with the source.
     */
    public Comp(Comp comp) {
        this(comp.getId());
        dateCreated = comp.dateCreated;
        dateUpdated = comp.dateUpdated;
        description = comp.description;
        disabled = comp.disabled;
        name = comp.name;
        parent = comp.parent;
        percentage = comp.percentage;
        permission = comp.permission;
        recipeGroups = comp.recipeGroups;
        root = comp.root;
        schedules = comp.schedules;
        serializer = comp.serializer;
        updated = comp.updated;
    }
    
    @Override
    public String toString() {
        // For example, name "Staff" with formatPercentage giving "50" yields "Staff (-50%)".
        return name + " (-" + Formatter.formatPercentage(percentage) + "%)";
    }

}
