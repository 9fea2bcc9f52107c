/*
 * Holds a named measurement unit with an optional description, an id and a wrapped Measurement,
 * and maps it to and from a Map through a MappingFactory. write leaves out the id when it is -1,
 * and leaves out the name or description when null or empty. The wrapped Measurement is handed out
 * only as a clone, while setMeasurementUnit and setMeasurementValue change it in place.
 */
package com.selnoto.util;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CustomMeasurementUnit extends MappableAdapter {
    /**
     * -1 means no id has been assigned; write omits it, and read keeps it when the map has no id.
     */
    protected long id = -1;

    protected String name = null;

    protected String description = null;

    protected Measurement unit = null;

    public CustomMeasurementUnit() {
    }

    /**
     * The id stays -1 here, and the measurement is built by MeasurementAdapter.getInstance from
     * the manager, type, unit and value.
     */
    public CustomMeasurementUnit(final CustomMeasurementUnitManager customMeasurementUnitManager, int type, long unit, double value) throws Exception {
        this.unit = MeasurementAdapter.getInstance(customMeasurementUnitManager, type, unit, value);
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        if (map.get("id") != null) {
            id = factory.getLong(map, "id");
        }
        // The name and description are assigned even when absent, so a map missing these keys
        // clears any earlier values.
        setName((String) map.get("name"));
        setDescription((String) map.get("description"));
        unit = factory.create(Measurement.class, (Map) map.get("unit"));
    }

    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        if (getId() != -1) {
            factory.put(map, "id", getId());
        }
        if (getName() != null && !getName().isEmpty()) {
            factory.put(map, "name", getName());
        }
        if (getDescription() != null && !getDescription().isEmpty()) {
            factory.put(map, "description", getDescription());
        }
        map.put("unit", getUnit().write(factory, forStorage));
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Measurement getUnit() {
        // Returning a clone keeps callers from changing this measurement, and write and equals
        // also read it through here, so unit must be set before either is called.
        return (Measurement) unit.clone();
    }

    public void setUnit(Measurement unit) {
        this.unit = unit;
    }

    /**
     * Set the unit of the measurement.
     *
     * @param unit The unit to be converted too.
     */
    public void setMeasurementUnit(long unit) throws Exception {
        this.unit.setUnit(unit);
    }

    /**
     * Set the measurement value.
     *
     * @param value The new value of the measurement.
     */
    public void setMeasurementValue(Number value) {
        unit.setValue(value);
    }

    public Object clone() {
        try {
            // The negated id is passed as the unit argument, so an id of 5 gives a unit of -5, and
            // afterwards the id, name and description are copied over.
            CustomMeasurementUnit customMeasurementUnit = new CustomMeasurementUnit(unit.getCustomMeasurementUnitManager(), unit.getType(), -id,
                    unit.doubleValue());
            customMeasurementUnit.setId(getId());
            customMeasurementUnit.setName(getName());
            customMeasurementUnit.setDescription(getDescription());
            return customMeasurementUnit;
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    public boolean equals(Object obj) {
        boolean equal = false;
        // Matches only when this object is an instance of obj's class; names and descriptions
        // count as equal when both are null, and units are compared through their clones.
        if (obj != null && obj.getClass().isInstance(this)) {
            if ((((CustomMeasurementUnit) obj).getName() == null ? getName() == null : ((CustomMeasurementUnit) obj).getName().equals(getName())) && ((((CustomMeasurementUnit) obj).getDescription() == null && getDescription() == null) || (((CustomMeasurementUnit) obj).getDescription() != null && getDescription() != null && ((CustomMeasurementUnit) obj).getDescription().equals(getDescription()))) && ((CustomMeasurementUnit) obj).getUnit().equals(getUnit())) {
                equal = true;
            }
        }
        return equal;
    }

    public interface CustomMeasurementUnitManager {
        public CustomMeasurementUnit getUnit(long id);

        public CustomMeasurementUnit getUnit(String name);

        public Iterable<CustomMeasurementUnit> getUnits();
    }
}
