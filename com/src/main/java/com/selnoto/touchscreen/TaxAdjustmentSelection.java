/*
 * Tax adjustment selection that keeps any existing id when -1 is passed, compares by identity
 * only, and hands its release to MainSelection.
 */
package com.selnoto.touchscreen;

public class TaxAdjustmentSelection extends com.selnoto.TaxAdjustmentSelection implements SettableId {

    public TaxAdjustmentSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }
    
    public void setId(long id) {
        // -1 leaves the current id as it is, so it can be passed without clearing a real one.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }
    
    @Override
    public boolean equals(Object o) {
        // Two selections are equal only if they are the same instance, even when their fields
        // match.
        return this == o;
    }
    
    @Override
    public void release() {
        MainSelection.release(this);
    }
    
}
