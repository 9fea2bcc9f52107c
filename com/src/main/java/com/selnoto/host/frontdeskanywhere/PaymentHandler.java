/*
 * Sends room charges, voids and room lookups to a front-desk host as XML over HTTP POST on behalf
 * of the payment layer. Each supported operation first calls validate, then builds a request root
 * whose first child is the auth block and whose second is one operation element. It hands that
 * tree to send, which uses the inner ConnectionRequest to write it as the body and parse the reply
 * back into an Element. The caller then checks the root tag and looks for success, error or
 * warning children, in that order. The inner class reads the handler's debug flag, which init
 * sets, to decide whether requests and replies are logged.
 */
package com.selnoto.host.frontdeskanywhere;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import static com.selnoto.host.frontdeskanywhere.Fields.*;

/**
 * Room-charge handler: each operation builds one XML document, POSTs it to
 * HOST_FRONTDESK_ANYWHERE_URL and maps the reply onto a PaymentCardDataResponse with code "0" for
 * success and "1" otherwise.
 */
public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {
    
    private static String BATCH_PREFIX = "fa_batch_";
    private static String settings = "FAPaymentHandler.phn";

    private static Hashtable batches = new Hashtable();

    public PaymentHandler() {
    }

    /**
     * Passes every dependency to PaymentHandlerAdapter unchanged; nothing is stored in this class
     * itself.
     */
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
    }

    /**
     * The parent init runs first. Boolean.valueOf turns any "debug" value other than "true", in
     * any letter case, into false.
     */
    @Override
    public void init(Map params) {
        super.init(params);
        // A missing "debug" entry gives Boolean.valueOf(null), which is false.
        debug = Boolean.valueOf((String)params.get("debug"));
    }
    
    @Override
    public boolean ping() {
        // Always reports the host as up without contacting it.
        return true;
    }

    /**
     * Returns an empty batch id without calling validate or contacting the host.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        return "";
    }
    
    /**
     * Sends nothing: success depends only on validate passing, and the references list is ignored.
     * A PublicKeyMismatchException is logged and rethrown, while any other validation failure
     * becomes code "1".
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        if (debug) {
            Log.p("Closing FRONTDESK ANYWHERE batch");
        }
        
        try {
            validate(signature, config);
            response.setProcessed(true);
            response.setCode("0");
            response.setMessage("Batch will auto settle on FRONTDESK ANYWHERE");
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
     * Rejected locally with code "1", with no validation and no network call, so this never
     * throws.
     */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at front desk");
        return response;
    }
    
    /**
     * Voids a charge posted by sale, using the folio id and approval code that sale put on its
     * response. If the reply has the expected root but none of success, error or warning, the
     * response comes back with its default fields untouched.
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        
        try {
            validate(signature, config);
            
            Element request = new Element(FRONTDESK_ANYWHERE_REQUEST);
            Element voidRoomCharge = new Element(VOID_ROOM_CHARGE);
            // sale sends this reference as FOLIO_ID and returns it unchanged, so it is the folio
            // id here.
            String reference = cardData.getRefNumber();
            
            appendAuth(config, request);
            request.addChild(voidRoomCharge);
            voidRoomCharge.addChild(XmlUtils.createElement(FOLIO_ID, reference));
            voidRoomCharge.addChild(XmlUtils.createElement(APPROVAL_CODE, cardData.getApproval()));

            // Any transport failure or empty reply makes send throw. The generic catch below turns
            // that into code "1", with send's connect prefix inside the message.
            Element resp = send(config, request);
            if (resp != null) {
                // Success is checked before error and warning, so a reply carrying both counts as
                // approved.
                if (resp.getTagName().equals(FRONTDESK_ANYWHERE_RESPONSE)) {
                    
                    Element success = XmlUtils.getElement(resp, SUCCESS);
                    if (success != null) {
                        // The success element's text becomes the message; without text "Approved"
                        // is used.
                        String successValue = XmlUtils.getChildValue(resp, SUCCESS);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(successValue != null && successValue.length() > 0 ? successValue : "Approved");
                        response.setRefNumber(reference);

                    } else if (XmlUtils.getElement(resp, ERROR) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        // Host error text is wrapped in the message: an error of "Folio closed"
                        // gives "Unable to process void (Folio closed)".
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
     * Posts the card's subtotal and tip as a room charge on the folio named by its reference
     * number. The order name, id and remote id come from config, not from the card.
     */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, config);
            
            Element request = new Element(FRONTDESK_ANYWHERE_REQUEST);
            Element postRoomCharge = new Element(POST_ROOM_CHARGE);
            // This reference is sent as the folio id and copied to the response reference, which
            // cancel later reads back.
            String reference = cardData.getRefNumber();
            
            appendAuth(config, request);
            request.addChild(postRoomCharge);
            
            postRoomCharge.addChild(XmlUtils.createElement(FOLIO_ID, reference));
            postRoomCharge.addChild(XmlUtils.createElement(ORDER_NAME, config.get("ORDER_NAME")));
            // ORDER_ID is optional and only added when configured. ORDER_NAME and ORDER_REMOTE_ID
            // are added unconditionally.
            if (config.get("ORDER_ID") != null) {
                postRoomCharge.addChild(XmlUtils.createElement(ORDER_ID, config.get("ORDER_ID")));
            }
            postRoomCharge.addChild(XmlUtils.createElement(ORDER_REMOTE_ID, config.get("ORDER_REMOTE_ID")));
            // Amounts go out as whole numbers through Long.toString: a subtotal of 1250 is sent as
            // "1250". No unit conversion happens here.
            postRoomCharge.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(cardData.getSubTotal())));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TIP, Long.toString(cardData.getTip())));
            // Gratuity is fixed at "0" regardless of the card data.
            postRoomCharge.addChild(XmlUtils.createElement(GRATUITY, "0"));

            Element resp = send(config, request);
            if (resp != null) {
                if (resp.getTagName().equals(FRONTDESK_ANYWHERE_RESPONSE)) {
                    
                    Element success = XmlUtils.getElement(resp, SUCCESS);
                    if (success != null) {
                        String successValue = XmlUtils.getChildValue(resp, SUCCESS);
                        Element roomCharge = XmlUtils.getElement(resp, ROOM_CHARGE);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage(successValue != null && successValue.length() > 0 ? successValue : "Approved");
                        // The approval code from roomCharge is what cancel later sends back to
                        // void this charge.
                        response.setApproval(XmlUtils.getChildValue(roomCharge, APPROVAL_CODE));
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
    
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // No separate hold exists: authorizing posts the charge immediately.
        return sale(signature, config, cardData);
    }
    
    /**
     * Refused locally like refund, with no validation. The message points the caller to cancel and
     * then a new sale.
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");
        return response;
    }
    
    /**
     * Lists the folios on a room. The card number field carries the room number as Base64 text of
     * client-encrypted bytes, which is decoded and then decrypted before being sent.
     */
    @Override
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, config);
            
            Element request = new Element(FRONTDESK_ANYWHERE_REQUEST);
            Element getRoomInfo = new Element(GET_ROOM_INFO);
            // A null card number sends a null room number. Any exception from decoding or
            // decryption, other than PublicKeyMismatchException, ends in the generic catch below.
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            
            appendAuth(config, request);
            request.addChild(getRoomInfo);
            getRoomInfo.addChild(XmlUtils.createElement(ROOM_NUMBER, number));
            
            Element resp = send(config, request);
            if (resp != null) {
                if (resp.getTagName().equals(FRONTDESK_ANYWHERE_RESPONSE)) {
                    
                    Element success = XmlUtils.getElement(resp, SUCCESS);
                    if (success != null) {
                        String successValue = XmlUtils.getChildValue(resp, SUCCESS);
                        // Every roomInfo child of the root is walked, and every folioInfo inside
                        // each one, so a single lookup can return folios from several rooms.
                        Vector roomInfos = XmlUtils.getChildElements(resp, ROOM_INFO);
                        // Hashtable.put throws NullPointerException on a null key. If
                        // getChildValue yields null for a folio id, the lookup ends in the catch
                        // with the message "null". A null room number or name appears as the text
                        // "null" through string concatenation.
                        Hashtable folios = new Hashtable();
                        Enumeration r = roomInfos.elements();
                        while (r.hasMoreElements()) {
                            Element roomInfo = (Element) r.nextElement();
                            Vector folioInfos = XmlUtils.getChildElements(roomInfo, FOLIO_INFO);
                            Enumeration f = folioInfos.elements();
                            while (f.hasMoreElements()) {
                                Element folioInfo = (Element) f.nextElement();
                                
                                // Result maps folio id to "room: name", for example "101: Smith".
                                // A folio id seen twice keeps the later entry.
                                folios.put(XmlUtils.getChildValue(folioInfo, FOLIO_ID), 
                                                XmlUtils.getChildValue(roomInfo, ROOM_NUMBER) + ": " + XmlUtils.getChildValue(folioInfo, CUSTOMER_NAME));
                            }
                        }
                        
                        response.setProcessed(true);
                        response.setCode("0");
                        // The message falls back to "Found" when the success element has no text.
                        response.setMessage(successValue != null && successValue.length() > 0 ? successValue : "Found");
                        // The map is set even when no folioInfo was found, so a room without
                        // folios still reports code "0" with an empty map.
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
            // The exception text is used alone, without the "Unable to process" prefix used
            // elsewhere.
            response.setMessage("" + e.getMessage());
        }
        
        return response;
    }

    /**
     * The adapter's checks run first, so any exception they raise, such as
     * PublicKeyMismatchException, propagates before the URL check. Only the URL is required here;
     * the property id, credentials and timeouts may be absent.
     */
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if (config.get("HOST_FRONTDESK_ANYWHERE_URL") == null) {
            throw new Exception("Configuration for FRONTDESK ANYWHERE missing params, contact support");
        }
    }
    
    /**
     * Called before the operation element is added, so auth is the first child of the request
     * root.
     */
    private void appendAuth(Map<String, String> config, Element root) {
        // Credentials are not checked: whatever config holds for each key, including null, is
        // passed to createElement.
        Element auth = new Element(AUTH);
        root.addChild(auth);
        auth.addChild(XmlUtils.createElement(PROPERTY_ID, config.get("HOST_FRONTDESK_ANYWHERE_PROPERTY_ID")));
        auth.addChild(XmlUtils.createElement(USERNAME, config.get("HOST_FRONTDESK_ANYWHERE_USERNAME")));
        auth.addChild(XmlUtils.createElement(PASSWORD, config.get("HOST_FRONTDESK_ANYWHERE_PASSWORD")));
    }
    
    /**
     * Returns the parsed reply root rather than raw bytes. Timeouts are in milliseconds, as
     * Codename One's setTimeout and setReadTimeout take them, so a value of "5000" means five
     * seconds.
     */
    public Element send(Map<String, String> config, Element request) throws Exception {
        
        // A missing key gives -1, which keeps the library's default timeout. A non-numeric value
        // throws NumberFormatException before the try below, so it reaches the caller without the
        // connect prefix.
        int connectTimeout = config.get("HOST_FRONTDESK_ANYWHERE_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_FRONTDESK_ANYWHERE_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_FRONTDESK_ANYWHERE_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_FRONTDESK_ANYWHERE_READ_TIMEOUT"));
        
        // Passing true makes the request a POST from construction; setPost below sets it again.
        ConnectionRequest connection = new ConnectionRequest(config.get("HOST_FRONTDESK_ANYWHERE_URL"), true, request);
        Element response = null;
        
        try {
            
            if (connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }
            
            if (readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            
            
            // The body is raw XML written by buildRequestBody, so the content type is set
            // explicitly.
            connection.setContentType("application/xml");
            connection.setPost(true);
            // errors are reported through the response code below
            connection.addExceptionListener(evt -> {
            });
            
            // Blocks until the request completes, so readResponse has already run and getResponse
            // is populated when the check below runs.
            NetworkManager.getInstance().addToQueueAndWait(connection);

            if (connection.getResponseCode() == 200) {
                response = connection.getResponse();
            } else {
                // A code other than 200 means no usable document was parsed. The message is the
                // text recorded by handleException, or "Empty response".
                throw new Exception(connection.getResponseErrorMessage());
            }
        } catch (Exception e) {
            Log.e(e);
            // Every failure, including a missing response, reaches the caller with this prefix;
            // the original is logged first.
            throw new Exception("Unable to connect to FRONTDESKANYWHERE (" + e.getMessage() + ")");
        }
        
        return response;
        
    }
    
    /**
     * Non-static so it can read the handler's debug flag. Overrides body writing and response
     * reading so the request and reply are XML Elements rather than raw bytes.
     */
    class ConnectionRequest extends com.codename1.io.ConnectionRequest {

        /**
         * The tree that buildRequestBody serializes when the network manager sends this request.
         */
        Element request = null;
        byte[] responseData = null;
        /**
         * Set only by readResponse and read by getResponse and getResponseCode. It stays null if
         * no reply is read or parsing throws before the assignment.
         */
        Element response = null;
        /**
         * Filled by handleException with the exception's toString; null means no exception was
         * reported to this request.
         */
        String errorMsg = null;
        
        /**
         * The post flag goes to the library constructor, and the element is kept until the body is
         * written.
         */
        public ConnectionRequest(String url, boolean post, Element request) {
            super(url, post);
            this.request = request;
        }
        
        @Override
        protected void readResponse(InputStream input) throws IOException {
            // InputStreamReader without a charset decodes the reply with the platform default
            // charset.
            InputStreamReader reader = new InputStreamReader(input);
            XMLParser xmlParser = new XMLParser();
            XMLWriter xmlWriter = new XMLWriter(false);
            // Tag lookups compare against the Fields constants exactly, so "folioId" would not
            // match "folioid".
            xmlParser.setCaseSensitive(true);

            // The debug dump re-serializes the parsed tree, so it shows the parsed form rather
            // than the exact bytes received.
            response = xmlParser.parse(reader);
            if (debug) {
                Log.p("********** START FRONTDESKANYWHERE RESPONSE **********");
                Log.p(xmlWriter.toXML(response));
                Log.p("********** END FRONTDESKANYWHERE RESPONSE **********");
            }
        }

        @Override
        public byte[] getResponseData() {
            return responseData;
        }
        
        public Element getResponse() {
            return response;
        }
        
        @Override
        public int getResponseCode() {
            // The HTTP status is not consulted. 200 means readResponse produced a non-empty
            // document; 0 means nothing usable was parsed, which send treats as failure.
            return response == null || response.isEmpty() ? 0 : 200;
        }

        /**
         * Falls back to "Empty response" when nothing was recorded, for example when the reply
         * parsed to an empty document.
         */
        @Override
        public String getResponseErrorMessage() {
            return errorMsg != null ? errorMsg : "Empty response";
        }

        /**
         * Records the error instead of leaving it to the library's own handling, so send can
         * report it through getResponseErrorMessage.
         */
        @Override
        protected void handleException(Exception err) {
            errorMsg = err.toString();
        }

        @Override
        protected void buildRequestBody(OutputStream os) throws IOException {
            // The request is serialized once, and the same string serves both the debug log and
            // the body, so the log matches what is sent apart from the masked password.
            XMLWriter xmlWriter = new XMLWriter(false);
            String xml = xmlWriter.toXML(request);
            if (debug) {
                // mask the password before logging the request
                int start = xml.indexOf("<" + PASSWORD + ">");
                int end = xml.indexOf("</" + PASSWORD + ">");
                // Keeps the opening tag and replaces only the value. With PASSWORD of length 8,
                // start + 10 skips "<" + "password" + ">", so "<password>x</password>" logs as
                // "<password>****</password>". Only the first password element is masked, and
                // without both tags the XML is logged as is.
                String logged = start >= 0 && end > start ? xml.substring(0, start + PASSWORD.length() + 2) + "****" + xml.substring(end) : xml;
                Log.p("********** START FRONTDESKANYWHERE REQUEST **********");
                Log.p(logged);
                Log.p("********** END FRONTDESKANYWHERE REQUEST **********");
            }
            // String.getBytes without a charset encodes the body with the platform default
            // charset.
            os.write(xml.getBytes());
            os.flush();
            // Closing the stream ends the request body after the single write.
            os.close();
        }
        
    }
    
}
