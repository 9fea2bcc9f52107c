/*
 * Implementation of Printer with no effect: isSupported returns false, print and printBitmap
 * return null, and cutPaper and setMonospace do nothing.
 */
package com.selnoto.one.pax;

public class PrinterImpl implements Printer {

    @Override
    public String print(String data) {
        return null;
    }

    @Override
    public void cutPaper(int feed) {

    }

    @Override
    public void setMonospace(boolean monospace) {

    }

    @Override
    public String printBitmap(byte[] bytes) {
        return null;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
