/*
 * Contract for objects whose id can be assigned through setId.
 */
package com.selnoto.touchscreen;

public interface SettableId {
    
    public abstract void setId(long id);
    
}
