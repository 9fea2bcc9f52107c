/*
 * Native interface to start and stop receiving caller ID packets on a UDP port.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface CallerIDDotComUDP extends NativeInterface {
    public void disconnect();
    public void connect(int port);
}
