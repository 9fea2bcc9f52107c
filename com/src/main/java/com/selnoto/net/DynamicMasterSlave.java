/*
 * Defines the contract for electing one master host among peers: querying the current master and
 * this host's role, a slave-only mode, the heartbeat interval, master-change listeners, and the
 * start and shutdown lifecycle.
 */
package com.selnoto.net;

import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;

public interface DynamicMasterSlave {

    public static class MasterChangeEvent extends EventObject {

        /**
         * The source is whatever the sender passes; the adapter passes the master's host address
         * string.
         */
        public MasterChangeEvent(Object master) {
            super(master);
        }

    }

    public InetAddress getMaster();

    public boolean isMaster();

    public boolean isSlave();

    public boolean isSlaveOnly();
    
    public void setSlaveOnly(boolean slaveOnly);

    public int getHeartBeatInterval();

    public void setHearBeatInterval(int heartBeatInterval);

    public boolean isDebug();

    public void setDebug(boolean debug);

    public void addMasterChangeListener(EventObjectListener eventListener);

    public void removeMasterChangeListener(EventObjectListener eventListener);

    public void waitForMaster();
    
    public void start();

    public void shutdown();

}
