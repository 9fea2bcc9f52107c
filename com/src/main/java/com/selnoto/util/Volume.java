/*
 * Holds a volume as a unit code plus a numeric value and supplies the unit tables that the
 * MeasurementAdapter base works from. Codes 0 to 20 index three parallel tables: descriptions,
 * abbreviations, and the conversion row that getConverter returns for each unit. Entry k of a row
 * says how many of unit k equal one of the row's unit. Negative codes stand for custom units; they
 * are named through customMeasurementUnitManager and have no conversion row. A new unit needs
 * matching, same-order changes to the constants, units, both string arrays, every conversion row
 * and the getConverter switch.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.Locale;

public class Volume extends MeasurementAdapter {

    /**
     * The constant values double as indexes into descriptions, abbreviations and every conversion
     * row, so they must stay contiguous from 0 and in this order.
     */
    public static final int UNIT_LITER = 0;
    public static final int UNIT_CENTILITER = 1;
    public static final int UNIT_MILLILITER = 2;
    
    public static final int UNIT_US_LIQUID_GALLON = 3;
    public static final int UNIT_US_LIQUID_QUART = 4;
    public static final int UNIT_US_LIQUID_PINT = 5;
    public static final int UNIT_US_LIQUID_OUNCE = 6;
    
    public static final int UNIT_CUP = 7;
    public static final int UNIT_TABLE_SPOON = 8;
    public static final int UNIT_TEA_SPOON = 9;
    
    public static final int UNIT_US_DRY_GALLON = 10;
    public static final int UNIT_US_DRY_QUART = 11;
    public static final int UNIT_US_DRY_PINT = 12;
    
    public static final int UNIT_US_KEG = 13;
    public static final int UNIT_US_QUARTER_BARREL_KEG = 14;
    public static final int UNIT_US_SIXTH_BARREL_KEG = 15;
    public static final int UNIT_US_EIGHTH_BARREL_KEG = 16;    
    public static final int UNIT_US_CORNELIUS_KEG = 17;    
    public static final int UNIT_US_MINI_KEG = 18;    
    
    public static final int UNIT_EU_KEG = 19;
    public static final int UNIT_EU_HALF_BARREL_KEG = 20;
    
    /**
     * Returned by getUnits and lists each built-in code in ascending order; being public and
     * non-final, the field itself can be reassigned by any caller.
     */
    public static int[] units = {
        UNIT_LITER, 
        UNIT_CENTILITER, 
        UNIT_MILLILITER, 
        UNIT_US_LIQUID_GALLON, 
        UNIT_US_LIQUID_QUART, 
        UNIT_US_LIQUID_PINT, 
        UNIT_US_LIQUID_OUNCE, 
        UNIT_CUP, 
        UNIT_TABLE_SPOON, 
        UNIT_TEA_SPOON, 
        UNIT_US_DRY_GALLON, 
        UNIT_US_DRY_QUART, 
        UNIT_US_DRY_PINT, 
        UNIT_US_KEG, 
        UNIT_US_QUARTER_BARREL_KEG, 
        UNIT_US_SIXTH_BARREL_KEG, 
        UNIT_US_EIGHTH_BARREL_KEG, 
        UNIT_US_CORNELIUS_KEG,
        UNIT_US_MINI_KEG,
        UNIT_EU_KEG,
        UNIT_EU_HALF_BARREL_KEG
        };
    
    /**
     * Shared instance built with the no-argument constructor, so its unit and value are whatever
     * the base class starts them as.
     */
    public static Volume defaultVolume = new Volume();
    
    /**
     * Indexed by unit code; getDescription and both toString methods read their names from here.
     */
    private static final String[] descriptions = {
        "Liter", 
        "centiliter", 
        "milliliter",
        
        "Liquid Gallon",
        "Liquid Quart",
        "Liquid Pint",
        "Liquid Ounce",
        
        "Cup",
        "Table Spoon",
        "Tea Spoon",
        
        "Dry Gallon",
        "Dry Quart",
        "Dry Pint",
        
        "Full Size Keg",
        "Quarter Barrel Keg",
        "Sixth Barrel Keg",
        "Eighth Barrel Keg",
        "Cornelius Keg",
        "Mini Keg",

        "Standard European Barrel Keg",
        "Standard European Half Barrel Keg",
    };

    /**
     * Indexed by unit code for getAbbreviation; the short forms are local to this class, so "g"
     * here means the liquid gallon and "oz" the liquid ounce.
     */
    private static final String[] abbreviations = {
        "l",
        "cl",
        "ml",
        
        "g",
        "qt",
        "pt",
        "oz",
        
        "cup",
        "tbs",
        "ts",
        
        "dg",
        "dqt",
        "dpt",
        
        "keg",
        "qbkeg",
        "sbkeg",
        "ebkeg",
        "ckeg",
        "minkeg",

        "eukeg",
        "euhbkeg"
    };

    
    /**
     * Row for the liter: entry 2 gives 1000 milliliters and entry 3 gives 0.264 liquid gallons per
     * liter. The keg entries follow from keg sizes, such as 0.2 for a 5 liter mini keg and 1/50.0
     * for a 50 liter European keg.
     */
    private static double[] literConversion = new double[] { 
        1,
        100,
        1000,
        
        0.26417205235814845,
        1.0566882094325938,
        2.1133764188651876,
        33.814022701843,
        
        4.226752837730375,
        67.628045403686,
        202.88413621105798,
        
        0.22702074606721398,
        0.9080829842688559,
        1.8161659685377118,
        
        0.017043358216654737,
        0.034086716433309475,
        0.05113007464996421,
        0.06817343286661895,
        0.052834410471629685,
        0.2,
        1/50.0,
        1/25.0
    };

    /**
     * Rows for smaller units are built by passing a base row to multiply together with the unit's
     * size in base units; a centiliter is 0.01 liter and a milliliter 0.001 liter.
     */
    private static double[] centiliterConversion = multiply(literConversion, 0.01);
    private static double[] milliliterConversion = multiply(literConversion, 0.001);
    
    /**
     * Row for the US liquid gallon, which is the base for quarts, pints, ounces, cups and spoons:
     * one gallon is 3.785 liters, 4 quarts, 128 ounces, 16 cups and 768 teaspoons. Entry 17 is 0.2
     * because a Cornelius keg holds 5 gallons.
     */
    private static double[] liquidGallonConversion = new double[] {
        3.785411784, 
        378.5411784,
        3785.411784,
        
        1,
        4,
        8,
        128,
        
        16,
        256,
        768,
        
        0.8593670073753035,
        3.437468029501214,
        6.874936059002428,
        
        0.06451612903225806,
        0.12903225806451613,
        0.1935483870967742,
        0.25806451612903225,
        0.2,
        0.7570823568,
        0.07570823568,
        0.15141647136
    };
    
    private static double[] liquidQuartConversion = multiply(liquidGallonConversion, 0.25);
    private static double[] liquidPintConversion = multiply(liquidGallonConversion, 0.125);
    /**
     * 0.0078125 is 1/128, the fraction of a gallon that one liquid ounce holds.
     */
    private static double[] liquidOunceConversion = multiply(liquidGallonConversion, 0.0078125);
    
    private static double[] cupConversion = multiply(liquidGallonConversion, 0.0625);
    /**
     * The spoon factors are 1/256 and 1/768 of a gallon, matching the 256 tablespoons and 768
     * teaspoons in the gallon row.
     */
    private static double[] tableSpoonConversion = multiply(liquidGallonConversion, 0.00390625);
    private static double[] teaSpoonConversion = multiply(liquidGallonConversion, 0.0013020833333333333);

    /**
     * Row for the US dry gallon, which is larger than the liquid one: 4.405 liters, or about 1.164
     * liquid gallons.
     */
    private static double[] dryGallonConversion = new double[] {
        4.40488377086, 
        440.488377086,
        4404.88377086,
        
        1.1636471861471862,
        4.654588744588745,
        9.30917748917749,
        148.94683982683983,
        
        18.61835497835498,
        297.89367965367967,
        893.681038961039,
        
        1,
        4,
        8,
        
        0.07507401200949589,
        0.15014802401899177,
        0.22522203602848764,
        0.30029604803798354,
        0.23272943722943723,
        0.8809767541719999,
        0.0880976754172,
        0.1761953508344
    };
    
    private static double[] dryQuartConversion = multiply(dryGallonConversion, 0.25);
    private static double[] dryPintConversion = multiply(dryGallonConversion, 0.125);

    /**
     * Row for the full size US keg of 15.5 liquid gallons. Entries 2, 3 and 4 are how many
     * quarter, sixth and eighth barrel kegs fit in one keg, and 3.1 Cornelius kegs comes from 15.5
     * / 5.
     */
    private static double[] kegConversion = new double[] {
        58.673882651999996, 
        5867.388265199999,
        58673.882652,
        
        15.5,
        62,
        124,
        1984,
        
        248,
        3968,
        11904,
        
        13.320188614317203,
        53.28075445726881,
        106.56150891453763,
        
        1,
        2,
        3,
        4,
        3.1,
        11.7347765304,
        1.17347765304,
        2.34695530608 
    };

    private static double[] quarterBarrelKegConversion = multiply(kegConversion, 0.5);
    private static double[] sixthBarrelKegConversion = multiply(kegConversion, 0.3333333333333333);
    private static double[] eighthBarrelKegConversion = multiply(kegConversion, 0.25);
    /**
     * 0.3225806451612903 is 1/3.1, the reciprocal of the Cornelius entry in the keg row.
     */
    private static double[] corneliusKegConversion = multiply(kegConversion, 0.3225806451612903);
    
    /**
     * Row for the 50 liter European keg, the base for the mini keg and the European half barrel;
     * entry 18 is 10 because a mini keg is 5 liters.
     */
    private static double[] euKegConversion = new double[] {
        50, 
        5000,
        50000,
        
        13.20860261790742,
        52.83441047162968,
        105.66882094325936,
        1690.7011350921498,
        
        211.33764188651872,
        3381.4022701842996,
        10144.2068105529,
        
        11.351037303360700,
        45.4041492134428,
        90.8082984268856, 
        
        0.8521679108327369, 
        1.7043358216654738, 
        2.5565037324982107, 
        3.4086716433309476, 
        2.6417205235814842, 
        10, 
        1, 
        2 
    };    
 
    /**
     * The mini keg row is derived from the European keg row, taking a tenth of 50 liters.
     */
    private static double[] miniKegConversion = multiply(euKegConversion, 0.1);   
    private static double[] euHalfBarrelKegConversion = multiply(euKegConversion, 0.5);      

    public Volume() {
    }

    /**
     * Assigns the unit directly, without the range check in setUnit, so an out-of-range code
     * passed here is kept as given.
     */
    public Volume(long unit, Number value) {
        this.unit = unit;
        this.value = value;
    }

    @Override
    public int getType() {
        return TYPE_VOLUME;
    }

    @Override
    public int[] getUnits() {
        return units;
    }

    @Override
    public void setUnit(long unit) throws Exception {
        // Only the upper bound is checked, so negative codes, which getDescription resolves as
        // custom units, reach the base setter.
        if (unit > UNIT_EU_HALF_BARREL_KEG) {
            throw new Exception("Unknown unit specified");
        }
        super.setUnit(unit);   
    }
    
    @Override
    public String getAbbreviation(long unit) {
        // Uses the default locale, but the two-argument form never reads its locale, so the result
        // is the same either way.
        return getAbbreviation(unit, Locale.getDefault());
    }

    @Override
    public String getAbbreviation(long unit, Locale locale) {
        String abbreviation = "?";
        // Custom (negative) and unknown codes both yield "?"; unlike getDescription, this method
        // does no custom-unit lookup.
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
            // A custom unit is looked up by the magnitude of its code, so unit -3 asks the manager
            // for id 3; if none is found the result stays "unknown".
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
        // A null value prints as 0, e.g. unit UNIT_LITER with no value shows "0 Liter".
        return (value == null ? "0" : value.toString()) + " " + (desc == null ? "?" : desc);
    }

    @Override
    protected double[] getConverter(long unit) {

        // Stays null for negative codes and for codes past the last case, so custom units get no
        // conversion row.
        double[] converter = null;
        if (unit >= 0) {
            // The int cast is applied only after the sign check; each case hands back the shared
            // static array itself.
            switch ((int)unit) {
                case UNIT_LITER:
                    converter = Volume.literConversion;
                    break;
                case UNIT_CENTILITER:
                    converter = Volume.centiliterConversion;
                    break;
                case UNIT_MILLILITER:
                    converter = Volume.milliliterConversion;
                    break;
                    
                case UNIT_US_LIQUID_GALLON:
                    converter = Volume.liquidGallonConversion;
                    break;
                case UNIT_US_LIQUID_QUART:
                    converter = Volume.liquidQuartConversion;
                    break;
                case UNIT_US_LIQUID_PINT:
                    converter = Volume.liquidPintConversion;
                    break;
                case UNIT_US_LIQUID_OUNCE:
                    converter = Volume.liquidOunceConversion;
                    break;
                    
                case UNIT_CUP:
                    converter = Volume.cupConversion;
                    break;
                case UNIT_TABLE_SPOON:
                    converter = Volume.tableSpoonConversion;
                    break;
                case UNIT_TEA_SPOON:
                    converter = Volume.teaSpoonConversion;
                    break;

                case UNIT_US_DRY_GALLON:
                    converter = Volume.dryGallonConversion;
                    break;
                case UNIT_US_DRY_QUART:
                    converter = Volume.dryQuartConversion;
                    break;
                case UNIT_US_DRY_PINT:
                    converter = Volume.dryPintConversion;
                    break;

                case UNIT_US_KEG:
                    converter = Volume.kegConversion;
                    break;
                case UNIT_US_QUARTER_BARREL_KEG:
                    converter = Volume.quarterBarrelKegConversion;
                    break;    
                case UNIT_US_SIXTH_BARREL_KEG:
                    converter = Volume.sixthBarrelKegConversion;
                    break;
                case UNIT_US_EIGHTH_BARREL_KEG:
                    converter = Volume.eighthBarrelKegConversion;
                    break; 
                case UNIT_US_CORNELIUS_KEG:
                    converter = Volume.corneliusKegConversion;
                    break;    
                case UNIT_US_MINI_KEG:
                    converter = Volume.miniKegConversion;
                    break;
                    
                case UNIT_EU_KEG:
                    converter = Volume.euKegConversion;
                    break;    
                case UNIT_EU_HALF_BARREL_KEG:
                    converter = Volume.euHalfBarrelKegConversion;
                    break;
            }
        }
        return converter;
    }

    @Override
    public String toString(long unit) {
        String desc = getDescription(unit);
        // Returns only the name of the given code and ignores this object's value.
        return desc == null ? "?" : desc;
    }

    @Override
    public boolean equals(Object obj) {
        // The && evaluates the cast only after super.equals has returned true.
        return super.equals(obj) && ((Volume)obj).getType() == getType();
    }

}
