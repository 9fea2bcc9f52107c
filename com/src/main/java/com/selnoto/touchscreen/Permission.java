/*
 * Touchscreen permission that can be created empty or with a given id.
 */
package com.selnoto.touchscreen;

public class Permission extends com.selnoto.security.Permission {

    public Permission() {}

    protected Permission(long id) {
        this.id = id;
    }

}
