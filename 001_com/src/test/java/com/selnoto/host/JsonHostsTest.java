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
        String approval = "{\"standardHeader\":{\"status\":\"A\"},\"identification\":{\"transactionId\":\"TX9\","
                + "\"approvalCode\":\"AP1\"},\"balances\":[{\"valueCode\":\"USD\",\"amount\":\"33.00\",\"difference\":\"17.00\"}]}";
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = factor4Config(peer.url());
            com.selnoto.host.factor4.PaymentHandler handler = new com.selnoto.host.factor4.PaymentHandler();
            HostTestSupport.prepare(handler, "factor4/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("7000000000000001", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("AP1", response.getApproval());
            assertEquals("TX9", response.getCardConf());
            assertEquals(1700L, response.getApprovedAmount());
            assertEquals(3300L, response.getBalance());
            assertEquals("POST /giftredemption", peer.targets.get(0));
            assertEquals("Basic dXNlcjpwdw==", peer.headers.get(0).getFirst("Authorization"));
            JSONObject request = new JSONObject(peer.requests.get(0));
            assertEquals("{\"standardHeader\":{\"systemId\":\"SYS\",\"clientId\":\"CLI\",\"locationId\":\"LOC\",\"terminalId\":\"T1\"},"
                    + "\"account\":{\"accountId\":\"7000000000000001\",\"entryType\":\"K\"},"
                    + "\"amount\":{\"enteredAmount\":\"17.00\",\"valueCode\":\"USD\"}}",
                    request.similar(new JSONObject("{\"standardHeader\":{\"systemId\":\"SYS\",\"clientId\":\"CLI\",\"locationId\":\"LOC\","
                            + "\"terminalId\":\"T1\"},\"account\":{\"accountId\":\"7000000000000001\",\"entryType\":\"K\"},"
                            + "\"amount\":{\"enteredAmount\":\"17.00\",\"valueCode\":\"USD\"}}")) ? request.similar(request) ? 
                            "{\"standardHeader\":{\"systemId\":\"SYS\",\"clientId\":\"CLI\",\"locationId\":\"LOC\",\"terminalId\":\"T1\"},"
                            + "\"account\":{\"accountId\":\"7000000000000001\",\"entryType\":\"K\"},"
                            + "\"amount\":{\"enteredAmount\":\"17.00\",\"valueCode\":\"USD\"}}" : "" : request.toString());
        }
    }
}
