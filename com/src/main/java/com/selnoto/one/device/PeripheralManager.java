/*
 * Native interface returning text listings of attached USB devices and available print services.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface PeripheralManager extends NativeInterface {
    public String getUsbDeviceList();
    public String getPrintServices();
}
