/*
 * Discount labelled with its name and negative amount, e.g. "Coupon (-2.00)" when formatAmount
 * gives "2.00".
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

public class Discount extends com.selnoto.Discount {

    protected Discount(long id) {
        super();
        this.id = id;
    }

    @Override
    public String toString() {
        return name + " (-" + Formatter.formatAmount(this.amount) + ")";
    }

}
