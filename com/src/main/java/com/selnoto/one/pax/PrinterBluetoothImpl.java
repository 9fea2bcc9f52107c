/*
 * Implementation of PrinterBluetooth with no effect: isSupported returns false, both print calls
 * return null, and the other calls ignore their arguments.
 */
package com.selnoto.one.pax;

public class PrinterBluetoothImpl implements PrinterBluetooth {

    @Override
    public String print(String data) {
        return null;
    }

    @Override
    public void setMacAddress(String mac) {

    }

    @Override
    public void setMonospace(boolean monospace) {

    }

    @Override
    public String printBitmap(byte[] bytes) {
        return null;
    }

    @Override
    public void cutPaper(int feed) {

    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
