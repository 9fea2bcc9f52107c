package com.pax.poslink.network;

import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public abstract class IConnection {
    public final static int CONNECTTED = 0;
    public final static int CONNECT_ERROR = -1;
    public final static int TIME_OUT = -2;
    public final static int IP_FORMAT_ERROR = -3;
    protected LogStaticWrapper.ILog mLog;

    /**
     * Connect to POS
     *
     * @return Error code: CONNECTTED, CONNECT_ERROR, TIME_OUT, IP_FORMAT_ERROR
     * @see IConnection#CONNECTTED
     * @see IConnection#CONNECT_ERROR
     * @see IConnection#TIME_OUT
     * @see IConnection#IP_FORMAT_ERROR
     */
    public abstract int connect();

    public abstract void reset();

    /**
     * Send data
     *
     * @param buf The data to be sent
     */
    public abstract void send(String buf) throws IOException;


    /**
     * Read from the buffer
     * @see SSLConnection#receive(byte[], int, int)
     * @return the data size
     */
    public int receive(byte[] buffer, int offset, int length) {
        return 0;
    }

    /**
     * Check whether can read
     * @see SSLConnection#ready()
     * @return true：Can read，false：Can't read
     */
    public abstract boolean ready();

    public abstract void close() throws IOException;

    protected LogStaticWrapper.ILog getLog() {
        if (mLog == null) {
            return LogStaticWrapper.getLog();
        } else {
            return mLog;
        }
    }
}
