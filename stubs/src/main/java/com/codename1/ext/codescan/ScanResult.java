// Stand-in for com.codename1.ext.codescan.ScanResult (Codename One cn1-codescan cn1lib, not
// served by any registry): the callback of a camera scan.
package com.codename1.ext.codescan;

/** Receives the outcome of one scan. */
public interface ScanResult {
    void scanCompleted(String contents, String formatName, byte[] rawBytes);

    void scanCanceled();

    void scanError(int errorCode, String message);
}
