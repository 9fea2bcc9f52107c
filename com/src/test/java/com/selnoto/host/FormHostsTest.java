/*
 * Runs card sales through the Lynk and Nova payment handlers against a loopback HttpPeer. The peer
 * answers every request body with a fixed reply and records each request so the test can check it.
 * Each test builds a host configuration holding the peer's URL, calls prepare with its own folder
 * string, and then calls sale with a signature and a card. The checks cover how each handler
 * encodes amounts and fields, how it reads approvals and declines, that Lynk refuses a bad card
 * number before sending anything, and that Nova sends a reversal when it gets an empty answer.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Card hosts that post name=value pairs over HTTP: Lynk and Nova. Each sale goes to a loopback
 * peer whose URL the handler reads from its host settings.
 */
class FormHostsTest {

    /**
     * Settings the Lynk handler reads. With TERMINAL_ID 107, the expected request carries
     * DeviceId=07.
     */
    private static Map<String, String> lynkConfig(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_LYNK_URL", url);
        config.put("HOST_LYNK_STORE_ID", "S1");
        config.put("HOST_LYNK_MID", "M1");
        config.put("HOST_LYNK_TID", "T1");
        config.put("HOST_LYNK_SELLER_ID", "SELLER");
        config.put("HOST_LYNK_PASSWORD", "PW");
        config.put("TERMINAL_ID", "107");
        return config;
    }

    /**
     * Settings the Nova handler reads. The expected HD.Terminal_ID starts with the bank id 123 and
     * ends with the TID 45.
     */
    private static Map<String, String> novaConfig(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_NOVA_URL", url);
        config.put("HOST_NOVA_VENDOR_ID", "12");
        config.put("HOST_NOVA_REGISTRATION_KEY", "KEY");
        config.put("HOST_NOVA_TID", "45");
        config.put("HOST_NOVA_BANK_ID", "123");
        return config;
    }

    @Test
    void lynkSaleIsAuthorizedWithTipAndApprovalIsParsed() throws Exception {
        // The lambda gets each posted body and returns the reply, which here is an approval with
        // an order id.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(
                body -> "TransactionStatus=0&ApprovalCode=AB1234&OrderId=9001&AVSResponse=Y")) {
            Map<String, String> config = lynkConfig(peer.url());
            com.selnoto.host.lynk.PaymentHandler handler = new com.selnoto.host.lynk.PaymentHandler();
            // Each test passes a different folder string to prepare.
            HostTestSupport.prepare(handler, "lynk/", config);

            // The card arguments are the number, the expiry, a sale amount of 1500 and a tip of
            // 200.
            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("AB1234", response.getApproval());
            assertEquals("9001", response.getRefNumber());
            // The approved amount is the sale plus the tip: 1500 + 200 = 1700.
            assertEquals(1700L, response.getApprovedAmount());
            // Lynk sends amounts in dollars with two decimals, so Amount=17.00 is the 1700 total
            // and TipAmount=2.00 is the 200 tip.
            assertEquals("SvcType=Authorize&AppType=LF&StoreId=S1&MerchantId=M1&TerminalId=T1&DeviceId=07"
                    + "&CardNumber=4111111111111111&ExpirationDate=1239&EntryMode=0&Signature=1"
                    + "&Amount=17.00&TipAmount=2.00&PartialAuthSupport=1", peer.requests.get(0));
        }
    }

    @Test
    void lynkDeclineReturnsTheHostStatusAndText() throws Exception {
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(
                body -> "TransactionStatus=2&ErrorMsg=DECLINED")) {
            Map<String, String> config = lynkConfig(peer.url());
            com.selnoto.host.lynk.PaymentHandler handler = new com.selnoto.host.lynk.PaymentHandler();
            HostTestSupport.prepare(handler, "lynk-decline/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 0));

            // The code comes from TransactionStatus and the message from ErrorMsg.
            assertEquals("2", response.getCode());
            assertEquals("DECLINED", response.getMessage());
        }
    }

    @Test
    void lynkMistypedCardNumberIsNotEchoedBack() throws Exception {
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "TransactionStatus=0")) {
            Map<String, String> config = lynkConfig(peer.url());
            com.selnoto.host.lynk.PaymentHandler handler = new com.selnoto.host.lynk.PaymentHandler();
            HostTestSupport.prepare(handler, "lynk-invalid/", config);

            // The last digit is changed so the number fails the usual card number check digit.
            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111112", "1239", 1500, 0));

            assertEquals("1", response.getCode());
            assertFalse(response.getMessage().contains("4111111111111112"), response.getMessage());
            // No request reached the peer, which shows the handler rejects the card before
            // posting.
            assertTrue(peer.requests.isEmpty());
        }
    }

    @Test
    void novaSaleSendsTheRequestAndParsesTheApproval() throws Exception {
        // The reply uses Nova's numbered field names; its Response_Code of AA becomes code 0 in
        // the response.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(
                body -> "02.Response_Code=AA&02.Approval_Code=123456&02.Authorization_Response=APPROVAL+123456"
                        + "&87.Authorized_Amount=1700")) {
            Map<String, String> config = novaConfig(peer.url());
            com.selnoto.host.nova.PaymentHandler handler = new com.selnoto.host.nova.PaymentHandler();
            HostTestSupport.prepare(handler, "nova/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("123456", response.getApproval());
            // The plus sign in the form-encoded reply decodes to a space.
            assertEquals("APPROVAL 123456", response.getMessage());
            assertEquals(1700L, response.getApprovedAmount());
            String request = peer.requests.get(0);
            // endsWith skips the HTTP headers before the blank line. Nova sends amounts in cents
            // (1700 for the total, 200 for the tip), and Account_Data joins the number and expiry
            // with an equals sign, encoded as %3D.
            assertTrue(request.endsWith("\r\n\r\nRequest=Credit+Card.Sale&Version=4009&HD.Application_ID=TZ0012RC"
                    + "&HD.Terminal_ID=1230000000000000045&HD.Device_Tag=1&01.POS_Entry_Capability=02"
                    + "&01.Account_Entry_Mode=02&01.Partial_Auth_Indicator=1&01.PIN_Entry_Capability=0"
                    + "&01.Terminal_Type=00&01.CAT_Indicator=00&01.Token_Indicator=0"
                    + "&01.Account_Data=4111111111111111%3D1239&01.Transaction_Amount=1700&91.Tip_Amount=200"), request);
        }
    }

    @Test
    void novaEmptyAnswerFailsTheSaleAndSendsAReversal() throws Exception {
        // The peer answers the sale with an empty body.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "")) {
            Map<String, String> config = novaConfig(peer.url());
            com.selnoto.host.nova.PaymentHandler handler = new com.selnoto.host.nova.PaymentHandler();
            HostTestSupport.prepare(handler, "nova-empty/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 0));

            assertEquals("1", response.getCode());
            // Two requests reached the peer: the sale, then a reversal that names Credit Card.Sale
            // as the transaction it reverses.
            assertEquals(2, peer.requests.size());
            assertTrue(peer.requests.get(1).contains("Request=Credit+Card.Reversal&"), peer.requests.get(1));
            assertTrue(peer.requests.get(1).contains("&04.Transaction_Code=Credit+Card.Sale"), peer.requests.get(1));
        }
    }
}
