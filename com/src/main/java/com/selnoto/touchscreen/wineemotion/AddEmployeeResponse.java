/*
 * Extends the wine REST response with an optional Employee, built by read from a nested map under
 * employee and nested back by write under the same key, with the complete flag passed down.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class AddEmployeeResponse extends WineRestResponse {
    protected Employee employee;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // A missing or null entry leaves employee untouched, and write omits the key when it is
        // null, so the two directions stay symmetric.
        if (map.get("employee") != null) {
            setEmployee(mappingFactory.create(Employee.class, (Map) map.get("employee")));
        }
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        if (getEmployee() != null) {
            map.put("employee", getEmployee().write(mappingFactory, complete));
        }
        return map;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }
}
