/*
 * Native interface to start a server on a port, stop it, and toggle debug.
 */
package com.selnoto.one;

import com.codename1.system.NativeInterface;

public interface WSServer extends NativeInterface {
    
    public void start(int port);
    
    public void stop(int timeout);
    
    public boolean isDebug();
    
    public void setDebug(boolean debug);    
}
