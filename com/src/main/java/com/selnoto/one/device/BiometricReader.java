/*
 * Native interface for fingerprint reader setup and teardown, identification start and stop, and
 * enrollment start and stop.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface BiometricReader extends NativeInterface {
    public void initialize();
    public void deinitialize();
    public void start();
    public void stop();
    public void startEnrollment();
    public void stopEnrollment();
}
