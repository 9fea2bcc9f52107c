/*
 * Delegates to one held server instance and replaces it on each start; exceptions from start and
 * stop are logged, not thrown.
 */
package com.selnoto.one;

import com.codename1.io.Log;

public class WSServerImpl implements WSServer {
    
    private com.selnoto.wsserver.WSServer wsServer;

    @Override
    public void start(int port) {
        Log.p("Version JRE:           " + System.getProperty("java.runtime.version"));
        try {
            // Stops any earlier server first so that a restart does not leave it running.
            if(wsServer != null) {
                wsServer.stop();
            }
            wsServer = new com.selnoto.wsserver.WSServer(port);
            wsServer.start();
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    @Override
    public void stop(int timeout) {
        try {
            // Before any start the field is null; the resulting exception is caught and logged.
            wsServer.stop(timeout);        
        } catch(Exception e) {
            Log.e(e);
        }        
    }

    @Override
    public boolean isDebug() {
        return wsServer != null && wsServer.isDebug();
    }

    @Override
    public void setDebug(boolean debug) {
        if(wsServer != null) {
            wsServer.setDebug(debug);
        }        
    }
    
    @Override
    public boolean isSupported() {
        return true;
    }

}
