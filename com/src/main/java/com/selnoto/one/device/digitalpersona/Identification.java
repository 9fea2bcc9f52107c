package com.selnoto.one.device.digitalpersona;

import com.codename1.io.Log;
import com.digitalpersona.uareu.Reader;

/**
 * One fingerprint identification session on a reader, from start to stop (BiometricReaderImpl
 * keeps one running while any start is not yet matched by a stop). The captures themselves go
 * through the DigitalPersona U.are.U SDK, of which only the Reader type is available to this
 * build, so a session only records that it runs.
 */
public class Identification {
    private final Reader reader;
    private boolean running = false;

    public Identification(Reader reader) {
        this.reader = reader;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            Log.p("Fingerprint identification started on " + reader);
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            Log.p("Fingerprint identification stopped on " + reader);
        }
    }
}
