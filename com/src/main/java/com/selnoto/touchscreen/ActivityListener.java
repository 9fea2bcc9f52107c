/*
 * Callback interface through which an ActivityEvent is delivered to the object that implements it.
 */
package com.selnoto.touchscreen;

public interface ActivityListener {
    public void fireActivity(ActivityEvent evt);
}
