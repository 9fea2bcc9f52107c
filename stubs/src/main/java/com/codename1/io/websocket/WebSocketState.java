// Stand-in for com.codename1.io.websocket.WebSocketState (Codename One websockets cn1lib, not
// served by any registry).
package com.codename1.io.websocket;

/** Connection state of a WebSocket. */
public enum WebSocketState {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED
}
