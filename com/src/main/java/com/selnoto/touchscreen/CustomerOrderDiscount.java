/*
 * Discount applied to an order. A set id of -1 is ignored, equality is by identity, and the label
 * shows the amount as negative.
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

public class CustomerOrderDiscount extends com.selnoto.CustomerOrderDiscount implements SettableId {
    
    public CustomerOrderDiscount() {
        super();
    }

    public CustomerOrderDiscount(CustomerOrder order) {
        super(order);
    }

    /**
     * -1 leaves the current id unchanged.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }    
    
    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }    

    public String toStringWithoutAmount() {
        return this.getName();
    }

    @Override
    public String toString() {
        // For example, name "Promo" with formatAmount giving "5.00" yields "Promo (-5.00)".
        return toStringWithoutAmount() + " (-" + Formatter.formatAmount(this.getAmount()) + ")";
    }

    /**
     * Identity equality: separate instances never compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
    
}
