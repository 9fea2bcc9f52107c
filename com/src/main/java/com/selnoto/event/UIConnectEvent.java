/*
 * A ConnectEvent subtype that adds no fields or behaviour.
 */
package com.selnoto.event;

public class UIConnectEvent extends ConnectEvent {
}
