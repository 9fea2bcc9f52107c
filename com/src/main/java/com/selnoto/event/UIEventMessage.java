/*
 * An EventMessage subtype that adds no fields or behaviour.
 */
package com.selnoto.event;

public class UIEventMessage extends EventMessage {
}
