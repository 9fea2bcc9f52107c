package com.selnoto.ordyximpl;

import java.util.EventListener;

/**
 * Extends the EventListener marker, so it fits listener lists typed on that interface.
 */
public interface PropertyChangeListener extends EventListener {

    /**
     * This method gets called when a bound property is changed.
     *
     * @param evt A PropertyChangeEvent object describing the event source and the property that has changed.
     */
    void propertyChange(PropertyChangeEvent evt);
}
