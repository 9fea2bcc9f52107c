// Stand-in for com.codename1.io.websocket.WebSocket (Codename One websockets cn1lib, not served
// by any registry). A working client: each connection is an org.java_websocket (Java-WebSocket)
// client, and its callbacks are handed on to the subclass.
package com.codename1.io.websocket;

import com.codename1.ui.CN;
import com.codename1.ui.Display;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A WebSocket client for one URL. connect(timeout) waits up to timeout ms for the connection to
 * open. With autoReconnect(ms) above 0, a connection that closes or fails to open is opened again
 * after ms; 0 switches that off. With setCallbacksOnEdt(true) (the default) the callbacks run on
 * the Codename One EDT, otherwise on the socket's own thread.
 */
public abstract class WebSocket {
    private static final ScheduledExecutorService RECONNECTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WebSocket-reconnect");
        t.setDaemon(true);
        return t;
    });

    private final String url;
    private final Object lock = new Object();
    private volatile boolean callbacksOnEdt = true;
    private volatile long reconnectInterval;
    private volatile int connectTimeout;
    private volatile Client client;

    public WebSocket(String url) {
        this.url = url;
    }

    protected abstract void onOpen();

    protected abstract void onClose(int statusCode, String reason);

    protected abstract void onMessage(String message);

    protected abstract void onMessage(byte[] message);

    protected abstract void onError(Exception ex);

    public void setCallbacksOnEdt(boolean callbacksOnEdt) {
        this.callbacksOnEdt = callbacksOnEdt;
    }

    /** ms to wait before opening a dropped connection again; 0 = never. */
    public void autoReconnect(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    /**
     * Opens the connection (a connection opened before is dropped) and waits up to timeout ms
     * for it to open or fail; timeout <= 0 does not wait.
     */
    public void connect(int timeout) {
        connectTimeout = timeout;
        Client c = open();
        if (timeout > 0) {
            try {
                c.settled.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private Client open() {
        synchronized (lock) {
            Client old = client;
            Client c = new Client(URI.create(url), Math.max(0, connectTimeout));
            client = c;
            if (old != null) {
                old.close();
            }
            c.connect();
            return c;
        }
    }

    /** Sends a text frame; fails with a RuntimeException when the connection is not open. */
    public void send(String message) {
        Client c = client;
        if (c == null) {
            throw new IllegalStateException("WebSocket " + url + " is not connected");
        }
        c.send(message);
    }

    public WebSocketState getReadyState() {
        Client c = client;
        if (c == null) {
            return WebSocketState.CLOSED;
        }
        ReadyState state = c.getReadyState();
        switch (state) {
            case NOT_YET_CONNECTED:
                return WebSocketState.CONNECTING;
            case OPEN:
                return WebSocketState.OPEN;
            case CLOSING:
                return WebSocketState.CLOSING;
            default:
                return WebSocketState.CLOSED;
        }
    }

    /** Closes the connection. A reconnect follows unless autoReconnect(0) was called first. */
    public void close() {
        Client c = client;
        if (c != null) {
            c.close();
        }
    }

    private void callback(Runnable r) {
        if (callbacksOnEdt && Display.isInitialized()) {
            CN.callSerially(r);
        } else {
            r.run();
        }
    }

    private void scheduleReconnect(Client closed) {
        long interval = reconnectInterval;
        if (interval <= 0) {
            return;
        }
        RECONNECTS.schedule(() -> {
            if (reconnectInterval > 0 && client == closed) {
                open();
            }
        }, interval, TimeUnit.MILLISECONDS);
    }

    private final class Client extends WebSocketClient {
        final CountDownLatch settled = new CountDownLatch(1);

        Client(URI uri, int connectTimeout) {
            super(uri, new org.java_websocket.drafts.Draft_6455(), null, connectTimeout);
            setDaemon(true);
        }

        private boolean current() {
            return client == this;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (current()) {
                callback(WebSocket.this::onOpen);
            }
            settled.countDown();
        }

        @Override
        public void onMessage(String message) {
            if (current()) {
                callback(() -> WebSocket.this.onMessage(message));
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (current()) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                callback(() -> WebSocket.this.onMessage(data));
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (current()) {
                callback(() -> WebSocket.this.onClose(code, reason));
                scheduleReconnect(this);
            }
            settled.countDown();
        }

        @Override
        public void onError(Exception ex) {
            if (current()) {
                callback(() -> WebSocket.this.onError(ex));
            }
        }
    }
}
