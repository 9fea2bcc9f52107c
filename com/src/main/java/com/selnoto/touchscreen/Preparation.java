/*
 * Touchscreen preparation that can be built with an id and uses its name as its text.
 */
package com.selnoto.touchscreen;

public class Preparation extends com.selnoto.Preparation {

    public Preparation() {}

    protected Preparation(long id) {
        this.id = id;
    }

    public String toString() {
        return name;
    }
    
}
