/*
 * MainSelection subtype that only passes its order to the parent constructor.
 */
package com.selnoto;

public class OverageSelection extends MainSelection {
    
    public OverageSelection(CustomerOrder order) {
        super(order);
    }    
}
