/*
 * Contract for request payloads that render themselves as JSON text.
 */
package com.selnoto.host.agora;

public interface Request {
    public String json();
}
