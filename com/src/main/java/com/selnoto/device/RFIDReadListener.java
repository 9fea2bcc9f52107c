/*
 * Callback that RFIDReader invokes with an EventObject for each read it dispatches.
 */
package com.selnoto.device;

import com.selnoto.util.EventObject;

public interface RFIDReadListener {
    void read(EventObject e);
}
