/*
 * Touchscreen percentage selection. An id of -1 never replaces the stored id, equality is object
 * identity, and release goes through MainSelection.
 */
package com.selnoto.touchscreen;

public class PercentageSelection extends com.selnoto.PercentageSelection implements com.selnoto.touchscreen.SettableId {
    
     public PercentageSelection(com.selnoto.CustomerOrder customerOrder) {
        super(customerOrder);
    }

    public void setId(long id) {
        // An id of -1 is skipped, leaving the id already held.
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
