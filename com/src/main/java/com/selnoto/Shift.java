/*
 * Converts a shift (a user plus start and end dates) to and from a Map through a MappingFactory,
 * adding its own keys on top of the base adapter's read and write. Because read goes through the
 * setters, loading a shift also leaves it flagged updated.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Date;
import java.util.Map;

public class Shift extends SerializableAdapter {
    protected User user = null;
    protected Date startDate = null;
    protected Date endDate = null;
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // A missing or null "user" entry gives a null user; otherwise the stored id and the map's
        // "@url" are passed to factory.get to obtain the User.
        setUser(map.get("user") == null ? null : factory.get(User.class, factory.getLong(map, "user").longValue(), factory.getString(map, "@url")));
        setStart(factory.getDate(map, "start"));
        setEnd(factory.getDate(map, "end"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // The user is left out when null. Start and end are always put, even when null.
        Map map = super.write(factory, forStorage);
        if (getUser() != null) {
            // Only the user's id is stored, which is the form read expects under "user".
            factory.put(map, "user", getUser().getId());
        }
        factory.put(map, "start", getStart());
        factory.put(map, "end", getEnd());
        return map;
    }

    /**
     * Setters mark the shift updated whether or not the value changed.
     */
    public void setStart(Date date) {
        startDate = date;
        updated = true;
    }

    public void setEnd(Date date) {
        endDate = date;
        updated = true;
    }

    public void setUser(User user) {
        this.user = user;
        updated = true;
    }
    
    public User getUser() {
        return user;
    }
    
    public Date getStart() {
        return startDate;
    }
    
    public Date getEnd() {
        return endDate;
    }
}
