/*
 * Touchscreen broadcast message, constructible without an id or with one.
 */
package com.selnoto.touchscreen;

public class BroadcastMessage extends com.selnoto.BroadcastMessage {
    protected BroadcastMessage() {}
    
    protected BroadcastMessage(long id) {
        this.id = id;
    }
}
