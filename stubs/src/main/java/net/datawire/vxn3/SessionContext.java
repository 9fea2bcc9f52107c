// Stand-in for net.datawire.vxn3.SessionContext (the Datawire VXN client, proprietary, not
// served by any registry): an open VXN session.
package net.datawire.vxn3;

/** A session begun by VXN.initiateSession and ended by VXN.terminateSession. */
public class SessionContext {
    private volatile boolean open = true;

    SessionContext() {
    }

    boolean isOpen() {
        return open;
    }

    void close() {
        open = false;
    }
}
