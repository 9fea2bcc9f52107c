/*
 * Drives the GPS and FDMS payment handlers against a local HTTP peer whose lambda maps each
 * request body to a canned reply, then checks both the parsed response and the exact message the
 * handler sent. Each test builds a config map, prepares the handler under its own archive name,
 * runs a sale, cancel or closeBatch, and reads the peer's recorded requests in arrival order, so
 * index 0 is the first message sent. The settlement tests rely on that order: sales come first,
 * then the balance message, then one request per detail chunk.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Card hosts reached through VXN with FS-separated messages (FDMS, FDMS North, GPS), here GPS
 * (positional fields) and FDMS (tagged fields). The VXN client carries each message to the first
 * discovery URL of the host settings, a loopback peer.
 */
class VxnHostsTest {
    /**
     * ASCII control character 28 is the delimiter between fields in every request and reply below,
     * and the tests compare whole messages with it in place.
     */
    private static final char FS = 28;

    /**
     * Builds the settings shared by the GPS tests: BANK_ID and MID are joined as 123456M1 in the
     * second field of each request, and TERMINAL_ID 7 closes the sale message.
     */
    private static Map<String, String> gpsConfig(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_GPS_URL_PRIMARY", url);
        config.put("HOST_GPS_DID", "D1");
        config.put("HOST_GPS_MID", "M1");
        config.put("HOST_GPS_BANK_ID", "123456");
        config.put("HOST_GPS_SVCID", "SVC");
        config.put("HOST_GPS_APPLICATION", "APP");
        config.put("HOST_GPS_RETRY_MAX", "1");
        config.put("TERMINAL_ID", "7");
        return config;
    }

    @Test
    void gpsSaleIsFormattedAndTheApprovalParsed() throws Exception {
        // The reply echoes reference 000001, which the handler reports as ref number 1. It also
        // carries 1700, the 1500 sale plus the 200 tip, which is read back as the approved amount.
        String approval = "000001" + FS + "000" + "240101" + "123000" + "AP" + FS + "AB1234" + FS + "1700" + FS
                + "200" + FS + "0042" + FS + "0001" + FS + "aY" + FS + FS;
        // The peer is closed by try-with-resources, its lambda answers every request with the same
        // approval, and requests keeps each body in arrival order.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = gpsConfig(peer.url());
            com.selnoto.host.gps.east.PaymentHandler handler = new com.selnoto.host.gps.east.PaymentHandler();
            HostTestSupport.prepare(handler, "gps/", config);

            // Expiry 1239 goes out as 3912 in the request checked below, and amount 1500 with tip
            // 200 goes out as total 1700 and tip 200.
            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("APPROVED", response.getMessage());
            assertEquals("AB1234", response.getApproval());
            assertEquals("1", response.getRefNumber());
            assertEquals(1700L, response.getApprovedAmount());
            // Reference, bank, merchant, terminal type, processing code, entry mode, card and
            // expiry (yyMM), total, tip, Visa reference data, no AVS, market data, security code
            // indicator, empty optional slots, terminal id.
            assertEquals("000001" + FS + "123456M1" + FS + "OO2003000" + FS + "200100601000" + FS
                    + "4111111111111111" + FS + "3912" + FS + "1700" + FS + "200" + FS + "aY" + FS + FS + "aF"
                    + FS + FS + FS + FS + "00" + FS + FS + FS + FS + FS + FS + "7", peer.requests.get(0));
        }
    }

    @Test
    void gpsGarbledAnswerFailsTheSaleAndReversesIt() throws Exception {
        // Every request, including the reversal the handler sends after the failed sale, gets the
        // same text with no FS in it, so the sale reply lacks the fields the parser requires.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "SYSTEM ERROR")) {
            Map<String, String> config = gpsConfig(peer.url());
            com.selnoto.host.gps.east.PaymentHandler handler = new com.selnoto.host.gps.east.PaymentHandler();
            HostTestSupport.prepare(handler, "gps-garbled/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 0));

            assertEquals("1", response.getCode());
            assertTrue(response.getMessage().contains("Missing required field 40"), response.getMessage());
            // The timeout reversal: processing code 003030, card and expiry, reason 4021.
            String reversal = peer.requests.get(1);
            assertTrue(reversal.startsWith("000001" + FS + "123456M1" + FS + "OO2003030" + FS), reversal);
            assertTrue(reversal.contains(FS + "4111111111111111" + FS + "3912" + FS), reversal);
            assertTrue(reversal.contains(FS + "4021" + FS), reversal);
        }
    }

    @Test
    void gpsBalanceNotAcceptedFailsTheSettlement() throws Exception {
        String outOfBalance = "000001" + FS + "002" + "240101" + "123000" + "OUT OF BALANCE" + FS;
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> outOfBalance)) {
            Map<String, String> config = gpsConfig(peer.url());
            com.selnoto.host.gps.east.PaymentHandler handler = new com.selnoto.host.gps.east.PaymentHandler();
            HostTestSupport.prepare(handler, "gps-balance/", config);

            // An empty reference list still sends the balance message, and the single reply
            // rejects it.
            PaymentCardDataResponse response = handler.closeBatch(HostTestSupport.signature(), config, new java.util.ArrayList<>());

            assertEquals("1", response.getCode(), response.getMessage());
            assertEquals("OUT OF BALANCE", response.getMessage());
            // One request means the handler sent no detail chunk once the balance was rejected.
            assertEquals(1, peer.requests.size());
        }
    }

    @Test
    void gpsSettlementSendsARecordTooLongForItsChunkInTheNext() throws Exception {
        // The second sale's approval carries a long acquirer reference, so its detail record
        // does not fit the chunk of the first.
        String approval = "000" + "240101" + "123000" + "AP" + FS + "AB1234" + FS + "1700" + FS + "200" + FS + "0042" + FS + "0001" + FS;
        // Routes by content: a body holding A73001 gets the balance acceptance, and one holding
        // A8300 is a detail chunk and is accepted. Anything else is a sale, and its first six
        // characters, its reference, are echoed back. The second sale, reference 000002, gets 420
        // filler characters in place of aY.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> body.contains("A73001") ? "000003" + FS + "000240101123000OK" + FS
                : body.contains("A8300") ? "000003" + FS + "ACCEPTED" + FS + "000" + FS
                : body.substring(0, 6) + FS + approval + (body.startsWith("000002") ? "a".repeat(420) : "aY") + FS + FS)) {
            Map<String, String> config = gpsConfig(peer.url());
            com.selnoto.host.gps.east.PaymentHandler handler = new com.selnoto.host.gps.east.PaymentHandler();
            HostTestSupport.prepare(handler, "gps-chunks/", config);
            // Two sales, referenced 000001 and 000002, make up the batch.
            for (int i = 0; i < 2; i++) {
                handler.sale(HostTestSupport.signature(), config, HostTestSupport.card("4111111111111111", "1239", 1500, 200));
            }

            // References 1 and 2 name both sales for settlement.
            PaymentCardDataResponse response = handler.closeBatch(HostTestSupport.signature(), config, new java.util.ArrayList<>(java.util.List.of("1", "2")));

            assertEquals("0", response.getCode(), response.getMessage());
            // Balance, then one chunk per record: no record lost, no empty chunk, no stray separator.
            String chunks = String.join("\n", peer.requests.subList(3, peer.requests.size()));
            // Two sales, one balance message and two chunks make five requests, so an extra chunk
            // or a merged one would change the count.
            assertEquals(5, peer.requests.size(), chunks);
            assertTrue(chunks.contains(",000001,") && chunks.contains(",000002,"), chunks);
            // The first chunk, marked A83001, carries record 0001, and the last chunk, marked
            // A83000, carries record 0002.
            assertTrue(chunks.contains("A83001" + FS + "0001" + FS) && chunks.contains("A83000" + FS + "0002" + FS), chunks);
            assertFalse(chunks.contains("" + FS + FS + "7"), chunks);
        }
    }

    @Test
    void gpsSettlementSendsTheRecordsWhateverOrderTheVoidedSalesComeIn() throws Exception {
        // As in the chunk test, the peer prepends each sale's reference to this reply, so the four
        // sales get references 000001 to 000004.
        String approval = "000" + "240101" + "123000" + "AP" + FS + "AB1234" + FS + "1700" + FS + "200" + FS + "0042" + FS + "0001" + FS + "aY" + FS + FS;
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> body.contains("A73001") ? "000008" + FS + "000240101123000OK" + FS
                : body.contains("A8300") ? "000008" + FS + "ACCEPTED" + FS + "000" + FS : body.substring(0, 6) + FS + approval)) {
            Map<String, String> config = gpsConfig(peer.url());
            com.selnoto.host.gps.east.PaymentHandler handler = new com.selnoto.host.gps.east.PaymentHandler();
            HostTestSupport.prepare(handler, "gps-voided/", config);
            // Four sales, the last three voided: only the first is settled, in the last chunk.
            for (int i = 1; i <= 4; i++) {
                handler.sale(HostTestSupport.signature(), config, HostTestSupport.card("4111111111111111", "1239", 1500, 200));
            }
            // Voids sales 2 to 4 by ref number. Cancel goes through the same peer, whose fallback
            // branch approves it, and each void must succeed before settlement.
            for (int i = 2; i <= 4; i++) {
                PaymentCardData card = HostTestSupport.card("4111111111111111", "1239", 1500, 200);
                card.setRefNumber(Integer.toString(i));
                assertEquals("0", handler.cancel(HostTestSupport.signature(), config, card).getCode());
            }

            // All four references are passed, the voided ones included, so the handler itself has
            // to leave 2 to 4 out.
            PaymentCardDataResponse response = handler.closeBatch(HostTestSupport.signature(), config, new java.util.ArrayList<>(java.util.List.of("1", "2", "3", "4")));

            assertEquals("0", response.getCode(), response.getMessage());
            // The last request is the last chunk, and it must hold sale 000001 as record 0001.
            String chunk = peer.requests.get(peer.requests.size() - 1);
            assertTrue(chunk.contains("A83000" + FS + "0001" + FS + "003000,") && chunk.contains(",000001,"), chunk);
        }
    }

    @Test
    void fdmsSaleIsFormattedAndTheApprovalParsed() throws Exception {
        // Merchant and serial, then tagged fields: response code, approval, amount, CVV result.
        String approval = "88800000244" + "01" + FS + "42" + "0AA" + FS + "41" + "AB1234" + FS + "14" + "1700" + FS + "B4" + "M" + FS;
        // The reply header repeats the configured MID 88800000244 and serial 01 ahead of the
        // tagged fields.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = new HashMap<>();
            config.put("HOST_FDMS_URL_PRIMARY", peer.url());
            config.put("HOST_FDMS_DID", "D1");
            config.put("HOST_FDMS_MID", "88800000244");
            config.put("HOST_FDMS_SN", "01");
            config.put("HOST_FDMS_SVCID", "SVC");
            config.put("HOST_FDMS_APPLICATION", "APP");
            config.put("HOST_FDMS_QUAL_CODE", "Q1");
            config.put("HOST_FDMS_SIC_CODE", "5812");
            config.put("HOST_FDMS_RETRY_MAX", "1");
            config.put("TERMINAL_ID", "7");
            com.selnoto.host.fdms.PaymentHandler handler = new com.selnoto.host.fdms.PaymentHandler();
            HostTestSupport.prepare(handler, "fdms/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("Approved!", response.getMessage());
            assertEquals("AB1234", response.getApproval());
            // The value M of tag B4 is reported as the card confirmation.
            assertEquals("M", response.getCardConf());
            assertEquals(1700L, response.getApprovedAmount());
            // Header (merchant, serial), then tagged fields: processing flags, message type 0100,
            // sale, card, yyMM expiry, SIC code, card-type flags, total with tip, keyed entry 1002,
            // date, time, operator (terminal) id and version.
            String request = peer.requests.get(0).replace(FS, '|');
            assertTrue(request.matches("NB\\.8880000024401\\|0033302000\\|010100\\|0200\\|084111111111111111\\|093912\\|125812"
                    + "\\|13PBNNRNNN\\|1400001700\\|161002\\|17\\d{6}\\|18\\d{6}\\|K67 {7}\\|K9VOX003"), request);
        }
    }
}
