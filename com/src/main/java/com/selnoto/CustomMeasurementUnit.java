/*
 * Persists a com.selnoto.util.CustomMeasurementUnit as a nested map under the key "unit", and sets
 * the updated flag when setters change the wrapped unit. read replaces the wrapped unit with a new
 * factory-created one. deleted either stamps a disable date or resets the ids and dates.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Measurement;

import java.util.Date;
import java.util.Map;

/**
 * Persistent wrapper around com.selnoto.util.CustomMeasurementUnit; id, name, description and unit
 * are delegated to it.
 */
public class CustomMeasurementUnit extends SerializableAdapter {
    /**
     * Package-private; null after the no-argument constructor until read or
     * setCustomMeasurementUnit supplies a unit.
     */
    com.selnoto.util.CustomMeasurementUnit unit = null;

    public CustomMeasurementUnit() {
        super();
    }

    public CustomMeasurementUnit(final com.selnoto.util.CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager, final int type, final long unit, final double value) throws Exception {
        this.unit = new com.selnoto.util.CustomMeasurementUnit(customMeasurementUnitManager, type, unit, value);
    }

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        unit = factory.create(com.selnoto.util.CustomMeasurementUnit.class, (Map) map.get("unit"));
    }

    @Override
    public Map write(final MappingFactory factory, final boolean forStorage) {
        final Map map = super.write(factory, forStorage);
        map.put("unit", unit.write(factory, forStorage));
        return map;
    }

    @Override
    public long getId() {
        // When the wrapped unit still reports -1 but this object is not new, the inherited id
        // field is copied into the unit first, so the returned id follows that field.
        if (unit.getId() == -1 && !isNew()) {
            setId(id);
        }
        return unit.getId();
    }

    public void setId(final long id) {
        unit.setId(id);
    }

    @Override
    public String getName() {
        return unit == null ? null : unit.getName();
    }

    @Override
    public void setName(final String name) {
        // Null and unchanged names are ignored, so setName(null) cannot clear the name;
        // setDescription follows the same rule.
        if (unit != null && name != null && (getName() == null || !getName().equals(name))) {
            unit.setName(name);
            updated = true;
        }
    }

    @Override
    public String getDescription() {
        return unit == null ? null : unit.getDescription();
    }

    @Override
    public void setDescription(final String description) {
        if (unit != null && description != null && (getDescription() == null || !getDescription().equals(description))) {
            unit.setDescription(description);
            updated = true;
        }
    }

    public Measurement getUnit() {
        return unit.getUnit();
    }

    public void setMeasurementUnit(final long unit) throws Exception {
        // The flag is set only when the unit code differs, and any exception from the wrapped unit
        // propagates before the flag is touched.
        if (this.unit.getUnit().getUnit() != unit) {
            this.unit.setMeasurementUnit(unit);
            updated = true;
        }
    }

    public void setMeasurementValue(final Number value) {
        // null is ignored, and change is tested with Number.equals, so Integer 1 and Double 1.0
        // count as different values.
        if (value != null && (unit.getUnit().numberValue() == null || !unit.getUnit().numberValue().equals(value))) {
            unit.setMeasurementValue(value);
            updated = true;
        }
    }

    public com.selnoto.util.CustomMeasurementUnit getCustomMeasurementUnit() {
        return unit;
    }

    public void setCustomMeasurementUnit(final com.selnoto.util.CustomMeasurementUnit customMeasurement) {
        this.unit = customMeasurement;
    }

    public com.selnoto.util.CustomMeasurementUnit.CustomMeasurementUnitManager getCustomMeasurementUnitManager() {
        return unit.getUnit().getCustomMeasurementUnitManager();
    }

    public void setCustomMeasurementUnitManager(final com.selnoto.util.CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager) {
        unit.getUnit().setCustomMeasurementUnitManager(customMeasurementUnitManager);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;
        // Equal only when obj is a CustomMeasurementUnit whose class this object is an instance
        // of, and whose wrapped unit equals this one.
        if (obj instanceof CustomMeasurementUnit && obj.getClass().isInstance(this) && ((CustomMeasurementUnit) obj).unit.equals(this.unit)) {
            equal = true;
        }
        return equal;
    }

    @Override
    public Object clone() {
        return null;
    }

    @Override
    public void deleted(final EventObject event) {
        // Reacts only to its own deletion. A Date in the event data becomes both disabled and
        // dateUpdated. Without one, creation and update dates are refreshed and id -1 is set on
        // both this adapter and the wrapped unit. The updated flag is cleared in both cases.
        if (event.getSource() == this) {
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date) event.getData();
                dateUpdated = (Date) event.getData();
            } else {
                final Date date = new Date();
                dateCreated = date;
                dateUpdated = date;
                id = -1;
                setId(-1);
            }
            updated = false;
        }
    }
}
