/*
 * Response listing countries. read turns the array under countries into Country objects created
 * through the mapping factory, and write turns them back into a list of maps under the same key.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class CountriesResponse extends WineRestResponse {
    protected ArrayList<Country> countries;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        if (map.get("countries") != null) {
            ArrayList<Country> countries = new ArrayList<Country>();
            // The entry must be an ArrayList of maps, and each element becomes one Country in
            // order. An empty array therefore yields an empty list, not null.
            Iterator<Map> i = ((ArrayList<Map>) map.get("countries")).iterator();
            while (i.hasNext()) {
                countries.add(mappingFactory.create(Country.class, i.next()));
            }
            setCountries(countries);
        }
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        // A null or empty list writes no key at all. Reading that output leaves countries as it
        // was, so an empty list does not survive a round trip.
        if (getCountries() != null && !getCountries().isEmpty()) {
            ArrayList<Map> array = new ArrayList<Map>();
            // The list is put into the map before it is filled, and because it is the same object,
            // the entries added next appear in the map.
            map.put("countries", array);
            for (Country country : getCountries()) {
                array.add(country.write(mappingFactory, complete));
            }
        }
        return map;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }


}
