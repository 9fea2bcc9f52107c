package com.selnoto;

/**
 * The SideSelection class implements a side selection for an item containing
 * Selections
 */

public class SideSelection extends Selection {

    /**
     * Construct a SideSelection which is associated with the specified order.
     *
     * @param order the order which owns this item.
     */
    public SideSelection(CustomerOrder order) {
        super(order);
    }

    /**
     * Return the string value of this selection
     *
     * @return String the string
     */
    @Override
    public String toStringWithoutCharge() {
        // A quantity of 1 shows just the name. Other quantities are put in front, e.g. 3 gives "3
        // - " before the name.
        return (getQuantity() == 1 ? "" : (getQuantity() + " - ")) + getNameIncludingPrefix();
    }
}
