/*
 * Starts a WSServer relay on a free loopback port in this JVM and drives it with Codename One
 * websockets to check how it routes UI traffic. One test sends a web client's request through the
 * relay to the terminal's UIManager and checks the answer that comes back. The other checks that a
 * socket which announces itself as a UI twice still receives UI events. Each test assigns relay,
 * and stop() shuts it down together with the terminal support after every test.
 */
package com.selnoto.wsserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.codename1.io.websocket.WebSocket;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.UIConnectEvent;
import com.selnoto.event.UIManagerConnectEvent;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.UIManager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.TerminalTestSupport;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WSServerTest {
    private WSServer relay;

    @AfterEach
    void stop() throws Exception {
        // The argument is a timeout in milliseconds for the relay to close its connections.
        relay.stop(1000);
        TerminalTestSupport.stop();
    }

    /**
     * The relay on its own port: this terminal's socket announces itself as the UI manager (as
     * it does on opening), a web client announces itself with UIConnectEvent and sends a
     * UIRequestEventMessage. The relay hands the request to the UI manager's socket, the
     * terminal's UI manager answers it from the store, and the relay passes the answer on to
     * the web client.
     */
    @Test
    void webClientRequestIsAnsweredThroughTheUiManagerSocket() throws Exception {
        Store store = TerminalTestSupport.start();
        Manager.getStoreManager().process();
        UIManager uiManager = new UIManager();
        uiManager.setStore(store);
        TerminalTestSupport.listen(uiManager);
        int port;
        // Opening and closing a ServerSocket on port 0 yields a port that was free a moment ago;
        // the relay then binds to it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        relay = new WSServer(new InetSocketAddress("127.0.0.1", port));
        relay.start();
        Web web = new Web("ws://127.0.0.1:" + port);
        // Retries while the relay starts accepting, until onOpen sets open or 50 attempts have
        // passed.
        for (int tries = 0; tries < 50 && !web.open; tries++) {
            web.connect(1000);
        }
        TerminalTestSupport.socket.link("ws://127.0.0.1:" + port);
        // Sent on the terminal's socket, this marks that socket as the UI manager. It must go out
        // before the request, so the relay has a socket to hand the request to.
        Manager.sendMessage(new UIManagerConnectEvent());
        web.send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(new UIConnectEvent()));

        UIRequestEventMessage request = new UIRequestEventMessage();
        request.setUrl("http://127.0.0.1:" + port + "/rest/internal/ui/store/currencyCode");
        request.setMethod("GET");
        request.setId(7);
        UIResponseEventMessage reply = null;
        // Resends the request once a second, up to ten times, because the relay may not yet have
        // handled both announcements. The first frame received ends the loop.
        for (int tries = 0; tries < 10 && reply == null; tries++) {
            web.send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(request));
            String frame = web.received.poll(1000, TimeUnit.MILLISECONDS);
            reply = frame == null ? null : (UIResponseEventMessage) ObjectMapperProvider.getDefaultMapper().readValue(frame, EventMessage.class);
        }
        assertNotNull(reply);
        assertEquals(request.getUrl(), reply.getUrl());
        // The currency code comes back as a MappableMap whose "root" entry is the list ["USD"].
        assertEquals(Arrays.asList("USD"), ((MappableMap) reply.getMappable()).getMap().get("root"));
    }

    /**
     * A terminal's socket announces itself, then as a UI twice (the page is loaded again). It
     * stays open and still gets the UI events another client sends.
     */
    @Test
    void terminalSocketKeepsUiEventsAfterASecondUiConnect() throws Exception {
        TerminalTestSupport.start();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        relay = new WSServer(new InetSocketAddress("127.0.0.1", port));
        relay.start();
        Web terminal = new Web("ws://127.0.0.1:" + port);
        Web other = new Web("ws://127.0.0.1:" + port);
        for (int tries = 0; tries < 50 && !terminal.open; tries++) {
            terminal.connect(1000);
        }
        other.connect(1000);
        terminal.send("{\"@class\": \"com.selnoto.event.ConnectEvent\", \"hostAddress\": \"127.0.0.1\"}");
        terminal.send("{\"@class\": \"com.selnoto.event.UIConnectEvent\"}");
        terminal.send("{\"@class\": \"com.selnoto.event.UIConnectEvent\"}");
        // Not an event, only a marker: the loop below drains queued frames until it sees "done" or
        // two seconds pass with nothing, so the poll after it sees only what follows.
        terminal.send("done");
        for (String frame; (frame = terminal.received.poll(2000, TimeUnit.MILLISECONDS)) != null && !frame.equals("done"); ) {
        }

        other.send("{\"@class\": \"com.selnoto.event.UIEventMessage\"}");
        String frame = terminal.received.poll(2000, TimeUnit.MILLISECONDS);
        assertNotNull(frame);
        // The UI event arrives as exactly the text the other client sent.
        assertEquals("{\"@class\": \"com.selnoto.event.UIEventMessage\"}", frame);
    }

    /** A web browser's socket: what it receives is queued. */
    private static final class Web extends WebSocket {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Set on the socket's callback thread and read by the test thread, so it is volatile.
         */
        volatile boolean open;

        Web(String url) {
            super(url);
            // Runs callbacks off the Codename One event thread, so the test thread can block on
            // the queue while frames still arrive.
            setCallbacksOnEdt(false);
        }

        protected void onOpen() {
            open = true;
        }

        protected void onClose(int statusCode, String reason) {
        }

        protected void onMessage(String message) {
            received.add(message);
        }

        protected void onMessage(byte[] message) {
        }

        protected void onError(Exception ex) {
        }
    }
}
