/*
 * Holds a weight as a unit code and numeric value, and provides the unit tables MeasurementAdapter
 * works with for metric units from kilogram to microgram, plus pound and ounce. Codes 0 to 6 index
 * the descriptions, the abbreviations and the conversion row chosen by getConverter. Entry k of a
 * row tells how many of unit k equal one of the row's unit. Negative codes stand for custom units
 * named through customMeasurementUnitManager and have no conversion row.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.Locale;

public class Weight extends MeasurementAdapter {

    /**
     * The values are indexes into the string arrays and conversion rows, so their order and
     * contiguity from 0 matter.
     */
    public static final int UNIT_KILOGRAM = 0;
    public static final int UNIT_GRAM = 1;
    public static final int UNIT_CENTIGRAM = 2;
    public static final int UNIT_MILLIGRAM = 3;
    public static final int UNIT_MICROGRAM = 4;
    
    public static final int UNIT_POUND = 5;
    public static final int UNIT_OUNCE = 6;

    public static int[] units = {
        UNIT_KILOGRAM, 
        UNIT_GRAM, 
        UNIT_CENTIGRAM, 
        UNIT_MILLIGRAM, 
        UNIT_MICROGRAM, 
        UNIT_POUND, 
        UNIT_OUNCE, 
        };
    
    public static Weight defaultWeight = new Weight(); 
    
    private static final String[] descriptions = {
        "kilo",
        "grams",
        "centigram",
        "milligram",
        "microgram",
        "pound",
        "ounce"
    };

    private static final String[] abbreviations = {
        "k",
        "g",
        "cg",
        "mg",
        "mcg",
        "lb",
        "oz"
    };

    /**
     * Entry k is how many of unit k make one kilogram: 1000 grams, 100000 centigrams, about 2.2046
     * pounds or 35.27 ounces.
     */
    private static double[] kiloConversion = new double[] {
        1,
        1000,
        100000,
        1000000,
        1000000000,
        2.204622600,
        35.273962
    };

    private static double[] gramConversion = multiply(kiloConversion, 0.001);
    /**
     * Each factor is the unit's size in kilograms, e.g. 0.00001 for a centigram because 100000 of
     * them make a kilogram.
     */
    private static double[] centiConversion = multiply(kiloConversion, 0.00001);
    private static double[] milliConversion = multiply(kiloConversion, 0.000001);
    private static double[] microConversion = multiply(kiloConversion, 0.000000001);
    
    /**
     * The pound is taken here as 0.4536 kg, while the kilogram row gives 2.2046226 lb, so a round
     * trip does not return exactly: 1 kg to pounds and back gives 2.2046226 × 0.4536 ≈ 1.0000168
     * kg.
     */
    private static double[] poundConversion = new double[] {
        0.4536,
        453.6,
        45360,
        453600,
        453600000,
        1,
        16
    };
    /**
     * 0.0625 is 1/16, since a pound holds 16 ounces.
     */
    private static double[] ounceConversion = multiply(poundConversion, 0.0625);
    
    public Weight() {
    }
    
    @Override
    public int[] getUnits() {
        return units;
    }

    /**
     * Takes an int unit and, like the Volume constructor, assigns it without the range check in
     * setUnit.
     */
    public Weight(int unit, Number value) {
        this.unit = unit;
        this.value = value;
    }

    @Override
    public int getType() {
        return TYPE_WEIGHT;
    }

    @Override
    public void setUnit(long unit) throws Exception {
        // Negative codes pass this check and reach the base setter; getDescription resolves these
        // as custom units.
        if (unit > UNIT_OUNCE) {
            throw new Exception("Unknown unit specified");
        }
        super.setUnit(unit);   
    }
    
    @Override
    protected double[] getConverter(long unit) {

        // Null for negative codes and for anything past UNIT_OUNCE.
        double[] converter = null;
        if (unit >= 0) {
            switch ((int)unit) {
                case UNIT_KILOGRAM:
                    converter = Weight.kiloConversion;
                    break;
                case UNIT_GRAM:
                    converter = Weight.gramConversion;
                    break;
                case UNIT_CENTIGRAM:
                    converter = Weight.centiConversion;
                    break;
                case UNIT_MILLIGRAM:
                    converter = Weight.milliConversion;
                    break;
                case UNIT_MICROGRAM:
                    converter = Weight.microConversion;
                    break;    
                case UNIT_POUND:
                    converter = Weight.poundConversion;
                    break;
                case UNIT_OUNCE:
                    converter = Weight.ounceConversion;
                    break;
            }
        }
        return converter;
    }

    @Override
    public String getAbbreviation(long unit) {
        return getAbbreviation(unit, Locale.getDefault());
    }

    @Override
    public String getAbbreviation(long unit, Locale locale) {
        String abbreviation = "?";
        // Custom and out-of-range codes both give "?".
        if (unit >= 0 && unit < abbreviations.length) {
            abbreviation = abbreviations[(int) unit];
        }
        return abbreviation;
    }

    @Override
    public String getDescription(long unit) {
        return getDescription(unit, Locale.getDefault());
    }

    @Override
    public String getDescription(long unit, Locale locale) {
        String description = "unknown";
        if (unit >= 0 && unit < descriptions.length) {
            description = descriptions[(int) unit];
        } else if (unit < 0) {
            // The custom unit id is the code's magnitude, e.g. -2 looks up 2.
            CustomMeasurementUnit customUnit = customMeasurementUnitManager.getUnit(-unit);
            if (customUnit != null) {
                description = customUnit.getName();
            }
        }
        return description;
    }

    @Override
    public String toString() {
        String desc = getDescription(unit);
        // A null value prints as 0, e.g. "0 kilo" for unit 0 with no value.
        return (value == null ? "0" : value.toString()) + " " + (desc == null ? "?" : desc);
    }

    @Override
    public String toString(long unit) {
        String desc = getDescription(unit);
        return desc == null ? "?" : desc;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast runs only after super.equals has returned true.
        return super.equals(obj) && ((Weight)obj).getType() == getType();
    }


}
