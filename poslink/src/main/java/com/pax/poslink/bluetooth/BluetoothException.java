/*
 * Checked exception carrying a message for Bluetooth connect, send and receive failures.
 */
package com.pax.poslink.bluetooth;

public class BluetoothException extends Exception {

    private static final long serialVersionUID = 1L;

    public BluetoothException(String msg) {
        super(msg);
    }
}
