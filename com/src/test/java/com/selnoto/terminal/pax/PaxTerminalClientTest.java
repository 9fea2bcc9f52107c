package com.selnoto.terminal.pax;

import static com.selnoto.touchscreen.PrintTestSupport.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.PaymentRequest;
import com.selnoto.Contact;
import com.selnoto.host.HostTestSupport;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PrintTestSupport;
import com.selnoto.touchscreen.Store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A card sale on a PAX terminal the way PaymentRest runs it (Manager.getTerminalClient, then
 * startSession, sale, endSession): the app's TerminalClient hands the payment as JSON to the
 * native wrapper, which drives PosLink over TCP to a terminal stand-in on a loopback port that
 * ACKs the request frame and answers one reply frame.
 */
@Timeout(60)
class PaxTerminalClientTest {
    private static final char STX = 0x02, ETX = 0x03, ACK = 0x06, FS = 0x1C, US = 0x1F;

    @AfterAll
    static void restore() throws Exception {
        PrintTestSupport.restore();
    }

    /**
     * An approval records the terminal's auth code, reference number, masked card and card type
     * on the payment, and the amount sent is the payment's subtotal in cents. A decline returns
     * false with the terminal's result code and text on the payment.
     */
    @Test
    void saleIsApprovedOrDeclinedAsTheTerminalAnswers() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        List<String> replies = new CopyOnWriteArrayList<>(Arrays.asList(
                "0" + FS + "T01" + FS + "1.61" + FS + "000000" + FS + "OK" + FS + "APPROVED" + US + "APPROVAL" + US + "A1B2C3"
                        + FS + "01" + FS + "1250" + FS + "4111" + US + "0" + US + "1230" + US + US + US + US + "01"
                        + FS + "000123" + US + "X" + US + "20240101120000",
                "0" + FS + "T01" + FS + "1.61" + FS + "000100" + FS + "DECLINE" + FS + "DECLINED" + US + "NOT APPROVED"));
        try (HostTestSupport.SocketPeer terminal = new HostTestSupport.SocketPeer((in, out) -> {
            requests.add(readFrame(in));
            out.write(ACK);
            out.write(frame(replies.remove(0)));
            out.flush();
            in.read();
        })) {
            Store store = PrintTestSupport.load(new HashMap<>(), List.of(map("@class", "com.selnoto.PaymentTerminal", "id", "161",
                    "name", "PAX A920", "params", map("TYPE", "com.selnoto.terminal.pax.TerminalClient", "IP", "127.0.0.1",
                            "PORT", terminal.port(), "SUPPORTS_CREDIT", "true"))));
            TerminalClient tc = Manager.getTerminalClient(store, store.getPaymentTerminal(161));

            Payment approved = payment(1250);
            assertTrue(sale(store, tc, approved));
            String[] fields = requests.get(0).substring(1, requests.get(0).length() - 2).split(String.valueOf(FS), -1);
            assertEquals("T00", fields[0]);
            assertEquals(POSLinkCommon.getPayType(new PaymentRequest().ParseTransType("SALE")), fields[2]);
            assertEquals("1250", fields[3].split(String.valueOf(US), -1)[0]);
            String remoteId = approved.getRemoteId();
            assertEquals(remoteId.substring(remoteId.length() - 16), fields[5].split(String.valueOf(US), -1)[0]);
            assertEquals("0", approved.getResponseCode());
            assertEquals("A1B2C3", approved.getApproval());
            assertEquals("000123", approved.getReferenceNumber());
            assertEquals("4111", approved.getNumber());
            assertEquals(3, approved.getCardType());
            assertEquals(1250, approved.getSubTotal());
            assertEquals(0, approved.getTip());

            Payment declined = payment(800);
            assertFalse(sale(store, tc, declined));
            assertEquals("000100", declined.getResponseCode());
            assertTrue(declined.getResponseMsg().startsWith("DECLINE"), declined.getResponseMsg());
            assertEquals(800, declined.getSubTotal());
        }
    }

    /**
     * A terminal that hangs up halfway through its reply (the app's PosLink timeout is -1, no
     * limit) ends the sale with the library's receive error instead of a wait without end.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void saleEndsWithAnErrorWhenTheTerminalHangsUpMidReply() throws Exception {
        try (HostTestSupport.SocketPeer terminal = new HostTestSupport.SocketPeer((in, out) -> {
            readFrame(in);
            out.write(ACK);
            out.write(frame("0" + FS + "T01" + FS + "1.61" + FS + "000000"), 0, 12);
            out.flush();
        })) {
            Store store = PrintTestSupport.load(new HashMap<>(), List.of(map("@class", "com.selnoto.PaymentTerminal", "id", "162",
                    "name", "PAX A920", "params", map("TYPE", "com.selnoto.terminal.pax.TerminalClient", "IP", "127.0.0.1",
                            "PORT", terminal.port(), "SUPPORTS_CREDIT", "true"))));
            Payment payment = payment(1250);
            assertFalse(sale(store, Manager.getTerminalClient(store, store.getPaymentTerminal(162)), payment));
            assertTrue(payment.getResponseMsg().contains("RECV DATA ERROR"), payment.getResponseMsg());
        }
    }

    private static Payment payment(long subTotal) {
        CustomerOrder order = Manager.getOrderManager().newOrder();
        Payment payment = Manager.getOrderManager().newPayment(order);
        payment.setType(2);
        payment.setSubTotal(subTotal);
        return payment;
    }

    private static boolean sale(Store store, TerminalClient tc, Payment payment) throws Exception {
        assertTrue(tc.startSession(store, Manager.getTerminal()));
        try {
            return tc.sale(store, Manager.getTerminal(), payment, new Contact());
        } finally {
            tc.endSession(store, Manager.getTerminal());
        }
    }

    /** STX + message + ETX + LRC (XOR of everything after STX). */
    private static byte[] frame(String message) {
        String body = message + ETX;
        char lrc = 0;
        for (char c : body.toCharArray()) {
            lrc ^= c;
        }
        return (STX + body + lrc).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Reads up to ETX and the LRC byte after it. */
    private static String readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        boolean etx = false;
        while ((b = in.read()) >= 0) {
            frame.write(b);
            if (etx) {
                break;
            }
            etx = b == ETX;
        }
        return frame.toString(StandardCharsets.ISO_8859_1);
    }
}
