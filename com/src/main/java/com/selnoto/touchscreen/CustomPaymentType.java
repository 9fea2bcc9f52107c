/*
 * Custom payment type created with a given id and shown by its name.
 */
package com.selnoto.touchscreen;

public class CustomPaymentType extends com.selnoto.CustomPaymentType {

    protected CustomPaymentType(long id) {
        super();
        this.id = id;
    }

    @Override
    public String toString(){
        return getName();
    }

}
