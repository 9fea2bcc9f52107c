/*
 * Native interface for a byte-level printer link: connect by type and parameters, write and read
 * single bytes, check available input, and close.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface PrinterConnection extends NativeInterface {
    boolean connect(String connType, String params);
    void close();
    boolean write(int b);
    int read();
    int available();
}
