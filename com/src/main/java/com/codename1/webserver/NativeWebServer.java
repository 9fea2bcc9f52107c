/*
 * Native interface contract to start, stop and query a local web server.
 */
package com.codename1.webserver;

import com.codename1.system.NativeInterface;

public interface NativeWebServer extends NativeInterface {
    boolean start(String sourceDirectory, int port);
    boolean stop();
    boolean isRunning();
}
