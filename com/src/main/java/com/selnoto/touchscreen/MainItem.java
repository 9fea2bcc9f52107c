/*
 * Touchscreen main item that can be created with an id and prints as its name.
 */
package com.selnoto.touchscreen;

public class MainItem extends com.selnoto.MainItem {

    protected MainItem(long id) {
        super();
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }
}
