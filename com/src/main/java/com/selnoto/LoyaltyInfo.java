/*
 * Labels a loyalty redemption entry, built on Info, with its text taken from a resource bundle
 * given at construction.
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.ResourceBundle;

public class LoyaltyInfo extends Info {

    private ResourceBundle resource = null;

    public LoyaltyInfo(final ResourceBundle rb, Serializable parent, Selection selection) {
        // Delegates with a null announcer.
        this(rb, parent, null, selection);
    }

    public LoyaltyInfo(final ResourceBundle rb, Serializable parent, Announcer announcer, Selection selection) {
        super(parent, announcer, selection);
        resource = rb;
    }

    public String toString() {
        return resource.getString("LOYALTY_REDEMPTION");
    }
}
