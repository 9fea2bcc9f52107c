/*
 * Callback interface whose single method receives an EventObject describing a deletion.
 */
package com.selnoto.db;

import com.selnoto.util.EventObject;

public interface DeleteListener {
    public void deleted(EventObject evt);
}
