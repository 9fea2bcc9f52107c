/*
 * Serves files from a storage directory on a given port by wrapping a SimpleWebServer. Only one
 * server reference is held, and start refuses with false while that server is running.
 */
package com.codename1.webserver;

import com.codename1.io.FileSystemStorage;

import java.io.File;

public class NativeWebServerImpl implements NativeWebServer {
    private SimpleWebServer server;
    @Override
    public boolean start(String sourceDirectory, int port) {
        if ( isRunning()){
            return false;
        }
        
        // The storage path is converted to a native filesystem path before the File is built.
        server = new SimpleWebServer(port, new File(FileSystemStorage.getInstance().toNativePath(sourceDirectory)));
        server.start();
        return true;
    }

    @Override
    public boolean stop() {
        server.stop();
        return true;
    }

    @Override
    public boolean isRunning() {      
        return server != null && server.isRunning();
    }
    
    @Override
    public boolean isSupported(){
        return true;
    }
    
}
