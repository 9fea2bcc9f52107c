/*
 * Message announcing a host's bid to become master; the constructor stamps it with the current
 * time and the local host address, throwing UnknownHostException if that lookup fails.
 */
package com.selnoto.net;

import com.selnoto.event.EventMessage;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;

import java.util.Date;

public class MasterNegotiationEvent extends EventMessage {
  
  public MasterNegotiationEvent() throws UnknownHostException {
    date = new Date();
    hostAddress = InetAddress.getLocalHost().getHostAddress();
  }
  
}
