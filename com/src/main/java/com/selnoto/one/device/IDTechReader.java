/*
 * Native interface to open and close a serial magnetic card reader, given its track 3 start and
 * separator characters.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface IDTechReader extends NativeInterface {
    public void disconnect();
    public boolean connect(char track3Start, char trackSeparator, String serialPort);
}
