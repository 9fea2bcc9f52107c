package com.selnoto.ordyximpl;

import com.selnoto.util.EventObject;

/**
 * Tells a PropertyChangeListener that a named property of the source went from one value to
 * another.
 */
public class PropertyChangeEvent extends EventObject {

    protected final String propertyName;
    protected final Object oldValue;
    protected final Object newValue;

    public PropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue) {
        super(source);
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getNewValue() {
        return newValue;
    }
}
