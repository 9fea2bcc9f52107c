/*
 * Connects card-style payment calls to the WEBREZPRO property system by posting charges to a guest
 * folio and looking up folios by room number over XML. sale, cancel and authorize all send a
 * postRoomCharge request, while folioInfo sends getRoomInfo. Each one validates first, adds an
 * auth block built from config and sends through send, which posts the XML with the inner
 * ConnectionRequest and returns the parsed reply root. Replies are turned into a
 * PaymentCardDataResponse with code 0 on success and 1 otherwise. refund and adjust are always
 * declined without contacting the host.
 */
package com.selnoto.host.webrezpro;

import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.db.Mappable;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {
    private static String BATCH_PREFIX = "wrp_batch_";
    private static String settings = "WRPPaymentHandler.phn";
    private static Hashtable batches = new Hashtable();
    
    public PaymentHandler() {
    }

    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so a missing or other value
     * turns debug off. When on, request and reply XML are logged.
     */
    public void init(Map params) {
        super.init(params);
        debug = Boolean.parseBoolean((String)params.get("debug"));
    }
    
    /**
     * Reports the host as reachable without making any network call.
     */
    public boolean ping() {
        return true;
    }

    /**
     * No batch is opened with the host, and an empty identifier is returned.
     */
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        return "";
    }

    /**
     * Only checks the signature and configuration, and nothing is sent to the host. A key mismatch
     * is rethrown to the caller, while any other validation failure becomes a code 1 response.
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException  {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        if (debug) {
            Log.p("Closing WEBREZPRO batch");
        }
        
        try {
            validate(signature, config);   
            response.setProcessed(true);
            response.setCode("0");
            response.setMessage("Batch will auto settle on WEBREZPRO");    
        } catch (PublicKeyMismatchException pkme){
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + e.getMessage() +")");            
        } 
        
        return response;
    }

    /**
     * Always declined with code 1, without validating or contacting the host.
     */
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at front desk");  
        return response;
    }

    /**
     * Negates the amounts on the caller's own cardData and the GRATUITY in the caller's config, so
     * they keep the negated values after return. For example, a subtotal of 1500 is posted as -1500.
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException  {
        cardData.setSubTotal(-cardData.getSubTotal());
        cardData.setTax(-cardData.getTax());
        cardData.setTip(-cardData.getTip());
        // A non-numeric GRATUITY makes parseLong throw here, outside sale's error handling, so the
        // exception reaches the caller after the card amounts were already negated.
        if (config.get("GRATUITY") != null) {
            config.put("GRATUITY", Long.toString(-Long.parseLong(config.get("GRATUITY"))));
        }
        // The reversal is sent as an ordinary postRoomCharge carrying negative values.
        return sale(signature, config, cardData);
    }

    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException  {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            Element request = new Element(Fields.WEBREZPRO_REQUEST);
            Element postRoomCharge = new Element(Fields.POST_ROOM_CHARGE);
            // The card reference is sent as the folio id, and on success it is returned unchanged
            // as the response's reference.
            String reference = cardData.getRefNumber();
            long tip  = cardData.getTip();
            // A missing GRATUITY counts as 0. A non-numeric one throws, and the catch below
            // reports it as a code 1 response.
            long gratuity = config.get("GRATUITY") == null ? 0 : Long.parseLong(config.get("GRATUITY"));
            
            // auth is added before postRoomCharge, so it comes first under the request root.
            appendAuth(config, request);
            request.addChild(postRoomCharge);
            postRoomCharge.addChild(XmlUtils.createElement(Fields.FOLIO_ID, reference));
            // These checks use containsKey, so a key mapped to null still adds its element.
            if (config.containsKey("AREA")) {
                postRoomCharge.addChild(XmlUtils.createElement(Fields.AREA, config.get("AREA")));
            }
            if (config.containsKey("ORDER_TYPE")) {
                postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_TYPE, config.get("ORDER_TYPE")));
            }
            if (config.containsKey("ORDER_NAME")) {
                postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_NAME, config.get("ORDER_NAME")));
            }
            if (config.containsKey("ORDER_ID")) {
                postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_ID, config.get("ORDER_ID")));
            }
            if (config.containsKey("ORDER_REMOTE_ID")) {
                postRoomCharge.addChild(XmlUtils.createElement(Fields.ORDER_REMOTE_ID, config.get("ORDER_REMOTE_ID")));
            }
            postRoomCharge.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(cardData.getSubTotal())));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TAX, Long.toString(cardData.getTax())));
            // Gratuity is split out of the tip. With a tip of 500 and a GRATUITY of 200, tip is
            // sent as 300 and gratuity as 200. On a cancel both were negated, so -500 and -200
            // send tip -300 and gratuity -200.
            postRoomCharge.addChild(XmlUtils.createElement(Fields.TIP, Long.toString(tip - gratuity)));
            postRoomCharge.addChild(XmlUtils.createElement(Fields.GRATUITY, Long.toString(gratuity)));
            // GROUPS is JSON whose root list is mapped to ParentGroupItem objects. Any parse,
            // mapping or cast failure is swallowed and the charge is still sent. Items added
            // before the failure stay in the request.
            if (config.get("GROUPS") != null) {
                JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
                try {
                    Map<String, Object> map = jsonParser.parseJSON(new StringReader(config.get("GROUPS")));
                    if (map.get("root") != null) {
                        ArrayList<Map> list = (ArrayList)map.get("root");
                        List<Mappable> groups = ObjectMapper.generateMappables(list);
                        for (Mappable mappable : groups) {
                            PaymentHandlerAdapter.ParentGroupItem group = (PaymentHandlerAdapter.ParentGroupItem)mappable;
                            Element item = new Element(Fields.ITEM);
                            item.addChild(XmlUtils.createElement(Fields.NAME, group.getName()));
                            item.addChild(XmlUtils.createElement(Fields.SUB_TOTAL, Long.toString(group.getSubTotal())));
                            item.addChild(XmlUtils.createElement(Fields.TAX, Long.toString(group.getTax())));
                            postRoomCharge.addChild(item);
                        }
                    }
                } catch (Exception e) {
                }
            }            
            
            // send either returns the parsed reply root or throws with a WEBREZPRO-prefixed
            // message, which the catch below reports.
            Element resp = send(config, request);
            if (resp != null) {
                // A reply root holding none of success, error or warning leaves the response as it
                // was constructed.
                if (resp.getTagName().equals(Fields.WEBREZPRO_RESPONSE)) {
                    Element success = XmlUtils.getElement(resp, Fields.SUCCESS);
                    if (success != null) {
                        String successValue = XmlUtils.getChildValue(resp, Fields.SUCCESS);
                        Element roomCharge = XmlUtils.getElement(resp, Fields.ROOM_CHARGE);
                        response.setProcessed(true);
                        response.setCode("0");
                        // An empty or missing success text falls back to "Approved". The approval
                        // code is read from the roomCharge child.
                        response.setMessage(successValue != null && successValue.length() > 0 ? successValue : "Approved");    
                        response.setApproval(XmlUtils.getChildValue(roomCharge, Fields.APPROVAL_CODE));                        
                        response.setRefNumber(reference);
                    } else if (XmlUtils.getElement(resp, Fields.ERROR) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, Fields.ERROR) + ")");              
                    } else if (XmlUtils.getElement(resp, Fields.WARNING) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, Fields.WARNING) + ")");              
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
        } catch (PublicKeyMismatchException pkme){
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            // Concatenating with "" turns a null exception message into the text null.
            response.setMessage("" + e.getMessage());            
        } 
        
        return response;
    }

    /**
     * Posts the charge at once, exactly as sale does.
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException  {
        return sale(signature, config, cardData);
    }

    /**
     * Always declined with code 1, without validating or contacting the host.
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");  
        return response;
    }

    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException  {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            Element request = new Element(Fields.WEBREZPRO_REQUEST);
            Element getRoomInfo = new Element(Fields.GET_ROOM_INFO);
            // The room number arrives in the card number field. It is Base64-decoded and then
            // passed to decryptClientDataToString. A null card number is sent as a null
            // roomNumber.
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            appendAuth(config, request);
            request.addChild(getRoomInfo);
            getRoomInfo.addChild(XmlUtils.createElement(Fields.ROOM_NUMBER, number));
            
            Element resp = send(config, request);
            if (resp != null) {
                if (resp.getTagName().equals(Fields.WEBREZPRO_RESPONSE)) {
                    Element success = XmlUtils.getElement(resp, Fields.SUCCESS);
                    if (success != null) {
                        String successValue = XmlUtils.getChildValue(resp, Fields.SUCCESS);
                        Vector<Element> roomInfos =  XmlUtils.getChildElements(resp, Fields.ROOM_INFO);
                        // Maps each folio id to "room: customer". For example, folio F7 in room
                        // 101 with customer name A gives F7 -> "101: A". A repeated folio id keeps
                        // the last entry.
                        Hashtable folios = new Hashtable();
                        for (Element roomInfo : roomInfos) {
                            Vector<Element> folioInfos = XmlUtils.getChildElements(roomInfo, Fields.FOLIO_INFO);
                            for (Element folioInfo : folioInfos) {
                                folios.put(XmlUtils.getChildValue(folioInfo, Fields.FOLIO_ID), 
                                        XmlUtils.getChildValue(roomInfo, Fields.ROOM_NUMBER)  + ": " +
                                        XmlUtils.getChildValue(folioInfo, Fields.CUSTOMER_NAME));                        
                            }
                        }
                        response.setProcessed(true);
                        response.setCode("0");
                        // An empty or missing success text falls back to "Found", and the folio
                        // map is returned as the result.
                        response.setMessage(successValue != null && successValue.length() > 0 ? successValue : "Found");    
                        response.setResult(folios);
                    } else if (XmlUtils.getElement(resp, Fields.ERROR) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, Fields.ERROR) + ")");              
                    } else if (XmlUtils.getElement(resp, Fields.WARNING) != null) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process payment (" + XmlUtils.getChildValue(resp, Fields.WARNING) + ")");              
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
        } catch (PublicKeyMismatchException pkme){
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
     * Adds one check to the parent's: HOST_WEBREZPRO_URL must be configured. Property id,
     * credentials and timeouts are not checked here.
     */
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if (config.get("HOST_WEBREZPRO_URL") == null) {
            throw new Exception("Configuration for WEBREZPRO missing params, contact support");   
        }
    }    
    
    /**
     * Copies propertyId, username and password from config into a new auth child of root. Missing
     * keys pass null values to createElement.
     */
    private void appendAuth(Map<String, String> config, Element root) {
        Element auth = new Element(Fields.AUTH);
        root.addChild(auth);
        auth.addChild(XmlUtils.createElement(Fields.PROPERTY_ID, config.get("HOST_WEBREZPRO_PROPERTY_ID")));
        auth.addChild(XmlUtils.createElement(Fields.USERNAME, config.get("HOST_WEBREZPRO_USERNAME")));
        auth.addChild(XmlUtils.createElement(Fields.PASSWORD, config.get("HOST_WEBREZPRO_PASSWORD")));        
    }
    
    public Element send(Map<String, String> config, Element request) throws Exception {
        // These parses run before the try, so a non-numeric timeout throws NumberFormatException
        // unwrapped. A missing key gives -1, which leaves the connection's default in place.
        int connectTimeout = (config.get("HOST_WEBREZPRO_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_WEBREZPRO_CONNECT_TIMEOUT")));
        int readTimeout = (config.get("HOST_WEBREZPRO_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_WEBREZPRO_READ_TIMEOUT")));
        ConnectionRequest connection = new ConnectionRequest(config.get("HOST_WEBREZPRO_URL"), true, request);
        Element response  = null;
        
        try {
            if (connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            connection.setContentType("application/xml");
            connection.setPost(true);
            // Failures are recorded by the inner class's handleException and surface through
            // getResponseCode below.
            connection.addExceptionListener(evt -> {});
            // Blocks until the request finishes, so the parsed response and errorMsg are set
            // before they are read.
            NetworkManager.getInstance().addToQueueAndWait(connection);

            // A failed or empty parse gives a non-200 code, and errorMsg, which may be null,
            // becomes the exception text.
            if (connection.getResponseCode() != 200) {
                throw new Exception(connection.getResponseErrorMessage());
            } else {
                response = connection.getResponse();
            }
        } catch (Exception e){
            Log.e(e);
            throw new Exception("Unable to connect to WEBREZPRO (" + e.getMessage() +")");
        }
        
        return response; 
    }
    
    /**
     * Holds the XML to post and the parsed reply for a single send call. send reads its state only
     * after addToQueueAndWait returns.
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
         * Parses case-sensitively so tag names must match the Fields constants exactly. The writer
         * serves only the debug log.
         */
        protected void readResponse(InputStream input) throws IOException {
            InputStreamReader reader = new InputStreamReader(input);          
            XMLParser xmlParser = new XMLParser();
            XMLWriter xmlWriter = new XMLWriter(false);
            xmlParser.setCaseSensitive(true);
            response = xmlParser.parse(reader);
            if (debug) {
                Log.p("********** START WEBREZPRO RESPONSE **********");
                Log.p(xmlWriter.toXML(response));
                Log.p("********** END WEBREZPRO RESPONSE **********");
            }
        }

        public byte[] getResponseData() {
            return responseData;
        }
           
        public Element getResponse() {
            return response;
        }

        public int getResponseCode() {
            // This is built from the parse result, not from the HTTP status line: 200 when a
            // non-empty root was parsed, 0 otherwise.
            return response != null && !response.isEmpty() ? 200 : 0;
        }
        
        public String getResponseErrorMessage() {
            return errorMsg;
        }

        /**
         * Runs on the network thread before the request completes, so send sees the failure.
         */
        protected void handleException(Exception err) {
            errorMsg = err.toString();
        }

        /**
         * Serialises the request without pretty printing and writes it as the POST body, closing
         * the stream afterwards.
         */
        protected void buildRequestBody(OutputStream os) throws IOException {
            XMLWriter xmlWriter = new XMLWriter(false);
            String xml = xmlWriter.toXML(request);
            if (debug) {
                // mask the password before logging the request
                String logXml = xml;
                String openTag = "<" + Fields.PASSWORD + ">";
                int start = logXml.indexOf(openTag);
                // The closing tag is searched from start onward, and only the first password
                // element is masked. For example, <password>abc</password> is logged as
                // <password>****</password>.
                int end = start >= 0 ? logXml.indexOf("</" + Fields.PASSWORD + ">", start) : -1;
                if (start >= 0 && end > start) {
                    logXml = logXml.substring(0, start + openTag.length()) + "****" + logXml.substring(end);
                }
                Log.p("********** START WEBREZPRO REQUEST **********");
                Log.p(logXml);
                Log.p("********** END WEBREZPRO REQUEST **********");
            }
            // The unmasked XML is what gets sent. Only the logged copy is altered.
            os.write(xml.getBytes());
            os.flush();
            os.close();
        }
    } 
}
