/*
 * Adapts an INormalConnection to the proxy POS connection interface. It adds a write-then-read
 * exchange with a fixed TIMEOUT of 15000 ms for each step.
 */
package com.pax.poslink.usb;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class UsbPosConnection implements ProxyPosConnection {
    public static final int TIMEOUT = 15000;

    private final INormalConnection connection;

    public UsbPosConnection(INormalConnection connection) {
        this.connection = connection;
    }

    @Override
    public int open() {
        return connection.open();
    }

    /**
     * Resets the connection before each write, then writes synchronously and returns the write
     * result.
     */
    @Override
    public int writeData(String dataIn, int timeout) {
        connection.reset();
        return connection.syncWrite(dataIn, timeout);
    }

    @Override
    public void close() {
        connection.close();
    }

    /**
     * Writes, then reads, each with TIMEOUT. A write failure returns its negative code at once,
     * while a read failure is only logged before its code is returned. Timing details are logged
     * only when the whole exchange took more than 2 × 15000 = 30000 ms.
     */
    @Override
    public int exchange(String sendData, StringBuffer recvData) {
        long startTime = System.currentTimeMillis();

        int ret;
        int timeout = TIMEOUT;

        ret = writeData(sendData, TIMEOUT);
        if (ret < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return ret;
        }

        long recvStartTime = System.currentTimeMillis();
        ret = recvData(recvData, TIMEOUT);
        if (ret < 0) {
            String error;
            // RECV_ERROR is logged as a connection error; any other negative code is logged as a
            // timeout.
            if (ret == RecvHandler.RECV_ERROR) {
                error = "CONNECT ERROR";
            } else {
                error = "TIME OUT";
            }

            LogStaticWrapper.getLog().v("receive data from pos error ret: " + error);
        }

        long endTime = System.currentTimeMillis();
        if ((endTime - startTime) > 2L * timeout) {
            LogStaticWrapper.getLog().v("Exchange write Time: " + (recvStartTime - startTime) + " Recv Time:" + (endTime - recvStartTime));
        }

        return ret;
    }

    /**
     * RecvHandler drives the read. Each attempt asks syncRead to fill the whole buffer it is
     * handed, without using the length argument.
     */
    @Override
    public int recvData(StringBuffer recvData, int timeout) {

        return RecvHandler.doRecv(recvData, timeout, new RecvHandlerExecutor() {
            @Override
            public int onDoRecv(byte[] bytes, int length, int timeout) {
                return connection.syncRead(bytes, bytes.length, timeout);
            }
        });
    }

}
