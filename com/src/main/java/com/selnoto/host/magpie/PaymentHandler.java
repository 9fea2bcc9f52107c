/*
 * Bridges the payment handler interface to a MAGPIE property system by posting XML over HTTP.
 * Sale, cancel and folioInfo each call validate, then build a magpieRequest holding an auth block
 * from appendAuth plus one operation element. They pass it to send and map the reply's success,
 * error or warning child onto a PaymentCardDataResponse with code "0" or "1". send drives the
 * inner ConnectionRequest through the Codename One network queue, which writes the body in
 * buildRequestBody and parses the reply in readResponse. Refund and adjust always decline,
 * authorize delegates to sale, and closeBatch only validates.
 */
package com.selnoto.host.magpie;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import static com.selnoto.host.magpie.Fields.*;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {
    
    private static String BATCH_PREFIX = "mp_batch_";
    
    private static String settings = "MPPaymentHandler.phn";
    
    private static Hashtable batches = new Hashtable();

    public PaymentHandler() {
    }
    
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
    }
    
    /**
     * After the superclass setup, reads the "debug" entry as a string. Boolean.parseBoolean gives
     * false when the entry is missing or is anything other than "true" ignoring case. That flag
     * gates the request and response logging below.
     */
    public void init(Map config) {
        super.init(config);
        debug = Boolean.parseBoolean((String) config.get("debug"));

    }
    
    /**
     * Reports the host reachable without contacting it.
     */
    public boolean ping() {
        return true;
    }
    
    /**
     * Batches are not opened on this host; every call returns an empty string.
     */
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        return "";
    }

    /**
     * No request is sent: once validate succeeds, the batch is reported processed because
     * settlement happens on the MAGPIE side. A key mismatch is logged and rethrown so the caller
     * sees it. Any other failure, such as a missing HOST_MAGPIE_URL, becomes code "1" with the
     * exception message.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        if (debug) {
            Log.p("Closing MAGPIE batch");
        }
        try {            
            validate(signature, config);                    
            response.setProcessed(true);
            response.setCode("0");
            response.setMessage("Batch will auto settle on MAGPIE");

        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + e.getMessage() + ")");
        }    
        return response;
    }

    /**
     * Always declines with code "1", without validating or sending anything.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at front desk");
        return response;
    }
    
    /**
     * Voids a posted room charge by sending voidRoomCharge with the folio id taken from the card's
     * reference number and the approval code from the earlier sale. On success the same reference
     * is echoed back as the response ref number.
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {            
            validate(signature, config);

            Element request = new Element(MAGPIE_REQUEST);
            Element voidRoomCharge = new Element(VOID_ROOM_CHARGE);
            String reference = cardData.getRefNumber();
                      
            // Adding auth first places it ahead of the operation element in the written XML.
            appendAuth(config, request);            
            request.addChild(voidRoomCharge);
                               
            voidRoomCharge.addChild(XmlUtils.createElement(FOLIO_ID, reference));
            voidRoomCharge.addChild(XmlUtils.createElement(APPROVAL_CODE, cardData.getApproval()));

            Element resp = send(config, request);
            if (resp != null) {
                if (resp.getTagName().equals(MAGPIE_RESPONSE)) {
                    // Success is tested before error and warning, so a reply carrying both success
                    // and error is treated as approved. If none of the three children is present,
                    // this method sets no field of the response.
                    Element success = XmlUtils.getElement(resp, SUCCESS);
                    if (success != null) {
                        String msg = XmlUtils.getChildValue(resp, SUCCESS);
                        response.setProcessed(true);
                        response.setCode("0");
                        // Falls back to "Approved" when the success element has no text.
                        response.setMessage(msg != null && msg.length() > 0 ? msg : "Approved");
                        response.setRefNumber(reference);
                    } else if (XmlUtils.getElement(resp, ERROR) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process void (" + XmlUtils.getChildValue(resp, ERROR) + ")");
                    } else if (XmlUtils.getElement(resp, WARNING) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process void (" + XmlUtils.getChildValue(resp, WARNING) + ")");
                    }
                } else {
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process void. Invalid response.");
                }
            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process void");
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + e.getMessage() + ")");
        }        
        return response;
    }
    
    /**
     * Posts a room charge to the folio named by the card's reference number. The amounts go out as
     * the decimal strings of the card's long values, with no further formatting.
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {            
            validate(signature, config);

            Element request = new Element(MAGPIE_REQUEST);
            Element postRoomCharge = new Element(POST_ROOM_CHARGE);
            String reference = cardData.getRefNumber();
            long tip = cardData.getTip();
            // Gratuity comes from the GRATUITY config entry, not from the card. An absent entry
            // means 0, and a non-numeric value throws NumberFormatException, which the catch below
            // reports as the message.
            long gratuity = config.get("GRATUITY") == null ? 0 : Long.parseLong(config.get("GRATUITY"));
                      
            appendAuth(config, request);            
            request.addChild(postRoomCharge);
            
            postRoomCharge.addChild(XmlUtils.createElement(FOLIO_ID, reference));
            // The terminal id is read from config rather than from the card data.
            postRoomCharge.addChild(XmlUtils.createElement(TERMINAL_ID, config.get("TERMINAL_ID")));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(cardData.getSubTotal())));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TAX, Long.toString(cardData.getTax())));
            // The tip field carries only the part of the card's tip beyond the configured
            // gratuity. A tip of 500 with GRATUITY 200 sends tip 300 and gratuity 200, so the two
            // add back to the card's tip. With no GRATUITY the whole tip goes out and gratuity is
            // 0, and a tip smaller than the gratuity produces a negative tip value.
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TIP, Long.toString(tip - gratuity)));
            postRoomCharge.addChild(XmlUtils.createElement(GRATUITY, Long.toString(gratuity)));

            Element resp = send(config, request);
            if (resp != null) {
                if (resp.getTagName().equals(MAGPIE_RESPONSE)) {
                    Element success = XmlUtils.getElement(resp, SUCCESS);
                    if (success != null) {
                        String msg = XmlUtils.getChildValue(resp, SUCCESS);
                        // The approval code is read from the roomCharge child of the reply. cancel
                        // sends cardData.getApproval() as approvalCode, so this value is the one a
                        // later void needs.
                        Element roomCharge = XmlUtils.getElement(resp, ROOM_CHARGE);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(msg != null && msg.length() > 0 ? msg : "Approved");
                        response.setApproval(XmlUtils.getChildValue(roomCharge, APPROVAL_CODE));
                        response.setRefNumber(reference);
                    } else if (XmlUtils.getElement(resp, ERROR) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, ERROR) + ")");
                    } else if (XmlUtils.getElement(resp, WARNING) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, WARNING) + ")");
                    }
                } else {
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process payment. Invalid response.");
                }
            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process payment");
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            // Prefixing with an empty string turns a null exception message into the text "null"
            // rather than passing null to setMessage.
            response.setMessage("" + e.getMessage());
        }        
        return response;
    }

    /**
     * Authorization is handled as a full sale, so a room charge is posted immediately.
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return sale(signature, config, cardData);
    }
    
    /**
     * Always declines; an adjustment has to be done as a void followed by a new sale.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");
        return response;
    }
    
    /**
     * Looks up the occupants of a room. The card's number field carries the room number, which is
     * Base64-decoded and passed to decryptClientDataToString before being sent as roomNumber.
     */
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {            
            validate(signature, config);
            
            Element request = new Element(MAGPIE_REQUEST);
            Element getRoomInfo = new Element(GET_ROOM_INFO);   
            // A null card number leaves number null, and it is passed to createElement as is.
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
  
            appendAuth(config, request);            
            request.addChild(getRoomInfo);
                        
            getRoomInfo.addChild(XmlUtils.createElement(ROOM_NUMBER, number));

            Element resp = send(config, request);
            if (resp != null) {
                if (resp.getTagName().equals(MAGPIE_RESPONSE)) {
                    Element success = XmlUtils.getElement(resp, SUCCESS);
                    if (success != null) {
                        String msg = XmlUtils.getChildValue(resp, SUCCESS);
                        Vector<Element> roomInfos = XmlUtils.getChildElements(resp, ROOM_INFO);
                        // Maps each folio id to "room: name" across every roomInfo in the reply.
                        // Room 101 with folio F7 for Smith yields F7 -> "101: Smith". A folio id
                        // seen twice keeps the later entry, and the table becomes the response
                        // result.
                        Hashtable folios = new Hashtable();
                        for (Element roomInfo : roomInfos) {
                            Vector<Element> folioInfos = XmlUtils.getChildElements(roomInfo, FOLIO_INFO);
                            for (Element folioInfo : folioInfos) {
                                folios.put(
                                    XmlUtils.getChildValue(folioInfo, FOLIO_ID), 
                                    XmlUtils.getChildValue(roomInfo, ROOM_NUMBER) + ": " + XmlUtils.getChildValue(folioInfo, CUSTOMER_NAME)
                                );
                            }
                        }
                        response.setProcessed(true);
                        response.setCode("0");
                        // Defaults to "Found" when success has no text; an empty folio table still
                        // counts as processed.
                        response.setMessage(msg != null && msg.length() > 0 ? msg : "Found");
                        response.setResult(folios);
                    } else if (XmlUtils.getElement(resp, ERROR) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, ERROR) + ")");
                    } else if (XmlUtils.getElement(resp, WARNING) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, WARNING) + ")");
                    }
                } else {
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setMessage("Unable to process payment. Invalid response.");
                }
            } else {
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process payment");
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }        
        return response;
    }

    /**
     * Runs the superclass checks first, then requires HOST_MAGPIE_URL, since send posts to that
     * address. The other HOST_MAGPIE_* entries are not checked, so a missing property id or
     * missing credentials still reach the request.
     */
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        
        if (config.get("HOST_MAGPIE_URL") == null) {
            throw new Exception("Configuration for MAGPIE missing params, contact support");
        }
        
    }

    /**
     * Adds an auth child holding the property id, username and password from config. The values
     * are passed on as found, null included.
     */
    private void appendAuth(Map<String, String> config, Element root) {
        Element auth = new Element(AUTH);
        root.addChild(auth);                        
        auth.addChild(XmlUtils.createElement(PROPERTY_ID, config.get("HOST_MAGPIE_PROPERTY_ID")));
        auth.addChild(XmlUtils.createElement(USERNAME, config.get("HOST_MAGPIE_USERNAME")));
        auth.addChild(XmlUtils.createElement(PASSWORD, config.get("HOST_MAGPIE_PASSWORD")));
    }

    /**
     * Posts the request synchronously and returns the parsed root element of the reply. Failures
     * inside the try are logged and rethrown as a single Exception whose message starts with
     * "Unable to connect to MAGPIE".
     */
    public Element send(Map<String, String> config, Element request) throws Exception {

        // -1 marks an absent setting, so the library defaults stay in force. A non-numeric value
        // throws NumberFormatException here, before the try, so it reaches the caller unwrapped.
        int connectTimeout = config.get("HOST_MAGPIE_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_MAGPIE_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_MAGPIE_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_MAGPIE_READ_TIMEOUT"));

        ConnectionRequest connection = new ConnectionRequest(config.get("HOST_MAGPIE_URL"), true, request);            

        Element response = null;
        try {
            if (connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            connection.setContentType("application/xml");
            connection.setPost(true);
            // This listener does nothing with the event; failure text is recorded by the
            // overridden handleException in the inner class.
            connection.addExceptionListener((evt)->{});
            
            // Blocks until the request finishes, so the response fields read next are already
            // filled.
            NetworkManager.getInstance().addToQueueAndWait(connection);

            // getResponseCode is overridden to report 200 only when a non-empty XML element was
            // parsed, so this check really tests the parse. Otherwise the message is whatever
            // handleException recorded, possibly null, and the exception is caught just below and
            // rewrapped.
            if (connection.getResponseCode() != 200) {
                throw new Exception(connection.getResponseErrorMessage());
            }

            response = connection.getResponse();

        } catch (Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to MAGPIE (" + e.getMessage() + ")");
        }
        return response;
    }
     
    /**
     * A Codename One request that serializes the request element as the POST body and keeps the
     * parsed reply in memory. Its response code is derived from that parse rather than from HTTP.
     * Being an inner class, it reads the outer handler's debug flag.
     */
    class ConnectionRequest extends com.codename1.io.ConnectionRequest {

        Element request = null;
        byte[] responseData = null;
        Element response = null;
        String errorMsg = null;

        public ConnectionRequest(String url, boolean post, Element request) {
            super(url, post);
            this.request = request;
        }

        /**
         * Parses the whole stream as XML with case-sensitive tags, decoding with the platform
         * default charset. Case sensitivity means the root comparison with magpieResponse and the
         * child lookups match names exactly. The XMLWriter is used only to echo the parsed tree
         * when debug is on.
         */
        protected void readResponse(InputStream input) throws IOException {
            InputStreamReader reader = new InputStreamReader(input);
            XMLParser xmlParser = new XMLParser();
            XMLWriter xmlWriter = new XMLWriter(false);
            xmlParser.setCaseSensitive(true);
            response = xmlParser.parse(reader);
            if (debug) {
                Log.p("********** START MAGPIE RESPONSE **********");
                Log.p(xmlWriter.toXML(response));  
                Log.p("********** END MAGPIE RESPONSE **********");
            }
        }

        public byte[] getResponseData() {
            return responseData;
        }

        public Element getResponse() {
            return response;
        }

        public int getResponseCode() {
            return response == null || response.isEmpty() ? 0 : 200;
        }

        public String getResponseErrorMessage() {
            return errorMsg;
        }

        /**
         * Stores the failure text instead of passing it to the base class. send later throws it as
         * the message when nothing was parsed.
         */
        protected void handleException(Exception err) {
            errorMsg = err.toString();
        }

        /**
         * Writes the request XML as the body. The log copy masks only the text of the first
         * password element, so <password>abc</password> logs as <password>****</password>, while
         * the bytes sent keep the real value.
         */
        protected void buildRequestBody(final OutputStream os) throws IOException {
            XMLWriter xmlWriter = new XMLWriter(false);
            String xml = xmlWriter.toXML(request);
            if (debug) {
                // keep the auth password out of the log
                String maskedXml = xml;
                int passwordStart = maskedXml.indexOf("<password>");
                int passwordEnd = maskedXml.indexOf("</password>");
                if (passwordStart != -1 && passwordEnd > passwordStart) {
                    maskedXml = maskedXml.substring(0, passwordStart + "<password>".length()) + "****" + maskedXml.substring(passwordEnd);
                }
                Log.p("********** START MAGPIE REQUEST **********");            
                Log.p(maskedXml);
                Log.p("********** END MAGPIE REQUEST **********");            
            } 
            // getBytes uses the platform default charset, and the stream is closed here once the
            // body is written.
            os.write(xml.getBytes());
            os.flush();
            os.close();
        }

    } 
}
