/*
 * Touchscreen variant of the base com.selnoto.DonationSelection: it accepts any id except -1,
 * counts two instances as equal only when they are the same object, and hands release to
 * MainSelection.release.
 */
package com.selnoto.touchscreen;

public class DonationSelection extends com.selnoto.DonationSelection implements SettableId {
    public DonationSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id) {
        // An id of -1 leaves the current id unchanged.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public void release() {
        MainSelection.release(this);
    }
}
