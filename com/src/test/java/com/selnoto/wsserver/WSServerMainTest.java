package com.selnoto.wsserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

/** The stand-alone relay (main, port 4442), in a JVM of its own without the Codename One display. */
class WSServerMainTest {

    /**
     * Two terminals (from 127.0.0.2 and 127.0.0.3, the relay keeps one session per address)
     * announce themselves; a request by URL host and its response by hostAddress pass between
     * them, a heartbeat is broadcast to the other, and the relay keeps running.
     */
    @Test
    void standAloneRelayPassesRequestResponseAndHeartbeat() throws Exception {
        Thread relay = new Thread(() -> WSServer.main(new String[0]));
        relay.setDaemon(true);
        relay.start();
        Terminal a = Terminal.connect("127.0.0.2");
        Terminal b = Terminal.connect("127.0.0.3");
        a.send("{\"@class\": \"com.selnoto.event.ConnectEvent\", \"hostAddress\": \"127.0.0.2\"}");
        b.send("{\"@class\": \"com.selnoto.event.ConnectEvent\", \"hostAddress\": \"127.0.0.3\"}");
        assertTrue(a.receives("ConnectEvent") && b.receives("ConnectEvent"));

        a.send("{\"@class\": \"com.selnoto.event.RequestEventMessage\", \"url\": \"http://127.0.0.3:4442/rest/internal/x\", \"hostAddress\": \"127.0.0.2\"}");
        assertTrue(b.receives("RequestEventMessage"));
        b.send("{\"@class\": \"com.selnoto.event.ResponseEventMessage\", \"url\": \"http://127.0.0.3:4442/rest/internal/x\", \"hostAddress\": \"127.0.0.2\"}");
        assertTrue(a.receives("ResponseEventMessage"));
        b.send("{\"@class\": \"com.selnoto.net.HeartBeatEvent\", \"hostAddress\": \"127.0.0.3\"}");
        assertTrue(a.receives("HeartBeatEvent"));
        assertTrue(relay.isAlive() && a.isOpen() && b.isOpen());
    }

    /** A terminal's socket from its own loopback address: what it receives is queued. */
    private static final class Terminal extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Terminal() throws Exception {
            super(new URI("ws://127.0.0.1:4442"));
        }

        /** Connects from the given address, retrying while the relay starts. */
        static Terminal connect(String address) throws Exception {
            for (int tries = 0; ; tries++) {
                Terminal terminal = new Terminal();
                Socket socket = new Socket();
                socket.bind(new InetSocketAddress(address, 0));
                terminal.setSocket(socket);
                if (terminal.connectBlocking(1, TimeUnit.SECONDS) || tries == 50) {
                    return terminal;
                }
                Thread.sleep(100);
            }
        }

        boolean receives(String event) throws InterruptedException {
            for (String frame; (frame = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (frame.contains("\"com.selnoto.event." + event + "\"") || frame.contains("\"com.selnoto.net." + event + "\"")) {
                    return true;
                }
            }
            return false;
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            received.add(message);
        }

        public void onClose(int code, String reason, boolean remote) {
        }

        public void onError(Exception ex) {
        }
    }
}
