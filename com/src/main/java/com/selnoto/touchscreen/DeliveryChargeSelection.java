/*
 * Delivery charge selection in an order. A set id of -1 is ignored, equality is by identity, and
 * release goes through MainSelection.release.
 */
package com.selnoto.touchscreen;

public class DeliveryChargeSelection extends com.selnoto.DeliveryChargeSelection implements SettableId {
    
    public DeliveryChargeSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }
    
    @Override
    public void setId(long id) {
        // Keeps the current id when -1 is passed.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }    
    
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
    
    @Override
    public void release() {
        MainSelection.release(this);
    }
        
}
