/*
 * Drives a sale through the TerminalClient that Manager picks for an Ingenico websocket entry in a
 * loaded store. The local websocket server queues every text message it gets and never sends
 * anything back. With READ_TIMEOUT at 1000 the sale must throw within the 20-second limit, and the
 * request must already be queued by then. The server is stopped in finally, and restore gives
 * Manager back its earlier state once the class is done.
 */
package com.selnoto.terminal.ingenico.nua;

import static com.selnoto.touchscreen.PrintTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.Contact;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PrintTestSupport;
import com.selnoto.touchscreen.Store;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A terminal stand-in on a loopback websocket port takes the request and never answers.
 */
class NuaTerminalClientTest {

    @AfterAll
    static void restore() throws Exception {
        PrintTestSupport.restore();
    }

    /**
     * With the terminal's read timeout set to one second, a sale the terminal never answers ends
     * with an error instead of a wait without end.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void saleEndsWithAnErrorWhenTheTerminalNeverAnswers() throws Exception {
        int port;
        // Asks the OS for a free port, then releases it at once so the websocket server can bind
        // the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // onStart counts this down, so the test waits until the server is listening before the
        // client connects.
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer terminal = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            // Collects each request and never replies, so the client can only leave through its
            // read timeout.
            public void onMessage(WebSocket conn, String message) {
                requests.add(message);
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        terminal.start();
        try {
            assertTrue(started.await(5, TimeUnit.SECONDS));
            Store store = PrintTestSupport.load(new HashMap<>(), List.of(map("@class", "com.selnoto.PaymentTerminal", "id", "181",
                    "name", "Ingenico", "params", map("TYPE", "com.selnoto.terminal.ingenico.nua.TerminalClient", "IP", "127.0.0.1",
                            "PORT", Integer.toString(port), "READ_TIMEOUT", "1000", "SUPPORTS_CREDIT", "true"))));
            TerminalClient tc = Manager.getTerminalClient(store, store.getPaymentTerminal(181));
            Payment payment = Manager.getOrderManager().newPayment(Manager.getOrderManager().newOrder());
            payment.setType(2);
            payment.setSubTotal(1250);

            Exception e = assertThrows(Exception.class, () -> tc.sale(store, Manager.getTerminal(), payment, new Contact()));
            // The test expects a message starting with Unable to connect, even though the socket
            // opened and a request arrived.
            assertTrue(e.getMessage().startsWith("Unable to connect"), e.getMessage());
            // Polls with zero wait, so the request must have been received before sale threw.
            assertNotNull(requests.poll(0, TimeUnit.MILLISECONDS));
        } finally {
            // Shuts the server down, waiting up to 1000 ms, even when an assertion fails.
            terminal.stop(1000);
        }
    }
}
