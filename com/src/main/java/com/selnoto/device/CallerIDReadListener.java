/*
 * Callback interface that receives an event for each caller-ID record read.
 */
package com.selnoto.device;

import com.selnoto.util.EventObject;

public interface CallerIDReadListener {

    public void read(EventObject eventObject);
}
