/*
 * Declares a measured quantity: a number tied to a long unit code, readable in its own unit or
 * converted to another one, comparable with others of the same type, formattable with unit names,
 * and storable as a map through Mappable.
 */
package com.selnoto.util;

import com.selnoto.db.Mappable;
import com.selnoto.ordyximpl.Locale;

public interface Measurement extends Mappable {
    /**
     * Type codes returned by getType; MeasurementAdapter.getInstance maps each one to Weight,
     * Volume, Length or Part.
     */
    public static final int TYPE_WEIGHT = 1;
    public static final int TYPE_VOLUME = 2;
    public static final int TYPE_LENGTH = 3;
    public static final int TYPE_PART = 4;    
    public Object clone();
    public String getAbbreviation(long unit,Locale locale);
    public String getAbbreviation(long unit);
    public String getDescription(long unit,Locale locale);
    public String getDescription(long unit);
    public int getType();
    public long getUnit();
    public int[] getUnits();
    public String getValue();
    public Number numberValue();
    public int intValue();
    /**
     * The long argument on these value getters is the unit to convert into before narrowing.
     */
    public int intValue(long out);
    public boolean lessThan(Measurement m) throws Exception;
    public long longValue();
    public long longValue(long out);
    public double doubleValue();
    public double doubleValue(long out);
    public float floatValue();
    public float floatValue(long out);
    public boolean moreThan(Measurement m) throws Exception;
    public void setUnit(long unit) throws Exception;
    public void setValue(int value);
    public void setValue(double value);
    public void setValue(long value);
    public void setValue(float value);
    public void setValue(Number value);
    public String toString(long unit);
    /**
     * Formats relative to another measurement that serves as the unit, with extra text taken from
     * the bundle.
     */
    public String toString(Measurement unit,ResourceBundle resource) throws Exception;
    public CustomMeasurementUnit.CustomMeasurementUnitManager getCustomMeasurementUnitManager();
    public void setCustomMeasurementUnitManager(CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager);    
}
