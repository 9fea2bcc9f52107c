/*
 * Charity created with a given id and displayed by its name.
 */
package com.selnoto.touchscreen;

public class Charity extends com.selnoto.Charity {

    protected Charity(long id) {
        super();
        this.id = id;
    }

    @Override
    public String toString(){
        return getName();
    }

}
