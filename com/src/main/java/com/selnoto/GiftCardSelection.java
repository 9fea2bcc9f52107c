/*
 * Builds a MainSelection for an order, then adds each order tax to it.
 */
package com.selnoto;

public class GiftCardSelection extends MainSelection
{
    public GiftCardSelection(CustomerOrder order)
    {
    	super(order);

	    for (CustomerOrderTax tax : order.getTaxes()) {
			add(tax);
		}
    }
}
