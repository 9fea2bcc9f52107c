/*
 * Runs a recall-last through the TerminalClient that Manager picks for an iConnect entry in a
 * loaded store. The peer records the two-byte request code and answers with one fixed reply. The
 * test checks that exactly one code went out and that the approval and reference reached the
 * payment. restore hands Manager back its earlier state once the class is done.
 */
package com.selnoto.terminal.ingenico.iconnect;

import static com.selnoto.touchscreen.PrintTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.host.HostTestSupport;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PrintTestSupport;
import com.selnoto.touchscreen.Store;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * An iConnect terminal stand-in on a loopback port reads the request and answers one reply,
 * then hangs up.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class IconnectTerminalClientTest {
    /**
     * Separates the fields of the reply.
     */
    private static final char FS = 0x1C;

    @AfterAll
    static void restore() throws Exception {
        PrintTestSupport.restore();
    }

    /**
     * Recall last goes out with the recall code and no fields, and the terminal's recalled
     * transaction lands on the payment.
     */
    @Test
    void recallLastSendsTheRecallCodeAndTakesTheRecalledTransaction() throws Exception {
        // The peer's thread writes to this list while the test thread reads it, so the list is
        // concurrent.
        List<String> requests = new CopyOnWriteArrayList<>();
        try (HostTestSupport.SocketPeer terminal = new HostTestSupport.SocketPeer((in, out) -> {
            byte[] code = new byte[2];
            // Records an empty string when fewer than two bytes come in one read, which fails the
            // comparison with Tags.RECALL below.
            requests.add(in.read(code) == 2 ? new String(code, StandardCharsets.US_ASCII) : "");
            out.write(("910" + FS + "400A1B2C3" + FS + "112000123").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        })) {
            Store store = PrintTestSupport.load(new HashMap<>(), List.of(map("@class", "com.selnoto.PaymentTerminal", "id", "171",
                    "name", "iConnect", "params", map("TYPE", "com.selnoto.terminal.ingenico.iconnect.TerminalClient", "IP", "127.0.0.1",
                            "PORT", terminal.port(), "CONNECT_TIMEOUT", "5000", "SUPPORTS_CREDIT", "true"))));
            TerminalClient tc = Manager.getTerminalClient(store, store.getPaymentTerminal(171));
            Payment payment = Manager.getOrderManager().newPayment(Manager.getOrderManager().newOrder());

            assertTrue(tc.recallLast(store, Manager.getTerminal(), payment));
            assertEquals(List.of(Tags.RECALL), requests);
            // The test expects A1B2C3 from the reply field 400A1B2C3 and 000123 from 112000123.
            assertEquals("A1B2C3", payment.getApproval());
            assertEquals("000123", payment.getReferenceNumber());
        }
    }
}
