/*
 * Protocol exception carrying a size supplied by the thrower; the size stays 0 with the
 * no-argument constructor.
 */
package com.selnoto.host;

public class BatchFullException extends ProtocolException {

  int currentSize = 0;

  protected BatchFullException() {
    super();
  }

  public BatchFullException(String msg, int currentSize) {
    super(msg);
    this.currentSize = currentSize;
  }

  public int getCurrentSize() {
    return currentSize;
  }
}
