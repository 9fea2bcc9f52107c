/*
 * Pairs a byte array with the User it belongs to, set through the two-argument constructor or the
 * setters; neither read nor write is overridden here.
 */
package com.selnoto.touchscreen.ui.digitalpersona;

import com.selnoto.db.MappableAdapter;
import com.selnoto.touchscreen.User;

public class Fmd extends MappableAdapter {
    /**
     * Stored as given with no copy, so later changes to the caller's array show through.
     */
    protected byte[] fmd;
    protected User user;

    public Fmd() {
    }

    public Fmd(byte[] fmd, User user) {
        this.fmd = fmd;
        this.user = user;
    }

    public byte[] getFmd() {
        return fmd;
    }

    public void setFmd(byte[] fmd) {
        this.fmd = fmd;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
