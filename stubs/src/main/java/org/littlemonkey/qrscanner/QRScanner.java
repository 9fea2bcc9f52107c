// Stand-in for org.littlemonkey.qrscanner.QRScanner (QRScanner cn1lib, not served by any
// registry). The desktop has no camera scanner, so every scan ends in scanError.
package org.littlemonkey.qrscanner;

import com.codename1.ext.codescan.ScanResult;

/** Scans a bar code or QR code with the camera. */
public class QRScanner {
    /** Error code passed to scanError when scanning is not supported. */
    private static final int ERROR_NOT_SUPPORTED = -1;

    private QRScanner() {
    }

    public static void scanBarCode(ScanResult callback) {
        callback.scanError(ERROR_NOT_SUPPORTED, "Scanning is not supported on this device");
    }
}
