/*
 * Prices a selection as a percentage of the order subtotal, not counting percentage selections.
 * The percentage is kept in menuId and the rounding method in refId, and each setter marks the
 * selection updated only when the value changes. The percentage is in hundredths of a percent,
 * because it is divided by 10000.
 */
package com.selnoto;

import com.selnoto.util.RoundingUtils;

public class PercentageSelection extends MainSelection {

    public PercentageSelection(CustomerOrder order) {
        super(order);
    }

    @Override
    public long getPrice() {
        double p;
        // A refund order negates the subtotal before applying the percentage.
        if (order.getType() == CustomerOrder.TYPE_REFUND) {
            // For example, a subtotal of 5000 at percentage 1500 (15%) gives -750 on a refund and
            // 750 otherwise, before rounding.
            p = (-order.getSubTotalExcludingPercentageSelection() * getPercentage() / 10000.0);
        } else {
            p = (order.getSubTotalExcludingPercentageSelection() * getPercentage() / 10000.0);
        }
        return RoundingUtils.round(p, getRoundingMethod());
    }

    public int getPercentage() {
        return (int) menuId;
    }

    public void setPercentage(int percentage) {
        if (this.menuId != percentage) {
            this.menuId = percentage;
            this.updated = true;
        }
    }

    public int getRoundingMethod() {
        return (int) refId;
    }

    public void setRoundingMethod(int roundingMethod) {
        if (this.refId != roundingMethod) {
            this.refId = roundingMethod;
            this.updated = true;
        }
    }
}
