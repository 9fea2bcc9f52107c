/*
 * Runs master election over event messages sent through an EventClientEndPoint. A background
 * MasterHeartBeat thread makes the master broadcast HeartBeatEvents every heartBeatInterval, and a
 * slave that hears none for 2.5 intervals starts a negotiation. Incoming heartbeats and
 * negotiation bids arrive through fireEvent and are compared by host address string, and the
 * lowest one becomes master. Election state changes happen under the static lock shared with the
 * heartbeat thread; the lock and the last-heartbeat fields are static, so all instances in the
 * process share them.
 */
package com.selnoto.net;

import com.codename1.io.Log;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;

import java.util.Date;

public class DynamicMasterSlaveWS extends DynamicMasterSlaveAdapter implements EventMessageListener {
  protected MasterHeartBeat masterHeartBeat;
  protected WebSocketManager webSocketManager;
  protected EventClientEndPointProvider eventClientEndPointProvider;
  
  protected static Object lock = new Object();
  protected static HeartBeatEvent lastHeartBeatEvent = null;
  protected static long lastHeartBeatReceived = 0;

  public DynamicMasterSlaveWS(EventClientEndPointProvider eventClientEndPointProvider) {
    this.eventClientEndPointProvider = eventClientEndPointProvider;
  }

  public void setWebSocketManager(WebSocketManager webSocketManager) {
    this.webSocketManager = webSocketManager;
  }

  public long getLastHeartBeatReceived() {
    return lastHeartBeatReceived;
  }

  public void fireEvent(EventMessage event) {
    boolean masterChanged = false;
    
    // Echo events are accepted and ignored.
    if (event instanceof HeartBeatEchoEvent) {
    } else if (event instanceof HeartBeatEvent) {
      synchronized (lock) {
        try {
          lastHeartBeatEvent = (HeartBeatEvent)event;
          lastHeartBeatReceived = System.currentTimeMillis();
          
          if (debug) {
            Log.p("handleMasterHeartBeatPacket");
          }

          // The first heartbeat heard sets the master; isMaster is left as it was in this branch.
          if (master == null) {
            master = InetAddress.getByName(lastHeartBeatEvent.getHostAddress());
            masterChanged = true;
          } else if (!master.getHostAddress().equals(lastHeartBeatEvent.getHostAddress())) {
            if (lastHeartBeatEvent.getHostAddress().compareTo(master.getHostAddress()) < 0) {
              master = InetAddress.getByName(lastHeartBeatEvent.getHostAddress());
              isMaster = master.getHostAddress().equals(InetAddress.getLocalHost().getHostAddress());
              masterChanged = true;
            } else {
              initiateMasterNegotiation();
            }
          }
        } catch(UnknownHostException uhe) {
          Log.e(uhe);
        }
      }

      if (debug) {
        Log.p("Master: " + isMaster);
        Log.p("Master IP: " + (master == null ? "" : master.getHostAddress()));
      }
    } else if (event instanceof MasterNegotiationEvent) {
      MasterNegotiationEvent masterNegotiationEvent = (MasterNegotiationEvent)event;

      synchronized (lock) {
          // Hearing a bid makes this host bid too, unless it is negotiating or slave-only. Java
          // monitors are reentrant, so the nested fireEvent with the local bid runs inside this
          // same lock, and since isNegotiating is already true there it starts no further round.
          if (!isNegotiating() && !isSlaveOnly()) {
            initiateMasterNegotiation();
          }

          if (masterNegotiationEvent.getHostAddress() != null) {
            try {
              InetAddress address = InetAddress.getByName(masterNegotiationEvent.getHostAddress());
              InetAddress localAddress = InetAddress.getLocalHost();

              if (master == null) {
                master = address;
                masterChanged = true;
              } else if (!master.getHostAddress().equals(masterNegotiationEvent.getHostAddress())) {
                if (masterNegotiationEvent.getHostAddress().compareTo(master.getHostAddress()) < 0) {
                  master = address;
                  masterChanged = true;
                }
              }

              // Recomputed after every bid, so this host stays master only while the lowest
              // address seen is its own.
              isMaster = master.getHostAddress().equals(localAddress.getHostAddress());
              // A bid that arrives after the timeout ends the negotiation here as well as in the
              // heartbeat thread.
              checkNegotiationTimeout();
            } catch (UnknownHostException uhe) {
              Log.e(uhe);
            }
          } else if (!isSlaveOnly()) {
            initiateMasterNegotiation();
          }
      }

      if (debug) {
        Log.p("Master: " + isMaster);
        Log.p("Master IP: " + (master == null ? "" : master.getHostAddress()));
      }
    }
    
    if (masterChanged) {
      fireMasterChangeEvent();
    }
  }

  public void setHearBeatInterval(int heartBeatInterval) {
    this.heartBeatInterval = heartBeatInterval;
  }
  
  protected void initiateMasterNegotiation() {
    synchronized (lock) {
      if (!isNegotiating() && !isSlaveOnly()) {
        Log.p("initiateMasterNegotiation");
        try {
          InetAddress localAddress = InetAddress.getLocalHost();

          MasterNegotiationEvent masterNegotiationEvent = new MasterNegotiationEvent();

          // Negotiation state is set before the bid is sent, so the local fireEvent call below
          // treats the round as already running.
          setNegotiating(true);
          master = null;
          isMaster = false;

          masterNegotiationEvent.setHostAddress(localAddress.getHostAddress());
          masterNegotiationEvent.setDate(new Date());
          
          EventClientEndPoint eventClientEndPoint = eventClientEndPointProvider.getEventClientEndPoint();
          
          // With no endpoint nothing is sent, and master stays null until the timeout clears the
          // negotiating state.
          if (eventClientEndPoint != null) {
            eventClientEndPoint.sendMessage(masterNegotiationEvent);
            
            // Handle the own negotiation event locally as well.
            fireEvent(masterNegotiationEvent);
          }
        } catch (Exception e) {
          Log.e(e);
        }
      }
    }
  }
  
  private void checkNegotiationTimeout() {
    if (negotiating != null) {
      // Example: a round started at time t ends on the first check after t + 1000 ms; callers hold
      // lock. The change event only goes out if a master was found, because fireMasterChangeEvent
      // skips a null master.
      if (System.currentTimeMillis() > negotiating + maxNegotiationInterval) {
        setNegotiating(false);
        fireMasterChangeEvent();
      }
    }
  }
  
  public void start() {
    super.start();
    masterHeartBeat = new MasterHeartBeat();
    masterHeartBeat.setPriority(Thread.NORM_PRIORITY);
    masterHeartBeat.start();
    // Counting from start gives a slave the full 2.5 intervals to hear a heartbeat before it
    // negotiates.
    lastHeartBeatReceived = System.currentTimeMillis();
  }

  public void shutdown() {
    if (masterHeartBeat != null) {
      masterHeartBeat.shutdown();
      masterHeartBeat = null;
    }

    super.shutdown();
  }
  
  protected class MasterHeartBeat extends Thread {
    private boolean shutdown = false;
    
    public MasterHeartBeat() {
      super("DynamicMasterSlaveWebSocket.MasterHeartBeat");
    }
      
    public void shutdown() {
      shutdown = true;
      // Interrupting breaks the sleep, so the loop sees the flag without waiting out a full
      // interval.
      interrupt();
    }
    
    public void run() {
      try {
        while (!shutdown && !DynamicMasterSlaveWS.this.shutdown) {
          if (webSocketManager != null) {
            try {
              webSocketManager.verifyConnections();
              synchronized (lock) {
                checkNegotiationTimeout();
              }

              if (!isSlaveOnly()) {
                if (!isNegotiating()) {
                  EventClientEndPoint eventClientEndPoint = eventClientEndPointProvider.getEventClientEndPoint();

                  if (eventClientEndPoint != null) {
                    if (isMaster) {
                      InetAddress localAddress = InetAddress.getLocalHost();
                      HeartBeatEvent heartBeatEvent = new HeartBeatEvent();

                      heartBeatEvent.setHostAddress(localAddress.getHostAddress());
                      heartBeatEvent.setDate(new Date());

                      eventClientEndPoint.sendMessage(heartBeatEvent);
                
                    } else {
                      // Example: with the default 5000 ms interval, a slave starts negotiating
                      // once more than 12500 ms pass without a heartbeat.
                      if ((System.currentTimeMillis() - lastHeartBeatReceived) > Math.round(2.5F * heartBeatInterval)) {
                        initiateMasterNegotiation();
                      }
                    }
                  }
                } else {
                  Log.p("DynamicMasterSlaveWebSocket.MasterHeartBeat negotiating");
                }
              }
            } catch (Exception e) {
              Log.e(e);
            }
          } else {
            Log.p("webSocketManager == null");
          }
          
          try {
            Thread.sleep(heartBeatInterval);
          } catch (InterruptedException ie) {}
        }
      } catch(Exception e) {
        Log.p("DynamicMasterSlaveWebSocket.MasterHeartBeat died.");
        Log.e(e);
      }
    } // run()
  } // MasterHeartBeat
  
}
