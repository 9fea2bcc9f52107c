/*
 * Maps an employee search result to and from a generic map: the superclass fields go first, then
 * each entry under "employees" becomes an Employee or is written back from one.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class SearchEmployeeResponse extends WineRestResponse {
    protected ArrayList<Employee> employees;
    
    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
	super.read(factory, map);
	// Without the key the existing list stays as it was; otherwise it is replaced, never merged.
	if (map.get("employees") != null) {
	    ArrayList<Employee> list = new ArrayList<Employee>();
	    for (Map object : (ArrayList<Map>)map.get("employees")) {
		list.add(factory.create(Employee.class, object));
	    }
	    setEmployees(list);
	}
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
	// Skipping null and empty lists means both cases produce the same map.
	if (employees != null && !employees.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("employees", list);
	    for (Employee obj : employees) {
                list.add(obj.write(factory, forStorage));
	    }
	}
	return map;
    }  

    public ArrayList<Employee> getEmployees() {
        return employees;
    }

    public void setEmployees(ArrayList<Employee> employees) {
        this.employees = employees;
    }

}
