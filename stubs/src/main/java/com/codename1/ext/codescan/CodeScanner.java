// Stand-in for com.codename1.ext.codescan.CodeScanner (Codename One cn1-codescan cn1lib, not
// served by any registry). The desktop has no camera scanner, so scanning is not supported.
package com.codename1.ext.codescan;

/** The device's camera code scanner. */
public class CodeScanner {
    private CodeScanner() {
    }

    public static boolean isSupported() {
        return false;
    }
}
