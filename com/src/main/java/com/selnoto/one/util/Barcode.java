package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

/**
 * Native bar-code generator.
 */
public interface Barcode extends NativeInterface {

    /**
     * Draws the contents as a bar code.
     *
     * @param contents the text to encode
     * @param format   the symbology by name, for example "QR_CODE" or "CODE_128"
     * @param width    the image width in pixels
     * @param height   the image height in pixels
     * @return the image as PNG bytes, black bars on white; null when the contents cannot be
     *         encoded
     */
    byte[] generate(String contents, String format, int width, int height);
}
