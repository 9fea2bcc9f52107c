/*
 * Callback interface that receives an event for each bar code read.
 */
package com.selnoto.device;

import com.selnoto.util.EventObject;

public interface BarCodeReadListener {

    public void read(EventObject eventObject);
}
