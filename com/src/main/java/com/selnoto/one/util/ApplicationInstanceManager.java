package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

/**
 * Native interface that keeps a second copy of the application from running on the same machine.
 */
public interface ApplicationInstanceManager extends NativeInterface {

    /**
     * Claims the instance lock for this application.
     *
     * @param port the local port that serves as the lock
     * @param name the application name
     * @return false when another running copy already holds the lock
     */
    boolean registerInstance(int port, String name);
}
