/*
 * Message type the election listener recognizes and then ignores.
 */
package com.selnoto.net;

import com.selnoto.event.EventMessage;

public class HeartBeatEchoEvent extends EventMessage {
  
}
