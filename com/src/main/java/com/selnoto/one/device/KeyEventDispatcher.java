/*
 * Native interface to start and stop routing desktop key events into the application.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface KeyEventDispatcher extends NativeInterface {
    public void connect();
    public void disconnect();
}
