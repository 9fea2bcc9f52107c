/*
 * Holds a notification's title and message and moves them to and from a map, with read and write
 * each running the base MappableAdapter step first and then handling the "title" and "message"
 * keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A title and message the screens show as a notification.
 */
public class Notification extends MappableAdapter {
    protected String title;
    protected String message;

    public Notification() {
    }

    /**
     * Sets both fields directly, while the no-argument constructor leaves them null until read or
     * the setters fill them.
     */
    public Notification(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setTitle(factory.getString(map, "title"));
        setMessage(factory.getString(map, "message"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "title", getTitle());
        factory.put(map, "message", getMessage());
        return map;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
