/*
 * Contract for receiving an EventObject through a single fireEvent callback.
 */
package com.selnoto.util;

public interface EventObjectListener {
    
    public void fireEvent(EventObject evt);
    
}
