/*
 * Native interface for connecting to and disconnecting from an RFID reader by connect string.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface RFIDReader extends NativeInterface {
    void disconnect();
    boolean connect(String connectString);
}
