/*
 * Host side of a proxy session: connect or reconnect, send or resend, receive up to an expected
 * length, and disconnect, mostly with timeouts.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;

import java.io.IOException;

public interface ProxyHostConnection {
    boolean isNetworkAvailable();

    ProcessTransResult connect(String host, int port, int timeout) throws IOException;

    ProcessTransResult reconnect(int timeout) throws IOException;

    int send(String data, int timeout);

    int resend(int timeout);

    int recv(int expectLen, int timeout, StringBuffer buffer);

    int disconnect();
}
