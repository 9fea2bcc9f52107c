/*
 * Holds the shared state and default behaviour for master election. While a negotiation runs,
 * isMaster and getMaster report no master and isSlave reports true, whatever the stored fields
 * say. start resets to a slave with no master, shutdown marks the host as master with none known,
 * and waitForMaster blocks until master is set.
 */
package com.selnoto.net;

import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;

import java.util.Enumeration;
import java.util.Vector;

public class DynamicMasterSlaveAdapter implements DynamicMasterSlave {
  protected InetAddress master = null;
  /**
   * Start time in milliseconds of the running negotiation, or null when none is running.
   */
  protected Long negotiating = null;
  protected boolean isMaster = true;
  protected boolean slaveOnly = false;
  /**
   * Both in milliseconds; the WebSocket subclass uses them as the heartbeat period and the
   * negotiation timeout.
   */
  protected int heartBeatInterval = 5000;
  protected int maxNegotiationInterval = 1000;
  protected boolean shutdown = false;
  protected Vector masterChangeListeners = new Vector();

  protected boolean debug = false;

  public boolean isMaster() {
    return !isNegotiating() && isMaster;
  }

  public InetAddress getMaster() {
    return isNegotiating() ? null : master;
  }

  public boolean isSlave() {
    return isNegotiating() || !isMaster;
  }
  
  public boolean isSlaveOnly() {
    return slaveOnly;
  }

  public void setSlaveOnly(boolean slaveOnly) {
    this.slaveOnly = slaveOnly;
  }
  
  public boolean isNegotiating() {
    return negotiating != null;
  }

  public void setNegotiating(boolean negotiating) {
    this.negotiating = negotiating ? System.currentTimeMillis() : null;
  }

  public int getHeartBeatInterval() {
    return heartBeatInterval;
  }

  public void setHearBeatInterval(int heartBeatInterval) {
    this.heartBeatInterval = heartBeatInterval;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void addMasterChangeListener(EventObjectListener listener) {
    if (listener != null && !masterChangeListeners.contains(listener)) {
      masterChangeListeners.addElement(listener);
    }
  }

  public void removeMasterChangeListener(EventObjectListener listener) {
    masterChangeListeners.remove(listener);
  }

  protected void fireMasterChangeEvent() {
    // Nothing is sent while no master is known.
    if (master != null) {
      EventObject event = new MasterChangeEvent(master.getHostAddress());
      // Listeners are iterated over a copy, so a listener may add or remove listeners while being
      // notified.
      Enumeration l = new Vector(masterChangeListeners).elements();
      while (l.hasMoreElements()) {
          EventObjectListener listener = (EventObjectListener) l.nextElement();
          listener.fireEvent(event);
      }
    }
  }

  public void start() {
    shutdown();
    master = null;
    isMaster = false;
    shutdown = false;
  }

  public void shutdown() {
    master = null;
    isMaster = true;
    shutdown = true;
  }

  public void waitForMaster() {
    // Polls every 100 ms with no timeout; interruptions are swallowed, so the wait ends only when
    // master is set.
    while (master == null) {
      Thread.yield();
      try {
        Thread.sleep(100);
      } catch (InterruptedException ie) {
      }
    }
  }

}
