/*
 * Implements the shared behaviour of measurements around a unit code and a stored Number. Reads go
 * through convert. It either scales by a factor table that subclasses supply through getConverter
 * for the current unit, or, for negative unit codes, goes through a custom unit obtained from the
 * attached CustomMeasurementUnitManager. setUnit, the value getters, moreThan/lessThan and the
 * formatting toString all rely on that path, while read and write move unit and value to and from
 * maps via MappingFactory. getInstance and clone create concrete Weight, Volume, Length or Part
 * objects by type code; the base type, descriptions and unit list are empty defaults.
 */
package com.selnoto.util;

import com.codename1.util.MathUtil;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.DecimalFormat;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.Locale;

import java.util.Map;

public abstract class MeasurementAdapter extends MappableAdapter implements Measurement {
    /**
     * Unit code; a negative code -n stands for custom unit n, looked up through
     * customMeasurementUnitManager.
     */
    protected long unit = 0;
    /**
     * Stored number in the current unit, kept as whatever Number kind was set; null reads as 0 in
     * the getters.
     */
    protected Number value = null;
    protected CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager = null;
    
    /**
     * Builds a Weight, Volume, Length or Part. Any other type throws.
     */
    public static Measurement getInstance(CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager,int type,long unit,double d) throws Exception {        
        Measurement instance = null;
        
        switch(type) {
            case TYPE_WEIGHT:
                instance = new Weight();
                break;
            case TYPE_VOLUME:
                instance = new Volume();
                break;
            case TYPE_LENGTH:
                instance = new Length();
                break;
            case TYPE_PART:
                instance = new Part();
                break;
            default:
                throw new Exception("Unsupported measurement type");
        }

        // The unit is set before the value, so setUnit sees a null value and does not convert. The
        // manager is attached last, which is enough because no conversion has run yet.
        instance.setUnit(unit);
        instance.setValue(d);
        instance.setCustomMeasurementUnitManager(customMeasurementUnitManager);
        
        return instance;
    }

    @Override
    public void read(MappingFactory factory,Map map) throws Exception {
        super.read(factory, map);
        // Unit before value for the same reason as in getInstance: the stored value is taken as
        // already expressed in the stored unit.
        setUnit(factory.getLong(map,"unit"));
        setValue(factory.getDouble(map,"value"));
    }
    
    @Override
    public Map write(MappingFactory factory,boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // type is written for whoever reads the map; read does not take it back. value is written
        // as text from getValue.
        factory.put(map,"type",getType());        
        factory.put(map,"unit",getUnit());
        factory.put(map,"value",getValue());
        
        return map;
    }

    @Override    
    @JsonIgnore
    public CustomMeasurementUnit.CustomMeasurementUnitManager getCustomMeasurementUnitManager() {
        return customMeasurementUnitManager;
    }

    @Override    
    @JsonIgnore
    public void setCustomMeasurementUnitManager(CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager) {
        this.customMeasurementUnitManager = customMeasurementUnitManager;
    }
        
    protected static double[] multiply(double[] table,double multiplier) {
        // Works on a copy, so the caller's table is left intact; e.g. {1, 1000} times 0.001 gives
        // {0.001, 1.0}.
        double[] result = table.clone();
        for(int i=0;i<table.length;i++) {
            result[i] *= multiplier;
        }
        return result;
    }
    
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void setUnit(long unit) throws Exception {
        // Converts the held value into the new unit before recording it, because convert takes
        // this.unit as the source, so the old unit must still be in place.
        if(value != null) {
            value = convert(unit,value);
        }
        this.unit = unit;
    }

    @Override
    public long getUnit() {
        return this.unit;    
    }
    
    @Override
    public void setValue(int value) {
        this.value = new Integer(value);
    }
    
    @Override
    public void setValue(double value) {
        this.value = new Double(value);
    }

    @Override
    public void setValue(long value) {
        this.value = new Long(value);
    }
    
    @Override
    public void setValue(float value) {
        this.value = new Float(value);
    }
    
    @Override
    public void setValue(Number value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        // Each getter converts the stored number from the current unit, here to the same unit, and
        // then narrows, so int and long truncate; e.g. 2.9 gives 2.
        return value == null ? 0 : (convert(unit,this.value)).intValue();
    }

    @Override
    public int intValue(long unitOut) {
        return value == null ? 0 : (convert(unitOut,this.value)).intValue();
    }    
    
    @Override
    public long longValue() {
        return value == null ? 0 : (convert(unit,this.value)).longValue();
    }

    @Override
    public long longValue(long unitOut) {
        return value == null ? 0 : (convert(unitOut,this.value)).longValue();
    }
    
    @Override
    public double doubleValue() {
        return value == null ? 0 : (convert(unit,this.value)).doubleValue();
    }

    @Override
    public double doubleValue(long unitOut) {
        return value == null ? 0 : (convert(unitOut,this.value)).doubleValue();
    }
    
    @Override
    public float floatValue() {
        return value == null ? 0 : (convert(unit,this.value)).floatValue();
    }

    @Override
    public float floatValue(long unitOut) {
        return value == null ? 0 : (convert(unitOut,this.value)).floatValue();
    }

    protected double[] getConverter(long unit) {        
        return null;
    }
    
    protected Number convert(long unitOut,Number in) {
        
        // The factor table is picked by the current unit and indexed by the target unit, giving a
        // Double: with table[2] = 1000 and an input of 1.5, the result is 1500.0. Negative or
        // out-of-range targets skip this branch.
        double[] converter = getConverter(unit);
        Number out = null;
        
        if(converter != null && unitOut >= 0 && unitOut < converter.length) {
            out = new Double(converter[(int) unitOut] * in.doubleValue());
        } else if(this.unit == unitOut) {
            // Without a usable factor, the same unit returns the input object unchanged, keeping
            // its Number kind.
            out = in;
        } else if(unitOut < 0) {
            /*
             * To Custom Measurement Unit
             */
            CustomMeasurementUnit customMeasurementUnit = customMeasurementUnitManager.getUnit(-unitOut);
            // Target is custom unit -unitOut. A copy of this is moved to the custom unit's base
            // unit, and the result is 10000 times its truncated long value divided by the custom
            // unit's amount, or 0.0 when the value is null or the amount is zero; e.g. 250 over an
            // amount of 500 gives 5000.0.
            Measurement current = (Measurement)clone();
            // setUnit errors are swallowed, leaving the copy in its original unit.
            if(customMeasurementUnit.getUnit().getUnit() != this.unit) {
                try {
                    current.setUnit(customMeasurementUnit.getUnit().getUnit());
                } catch(Exception e) {
                }
            }
            out = current.numberValue() == null || customMeasurementUnit.getUnit().doubleValue() == 0 ? 0.0 : (10000 * current.longValue()) / customMeasurementUnit.getUnit().doubleValue();
        } else if(this.unit < 0) {
            /*
             * From Custom Measurement Unit
             */
            CustomMeasurementUnit customMeasurementUnit = customMeasurementUnitManager.getUnit(-this.unit);
            // Source is custom unit -unit. The custom unit's base measurement takes this value
            // times its amount divided by 10000 (e.g. 5000 with amount 500 gives 250) and is then
            // moved to unitOut.
            Measurement current = customMeasurementUnit.getUnit();
            current.setValue((doubleValue() * current.doubleValue()) / 10000.0);
            try {
                current.setUnit(unitOut);
            } catch(Exception e) {
            }            
            out = current.doubleValue();
        } 

        // out stays null when no branch applies.
        return out;
    }    
    
    @Override
    public String getAbbreviation(long unit,Locale locale) {
        return null;
    }

    @Override
    public String getAbbreviation(long unit) {
        return null;
    }
    
    @Override
    public String getDescription(long unit,Locale locale) {
        return null;    
    }        

    @Override
    public String getDescription(long unit) {
        return null;    
    }

    @Override
    public String toString() {
        // Shows the stored number without conversion, followed by the current unit's description,
        // or "?" when there is none.
        String desc = getDescription(unit);
        return (this.value == null ? "0" : this.value.toString()) + " " + (desc == null ? "?" : desc);
    }
    
    @Override
    public String toString(long unit) {
        String desc = getDescription(unit);
        return desc == null ? "?" : desc;
    }

    @Override
    public String toString(Measurement measurement, ResourceBundle resource) throws Exception {
        
        String toString = null;
        // Works on a clone so this measurement keeps its unit and value.
        Measurement m = (Measurement)clone();
        DecimalFormat valueFormatter = new DecimalFormat();
        valueFormatter.setMinimumIntegerDigits(1);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setGroupingUsed(false);

        if(unit != measurement.getUnit()) {
            m.setUnit(measurement.getUnit());
        }
        // The clone, moved into the reference's unit, is divided as a truncated long by the
        // reference's value, or set to 0.0 when null or zero; e.g. 30000 over 10000 gives 3.0,
        // formatted as 3.00.
        m.setValue(m.numberValue() == null || measurement.doubleValue() == 0.0 ? 0.0 : m.longValue() / measurement.doubleValue());
        
        toString = valueFormatter.format(MathUtil.round(m.doubleValue()));
        // A reference of exactly 10000 prints only its unit description. Any other reference is
        // shown after the INGREDIENT_OF_UNIT text, scaled down by 10000 through a clone so the
        // reference itself is unchanged.
        if(measurement.longValue() == 10000L) {
            toString += " " + measurement.toString(measurement.getUnit());
        } else {
            Measurement clone = (Measurement)measurement.clone();
            clone.setValue(clone.longValue() / 10000.0);
            toString += " " + resource.getString("INGREDIENT_OF_UNIT") + " " + clone.toString();
        }
       
        return toString;
    }

    @Override
    public String getValue() {
        return this.value == null ? "0" : this.value.toString();
    }

    @Override
    public Number numberValue() {
        return this.value;
    }
    
    @Override
    public boolean moreThan(Measurement m) throws Exception {        
        boolean moreThan = false;
        // Only same-type measurements compare. The comparison uses the stored value's Number kind,
        // with the other side converted into this unit; a null value or any other kind gives
        // false.
        if(m.getType() != getType()) {
            throw new Exception("Incompatible types");
        }
        if (value instanceof Long) {
            moreThan = (longValue() > m.longValue(this.unit));
        } else if (value instanceof Integer) {
            moreThan = (intValue() > m.intValue(this.unit));
        } else if (value instanceof Float) {
            moreThan = (floatValue() > m.floatValue(this.unit));
        } else if (value instanceof Double) {
            moreThan = (doubleValue() > m.doubleValue(this.unit));
        }
        return moreThan;
    }

    @Override
    public boolean lessThan(Measurement m) throws Exception {
        boolean lessThan = false;
        // Same rules as moreThan, with strict less-than.
        if(m.getType() != getType()) {
            throw new Exception("Incompatible types");
        }
        if (value instanceof Long) {
            lessThan = longValue() < m.longValue(this.unit);
        } else if (value instanceof Integer) {
            lessThan = intValue() < m.intValue(this.unit);
        } else if (value instanceof Float) {
            lessThan = floatValue() < m.floatValue(this.unit);
        } else if (value instanceof Double) {
            lessThan = doubleValue() < m.doubleValue(this.unit);
        }
        return lessThan;
    }
    
    @Override
    public int[] getUnits() {
        return new int[0];
    }
    
    @Override
    public Object clone() {
        try {
            // Rebuilds through getInstance, so the copy holds a Double with the same unit and
            // manager; any failure, including a null value, surfaces as a RuntimeException
            // carrying the cause's message.
            return MeasurementAdapter.getInstance(customMeasurementUnitManager, getType(),unit,this.value.doubleValue());
        } catch(Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        // Matches when this is an instance of obj's class and both unit and Number agree by
        // Number.equals, so Integer 1 and Double 1.0 differ; two null values are equal.
        if (obj != null && (obj.getClass().isInstance(this))) {
            equal = ((Measurement) obj).getUnit() == this.unit && ( 
                (((Measurement) obj).numberValue() == null && this.value == null) ||
                (((Measurement) obj).numberValue() != null && this.value != null && ((Measurement) obj).numberValue().equals(this.value))
            );
        }
        return equal;        
    }   
    
}
