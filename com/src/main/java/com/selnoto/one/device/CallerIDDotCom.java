/*
 * Native interface to open and close a serial caller ID device by port name.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface CallerIDDotCom extends NativeInterface {
    public void disconnect();
    public void connect(String serialPort);
}
