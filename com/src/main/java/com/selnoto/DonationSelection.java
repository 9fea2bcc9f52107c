/*
 * Builds a MainSelection for an order, adding nothing to the parent.
 */
package com.selnoto;

public class DonationSelection extends MainSelection
{
    public DonationSelection(CustomerOrder order)
    {
    	super(order);
    }
}
