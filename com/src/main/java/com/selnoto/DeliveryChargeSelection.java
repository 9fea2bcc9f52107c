/*
 * A main selection for an order, with its ref id set to delivery charge version 1.
 */
package com.selnoto;

public class DeliveryChargeSelection extends MainSelection {

	public final static long DELIVERY_CHARGE_VERSION_1 = 1;

	public DeliveryChargeSelection(CustomerOrder order) {
		super(order);
		setRefId(DELIVERY_CHARGE_VERSION_1);
	}

}
