package com.selnoto.host;

/**
 * A message failed its own checks before it was sent (for instance a required field left
 * unset). It carries only a message.
 */
public class ValidationException extends Exception {

  public ValidationException(String msg) {
    super(msg);
  }
}
