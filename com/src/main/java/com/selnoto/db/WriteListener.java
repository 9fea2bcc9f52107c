/*
 * Callback invoked after an object has been written, given an event.
 */
package com.selnoto.db;

import com.selnoto.util.EventObject;

public interface WriteListener {
    	void written(EventObject event);
}
