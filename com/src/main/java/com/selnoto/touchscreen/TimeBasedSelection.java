/*
 * Touchscreen version of the shared time-based selection: setId ignores an id of -1, getCharge
 * returns 0 until the selection is finalized, equals compares by identity only, and release is
 * delegated to MainSelection.release.
 */
package com.selnoto.touchscreen;

public class TimeBasedSelection extends com.selnoto.TimeBasedSelection implements SettableId{

    public TimeBasedSelection (com.selnoto.CustomerOrder order) {
        super(order);
    }
    
    @Override
    public void setId (long id) {
        if(id != -1) {
            this.id = id;
        }
    }
    
    protected void setOrder(CustomerOrder order){
        super.setOrder(order);
    }
    
    @Override
    public long  getCharge (long price, boolean ignoreLoyaltyBy, boolean checkRules, com.selnoto.CustomerOrderTax tax) {
        return isFinalized() ? super.getCharge(price, ignoreLoyaltyBy, checkRules, tax) : 0;
    }
    
    @Override
    public boolean equals(Object o){
        return this == o;
    }
    
    @Override
    public void release() {
        MainSelection.release(this);
    }

}
