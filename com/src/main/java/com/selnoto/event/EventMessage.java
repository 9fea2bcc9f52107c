/*
 * The base event carried between endpoints: a root id, a source id, a host address, a date and an
 * optional list of nested Mappables. read and write turn it to and from a key/value map through a
 * MappingFactory, and subclasses extend both by calling super first and then handling their own
 * keys. The single-Mappable accessors sit on top of the list, so a message with one payload is a
 * list of length one.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EventMessage extends MappableAdapter {

    protected Long rootId;
    protected Long sourceId;
    protected String hostAddress;
    protected Date date;

    /**
     * Null means no payload. setMappable(null) gives null, never an empty list, and write treats
     * null and empty alike.
     */
    protected List<Mappable> mappables;

    public EventMessage() {
    }

    public EventMessage(Mappable mappable) {
        setMappable(mappable);
    }

    public EventMessage(List<Mappable> mappables) {
        setMappables(mappables);
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);

        // A missing or null "rootId" or "sourceId" yields null, so the factory's getLong is only
        // asked for keys that are present.
        setRootId(map.get("rootId") == null ? null :mappingFactory.getLong(map, "rootId"));
        setSourceId(map.get("sourceId") == null ? null :mappingFactory.getLong(map, "sourceId"));
        setHostAddress((String) map.get("hostAddress"));
        setDate(mappingFactory.getDate(map, "date"));

        // When the key is absent, an existing list on this instance is left unchanged rather than
        // cleared. On a fresh instance it stays null.
        if(map.get("mappables")!=null) {
            mappables = new ArrayList<>();
            for (Map m : (List<Map>) map.get("mappables")) {
                // Each nested map becomes its own Mappable through the factory, in list order. One
                // failing entry aborts the whole read with the exception.
                mappables.add(mappingFactory.create(Mappable.class, m));
            }
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean forStorage) {
        Map map = super.write(mappingFactory, forStorage);
        // rootId is passed to the factory even when null, while sourceId below is only written
        // when set.
        mappingFactory.put(map, "rootId", getRootId());
        
        if (getSourceId() != null) {
            mappingFactory.put(map, "sourceId", getSourceId());
        }
        
        mappingFactory.put(map, "hostAddress", getHostAddress());
        mappingFactory.put(map, "date", getDate());
        
        // An empty list is left out entirely, so it reads back as null on a fresh instance, not as
        // an empty list.
        if(mappables != null && !mappables.isEmpty()) {
            map.put("mappables", Mappable.write(mappingFactory, mappables));
        }
        
        return map;
    }

    public Long getRootId() {
        return rootId;
    }

    public void setRootId(final Long rootId) {
        this.rootId = rootId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<Mappable> getMappables() {
        return mappables;
    }

    public void setMappables(final List<Mappable> mappables) {
        this.mappables = mappables;
    }

    /**
     * Returns the first element, or null when the list is null or empty. Any further elements are
     * ignored.
     */
    public Mappable getMappable() {
        return (getMappables() != null && !getMappables().isEmpty() ? getMappables().get(0) : null);
    }
    
    /**
     * A non-null argument replaces any existing list with a new one-element list. Null clears the
     * payload.
     */
    public void setMappable(final Mappable mappable) {
        if (mappable != null) {
            final List<Mappable> list = new ArrayList<>(1);
            list.add(mappable);
            setMappables(list);
        }
        else {
            mappables = null;
        }
    }   
}
