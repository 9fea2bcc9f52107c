/*
 * Declares one call that checks connections and reports the outcome as a Status.
 */
package com.selnoto.net;

import com.selnoto.util.Status;

public interface WebSocketManager {
    Status verifyConnections();
}
