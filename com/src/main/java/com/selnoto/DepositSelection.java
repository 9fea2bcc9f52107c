/*
 * A main selection for an order, prefilled with each of the order's taxes.
 */
package com.selnoto;

public class DepositSelection extends MainSelection {

	public DepositSelection(CustomerOrder order) {
		super(order);
		for(CustomerOrderTax tax : order.getTaxes()) {
			add(tax);
		}
	}

}
