/*
 * Side item created with a preset id, displayed by its name.
 */
package com.selnoto.touchscreen;

public class SideItem extends com.selnoto.SideItem {

    protected SideItem(long id) {
        this.id = id;
    }

    public String toString() {
        return name;
    }
    
}
