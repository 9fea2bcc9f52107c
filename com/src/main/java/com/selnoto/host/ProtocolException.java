package com.selnoto.host;

/**
 * A host exchange did not follow the protocol: a bad or missing field, an unexpected or
 * negative answer, or a transaction the host refused. It carries only a message.
 */
public class ProtocolException extends Exception {

  public ProtocolException() {
    super();
  }

  public ProtocolException(String msg) {
    super(msg);
  }
}
