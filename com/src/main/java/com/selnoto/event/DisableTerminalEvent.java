/*
 * A DisconnectEvent subtype that adds no fields or behaviour.
 */
package com.selnoto.event;

public class DisableTerminalEvent extends DisconnectEvent {
}
