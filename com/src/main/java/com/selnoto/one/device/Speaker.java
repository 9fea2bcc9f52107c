/*
 * Declares a Codename One native interface whose one method makes the device beep.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface Speaker extends NativeInterface {
    void beep();
}
