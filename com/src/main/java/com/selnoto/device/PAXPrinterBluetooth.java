/*
 * Sends text buffered by PAXPrinterAdapter to a Bluetooth-connected native PAX printer, with the
 * same flush-then-print flow as PAXPrinter. paperFeed and printImage print the pending text as one
 * string before cutting paper or printing a bitmap, and setMacAddress passes a device address to
 * the native side.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.one.pax.PrinterBluetooth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PAXPrinterBluetooth extends PAXPrinterAdapter {

    private final PrinterBluetooth printer = NativeLookup.create(PrinterBluetooth.class);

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
            // Only a ByteArrayOutputStream is flushed; text in other stream types is not sent.
            if (out instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream bout = (ByteArrayOutputStream)out;
                if (bout.size() > 0) {
                    // Decoded with the platform default charset; the reset stops the same text
                    // being printed again.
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
            // Pending text is printed before the image so it appears above it.
            printer.printBitmap(image);
        }
    }

    public void setMacAddress(String macAddress) {
        // The address is silently ignored when the native printer is unsupported.
        if (isSupported()) {
            printer.setMacAddress(macAddress);
        }
    }
}
