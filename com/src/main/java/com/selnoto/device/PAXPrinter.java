/*
 * Sends text buffered by PAXPrinterAdapter to a native PAX printer. Text written through the
 * adapter collects in a ByteArrayOutputStream, and paperFeed and printImage pass it to the printer
 * as one string before cutting paper or printing a bitmap. Nothing is printed when the native
 * printer is unsupported.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PAXPrinter extends PAXPrinterAdapter {

    /**
     * Looked up once per instance.
     */
    private final com.selnoto.one.pax.Printer printer = NativeLookup.create(com.selnoto.one.pax.Printer.class);

    @Override
    public boolean isSupported() {
        return printer.isSupported();
    }

    @Override
    public void setMonospace(boolean monospace) {
        printer.setMonospace(monospace);
    }

    @Override
    public void paperFeed(OutputStream out) throws IOException {
        if (isSupported()) { // required to be supported
            // Only a ByteArrayOutputStream is flushed; text in any other stream type is not sent.
            if (out instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
                if (bout.size() > 0) {
                    // toString decodes with the platform default charset, and the reset makes sure
                    // the same text is not printed twice.
                    printer.print(bout.toString());
                    bout.reset();
                }
            }
            printer.cutPaper(0);
        }
    }

    @Override
    public void printImage(OutputStream out, byte[] image, String mimeType) throws IOException {
        if (isSupported()) {
            if (out instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
                if (bout.size() > 0) {
                    printer.print(bout.toString());
                    bout.reset();
                }
            }
            // Pending text is printed first so it appears above the image.
            printer.printBitmap(image);
        }
    }

}
