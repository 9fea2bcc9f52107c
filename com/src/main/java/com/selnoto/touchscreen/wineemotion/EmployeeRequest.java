/*
 * Token-based request carrying an optional Employee, which read builds from the nested map under
 * employee and write nests back under the same key after the token's entries.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class EmployeeRequest extends Token {

    protected Employee employee;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // A missing or null entry leaves employee as it was, and write omits the key when it is
        // null, so the two directions match.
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
