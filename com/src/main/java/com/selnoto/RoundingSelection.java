/*
 * Adds no behaviour of its own; constructing one passes the order straight to MainSelection.
 */
package com.selnoto;

public class RoundingSelection extends MainSelection {
    public RoundingSelection(CustomerOrder order) {
        super(order);
    }
}
