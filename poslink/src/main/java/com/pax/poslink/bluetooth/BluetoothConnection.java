/*
 * Adapts an IBluetoothConnection to the INormalConnection contract, turning BluetoothException and
 * encoding failures into int results instead of throwing. Each read and write first sets the
 * matching timeout on the wrapped connection.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.util.ByteConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BluetoothConnection implements INormalConnection {

    private IBluetoothConnection btConnection;
    private String macAddress;
    private int timeout;

    public BluetoothConnection(IBluetoothConnection bluetoothConnection, String macAddr, int timeout) {
        btConnection = bluetoothConnection;
        macAddress = macAddr;
        this.timeout = timeout;
    }

    @Override
    public int open() {
        try {
            // checkIsConnect runs first, so if it throws BluetoothException, connect is never
            // attempted and open returns -1.
            btConnection.checkIsConnect();
            btConnection.connect(timeout, macAddress);
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public int syncRead(byte[] recv, int length, int timeout) {
        try {
            btConnection.setRecvTimeout(timeout);
            byte[] data = btConnection.recv(length);
            // Extra bytes beyond length are dropped: 12 received bytes with length 8 copy 8.
            int len = Math.min(data.length, length);
            System.arraycopy(data, 0, recv, 0, len);
            return len;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int syncWrite(String dataIn, int timeout) {
        try {
            btConnection.setSendTimeout(timeout);
            // A BluetoothException maps to BLUETOOTH_SEND_ERROR, and an encoding exception or any
            // other IOException maps to UNSUPPORT_CHARSET.
            byte[] sendBuf = ByteConverter.toBytes(dataIn);
            btConnection.send(sendBuf);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return BLUETOOTH_SEND_ERROR;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return UNSUPPORT_CHARSET;
        } catch (IOException e) {
            return UNSUPPORT_CHARSET;
        }
    }

    @Override
    public void reset() {
        btConnection.reset();
    }

    @Override
    public void close() {

    }

    @Override
    public boolean portTxPoolCheck() {
        // Always reports the transmit pool as ready.
        return true;
    }
}
