/*
 * Delegates to one CallerIDDotComUDPAdapter thread; connect sets its port and starts it, and
 * disconnect stops it.
 */
package com.selnoto.one.device;

public class CallerIDDotComUDPImpl  implements CallerIDDotComUDP {
    CallerIDDotComUDPAdapter callerIDDotComUDP;

    public CallerIDDotComUDPImpl() {
        callerIDDotComUDP = new CallerIDDotComUDPAdapter();
    }

    public void connect(int port) {
        callerIDDotComUDP.setPort(port);
        // A thread can start only once, so a second connect on this instance throws
        // IllegalThreadStateException.
        callerIDDotComUDP.start();
    }

    public void disconnect() {
        callerIDDotComUDP.shutdown();
    }

    public boolean isSupported() {
        return true;
    }
}
