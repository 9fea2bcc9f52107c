/*
 * Touchscreen overage selection. It ignores an id of -1, treats only the same object as equal, and
 * hands release over to MainSelection.
 */
package com.selnoto.touchscreen;

public class OverageSelection extends com.selnoto.OverageSelection implements SettableId {

     public OverageSelection(com.selnoto.CustomerOrder customerOrder) {
        super(customerOrder);
    }

    public void setId(long id) {
        // An id of -1 is skipped, so the id already held stays in place.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder( order);
     }

    public boolean equals(Object o) {
        return this == o;
    }

    public void release() {
        MainSelection.release(this);
    }


}
