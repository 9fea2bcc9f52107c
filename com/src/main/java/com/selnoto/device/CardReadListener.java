/*
 * Callback interface that receives an event for each card read.
 */
package com.selnoto.device;

import com.selnoto.util.EventObject;

public interface CardReadListener {

    public void read(EventObject eventObject);
}
