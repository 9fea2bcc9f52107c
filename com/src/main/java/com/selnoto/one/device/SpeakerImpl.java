/*
 * Sounds the beep through the AWT default toolkit and reports itself as supported on every call.
 */
package com.selnoto.one.device;

import java.awt.Toolkit;

public class SpeakerImpl implements Speaker {
    
    @Override
    public void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
