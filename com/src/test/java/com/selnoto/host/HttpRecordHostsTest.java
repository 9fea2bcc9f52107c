/*
 * Drives the Paymentech and Secure Payment Systems handlers against an HttpPeer that replays
 * canned replies. Each test checks both the parsed PaymentCardDataResponse and the exact record
 * the handler sent. Every test builds its own config pointing at the peer's URL and passes a
 * distinct archive directory to HostTestSupport.prepare, then closes the peer through
 * try-with-resources. Replies are assembled from STX, FS and ETX control characters. Where a test
 * needs several replies, the peer removes the head of a list on each request, so replies go out in
 * request order.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Hosts that post STX-framed, FS-separated records over HTTP: Paymentech (credit, URL from
 * HOST_PAYMENTECH_URL_1) and Secure Payment Systems (gift, URL from HOST_SPAYSYS_URL, sent
 * through Codename One's network manager as a form field).
 */
class HttpRecordHostsTest {
    /**
     * Framing characters: STX opens a record, ETX ends it and FS separates fields. FS is 0x1c,
     * which the regular expression below matches as \x1c.
     */
    private static final char STX = 2;
    private static final char ETX = 3;
    private static final char FS = 28;

    /**
     * The client number, merchant id and terminal id given here reappear verbatim in the request
     * prefix that the sale test checks.
     */
    private static Map<String, String> config(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_PAYMENTECH_URL_1", url);
        config.put("HOST_PAYMENTECH_APP_NAME", "POS");
        config.put("HOST_PAYMENTECH_CLIENT_NUM", "0002");
        config.put("HOST_PAYMENTECH_MID", "700000000001");
        config.put("HOST_PAYMENTECH_TID", "001");
        config.put("HOST_PAYMENTECH_USER", "USER");
        config.put("HOST_PAYMENTECH_PASSWORD", "PW");
        config.put("TERMINAL_ID", "7");
        return config;
    }

    @Test
    void paymentechSaleIsFramedAndTheApprovalParsed() throws Exception {
        // Action, AVS result, approval, batch, reference, sequence, 32-character text, card type,
        // a skipped byte, no compliance data, network id and authorization source.
        String approval = STX + "AY" + "AB1234" + "000001" + "00000001" + "000001"
                + String.format("%-32s", "APPROVED") + "VI" + FS + FS + "05" + "E" + ETX;
        // The same approval answers every request, whatever it contains.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.paymentech.PaymentHandler handler = new com.selnoto.host.paymentech.PaymentHandler();
            HostTestSupport.prepare(handler, "paymentech/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 200));

            // Code "0" marks approval. The message is passed as the assertion text, so a failure
            // shows the host's reply.
            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("AB1234", response.getApproval());
            // The text field is padded to 32 characters with spaces, hence the trim.
            assertEquals("APPROVED", response.getMessage().trim());
            // Amounts are in cents: subtotal 1500 plus tip 200 gives 1700, which goes out as
            // "17.00".
            assertEquals(1700L, response.getApprovedAmount());
            String request = peer.requests.get(0);
            // System and routing indicators, client, merchant, terminal, sequence 1, class F, sale
            // (01), keyed card (02) with number FS MMyy, then the amount with the tip.
            assertTrue(request.startsWith(STX + "K.A02000" + "0002" + "700000000001" + "001" + "1" + "000001"
                    + "F" + "01" + "2" + "02" + "4111111111111111" + FS + "1239" + FS + "17.00" + FS), request);
            assertTrue(request.endsWith(ETX + ""), request);
        }
    }

    @Test
    void paymentechUnframedAnswerFailsTheSaleAndSendsAReversal() throws Exception {
        // A reply with no STX is not a framed record. Every request, the reversal included, gets
        // this same text.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "SYSTEM ERROR")) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.paymentech.PaymentHandler handler = new com.selnoto.host.paymentech.PaymentHandler();
            HostTestSupport.prepare(handler, "paymentech-unframed/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 0));

            // Code "1" marks a failed sale.
            assertEquals("1", response.getCode());
            assertTrue(response.getMessage().contains("missing STX/ACK"), response.getMessage());
            // The reversal (46) names the card by number and expiry and carries the original
            // transaction type and the reversal reason as tokens.
            String reversal = peer.requests.get(1);
            // Index 1, because the sale was the first request. The amount is 15.00 since this sale
            // has no tip.
            assertTrue(reversal.contains("F46" + "2" + "02" + "4111111111111111" + FS + "1239" + FS + "15.00" + FS), reversal);
            assertTrue(reversal.contains(FS + "TC01" + FS + "RR1"), reversal);
        }
    }

    /**
     * Only the URL and terminal id are set; T77 appears as the fifth field of the request.
     */
    private static Map<String, String> spaysysConfig(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_SPAYSYS_URL", url);
        config.put("HOST_SPAYSYS_TID", "T77");
        return config;
    }

    @Test
    void spaysysGiftSaleIsFramedAndTheApprovalParsed() throws Exception {
        // Reply fields from 101: code 6011, approval A00, text, reference in 107, amount, balance.
        String approval = STX + String.join(String.valueOf(FS), "20", "6011", "", "A00", "APPROVED", "", "R9", "", "", "",
                "", "17.00", "33.00") + ETX;
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = spaysysConfig(peer.url());
            com.selnoto.host.spaysys.PaymentHandler handler = new com.selnoto.host.spaysys.PaymentHandler();
            HostTestSupport.prepare(handler, "spaysys/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6035710000000001", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("A00", response.getApproval());
            assertEquals("APPROVED", response.getMessage());
            assertEquals(1700L, response.getApprovedAmount());
            // Balance 33.00 in the reply becomes 3300 cents.
            assertEquals(3300L, response.getBalance());
            // Version 20, message 6010, sale 10, time, terminal, card in 8, total in 12, 22 slots.
            String request = java.net.URLDecoder.decode(peer.requests.get(0).substring("packet=".length() + 1), "ISO-8859-1");
            // STX is sent raw, not percent-encoded, right after the field name.
            assertTrue(peer.requests.get(0).startsWith("packet=" + STX), peer.requests.get(0));
            // \d{14} accepts any 14-digit time. There are 12 fields up to 17.00, and ten further
            // FS before ETX add ten empty fields, giving 22.
            assertTrue(request.matches("20\\x1c6010\\x1c10\\x1c\\d{14}\\x1cT77\\x1c\\x1c\\x1c6035710000000001\\x1c\\x1c\\x1c\\x1c17\\.00"
                    + "\\x1c{10}" + ETX), request);
        }
    }

    @Test
    void spaysysAnswerWithoutAnApprovalCodeIsDeclined() throws Exception {
        String decline = STX + String.join(String.valueOf(FS), "20", "6011", "", "E51", "INSUFFICIENT FUNDS") + ETX;
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> decline)) {
            Map<String, String> config = spaysysConfig(peer.url());
            com.selnoto.host.spaysys.PaymentHandler handler = new com.selnoto.host.spaysys.PaymentHandler();
            HostTestSupport.prepare(handler, "spaysys-decline/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6035710000000001", "1239", 1500, 0));

            // The sale fails, yet the code from the approval field and the host's text are still
            // passed back.
            assertEquals("1", response.getCode());
            assertEquals("E51", response.getApproval());
            assertEquals("INSUFFICIENT FUNDS", response.getMessage());
        }
    }

    @Test
    void spaysysAcceptedCloseEndsTheBatch() throws Exception {
        // Replies in request order: the sale's approval, then a 6031 answer for the close. A third
        // request would find the list empty, and remove(0) would throw.
        List<String> replies = new ArrayList<>(List.of(
                STX + String.join(String.valueOf(FS), "20", "6011", "", "A00", "APPROVED", "", "R9", "", "", "", "", "17.00", "33.00") + ETX,
                STX + String.join(String.valueOf(FS), "20", "6031") + ETX));
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> replies.remove(0))) {
            Map<String, String> config = spaysysConfig(peer.url());
            com.selnoto.host.spaysys.PaymentHandler handler = new com.selnoto.host.spaysys.PaymentHandler();
            HostTestSupport.prepare(handler, "spaysys-close/", config);
            // The id of the batch open before the sale, kept to compare with the one opened after
            // the close.
            String batch = handler.openBatch(HostTestSupport.signature(), config);
            PaymentCardDataResponse sale = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6035710000000001", "1239", 1500, 200));

            PaymentCardDataResponse response = handler.closeBatch(HostTestSupport.signature(), config,
                    new ArrayList<>(List.of(sale.getRefNumber())));

            assertEquals("0", response.getCode(), response.getMessage());
            // The settled batch is closed, so the next opening starts a new one.
            assertNotEquals(batch, handler.openBatch(HostTestSupport.signature(), config));
        }
    }

    @Test
    void spaysysDownwardAdjustReportsTheReducedTotal() throws Exception {
        // The sale's approval, then the adjust reply reporting 5.00 with the balance raised from
        // 33.00 to 38.00.
        List<String> replies = new ArrayList<>(List.of(
                STX + String.join(String.valueOf(FS), "20", "6011", "", "A00", "APPROVED", "", "R9", "", "", "", "", "17.00", "33.00") + ETX,
                STX + String.join(String.valueOf(FS), "20", "6011", "", "A00", "APPROVED", "", "R9", "", "", "", "", "5.00", "38.00") + ETX));
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> replies.remove(0))) {
            Map<String, String> config = spaysysConfig(peer.url());
            com.selnoto.host.spaysys.PaymentHandler handler = new com.selnoto.host.spaysys.PaymentHandler();
            HostTestSupport.prepare(handler, "spaysys-adjust/", config);
            PaymentCardDataResponse sale = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6035710000000001", "1239", 1500, 200));
            // A new subtotal of 1200 with no tip, against the 1700 charged, tied to the sale
            // through its reference number.
            PaymentCardData adjust = HostTestSupport.card("6035710000000001", "1239", 1200, 0);
            adjust.setRefNumber(sale.getRefNumber());

            PaymentCardDataResponse response = handler.adjust(HostTestSupport.signature(), config, adjust);

            assertEquals("0", response.getCode(), response.getMessage());
            // 17.00 less the 5.00 refunded.
            assertEquals(1200L, response.getApprovedAmount());
        }
    }
}
