/*
 * Forwards both calls to the single MainKeyEventDispatcher, so every instance controls the same
 * AWT registration.
 */
package com.selnoto.one.device;

public class KeyEventDispatcherImpl  implements KeyEventDispatcher {

    public void connect() {
        MainKeyEventDispatcher.getInstance().connect();
    }

    public void disconnect() {
        MainKeyEventDispatcher.getInstance().disconnect();
    }

    public boolean isSupported() {
        return true;
    }
}
