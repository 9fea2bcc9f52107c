/*
 * Adds no behaviour of its own; it builds a MainSelection for the given order.
 */
package com.selnoto;

public class WineEmotionSelection extends MainSelection {

	public WineEmotionSelection(CustomerOrder order) {
		super(order);
	}

}
