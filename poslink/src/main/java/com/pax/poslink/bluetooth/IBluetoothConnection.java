package com.pax.poslink.bluetooth;

/**
 * The Bluetooth link the host platform supplies; BluetoothConnection and BluetoothPosConnection
 * drive the terminal through it.
 */
public interface IBluetoothConnection {

    void checkIsConnect();

    void connect(int timeout, String macAddress) throws BluetoothException;

    byte[] recv(int length) throws BluetoothException;

    void send(byte[] data) throws BluetoothException;

    void reset();

    void disconnect();

    void setRecvTimeout(int timeout);

    void setSendTimeout(int timeout);
}
