/*
 * Native interface to start a printer handler server on a port and shut it down.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface PrinterHandlerManager extends NativeInterface {
    void start(int port);
    void shutdown();
}
