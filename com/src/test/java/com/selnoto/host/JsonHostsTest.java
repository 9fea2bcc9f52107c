/*
 * Drives two JSON-over-HTTP payment handlers against a local HttpPeer whose reply is fixed for
 * each test, then checks both the parsed PaymentCardDataResponse and what the peer received:
 * request target, headers and body. Each test builds a host settings map, prepares the handler
 * with its own archive subfolder through HostTestSupport.prepare, and calls sale with a signature
 * and a card from HostTestSupport.card. The room-charge test also swaps the static store held by
 * Manager for one built here through reflection, and puts the previously loaded one back in a
 * finally block.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Hosts that post a JSON document over HTTP through Codename One's network manager and read a
 * JSON reply: FACTOR4 (gift, URL from HOST_FACTOR4_URL plus the operation) and AGORA (room
 * charge, URL from HOST_AGORA_URL plus property and room).
 */
class JsonHostsTest {

    /**
     * Settings shared by both gift-card tests; the four ids come back in the request's
     * standardHeader as systemId, clientId, locationId and terminalId, as the approval test
     * asserts.
     */
    private static Map<String, String> factor4Config(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_FACTOR4_URL", url);
        config.put("HOST_FACTOR4_SID", "SYS");
        config.put("HOST_FACTOR4_CID", "CLI");
        config.put("HOST_FACTOR4_LID", "LOC");
        config.put("HOST_FACTOR4_TID", "T1");
        config.put("HOST_FACTOR4_INTEGRATION_AUTH", "user");
        config.put("HOST_FACTOR4_INTEGRATION_PASSWORD", "pw");
        return config;
    }

    @Test
    void factor4RedemptionIsPostedAndTheApprovalParsed() throws Exception {
        // An approval reply: status A, with transactionId and approvalCode under identification
        // and a single balance entry whose difference and amount become the approved amount and
        // the balance in cents (17.00 gives 1700, 33.00 gives 3300).
        String approval = "{\"standardHeader\":{\"status\":\"A\"},\"identification\":{\"transactionId\":\"TX9\","
                + "\"approvalCode\":\"AP1\"},\"balances\":[{\"valueCode\":\"USD\",\"amount\":\"33.00\",\"difference\":\"17.00\"}]}";
        // Index 0 of the peer's targets, headers and requests is the first request it received,
        // here the single redemption.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = factor4Config(peer.url());
            com.selnoto.host.factor4.PaymentHandler handler = new com.selnoto.host.factor4.PaymentHandler();
            HostTestSupport.prepare(handler, "factor4/", config);

            // The card's last two arguments, 1500 and 200, add up to the enteredAmount of 17.00
            // asserted below.
            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("7000000000000001", "1239", 1500, 200));

            // Code 0 is an approval; the message is passed as the failure text so a decline shows
            // the host's reason.
            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("AP1", response.getApproval());
            assertEquals("TX9", response.getCardConf());
            assertEquals(1700L, response.getApprovedAmount());
            assertEquals(3300L, response.getBalance());
            // The operation is appended to the configured URL, so the peer sees the path
            // /giftredemption.
            assertEquals("POST /giftredemption", peer.targets.get(0));
            assertEquals("Basic dXNlcjpwdw==", peer.headers.get(0).getFirst("Authorization"));
            // A redemption carries no "activating" flag; the tip is part of the amount.
            JSONObject request = new JSONObject(peer.requests.get(0));
            // similar compares JSON content regardless of key order; the card number goes out as
            // accountId with entryType K.
            assertTrue(request.similar(new JSONObject("{\"standardHeader\":{\"systemId\":\"SYS\",\"clientId\":\"CLI\","
                    + "\"locationId\":\"LOC\",\"terminalId\":\"T1\"},\"account\":{\"accountId\":\"7000000000000001\","
                    + "\"entryType\":\"K\"},\"amount\":{\"enteredAmount\":\"17.00\",\"valueCode\":\"USD\"}}")), request.toString());
        }
    }

    @Test
    void factor4DeclineReportsTheHostsDetailedText() throws Exception {
        // Status E marks an error; inDepthMessage is empty in this reply, and the message asserted
        // below is the briefMessage text.
        String decline = "{\"standardHeader\":{\"status\":\"E\"},\"inDepthMessage\":\"\",\"briefMessage\":\"Insufficient funds\"}";
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> decline)) {
            Map<String, String> config = factor4Config(peer.url());
            com.selnoto.host.factor4.PaymentHandler handler = new com.selnoto.host.factor4.PaymentHandler();
            HostTestSupport.prepare(handler, "factor4-decline/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("7000000000000001", "1239", 1500, 0));

            // Code 1 is the declined result, as opposed to 0 for an approval.
            assertEquals("1", response.getCode());
            assertEquals("Insufficient funds", response.getMessage());
        }
    }

    @Test
    void agoraRoomChargeIsBilledToTheFolioAndTheApprovalParsed() throws Exception {
        // The venue and currency come from the loaded store.
        HostTestSupport.start();
        // A store with id 1 named Lodge replaces the static Manager.store; the old value is kept
        // in loaded and written back in finally so later tests see the original store.
        com.selnoto.touchscreen.Store store = new com.selnoto.touchscreen.Store(1);
        store.setName("Lodge");
        Field field = com.selnoto.touchscreen.Manager.class.getDeclaredField("store");
        field.setAccessible(true);
        Object loaded = field.get(null);
        field.set(null, store);
        // ErrorThrown false is success; Message becomes the response text and Timestamp becomes
        // the approval as epoch milliseconds, 1704110400000.
        String approval = "{\"ErrorThrown\":false,\"Message\":\"Posted\",\"Timestamp\":\"2024-01-01T12:00:00.000Z\"}";
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = new HashMap<>();
            // The peer URL ends in a slash, so appending api gives the /api prefix in the target,
            // followed by the property id P1, billToFolio and the room number.
            config.put("HOST_AGORA_URL", peer.url() + "api");
            config.put("HOST_AGORA_PROPERTY_ID", "P1");
            config.put("HOST_AGORA_API_KEY", "KEY");
            config.put("HOST_AGORA_REVENUE_CAT_CODE", "FB");
            config.put("HOST_AGORA_ACCOUNT_TYPE", "Room");
            config.put("PAYMENT_REMOTE_ID", "PAY7");
            config.put("TERMINAL_ID", "3");
            com.selnoto.host.agora.PaymentHandler handler = new com.selnoto.host.agora.PaymentHandler();
            HostTestSupport.prepare(handler, "agora/", config);
            // The card number 101 is the room, used both in the path and as roomNumber; the
            // reference is returned unchanged as the response's refNumber.
            PaymentCardData card = HostTestSupport.card("101", "", 1500, 200);
            card.setRefNumber("F100-55");

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config, card);

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("Posted", response.getMessage());
            assertEquals("1704110400000", response.getApproval());
            assertEquals("F100-55", response.getRefNumber());
            assertEquals("POST /api/P1/billToFolio/101", peer.targets.get(0));
            assertEquals("KEY", peer.headers.get(0).getFirst("Ocp-Apim-Subscription-Key"));
            // The reference splits into folio number and folio id; the whole of it is the account.
            JSONObject request = new JSONObject(peer.requests.get(0));
            assertEquals("F100", request.getString("folioNumber"));
            assertEquals("101", request.getString("roomNumber"));
            assertEquals("PAY7", request.getString("postingId"));
            // The 1500 subtotal and 200 tip are posted as 17.00, both as the total and as the
            // single tender's amount.
            assertEquals("17.00", request.getString("totalPostingAmount"));
            assertTrue(request.getJSONArray("tenders").getJSONObject(0).similar(new JSONObject("{\"folioId\":\"55\","
                    + "\"currencyCode\":\"USD\",\"amount\":\"17.00\",\"revenueCategoryCode\":\"FB\",\"accountType\":\"Room\","
                    + "\"accountId\":\"F100-55\"}")), request.toString());
        } finally {
            field.set(null, loaded);
        }
    }
}
