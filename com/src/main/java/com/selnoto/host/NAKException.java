/*
 * ProtocolException subtype that only forwards its message to the superclass.
 */
package com.selnoto.host;

public class NAKException extends ProtocolException {

  public NAKException(String msg) {
    super(msg);
  }
}
