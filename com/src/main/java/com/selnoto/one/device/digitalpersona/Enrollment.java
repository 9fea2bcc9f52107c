package com.selnoto.one.device.digitalpersona;

import com.codename1.io.Log;
import com.digitalpersona.uareu.Reader;

/**
 * One fingerprint enrollment session on a reader, from start to stop (BiometricReaderImpl makes a
 * new one for each enrollment). The captures themselves go through the DigitalPersona U.are.U SDK,
 * of which only the Reader type is available to this build, so a session only records that it
 * runs.
 */
public class Enrollment {
    private final Reader reader;
    private boolean running = false;

    public Enrollment(Reader reader) {
        this.reader = reader;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            Log.p("Fingerprint enrollment started on " + reader);
        }
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            Log.p("Fingerprint enrollment stopped on " + reader);
        }
    }
}
