/*
 * Callback that ChipReader calls with an EventObject wrapping each card it reads.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.util.EventObject;

public interface ChipReadListener {
    void read(EventObject e);
}
