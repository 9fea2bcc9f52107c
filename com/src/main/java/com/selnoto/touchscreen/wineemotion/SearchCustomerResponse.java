/*
 * Converts a customer search result between a generic map and objects, each direction first
 * letting the superclass handle its own fields before the "customers" list.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class SearchCustomerResponse extends WineRestResponse {
    protected ArrayList<Customer> customers;
    
    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
	super.read(factory, map);
	// A missing key leaves the current list untouched, so a fresh object keeps null.
	if (map.get("customers") != null) {
	    ArrayList<Customer> list = new ArrayList<Customer>();
	    for (Map object : (ArrayList<Map>)map.get("customers")) {
		list.add(factory.create(Customer.class, object));
	    }
	    setCustomers(list);
	}
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
	// Empty lists are not written, so after a round trip the key is absent and read leaves the
	// field null.
	if (customers != null && !customers.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("customers", list);
	    for (Customer obj : customers) {
                list.add(obj.write(factory, forStorage));
	    }
	}
	return map;
    }  

    public ArrayList<Customer> getCustomers() {
        return customers;
    }

    public void setCustomers(ArrayList<Customer> customers) {
        this.customers = customers;
    }

}
