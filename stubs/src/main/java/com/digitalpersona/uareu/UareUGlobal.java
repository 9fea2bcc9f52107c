// Stand-in for com.digitalpersona.uareu.UareUGlobal (DigitalPersona U.are.U fingerprint SDK,
// proprietary, not served by any registry). Its collection never holds a reader, so
// fingerprint support stays off.
package com.digitalpersona.uareu;

/** Entry point of the SDK. */
public class UareUGlobal {
    private static ReaderCollection readers;

    private UareUGlobal() {
    }

    public static synchronized ReaderCollection GetReaderCollection() throws UareUException {
        if (readers == null) {
            readers = new ReaderCollection();
        }
        return readers;
    }

    public static synchronized void DestroyReaderCollection() throws UareUException {
        readers = null;
    }
}
