package com.selnoto.one.util;

import com.codename1.io.Log;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Desktop implementation: the lock is a server socket bound to the loopback address. Only one
 * process can bind the port, and the operating system frees it when the process ends, so a crashed
 * copy never leaves a stale lock behind.
 */
public class ApplicationInstanceManagerImpl implements ApplicationInstanceManager {
    /**
     * Held open, and never closed, for the life of the process. Static, so every instance of this
     * class shares the one lock.
     */
    private static ServerSocket socket = null;

    @Override
    public boolean registerInstance(int port, String name) {
        synchronized (ApplicationInstanceManagerImpl.class) {
            if (socket != null) {
                // This process already holds the lock.
                return true;
            }
            try {
                socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
                return true;
            } catch (BindException e) {
                // The port is taken: another copy is running (the caller reports it).
                return false;
            } catch (IOException e) {
                // Any other failure does not prove that another copy runs, so the start goes on.
                Log.e(e);
                return true;
            }
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
