/*
 * Schedule created with a preset id, displayed by its name.
 */
package com.selnoto.touchscreen;

public class Schedule extends com.selnoto.Schedule {

    protected Schedule(long id) {
        this.id = id;
    }

    public String toString() {
        return getName();
    }
    
}
