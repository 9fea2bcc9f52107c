/*
 * Talks to a POS over Bluetooth as a ProxyPosConnection. open connects by MAC address, and
 * exchange sends a request and then reads the reply. Receiving is driven by RecvHandler through a
 * callback that pulls data from the link. Errors are logged and reported as -1.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.UnsupportedEncodingException;

public class BluetoothPosConnection implements ProxyPosConnection {

    private final IBluetoothConnection connection;
    private final String macAddress;

    public BluetoothPosConnection(IBluetoothConnection bluetoothConnection, String macAddr) {
        connection = bluetoothConnection;
        macAddress = macAddr;
    }


    @Override
    public int open() {
        try {
            // A fixed 30000 timeout is passed to connect, and no connection check runs first.
            connection.connect(30000, macAddress);
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public int writeData(String dataIn, int timeout) {
        // reset runs before every send; the timeout argument is not applied to the connection.
        connection.reset();
        try {
            connection.send(dataIn.getBytes("utf-8"));
        } catch (BluetoothException e) {
            LogStaticWrapper.getLog().debugExceptionPrint(e);
            return -1;
        } catch (UnsupportedEncodingException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
        return 0;
    }

    @Override
    public void close() {
        connection.disconnect();
    }

    @Override
    public int exchange(String sendBuf, StringBuffer recvBuf) {
        // Both halves use a fixed 15000 timeout, and the receive step is skipped when the send
        // returns a negative value.
        int ret = writeData(sendBuf, 15000);
        if (ret < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return ret;
        }

        ret = recvData(recvBuf, 15000);
        if (ret < 0) {
            LogStaticWrapper.getLog().v("receive data from pos error ret: " + String.valueOf(ret));
        }
        return ret;
    }

    @Override
    public int recvData(StringBuffer recvBuf, int timeout) {
        // Each callback invocation copies everything recv returns to the front of recv and returns
        // its length, or returns -1 after logging a BluetoothException.
        return RecvHandler.doRecv(recvBuf, timeout, new RecvHandlerExecutor() {
            @Override
            public int onDoRecv(byte[] recv, int length, int timeout) {
                try {
                    byte[] data = connection.recv(length);
                    System.arraycopy(data, 0, recv, 0, data.length);
                    return data.length;
                } catch (BluetoothException e) {
                    LogStaticWrapper.getLog().debugExceptionPrint(e);
                }
                return -1;
            }
        });
    }
}
