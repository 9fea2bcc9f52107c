/*
 * A MainSelection subtype that adds nothing and only passes its CustomerOrder to the parent
 * constructor.
 */
package com.selnoto;

public class EBeerSelection extends MainSelection
{
    public EBeerSelection(CustomerOrder order)
    {
    	super(order);
    }
}
