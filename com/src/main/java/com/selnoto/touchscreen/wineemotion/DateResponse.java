/*
 * Response that adds one date string, read from and written to the key date after the superclass's
 * entries.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class DateResponse extends WineRestResponse {

    protected String date;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // The string is stored as received, and nothing here parses it or checks its format.
        setDate(mappingFactory.getString(map, "date"));
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "date", getDate());
        return map;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
