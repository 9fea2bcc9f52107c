/*
 * Runs the SOAP credit and gift handlers against a local HttpPeer that answers with text/xml,
 * checking the parsed response, the SOAPAction header and the TStream the handler sent. reply
 * wraps a given RStream in the operation's Response and Result elements with angle brackets
 * escaped, and field parses a recorded request to read one element's text, so tests can compare
 * requests as plain XML strings. Besides single sales, the tests cover a declined reply, a cancel
 * whose follow-up requests are declined and archived as pending, and an adjust made after the peer
 * is closed with offline caching on. Archive checks look for files ending in _req_1.phn under the
 * handler's archive path.
 */
package com.selnoto.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Hosts reached by SOAP over HTTP (javax.xml.soap): Mercury credit (CreditTransaction) and gift
 * (GiftTransaction). The request's TStream and the reply's RStream travel as escaped XML text
 * inside the SOAP body; the URL comes from HOST_MERCURY_URL_1.
 */
class SoapHostsTest {

    /**
     * Settings used by every test; the merchant id, memo and terminal id come back in the TStream
     * as MerchantID, Memo and LaneID, and the password goes into the separate pw element.
     */
    private static Map<String, String> config(String url) {
        Map<String, String> config = new HashMap<>();
        config.put("HOST_MERCURY_URL_1", url);
        config.put("HOST_MERCURY_MID", "M1");
        config.put("HOST_MERCURY_PASSWORD", "PW");
        config.put("HOST_MERCURY_MEMO", "POS");
        config.put("TERMINAL_ID", "3");
        return config;
    }

    /** The SOAP reply of operation whose result text is the given RStream. */
    private static String reply(String operation, String rstream) {
        // Escaping < and > makes the whole RStream the text content of the Result element rather
        // than child elements.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + operation + "Response xmlns=\"http://www.mercurypay.com\"><" + operation + "Result>"
                + rstream.replace("<", "&lt;").replace(">", "&gt;") + "</" + operation + "Result></" + operation + "Response>"
                + "</soap:Body></soap:Envelope>";
    }

    /** The element's text in the SOAP request: the TStream (without declaration) or the password. */
    private static String field(String soapRequest, String name) throws Exception {
        // A default DocumentBuilderFactory is not namespace aware, so getElementsByTagName matches
        // the tag name as written, without a prefix.
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(soapRequest.getBytes("UTF-8")));
        // item(0) takes the first match, and the leading XML declaration is removed so the TStream
        // compares equal to a literal that has none.
        return request.getElementsByTagName(name).item(0).getTextContent().replaceFirst("^<\\?xml[^>]*\\?>", "");
    }

    @Test
    void creditSaleIsSentAsPreAuthAndTheApprovalParsed() throws Exception {
        // Authorize 15.00 plus Gratuity 2.00 give the approved 1700 cents; CVVResult M is reported
        // as Card verification match and InvoiceNo as the reference number.
        String rstream = "<RStream><CmdResponse><CmdStatus>Approved</CmdStatus><TextResponse>AP</TextResponse></CmdResponse>"
                + "<TranResponse><InvoiceNo>1</InvoiceNo><AuthCode>AB1234</AuthCode><CVVResult>M</CVVResult>"
                + "<Amount><Authorize>15.00</Authorize><Gratuity>2.00</Gratuity></Amount></TranResponse></RStream>";
        // The second argument is the reply's content type; the third is null here, where the HTTPS
        // tests pass an SSLContext.
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> reply("CreditTransaction", rstream),
                "text/xml; charset=utf-8", null)) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.mercury.PaymentHandler handler = new com.selnoto.host.mercury.PaymentHandler();
            HostTestSupport.prepare(handler, "mercury/", config);
            PaymentCardData card = HostTestSupport.card("4111111111111111", "1239", 1500, 200);
            // The security code is set to 123 through the card helper's number; with presence 1
            // the request carries CVVData 123.
            card.setCardSecurityCode(HostTestSupport.card("123", "", 0, 0).getNumber());
            card.setCardSecurityCodePresence("1");

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config, card);

            assertEquals("0", response.getCode(), response.getMessage());
            // The message joins CmdStatus and TextResponse with a colon and a space.
            assertEquals("Approved: AP", response.getMessage());
            assertEquals("AB1234", response.getApproval());
            assertEquals("1", response.getRefNumber());
            assertEquals("Card verification match", response.getCardConf());
            // The pre-authorized amount plus the gratuity.
            assertEquals(1700L, response.getApprovedAmount());
            assertEquals("http://www.mercurypay.com/CreditTransaction", peer.headers.get(0).getFirst("SOAPAction"));
            assertEquals("PW", field(peer.requests.get(0), "pw"));
            // A sale goes out as TranCode PreAuth with PartialAuth Allow; 1500 is both Purchase
            // and Authorize and the 200 tip is Gratuity, all in dollars with two decimals, and the
            // first sale has InvoiceNo and RefNo 1.
            assertEquals("<TStream><Transaction><MerchantID>M1</MerchantID><TranType>Credit</TranType><TranCode>PreAuth</TranCode>"
                    + "<InvoiceNo>1</InvoiceNo><RefNo>1</RefNo><Memo>POS</Memo><PartialAuth>Allow</PartialAuth>"
                    + "<Account><AcctNo>4111111111111111</AcctNo><ExpDate>1239</ExpDate></Account>"
                    + "<Amount><Purchase>15.00</Purchase><Authorize>15.00</Authorize><Gratuity>2.00</Gratuity></Amount>"
                    + "<LaneID>3</LaneID><CVVData>123</CVVData></Transaction></TStream>", field(peer.requests.get(0), "tran"));
            // The approved sale is recorded in the batch archive with the host's approval.
            File[] recorded = new File(handler.getArchivePath()).listFiles((dir, name) -> name.endsWith("_req_1.phn"));
            // recorded[0] is the first file whose name ends in _req_1.phn; its text holds the
            // reply's AuthCode, so the archive keeps the approval along with the request.
            assertTrue(new String(Files.readAllBytes(recorded[0].toPath()), "UTF-8").contains("<AuthCode>AB1234</AuthCode>"));
        }
    }

    @Test
    void creditDeclineIsReportedWithTheHostText() throws Exception {
        // Status Declined with no TranResponse gives code 1 and the joined status and text.
        String rstream = "<RStream><CmdResponse><CmdStatus>Declined</CmdStatus><TextResponse>DECLINE</TextResponse></CmdResponse></RStream>";
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> reply("CreditTransaction", rstream),
                "text/xml; charset=utf-8", null)) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.mercury.PaymentHandler handler = new com.selnoto.host.mercury.PaymentHandler();
            HostTestSupport.prepare(handler, "mercury-decline/", config);

            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 0));

            assertEquals("1", response.getCode());
            assertEquals("Declined: DECLINE", response.getMessage());
        }
    }

    @Test
    void preAuthWhoseVoidAndCaptureAreDeclinedIsKeptAsAPendingVoid() throws Exception {
        String approved = "<RStream><CmdResponse><CmdStatus>Approved</CmdStatus><TextResponse>AP</TextResponse></CmdResponse>"
                + "<TranResponse><InvoiceNo>1</InvoiceNo><AuthCode>AB1234</AuthCode><Amount><Authorize>15.00</Authorize></Amount>"
                + "</TranResponse></RStream>";
        String declined = "<RStream><CmdResponse><CmdStatus>Declined</CmdStatus><TextResponse>DECLINE</TextResponse></CmdResponse></RStream>";
        // Counts the requests: only the first, the sale, gets the approval, and every later one,
        // here the void and the capture, gets the decline.
        java.util.concurrent.atomic.AtomicInteger sent = new java.util.concurrent.atomic.AtomicInteger();
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(
                body -> reply("CreditTransaction", sent.getAndIncrement() == 0 ? approved : declined), "text/xml; charset=utf-8", null)) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.mercury.PaymentHandler handler = new com.selnoto.host.mercury.PaymentHandler();
            HostTestSupport.prepare(handler, "mercury-cancel/", config);
            PaymentCardDataResponse sale = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("4111111111111111", "1239", 1500, 0));
            // A new card that carries only the sale's reference number is enough for cancel to
            // find the archived sale.
            PaymentCardData card = new PaymentCardData();
            card.setRefNumber(sale.getRefNumber());

            PaymentCardDataResponse response = handler.cancel(HostTestSupport.signature(), config, card);

            // The cancel itself reports code 0 although the host declined its requests.
            assertEquals("0", response.getCode(), response.getMessage());
            // The void and the capture were declined, so the next close sends the void again.
            File[] recorded = new File(handler.getArchivePath()).listFiles((dir, name) -> name.endsWith("_req_1.phn"));
            String file = new String(Files.readAllBytes(recorded[0].toPath()), "UTF-8");
            // The same archive file now holds a VoidSale marked Pending true; the file text is the
            // failure message.
            assertTrue(file.contains("<TranCode>VoidSale</TranCode>") && file.contains("<Pending>true</Pending>"), file);
        }
    }

    @Test
    void adjustWithoutAConnectionIsApprovedOfflineWhenCachingIsOn() throws Exception {
        String approved = "<RStream><CmdResponse><CmdStatus>Approved</CmdStatus><TextResponse>AP</TextResponse></CmdResponse>"
                + "<TranResponse><InvoiceNo>1</InvoiceNo><AuthCode>AB1234</AuthCode><Amount><Authorize>15.00</Authorize></Amount>"
                + "</TranResponse></RStream>";
        // Not in a try-with-resources block, because the peer is closed partway through, after the
        // sale and before the adjust.
        HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> reply("CreditTransaction", approved),
                "text/xml; charset=utf-8", null);
        Map<String, String> config = config(peer.url());
        // With this setting on, an adjust that cannot reach the host is approved locally instead
        // of failing.
        config.put("HOST_MERCURY_CACHE_OFFLINE", "true");
        com.selnoto.host.mercury.PaymentHandler handler = new com.selnoto.host.mercury.PaymentHandler();
        HostTestSupport.prepare(handler, "mercury-offline/", config);
        PaymentCardDataResponse sale = handler.sale(HostTestSupport.signature(), config,
                HostTestSupport.card("4111111111111111", "1239", 1500, 0));
        // After close nothing answers at the URL, so the adjust's request cannot connect.
        peer.close();
        PaymentCardData card = new PaymentCardData();
        card.setRefNumber(sale.getRefNumber());
        // The adjust raises the tip from 0 to 300 on the same 1500 subtotal.
        card.setSubTotal(1500);
        card.setTip(300);

        PaymentCardDataResponse response = handler.adjust(HostTestSupport.signature(), config, card);

        assertEquals("0", response.getCode(), response.getMessage());
        assertEquals("Offline Approval (no connection)", response.getMessage());
    }

    @Test
    void giftSaleIsSentAsNoNsfSaleAndTheApprovalParsed() throws Exception {
        // Authorize 17.00 and Balance 3.00 are read as 1700 and 300 cents, and AuthCode becomes
        // the approval.
        String rstream = "<RStream><CmdResponse><CmdStatus>Approved</CmdStatus><TextResponse>AP</TextResponse></CmdResponse>"
                + "<TranResponse><RefNo>R77</RefNo><AuthCode>GF1</AuthCode><AcctNo>6050110000000001</AcctNo>"
                + "<Amount><Authorize>17.00</Authorize><Balance>3.00</Balance></Amount></TranResponse></RStream>";
        try (HostTestSupport.HttpPeer peer = new HostTestSupport.HttpPeer(body -> reply("GiftTransaction", rstream),
                "text/xml; charset=utf-8", null)) {
            Map<String, String> config = config(peer.url());
            com.selnoto.host.mercury.GiftHandler handler = new com.selnoto.host.mercury.GiftHandler();
            HostTestSupport.prepare(handler, "mercury-gift/", config);

            // The gift card has no expiry, and the 200 tip is folded into the purchase, as the
            // TStream below shows with Purchase 17.00 and no Gratuity.
            PaymentCardDataResponse response = handler.sale(HostTestSupport.signature(), config,
                    HostTestSupport.card("6050110000000001", "", 1500, 200));

            assertEquals("0", response.getCode(), response.getMessage());
            assertEquals("Approved: AP", response.getMessage());
            assertEquals("GF1", response.getApproval());
            assertEquals(1700L, response.getApprovedAmount());
            assertEquals(300L, response.getBalance());
            assertEquals("http://www.mercurypay.com/GiftTransaction", peer.headers.get(0).getFirst("SOAPAction"));
            // Gift sales use TranType PrePaid and TranCode NoNSFSale and carry no ExpDate,
            // PartialAuth or Authorize, yet still take MerchantID, Memo and LaneID from the
            // settings.
            assertEquals("<TStream><Transaction><MerchantID>M1</MerchantID><TranType>PrePaid</TranType><TranCode>NoNSFSale</TranCode>"
                    + "<InvoiceNo>1</InvoiceNo><RefNo>1</RefNo><Memo>POS</Memo><Account><AcctNo>6050110000000001</AcctNo></Account>"
                    + "<Amount><Purchase>17.00</Purchase></Amount><LaneID>3</LaneID></Transaction></TStream>",
                    field(peer.requests.get(0), "tran"));
        }
    }
}
