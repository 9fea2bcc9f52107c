/*
 * ProtocolException subtype that only hands its message to the superclass.
 */
package com.selnoto.host;

public class EOTException extends ProtocolException {

  public EOTException(String msg) {
    super(msg);
  }
}
