/*
 * Wraps a CustomerOrderTax as an Info with a parent, an optional announcer and a selection; the
 * shorter constructor passes a null announcer, and toString shows the wrapped tax's text.
 */
package com.selnoto;

import com.selnoto.db.Serializable;

public class CustomerOrderTaxInfo extends Info {

	protected CustomerOrderTax customerOrderTax = null;
	
	public CustomerOrderTaxInfo(Serializable parent, Selection selection, CustomerOrderTax customerOrderTax) {
		this(parent, null, selection, customerOrderTax);
	}

	public CustomerOrderTaxInfo(Serializable parent, Announcer announcer, Selection selection, 
			CustomerOrderTax customerOrderTax) {
		super(parent, announcer, selection);
		this.customerOrderTax = customerOrderTax;
	}

	public CustomerOrderTax getCustomerOrderTax() {
		return customerOrderTax;
	}

	public String toString() {
		return customerOrderTax.toString();
	}

}
