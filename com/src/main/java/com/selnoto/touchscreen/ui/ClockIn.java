/*
 * Carries the date and role value of a clock-in and converts them to and from a map form. In both
 * directions the superclass's keys are handled first.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class ClockIn extends MappableAdapter {
    /**
     * The Date is stored and returned by reference, so a caller that changes it also changes this
     * object.
     */
    protected Date date;
    protected Long role;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setDate(factory.getDate(map, "date")); 
        setRole(factory.getLong(map, "role"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "date", getDate());
        factory.put(map, "role", getRole());
        return map;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getRole() {
        return role;
    }

    public void setRole(Long role) {
        this.role = role;
    }
}
