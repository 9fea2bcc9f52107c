package com.selnoto.host;

/**
 * <b>PublicKeyMismatchException</b> Indicates that the client and host public
 * keys did not match.
 */
public class PublicKeyMismatchException extends Exception { 

}
