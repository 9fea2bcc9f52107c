/*
 * Wraps the first DigitalPersona U.are.U fingerprint reader found through UareUGlobal and runs
 * identification and enrollment sessions on it. isSupported probes the hardware once, on Windows
 * only, and caches the answer in static fields shared by all instances. deinitialize clears that
 * cache so a later call probes again. Identification is reference-counted: nested start calls
 * share one Identification, and only the stop matching the first start ends it. Enrollment is
 * separate, and a new startEnrollment first stops any session still running.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.selnoto.one.device.digitalpersona.Enrollment;
import com.selnoto.one.device.digitalpersona.Identification;
import com.selnoto.touchscreen.Configuration;

public class BiometricReaderImpl implements BiometricReader {
    /**
     * Tri-state cache: null means not yet probed, so the next isSupported call runs the probe.
     */
    private static Boolean isSupported        = null;
    /**
     * Stays null when no reader was found or probing failed, which makes start and startEnrollment
     * do nothing.
     */
    private static Reader biometricReader     = null;

    private Identification identification     = null;
    private Enrollment enrollment             = null;
    /**
     * Count of unmatched start calls; identification runs while it is above zero.
     */
    private int stack                         = 0;

    @Override
    public synchronized void initialize() {
        isSupported();
    }

    @Override
    public synchronized void deinitialize() {
        // Skipped when no reader was found, so a cached false survives deinitialize and is not
        // probed again.
        if (biometricReader != null) {
            stopEnrollment();
            if (identification != null) {
                identification.stop();
                identification = null;
            }
            stack = 0;
            try {
                // A failure here is only logged, and the fields are still reset.
                UareUGlobal.DestroyReaderCollection();
            } catch (UareUException e) {
                Log.e(e);
            }
            biometricReader = null;
            isSupported = null;
        }
    }

    @Override
    public synchronized void start() {
        if (isSupported() && biometricReader != null) {
            // Example: start, start, stop leaves stack at 1 with the first Identification still
            // running; one more stop ends it and brings stack to 0.
            if (stack == 0) {
                identification = new Identification(biometricReader);
                identification.start();
            }
            stack++;
        }
    }

    @Override
    public synchronized void stop() {
        if (isSupported() && identification != null) {
            if (stack == 1) {
                identification.stop();
                identification = null;
            }
            stack--;
        }
    }

    @Override
    public void startEnrollment() {
        if (isSupported() && biometricReader != null) {
            stopEnrollment();
            enrollment = new Enrollment(biometricReader);
            enrollment.start();
        }
    }

    @Override
    public void stopEnrollment() {
        if (isSupported() && enrollment != null) {
            enrollment.stop();
            enrollment = null;
        }
    }

    @Override
    public synchronized boolean isSupported() {
        if (isSupported == null) {
            isSupported = false;
            // isSupported is set to false first, so any failure, including a missing native
            // library caught as Throwable, leaves a cached false.
            if (biometricReader == null && Configuration.isWindows()) {
                try {
                    ReaderCollection readers = UareUGlobal.GetReaderCollection();
                    readers.GetReaders();
                    if (!readers.isEmpty()) {
                        // Takes the first reader when several are attached.
                        biometricReader = readers.get(0);
                        isSupported = true;
                    }
                } catch (Throwable e) {
                Log.p("************ BiometricReader not supported ************");
                }
            }
        }
        return isSupported;
    }

    public static Reader getBiometricReader() {
        return biometricReader;
    }
}
