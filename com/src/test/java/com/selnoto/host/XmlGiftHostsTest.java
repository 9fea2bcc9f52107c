/*
 * Runs the STS and Valutec gift-card handlers against a local HTTP peer and checks both the parsed
 * response and the request as the peer received it. Amounts go in as cents and go out as dollar
 * strings: a 1500 sale with a 200 tip is sent as 17.00, and a 33.00 balance is read back as 3300.
 * Each failing answer, whether XML or plain text, surfaces as code 1 with a readable message.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Gift hosts reached over HTTP through Codename One's network manager that answer in XML: STS
 * (posts an STX-framed XML request as a form field to HOST_STS_URL, answer framed the same way)
 * and Valutec (GET of HOST_VALUTEC_URL + Transaction_Generic with the request as parameters).
 */
class XmlGiftHostsTest {
    /**
     * STX and ETX, control characters 2 and 3, bracket both the STS request value and the reply
     * body.
     */
    private static final char STX = 2;
    private static final char ETX = 3;

    /**
     * TYPE R goes out as Business_Type, and MID and TID go out as Merchant_Number and Terminal_ID.
     */
    private static Map<String, String> stsConfig(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_STS_URL", url);
        config.put("HOST_STS_MID", "M1");
        config.put("HOST_STS_TID", "T1");
        config.put("HOST_STS_TYPE", "R");
        return config;
    }

    @Test
    void stsSaleIsFramedAndTheApprovalParsed() throws Exception {
        // Response code 00 is the approval. Amount_Balance 33.00 becomes balance 3300 and is
        // appended to Response_Text in the message.
        String approval = STX + "<Response><Response_Code>00</Response_Code><Response_Text>APPROVED</Response_Text>"
                + "<Auth_Reference>AR1</Auth_Reference><Amount_Balance>33.00</Amount_Balance></Response>" + ETX;
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> approval)) {
            Map<String, String> config = stsConfig(peer.url());
            com.selnoto.host.sts.PaymentHandler handler = new com.selnoto.host.sts.PaymentHandler();
            HostTestSupport.prepare(handler, "sts/", config);

            // The reply names no amount, so the approved amount 1700 comes from the request total,
            // 1500 plus the 200 tip, sent as Transaction_Amount 17.00.
            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6000000000000001", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("AR1", response.getApproval());
            assertEquals("APPROVED, Balance: 33.00", response.getMessage());
            assertEquals(1700L, response.getApprovedAmount());
            assertEquals(3300L, response.getBalance());
            // Ticket is the batch reference; sale is action 01, whose total includes the tip.
            assertEquals("Auth_Request=" + STX + "<Request><Ticket>1</Ticket><Action_Code>01</Action_Code>"
                    + "<Merchant_Number>M1</Merchant_Number><Terminal_ID>T1</Terminal_ID><Business_Type>R</Business_Type>"
                    + "<Expiration_Date>1239</Expiration_Date><POS_Entry_Mode>M</POS_Entry_Mode>"
                    + "<Card_Number>6000000000000001</Card_Number><Tip_Amount>2.00</Tip_Amount>"
                    + "<Transaction_Amount>17.00</Transaction_Amount></Request>" + ETX, peer.requests.get(0));
        }
    }

    @Test
    void stsDeclineIsReportedWithTheHostText() throws Exception {
        // Code 05 is not 00, so the handler puts Declined: in front of Response_Text.
        String decline = STX + "<Response><Response_Code>05</Response_Code><Response_Text>INVALID CARD</Response_Text></Response>" + ETX;
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> decline)) {
            Map<String, String> config = stsConfig(peer.url());
            com.selnoto.host.sts.PaymentHandler handler = new com.selnoto.host.sts.PaymentHandler();
            HostTestSupport.prepare(handler, "sts-decline/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6000000000000001", "1239", 1500, 0));

            assertEquals("1", response.getCode());
            assertEquals("Declined: INVALID CARD", response.getMessage());
        }
    }

    @Test
    void stsPlainTextErrorIsADeclineWithTheHostText() throws Exception {
        // The framed body is not XML and holds the characters < and &, which an XML parse would
        // reject. The handler still returns the whole text as the decline reason.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> STX + "AMOUNT < MINIMUM & CARD ON HOLD" + ETX)) {
            Map<String, String> config = stsConfig(peer.url());
            com.selnoto.host.sts.PaymentHandler handler = new com.selnoto.host.sts.PaymentHandler();
            HostTestSupport.prepare(handler, "sts-text/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6000000000000001", "1239", 1500, 0));

            assertEquals("1", response.getCode(), response.getMessage());
            assertEquals("Declined: AMOUNT < MINIMUM & CARD ON HOLD", response.getMessage());
        }
    }

    /**
     * CLIENT_KEY goes out as ClientKey and TID as TerminalID, while MID does not appear in the
     * query checked below.
     */
    private static Map<String, String> valutecConfig(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_VALUTEC_URL", url);
        config.put("HOST_VALUTEC_MID", "M1");
        config.put("HOST_VALUTEC_TID", "T1");
        config.put("HOST_VALUTEC_CLIENT_KEY", "CK");
        return config;
    }

    @Test
    void valutecSaleIsSentAsParametersAndTheApprovalParsed() throws Exception {
        // The reply has Authorized true and no CardAmountUsed, so the sale counts as approved for
        // the full amount.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "<TransactionResponse><Authorized>true</Authorized>"
                + "<AuthorizationCode>VA1</AuthorizationCode><Balance>33.00</Balance></TransactionResponse>")) {
            Map<String, String> config = valutecConfig(peer.url());
            com.selnoto.host.valutec.PaymentHandler handler = new com.selnoto.host.valutec.PaymentHandler();
            HostTestSupport.prepare(handler, "valutec/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("7000000000000002", "1239", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("VA1", response.getApproval());
            assertEquals("Balance : 33.00", response.getMessage());
            assertEquals(3300L, response.getBalance());
            // The whole amount was used, so the host names no partial amount.
            assertNull(response.getApprovedAmount());
            assertEquals("GET /Transaction_Generic?TransactionType=Sale&ClientKey=CK&TerminalID=T1&ProgramType=Gift"
                    + "&CardNumber=7000000000000002&Amount=17.00&ServerID=&TipAmount=&RequestAuthCode=&OldCard=&Identifier="
                    + "&CardProgram=", peer.targets.get(0));
        }
    }

    @Test
    void valutecPartialApprovalOfNothingIsADecline() throws Exception {
        // Authorized is true, but CardAmountUsed is 0.00, so nothing was taken from the card.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> "<TransactionResponse><Authorized>true</Authorized>"
                + "<AuthorizationCode>VA2</AuthorizationCode><Balance>0.00</Balance><CardAmountUsed>0.00</CardAmountUsed>"
                + "</TransactionResponse>")) {
            Map<String, String> config = valutecConfig(peer.url());
            com.selnoto.host.valutec.PaymentHandler handler = new com.selnoto.host.valutec.PaymentHandler();
            HostTestSupport.prepare(handler, "valutec-empty/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("7000000000000002", "1239", 1500, 0));

            // The handler turns an approval that used 0.00 into a decline.
            assertEquals("1", response.getCode());
            assertEquals("No funds left in card", response.getMessage());
        }
    }
}
