/*
 * Display connection that adds no members and behaves exactly like PrinterConnection.
 */
package com.selnoto.touchscreen;

public class DisplayConnection extends PrinterConnection {
    
}
