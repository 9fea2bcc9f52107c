/*
 * Wraps a selection under a parent object so that its string form is just the selection's
 * description.
 */
package com.selnoto;

import com.selnoto.db.Serializable;

public class SelectionDescriptionInfo extends Info {
    public SelectionDescriptionInfo(Serializable parent, Selection selection) {
        super(parent, selection);
    }

    @Override
    public String toString() {
        return selection.getDescription();
    }
}
