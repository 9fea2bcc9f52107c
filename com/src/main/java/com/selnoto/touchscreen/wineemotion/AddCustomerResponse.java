/*
 * Extends the wine REST response with an optional Customer, which read builds from a nested map
 * under customer and write nests back under the same key, passing the complete flag down.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class AddCustomerResponse extends WineRestResponse {

    protected Customer customer;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // A missing or null entry leaves customer untouched, and write omits the key when customer
        // is null, so the two directions stay symmetric.
        if (map.get("customer") != null) {
            setCustomer(mappingFactory.create(Customer.class, (Map) map.get("customer")));
        }
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        if (getCustomer() != null) {
            map.put("customer", getCustomer().write(mappingFactory, complete));
        }
        return map;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
