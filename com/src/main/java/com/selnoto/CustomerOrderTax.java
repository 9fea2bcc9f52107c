/*
 * A tax as applied to one customer order, compared by value, with clone and copy to fill an
 * instance from an existing tax's settings.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class CustomerOrderTax extends TaxAdapter {

	/**
	 * Equal when the other object is a CustomerOrderTax with the same name (two nulls also match),
	 * the same percentage and rounding method, and the same three flags; description and type are
	 * not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		boolean rc = false;
		if (obj != null) {
			boolean nameEqual = name == null ? 
					((SerializableAdapter)obj).getName() == null 
					: name.equals(((SerializableAdapter)obj).getName());
					if (obj instanceof CustomerOrderTax
							&& nameEqual 
							&& ((CustomerOrderTax)obj).getPercentage() == percentage
							&& ((CustomerOrderTax)obj).getRoundingMethod() == roundingMethod
							&& ((CustomerOrderTax)obj).isBeforeLoyalty() == beforeLoyalty
							&& ((CustomerOrderTax)obj).isTaxGratuity() == taxGratuity
							&& ((CustomerOrderTax)obj).isAutoExemptTaxGratuity() == autoExemptTaxGratuity
					) {
						rc = true;
					}
		}
		return rc;
	}

	/**
	 * Builds a new instance field by field, so the copy also carries the description and type that
	 * equals ignores.
	 */
	@Override
	public Object clone() {
		CustomerOrderTax obj = new CustomerOrderTax();
		obj.name = name;
		obj.description = description;
		obj.percentage = percentage;
		obj.type = type;
		obj.roundingMethod = roundingMethod;
		obj.beforeLoyalty = beforeLoyalty;
		obj.taxGratuity = taxGratuity;
		obj.autoExemptTaxGratuity = autoExemptTaxGratuity;
		return obj;
	}
	public void copy(Tax tax) {
		this.name = tax.getName();
		this.description = tax.getDescription();
		this.percentage = tax.getPercentage();
		this.type = tax.getType();
		this.roundingMethod = tax.getRoundingMethod();
		this.beforeLoyalty = tax.isBeforeLoyalty();
		this.taxGratuity = tax.isTaxGratuity();
		this.autoExemptTaxGratuity = tax.isAutoExemptTaxGratuity();
	}

}
