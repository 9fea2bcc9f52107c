// Stand-in for com.digitalpersona.uareu.ReaderCollection (DigitalPersona U.are.U fingerprint
// SDK, proprietary, not served by any registry). Without the SDK no reader is ever found.
package com.digitalpersona.uareu;

import java.util.ArrayList;

/** The fingerprint readers attached to this machine. */
public class ReaderCollection extends ArrayList<Reader> {
    ReaderCollection() {
    }

    /** Looks for attached readers again; the stand-in finds none. */
    public void GetReaders() throws UareUException {
        clear();
    }
}
