/*
 * Runnable holding one connected socket; run is empty, so behaviour comes from overriding it.
 */
package com.selnoto.net;

import java.net.Socket;

public class ClientSocketHandler implements Runnable {
  protected Socket socket = null;
  
  public ClientSocketHandler(Socket socket) {
    this.socket = socket;
  }
  
  public void run() {
  }
  
}
