/*
 * Touchscreen area that displays as its name and whose id setter ignores -1.
 */
package com.selnoto.touchscreen;

public class Area extends com.selnoto.Area implements SettableId {
    public Area() {
    
    }
    
    protected Area(long id) {
        this.id = id;
    }
    
    /**
     {@inheritDoc }
     */
    @Override
    public void setId(long id) {
        // -1 is treated as no id, so it never overwrites an assigned one.
        if(id != -1) {
            this.id = id;
        }
    }
    
    /**
     {@inheritDoc }
     */
    @Override
    public String toString() {
        return name;
    }
    
}
