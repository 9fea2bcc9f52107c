/*
 * Offers the same calls as Printer, plus setMacAddress, which takes the MAC address of the
 * Bluetooth printer.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface PrinterBluetooth extends NativeInterface {

    void setMacAddress(String mac);
    String print(String data);
    String printBitmap(byte[] bytes);
    void cutPaper(int feed);
    void setMonospace(boolean monospace);
}
