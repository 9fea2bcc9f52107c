/*
 * Holds one vendor's selling terms for an ingredient as plain mutable fields, whose getters and
 * setters only read and assign.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Measurement;

/**
 * Links an Ingredient to how a vendor sells it: price, size, yield and UPC.
 */
public class VendorItem extends SerializableAdapter {
    protected Ingredient    ingredient;
    /**
     * Nothing here keeps orderSize in step with the separate measurement, unit and size fields,
     * because each is set on its own.
     */
    protected Measurement   orderSize;
    protected long          unitPrice;
    protected int           measurement;
    protected int           unit;
    protected long          size;
    protected int           yield;
    protected String        upc;

	public Ingredient getIngredient() {
		return ingredient;
	}

	/**
	 * Stores the given reference with no null check, so null is kept and later returned by
	 * getIngredient.
	 */
	public void setIngredient(Ingredient ingredient) {
		this.ingredient = ingredient;
	}
	
	public Measurement getOrderSize() {
		return orderSize;
	}

	public void setOrderSize(Measurement orderSize) {
		this.orderSize = orderSize;
	}

	public long getUnitPrice() {
		return unitPrice;
	}

	/**
	 * Unlike Vendor, setters here leave the updated flag untouched.
	 */
	public void setUnitPrice(long unitPrice) {
		this.unitPrice = unitPrice;
	}

	public int getMeasurement() {
		return measurement;
	}
	public void setMeasurement(int measurement) {
		this.measurement = measurement;
	}
	
	public int getUnit() {
		return unit;
	}
	public void setUnit(int unit) {
		this.unit = unit;
	}

	public String getUPC() {
		return upc;
	}
    /**
     * Any string, including null or empty, is stored as given, with no format check.
     */
    public void setUPC(String upc) {
		this.upc = upc;
	}

	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}

	public int getYield() {
		return yield;
	}
	/**
	 * Zero or negative values are accepted, since no setter enforces a range.
	 */
	public void setYield(int yield) {
		this.yield = yield;
	}

}
