/*
 * Describes length units for the measurement framework. The UNIT_ constants 1 to 14 serve as
 * indexes into the parallel descriptions and abbreviations tables, and slot 0 of each table holds
 * the fallback for an unknown unit. The lookups return that fallback for any index outside the
 * tables. setUnit rejects only values above the last constant before passing on to the superclass.
 */
package com.selnoto.util;

/**
 * Length measurement, reported as type 3.
 */
public class Length extends MeasurementAdapter {

    /**
     * These values must stay contiguous and match the table positions, because getDescription and
     * getAbbreviation index the arrays with them directly.
     */
    public static final int UNIT_LINE = 1;
    public static final int UNIT_INCH = 2;
    public static final int UNIT_FOOT = 3;
    public static final int UNIT_YARD = 4;
    public static final int UNIT_MILE = 5;
    public static final int UNIT_LEAGUE = 6;

    public static final int UNIT_KILOMETER = 7;
    public static final int UNIT_METER = 8;
    public static final int UNIT_DECIMETER = 9;
    public static final int UNIT_CENTIMETER = 10;
    public static final int UNIT_MILIMETER = 11;

    public static final int UNIT_MICROMETRE = 12;
    public static final int UNIT_NANOMETER = 13;
    public static final int UNIT_ANGSTROM = 14;

    /**
     * Entry order must follow the UNIT_ values, and index 0 is not a real unit.
     */
    private static final String[] descriptions = {
        "unknown", "line", "inch", "foot", "yard", "mile", "league",
        "kilometer", "meter", "decimeter", "centimeter", "millimeter",
        "micrometre", "nanometer", "angstrom"
    };

    /**
     * Must keep the same length and order as descriptions, since both are indexed with the same
     * unit value.
     */
    private static final String[] abbreviations = {
        "?", "line", "in", "ft", "yd", "mi", "lea",
        "km", "m", "dm", "cm", "mm",
        "um", "nm", "\u00c5"
    };

    /**
     * getUnits returns this array itself, not a copy, so a change made through either one reaches
     * every Length.
     */
    public static int[] units = new int[] {
        UNIT_LINE, UNIT_INCH, UNIT_FOOT, UNIT_YARD , UNIT_MILE ,
        UNIT_LEAGUE, UNIT_KILOMETER, UNIT_METER, UNIT_DECIMETER,
        UNIT_CENTIMETER, UNIT_MILIMETER, UNIT_MICROMETRE, UNIT_NANOMETER, UNIT_ANGSTROM
    };

    /**
     * Shared instance built with the no-arg constructor.
     */
    public static Length defaultLength = new Length();

    public Length() {
    }

    /**
     * Sets the field directly, so the range check in setUnit does not run.
     */
    public Length(long unit) {
        this.unit = unit;
    }

    @Override
    public int[] getUnits() {
        return units;
    }

    @Override
    public int getType() {
        return TYPE_LENGTH;
    }

    @Override
    public void setUnit(long unit) throws Exception {
        // Only the upper bound is checked here, so 0 and negative values go on to the superclass.
        if (unit > UNIT_ANGSTROM) {
            throw new Exception("Unknown unit specified");
        }
        super.setUnit(unit);
    }

    @Override
    protected double[] getConverter(long unit) {
        double[] converter = null;
        if (unit >= 0) {
            switch ((int)unit) {
            }
        }
        return converter;
    }

    @Override
    public String getAbbreviation(long unit) {
        String abbreviation = "?";
        // For example, 3 gives "ft", while -1 or 15 fall outside the table and give "?".
        if (unit >= 0 && unit < abbreviations.length) {
            abbreviation = abbreviations[(int)unit];
        }
        return abbreviation;
    }

    @Override
    public String getDescription(long unit) {
        String description = "unknown";
        if (unit >= 0 && unit < descriptions.length) {
            description = descriptions[(int)unit];
        }
        return description;
    }

    @Override
    public String toString(long unit) {
        String desc = getDescription(unit);
        return desc == null ? "?" : desc;
    }

    /**
     * A Length only equals another object whose getType is also 3, on top of the superclass test.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && ((Length)obj).getType() == getType();
    }

}
