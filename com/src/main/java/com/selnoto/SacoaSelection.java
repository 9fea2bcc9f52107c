/*
 * Adds no behaviour of its own; constructing one passes the order straight to MainSelection.
 */
package com.selnoto;

public class SacoaSelection extends MainSelection {
    public SacoaSelection(CustomerOrder order) {
        super(order);
    }
}
