package com.selnoto.util;

/**
 * An event handed to an EventObjectListener: the object it comes from, and optionally a payload
 * (for example a status name, a list of records or an exception).
 */
public class EventObject {

    protected Object source;

    /**
     * Null when the event carries nothing beyond its source.
     */
    protected Object data = null;

    public EventObject(Object source) {
        this.source = source;
    }

    public EventObject(Object source, Object data) {
        this.source = source;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public Object getData() {
        return data;
    }
}
