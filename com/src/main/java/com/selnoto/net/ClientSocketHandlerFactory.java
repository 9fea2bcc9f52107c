/*
 * Creates a handler for each socket passed in, so callers choose the handler type.
 */
package com.selnoto.net;

import java.net.Socket;

public interface ClientSocketHandlerFactory {
  public ClientSocketHandler newHandler(Socket socket);
}
