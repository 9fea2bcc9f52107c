package com.selnoto;

/**
 * The SideItem class implements an item that can be used as a side for an
 * item containing Selections.
 */

public class SideItem extends Item {

    /**
     * Set the Additional Price for this item to the price passed in.
     *
     * @param price the new price
     */
    public void setAdditionPrice(long price) {
        // Also flags the item as updated.
        additionPrice = price;
        updated = true;
    }

    public void setAdditionPriceCredit(Long priceCredit) {
        additionPriceCredit = priceCredit;
        updated = true;
    }
}
