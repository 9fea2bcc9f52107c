/*
 * Payment type identified by its name: objects are equal when their classes are related either way
 * and their names match, with two null names counting as equal, and toString returns the name.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;

import java.util.Date;

public class CustomPaymentType extends SerializableAdapter {

    @Override
    public void deleted(final EventObject event) {
        // On its own deletion, a Date in the event data becomes the disable and update date;
        // otherwise the creation and update dates are refreshed and id is set to -1. The updated
        // flag is cleared either way.
        if (event.getSource() == this) {
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date) event.getData();
                dateUpdated = (Date) event.getData();
            } else {
                final Date date = new Date();
                dateCreated = date;
                dateUpdated = date;
                id = -1;
            }
            updated = false;
        }
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else {
            boolean equal = false;
            if (o != null && (this.getClass().isInstance(o) || o.getClass().isInstance(this))) {
                if (name == null) {
                    if (((SerializableAdapter)o).getName() == null) {
                        equal = true;
                    }
                } else if (name.equals(((SerializableAdapter)o).getName())) {
                    equal = true;
                }
            }
            return equal;
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
