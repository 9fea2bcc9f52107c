/*
 * Base conflict test used by CommandQueue. The default never matches, so subclasses supply the
 * real comparison and can use the shared list of network connection types.
 */
package com.pax.poslink.internal.queue;

import java.util.Arrays;
import java.util.List;

public abstract class ConnectionMatcher {

    protected static final List<String> networkTypes = Arrays.asList("TCP", "SSL", "HTTP", "HTTPS");

    public boolean matches(final CommandQueue.Command oldCommand, final CommandQueue.Command newCommand) {
        return false;
    }
}
