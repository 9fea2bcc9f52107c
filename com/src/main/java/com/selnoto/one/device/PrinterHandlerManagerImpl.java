/*
 * Runs at most one ServerSocketManager built with a PrinterHandlerFactory. start creates one only
 * when none is running. shutdown stops it and clears the field, so a later start makes a new one.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.net.PrinterHandlerFactory;
import com.selnoto.net.ServerSocketManager;

public class PrinterHandlerManagerImpl implements PrinterHandlerManager {
    
    private ServerSocketManager printerHandlerManager = null;
    
    public PrinterHandlerManagerImpl() {
    }

    public void shutdown()  {
        if (printerHandlerManager != null) {
            Log.p("******** stop printerHandlerManager **********");
            printerHandlerManager.shutdown();
            printerHandlerManager = null;
        }
    }
    
    public void start(int port) {
        if (printerHandlerManager == null) {
            Log.p("******** start printerHandlerManager **********");
            // Repeated start calls are ignored until shutdown, even when they pass a different
            // port.
            printerHandlerManager = new ServerSocketManager(port, 0, new PrinterHandlerFactory());
            printerHandlerManager.start();
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
