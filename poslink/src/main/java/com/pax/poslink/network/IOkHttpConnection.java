package com.pax.poslink.network;

import okhttp3.Response;

/**
 * An HTTP(S) link to the terminal's JSON endpoint, used by SegmentedTransProcess for the PJ
 * protocol.
 */
public interface IOkHttpConnection {

    /**
     * Builds the client with the given read timeout in milliseconds; returns IConnection.CONNECTTED
     * or IConnection.CONNECT_ERROR.
     */
    int initClient(int recvTimeout);

    /**
     * Posts one message and waits for the reply; null when there is no client or the call failed.
     */
    Response postSync(String buf);

    Response postSync(String buf, int recvTimeout);
}
