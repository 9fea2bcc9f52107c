/*
 * Codename One native interface for printing text and bitmaps, cutting paper and switching
 * monospace mode.
 */
package com.selnoto.one.pax;

import com.codename1.system.NativeInterface;

public interface Printer extends NativeInterface {

    String print(String data);
    String printBitmap(byte[] bytes);
    void cutPaper(int feed);
    void setMonospace(boolean monospace);
}
