/*
 * Copies a store message's id and text into a mappable form. The values come either from the
 * store-side message through the second constructor or from a map through read, and write puts the
 * same two keys back.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A store message as shown to a user: its id (to mark it read) and its text.
 */
public class Message extends MappableAdapter {
    protected long id;
    protected String description;

    /**
     * Fields stay at 0 and null until they are set.
     */
    public Message() {
    }

    /**
     * Takes the id and description from the store-side message of the same simple name; a null
     * message throws.
     */
    public Message(com.selnoto.touchscreen.Message message) {
        id = message.getId();
        description = message.getDescription();
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setDescription(factory.getString(map, "description"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "description", getDescription());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
