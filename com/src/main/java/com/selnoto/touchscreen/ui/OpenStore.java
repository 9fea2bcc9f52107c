/*
 * Holds a table of exchange rates keyed and valued by strings, copied to and from a map under the
 * key exchangeRates.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class OpenStore extends MappableAdapter {
    protected Map<String, String> exchangeRates;

    public void read(MappingFactory factory, Map mapped) throws Exception {
        super.read(factory, mapped);
        if (mapped.get("exchangeRates") != null) {
            // Both read and write copy into a fresh HashMap, so the map read from or written to
            // never shares later changes with the one held here. Entries are not checked to be
            // strings when copied.
            setExchangeRates(new HashMap<String, String>((Map) mapped.get("exchangeRates")));
        }
    }

    public Map write(MappingFactory factory, boolean forStorage) {
        Map mapped = super.write(factory, forStorage);
        if (exchangeRates != null && !exchangeRates.isEmpty()) {
            mapped.put("exchangeRates", new HashMap<String, String>(exchangeRates));
        }
        return mapped;
    }

    public Map<String, String> getExchangeRates() {
        return exchangeRates;
    }

    public void setExchangeRates(Map<String, String> exchangeRates) {
        this.exchangeRates = exchangeRates;
    }
}
