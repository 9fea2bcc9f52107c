/*
 * Touchscreen role, adding a protected constructor that presets the id.
 */
package com.selnoto.touchscreen;

public class Role extends com.selnoto.security.Role {

    public Role() {
    }

    protected Role(long id) {
        this.id = id;
    }

}
