/*
 * Describes counts of items packed singly or in cases of 3 to 100, as a measurement type on top of
 * MeasurementAdapter. Each unit code is an index into parallel tables of names, abbreviations and
 * conversion factors. getConverter picks the factor row for a unit, and the row's entries follow
 * the same code order. Non-negative codes are built-in units. Negative codes name custom units
 * looked up through customMeasurementUnitManager.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.Locale;

public class Part extends MeasurementAdapter {
	
	/**
	 * These codes are also array indexes, so every table below must keep this exact order; it is
	 * not sorted by case size, since the case of 3 is code 5.
	 */
	public static final int UNIT_SINGLE = 0;
	public static final int UNIT_CASE_9_COUNT = 1;
	public static final int UNIT_CASE_12_COUNT = 2;
	public static final int UNIT_CASE_18_COUNT = 3;
	public static final int UNIT_CASE_24_COUNT = 4;
	public static final int UNIT_CASE_3_COUNT = 5;
	public static final int UNIT_CASE_4_COUNT = 6;
	public static final int UNIT_CASE_6_COUNT = 7;
	public static final int UNIT_CASE_100_COUNT = 8;
	
	public static int [] units = {
			UNIT_SINGLE, 
			UNIT_CASE_9_COUNT, 
			UNIT_CASE_12_COUNT, 
			UNIT_CASE_18_COUNT, 
			UNIT_CASE_24_COUNT, 
			UNIT_CASE_3_COUNT, 
			UNIT_CASE_4_COUNT, 
			UNIT_CASE_6_COUNT, 
			UNIT_CASE_100_COUNT}; 
	
	public static Part defaultPart = new Part();

	private static final String[] descriptions = {
		"Single",                 //          1
		"Case of 9",              //1 case =  9 single
		"Case of 12",             //1 case = 12 single
		"Case of 18",             //1 case = 18 single
		"Case of 24",             //1 case = 24 single
		"Case of 3",              //1 case =  3 single
		"Case of 4",              //1 case =  4 single
		"Case of 6",              //1 case =  6 single
		"Case of 100"             //1 case =100 single
	}; 
	
	private static final String[] abbreviations = {
		"one",          //          1
		"9cnt",         //1 case =  9 single
		"12cnt",        //1 case = 12 single
		"18cnt",        //1 case = 18 single
		"24cnt",        //1 case = 24 single
		"3cnt",         //1 case =  3 single
		"4cnt",         //1 case =  4 single
		"6cnt",         //1 case =  6 single
		"100cnt"        //1 case =100 single
	}; 

	/**
	 * Entry j is how many of unit j one single makes; for example index 2 is 1/12, so one single
	 * is a twelfth of a case of 12.
	 */
	private static double[] singleConversion = {
		1d,                
		1d/9d,             
		1d/12d,            
		1d/18d,            
		1d/24d,            
		1d/3d,             
		1d/4d,             
		1d/6d,             
		1d/100d,           
	};
	
	/**
	 * Each case row is built by multiply from singleConversion, with the case size as the factor,
	 * so its entries keep the same unit order.
	 */
	private static double[] case3Conversion = multiply(singleConversion, 3d);
	private static double[] case4Conversion = multiply(singleConversion, 4d);
	private static double[] case6Conversion = multiply(singleConversion, 6d);
	private static double[] case9Conversion = multiply(singleConversion, 9d);
	private static double[] case12Conversion = multiply(singleConversion, 12d);
	private static double[] case18Conversion = multiply(singleConversion, 18d);
	private static double[] case24Conversion = multiply(singleConversion, 24d);
	private static double[] case100Conversion = multiply(singleConversion, 100d);
	
    public Part() {
		super();
	}

	/**
	 * The fields are assigned directly, so the range check in setUnit is not applied here.
	 */
	public Part(long unit, Number value) {
		this();
		
		this.unit = unit;
		this.value = value;

	}

	/* (non-Javadoc)
	 * @see com.selnoto.util.MeasurementAdapter#getType()
	 */
	public int getType() {
		return TYPE_PART;
	}

	/* (non-Javadoc)
	 * @see com.selnoto.util.MeasurementAdapter#getUnits()
	 */
	public int [] getUnits() {
		return units;
	}
	
	public void setUnit(long unit) throws Exception {
		// Only the upper bound is checked, so negative codes reach the superclass; getDescription
		// reads those as custom units.
		if (unit > UNIT_CASE_100_COUNT) {
			throw new Exception("Unknown unit specified");
		} else {
			super.setUnit(unit);
		}
	}
	
	public String getAbbreviation(long unit) {
		return getAbbreviation(unit, Locale.getDefault());
	}
	
	public String getAbbreviation(long unit, Locale locale) {
		String ret = "?";
		
		// Negative and too-large codes both give "?", and that includes custom units.
		if (unit >= 0 && unit < abbreviations.length) {
			ret = abbreviations[(int)unit];
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.selnoto.util.Measurement#getDescription(long)
	 */
	public String getDescription(long unit) {
		return getDescription(unit, Locale.getDefault());
	}
	
	/* (non-Javadoc)
	 * @see com.selnoto.util.Measurement#getDescription(long, com.selnoto.ordyximpl.Locale)
	 */
	public String getDescription(long unit, Locale locale) {
		String ret = "unknown";
		if (unit >=0 && unit < descriptions.length) {
			ret = descriptions[(int)unit];
		} else if (unit < 0) {
			// A code of -n looks up custom unit n; if nothing is found, the result stays
			// "unknown".
			CustomMeasurementUnit cmu = customMeasurementUnitManager.getUnit(-unit);
			if (cmu != null) {
				ret = cmu.getName();
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.selnoto.util.MeasurementAdapter#toString()
	 */
	public String toString() {
		String desc = getDescription(unit);
		// A value of 2 with unit 2 prints "2 Case of 12", and a null value prints as "0".
		return (value == null ? "0" : value.toString()) + " " + (desc == null ? "?" : desc);
	}

	/* (non-Javadoc)
	 * @see com.selnoto.util.MeasurementAdapter#getConverter(long)
	 */
	protected double[] getConverter(long unit) {
		double [] converter = null;
		
		// Negative codes, and codes with no case, fall through and return null.
		if (unit >= 0) {
			switch ((int)unit) {
				case UNIT_SINGLE:
					converter = singleConversion;
					break;
				case UNIT_CASE_9_COUNT:
					converter = case9Conversion;
					break;
				case UNIT_CASE_12_COUNT:
					converter = case12Conversion;
					break;
				case UNIT_CASE_18_COUNT:
					converter = case18Conversion;
					break;
				case UNIT_CASE_24_COUNT:
					converter = case24Conversion;
					break;
				case UNIT_CASE_3_COUNT:
					converter = case3Conversion;
					break;
				case UNIT_CASE_4_COUNT:
					converter = case4Conversion;
					break;
				case UNIT_CASE_6_COUNT:
					converter = case6Conversion;
					break;
				case UNIT_CASE_100_COUNT:
					converter = case100Conversion;
					break;
			}
		}
		
		return converter;
	}

	public boolean equals(Object obj) {
		// Both the superclass equality and a matching type code are needed.
		return super.equals(obj) && ((Part)obj).getType() == getType();
	}


}
