/*
 * Contract for one client connection that sends EventMessages, reports its open state and debug
 * flag, and receives open, close, error and message callbacks.
 */
package com.selnoto.event;

import java.io.IOException;

public interface EventClientEndPoint {
    void close() throws IOException;
    
    boolean isOpen();
    
    boolean isDebug();

    void sendMessage(final EventMessage eventMessage) throws Exception;
    
    void setDebug(final boolean debug);

    void onOpen();

    void onClose();

    void onError(final Throwable t);

    void onMessage(final EventMessage eventMessage) throws Exception;
}
