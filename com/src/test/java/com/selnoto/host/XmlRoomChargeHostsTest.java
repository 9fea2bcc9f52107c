/*
 * Runs the MAGPIE, FRONTDESK ANYWHERE and WebRezPro room-charge handlers against a local HTTP peer
 * and compares the posted XML, with whitespace between tags removed, against the expected
 * document. The charge helper prepares a handler, builds one card with folio reference F55,
 * subtotal 1500, tip 200 and tax 120, and runs a sale, while config supplies gratuity 50 and the
 * order fields. The hosts split the tip differently: MAGPIE and WebRezPro send tip 150 and
 * gratuity 50, but FRONTDESK ANYWHERE sends tip 200, gratuity 0 and no tax.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Room-charge hosts that post an XML document (auth block, then the operation) over HTTP through
 * Codename One's network manager and read an XML reply with success, error or warning: MAGPIE,
 * FRONTDESK ANYWHERE and WebRezPro, each reading the peer's URL from its HOST_..._URL setting.
 */
class XmlRoomChargeHostsTest {
    /**
     * Every host sends this auth block first, built from the PROPERTY_ID, USERNAME and PASSWORD
     * settings in config.
     */
    private static final String AUTH = "<auth><propertyId>P1</propertyId><username>user</username><password>pw</password></auth>";

    /** The request without the writer's indentation. */
    private static String compact(String xml) {
        // Only whitespace lying wholly between a > and the next < is removed, so text such as
        // Table 4 keeps its inner space. trim drops the leading and trailing blanks.
        return xml.trim().replaceAll(">\\s+<", "><");
    }

    /**
     * prefix selects the host's own keys, such as HOST_WEBREZPRO_URL, while TERMINAL_ID, GRATUITY
     * and the ORDER_ keys are shared and carry no prefix.
     */
    private static Map<String, String> config(String prefix, String url) {
        Map<String, String> config = new HashMap<>();
        config.put(prefix + "_URL", url);
        config.put(prefix + "_PROPERTY_ID", "P1");
        config.put(prefix + "_USERNAME", "user");
        config.put(prefix + "_PASSWORD", "pw");
        config.put("TERMINAL_ID", "3");
        config.put("GRATUITY", "50");
        config.put("ORDER_NAME", "Table 4");
        config.put("ORDER_REMOTE_ID", "R88");
        return config;
    }

    /**
     * The card number is 101 and the expiry is empty. Ref number F55 is sent as folioId and
     * reported back as the ref number.
     */
    private static PaymentCardDataResponse charge(PaymentHandlerAdapter handler, String archive, Map<String, String> config) throws Exception {
        HostTestSupport.prepare(handler, archive, config);
        PaymentCardData card = HostTestSupport.card("101", "", 1500, 200);
        card.setTax(120);
        card.setRefNumber("F55");
        return handler.sale(HostTestSupport.signature(), config, card);
    }

    @Test
    void magpieChargeIsPostedToTheFolioAndTheApprovalParsed() throws Exception {
        // A success element with an approvalCode inside roomCharge makes the reply an approval.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "<magpieResponse><success>Posted</success>"
                + "<roomCharge><approvalCode>RC1</approvalCode></roomCharge></magpieResponse>")) {
            PaymentCardDataResponse response = charge(new com.selnoto.host.magpie.PaymentHandler(), "magpie/",
                    config("HOST_MAGPIE", peer.url()));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("RC1", response.getApproval());
            assertEquals("F55", response.getRefNumber());
            // The tip goes out without the gratuity, which has its own element.
            assertEquals("<magpieRequest>" + AUTH + "<postRoomCharge><folioId>F55</folioId><terminalId>3</terminalId>"
                    + "<subTotal>1500</subTotal><tax>120</tax><tip>150</tip><gratuity>50</gratuity></postRoomCharge></magpieRequest>",
                    compact(peer.requests.get(0)));
        }
    }

    @Test
    void frontdeskAnywhereChargeIsPostedToTheFolioAndTheApprovalParsed() throws Exception {
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "<frontdeskAnywhereResponse><success>Posted</success>"
                + "<roomCharge><approvalCode>RC2</approvalCode></roomCharge></frontdeskAnywhereResponse>")) {
            PaymentCardDataResponse response = charge(new com.selnoto.host.frontdeskanywhere.PaymentHandler(), "fda/",
                    config("HOST_FRONTDESK_ANYWHERE", peer.url()));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("RC2", response.getApproval());
            assertEquals("F55", response.getRefNumber());
            // FRONTDESK ANYWHERE sends the whole 200 as tip, gratuity 0 and no tax element, and it
            // adds the order name and remote id, which MAGPIE leaves out.
            assertEquals("<frontdeskAnywhereRequest>" + AUTH + "<postRoomCharge><folioId>F55</folioId><orderName>Table 4</orderName>"
                    + "<orderRemoteId>R88</orderRemoteId><subTotal>1500</subTotal><tip>200</tip><gratuity>0</gratuity>"
                    + "</postRoomCharge></frontdeskAnywhereRequest>", compact(peer.requests.get(0)));
        }
    }

    @Test
    void webRezProChargeIsPostedToTheFolioAndTheApprovalParsed() throws Exception {
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "<webRezProResponse><success>Posted</success>"
                + "<roomCharge><approvalCode>RC3</approvalCode></roomCharge></webRezProResponse>")) {
            PaymentCardDataResponse response = charge(new com.selnoto.host.webrezpro.PaymentHandler(), "webrezpro/",
                    config("HOST_WEBREZPRO", peer.url()));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("RC3", response.getApproval());
            // WebRezPro reports the success text Posted as its message.
            assertEquals("Posted", response.getMessage());
            assertEquals("<webRezProRequest>" + AUTH + "<postRoomCharge><folioId>F55</folioId><orderName>Table 4</orderName>"
                    + "<orderRemoteId>R88</orderRemoteId><subTotal>1500</subTotal><tax>120</tax><tip>150</tip>"
                    + "<gratuity>50</gratuity></postRoomCharge></webRezProRequest>", compact(peer.requests.get(0)));
        }
    }

    @Test
    void webRezProCancelPostsTheChargeWithEveryAmountNegated() throws Exception {
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "<webRezProResponse><success>Posted</success>"
                + "<roomCharge><approvalCode>RC4</approvalCode></roomCharge></webRezProResponse>")) {
            com.selnoto.host.webrezpro.PaymentHandler handler = new com.selnoto.host.webrezpro.PaymentHandler();
            Map<String, String> config = config("HOST_WEBREZPRO", peer.url());
            HostTestSupport.prepare(handler, "webrezpro-cancel/", config);
            PaymentCardData card = HostTestSupport.card("101", "", 1500, 200);
            card.setTax(120);
            card.setRefNumber("F55");
            // The card matches the one charge builds, but cancel is called, and it still goes out
            // as a postRoomCharge.
            PaymentCardDataResponse response = handler.cancel(HostTestSupport.signature(), config, card);

            assertEquals("0", response.getCode(), response.getMessage());
            // The sale posted tip 150 and gratuity 50, so the void posts -150 and -50.
            assertEquals("<webRezProRequest>" + AUTH + "<postRoomCharge><folioId>F55</folioId><orderName>Table 4</orderName>"
                    + "<orderRemoteId>R88</orderRemoteId><subTotal>-1500</subTotal><tax>-120</tax><tip>-150</tip>"
                    + "<gratuity>-50</gratuity></postRoomCharge></webRezProRequest>", compact(peer.requests.get(0)));
        }
    }

    @Test
    void webRezProErrorAnswerDeclinesTheCharge() throws Exception {
        // An error element declines the charge, and its text is wrapped in parentheses in the
        // handler's failure message.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "<webRezProResponse><error>Folio closed</error></webRezProResponse>")) {
            PaymentCardDataResponse response = charge(new com.selnoto.host.webrezpro.PaymentHandler(), "webrezpro-error/",
                    config("HOST_WEBREZPRO", peer.url()));

            assertEquals("1", response.getCode());
            assertEquals("Unable to process payment (Folio closed)", response.getMessage());
        }
    }

    @Test
    void webRezProUnreachableHostNamesTheFailure() throws Exception {
        HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "");
        // The peer is closed before use, so nothing answers at its URL and the post fails to
        // connect.
        peer.close();
        PaymentCardDataResponse response = charge(new com.selnoto.host.webrezpro.PaymentHandler(), "webrezpro-down/",
                config("HOST_WEBREZPRO", peer.url()));

        assertEquals("1", response.getCode());
        // The failure message must not carry the literal (null) in the parenthesised slot that the
        // error case fills with the host's text.
        assertFalse(response.getMessage().contains("(null)"), response.getMessage());
    }
}
