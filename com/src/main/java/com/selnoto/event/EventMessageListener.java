/*
 * Callback that receives each EventMessage as it is dispatched.
 */
package com.selnoto.event;

public interface EventMessageListener {
    void fireEvent(final EventMessage eventMessage);
}
