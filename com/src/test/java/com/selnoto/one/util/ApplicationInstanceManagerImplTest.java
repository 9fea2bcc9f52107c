/*
 * Checks the native single-instance lock. registerInstance refuses a port that another loopback
 * socket holds, and accepts that port once the socket is closed.
 */
package com.selnoto.one.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codename1.system.NativeLookup;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class ApplicationInstanceManagerImplTest {

    /** SelnotoOne.init exits when registerInstance is false: a running copy holds the port. */
    @Test
    void secondCopyIsRefusedWhileTheFirstRuns() throws Exception {
        ApplicationInstanceManager manager = NativeLookup.create(ApplicationInstanceManager.class);
        assertTrue(manager.isSupported());
        int port;
        try (ServerSocket otherCopy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = otherCopy.getLocalPort();
            assertFalse(manager.registerInstance(port, "SelnotoOne"));
        }
        // The try block has closed the socket by now, so the same port is free for this call.
        assertTrue(manager.registerInstance(port, "SelnotoOne"));
    }
}
