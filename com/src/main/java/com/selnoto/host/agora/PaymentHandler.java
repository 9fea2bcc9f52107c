/*
 * Connects the payment-host framework to a REST property-management service that posts charges to
 * guest folios and looks up folios by room. Sale and cancel both run through the four-argument
 * sale. It validates the signature and config, decodes the card number as the room number, and
 * builds a FolioPosting holding one Tender. It then POSTs the posting through the FolioPosting
 * send overload. folioInfo GETs a lookup through the String overload and turns the reply into a
 * folio map. Refund, authorize and adjust always decline without contacting the service. The debug
 * flag read in init gates request and response logging in both send methods.
 */
package com.selnoto.host.agora;

import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {
    
    private static String BATCH_PREFIX = "agora_batch_";
    /**
     * Pattern for the posting's transaction time: 24-hour clock with seconds, taken when sale
     * builds the posting.
     */
    protected SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    
    public PaymentHandler() { 
    }
    
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
    }
    
    /**
     * Fixes the inherited settings file name and host name for this handler.
     */
    public void setParams() {
        settings = "AgoraPaymentHandler.phn";
        hostName = "agora";
    }

    
    @Override 
    public void init(Map params) {
        // The base init runs first. parseBoolean yields false for a missing "debug" entry or any
        // value other than "true" in any case.
        super.init(params);
        debug = Boolean.parseBoolean((String)params.get("debug"));
    }
    
    @Override
    public boolean ping() {
        return true;
    }    
    
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        return "";
    }

    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        if(debug) {
            Log.p("Closing AGORA batch");
        }

        try {
            validate(signature, config);
            
            response.setProcessed(true);
            response.setCode("0");
            response.setMessage("Batch will auto settle on AGORA");
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            // Rethrown after logging so callers still see the key mismatch; every other exception
            // is turned into a declined response.
            throw pkme;
        } catch(Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch ("+e.getMessage()+")");
        }
        
        return response;
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at front desk");

        return response;
    }

    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        try {
            // Swaps the card number for the configured PAYMENT_NAME, encrypted with the public key
            // and Base64-encoded, so sale posts against that value. If this step fails, the error
            // is only logged and the original number stays in place.
            cardData.setNumber(Base64.encode(Security.encrypt(Security.getInstance().getPublicKey(), config.get("PAYMENT_NAME").getBytes())));
        } catch(Exception e) {
            Log.e(e);
        }
        // The cancel flag makes sale mark the posting as a POS void.
        return sale(signature, config, cardData, true);
    }

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return sale(signature, config, cardData, false);
    }
    
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData, boolean cancel) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            
            // A null card number stays null. Otherwise it is Base64-decoded and passed to the
            // inherited decryptClientDataToString, and the result is used as the room number.
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String reference = cardData.getRefNumber();
            // The reference splits at its first dash. "1234-5" gives folio number "1234" and folio
            // id "5", while "1234-5-6" gives folio id "5-6". With no dash, both take the whole
            // reference. A null reference throws here and ends as a code "1" reply.
            int index = reference.indexOf("-");
            String folioNumber = index == -1 ? reference : reference.substring(0, reference.indexOf("-"));
            String folioId = index == -1 ? reference : reference.substring(folioNumber.length() + 1);
            List tenders = new ArrayList();
            
            Tender tender = new Tender();
            FolioPosting folioPosting = new FolioPosting();
            folioPosting.setPropertyId(config.get("HOST_AGORA_PROPERTY_ID"));
            folioPosting.setRoomNumber(number);
            folioPosting.setFolioNumber(folioNumber);
            // PAYMENT_REMOTE_ID is used as both the posting id and the transaction id.
            folioPosting.setPostingId(config.get("PAYMENT_REMOTE_ID"));
            folioPosting.setTransactionId(config.get("PAYMENT_REMOTE_ID"));
            // TERMINAL_ID must parse as a long; if it is missing or not numeric, the exception
            // ends as a code "1" reply.
            folioPosting.setVenueId(Manager.getStore().getName() + " - " + Manager.getStore().getTerminal(Long.parseLong(config.get("TERMINAL_ID"))));
            folioPosting.setTransactionDateTime(dateFormatter.format(new Date()));
            // Subtotal plus tip, so the posting total equals the amount of its single tender.
            folioPosting.setTotalPostingAmount(Formatter.formatAmount(cardData.getSubTotal() + cardData.getTip(), false));
            folioPosting.setTenders(tenders);
            // Only a cancel sets the void flag; a plain sale leaves it untouched.
            if(cancel) {
               folioPosting.setPosVoid(cancel); 
            }
            
            tender.setFolioId(folioId);
            tender.setCurrencyCode(Manager.getStore().getCurrencyCode());
            tender.setAmount(Formatter.formatAmount(cardData.getSubTotal() + cardData.getTip(), false));
            tender.setRevenueCategoryCode(config.get("HOST_AGORA_REVENUE_CAT_CODE"));
            tender.setAccountType(config.get("HOST_AGORA_ACCOUNT_TYPE"));
            // With a dashed reference, the account id is the full reference; without one, it is
            // the decrypted number.
            tender.setAccountId(index == -1 ? number : reference);
            tenders.add(tender);
            FetchResult result = send(config, folioPosting);
            // Approval needs HTTP 200 and a body. Even then, an errorThrown flag in the parsed
            // status turns the reply into a decline carrying the service's message.
            if(result.getResponse() != null && result.getResponse().getResponseCode() == 200) {
                if(result.getResponseData() != null) {
                    Status status =  new Status();
                    status.read(result.getResponseData());
                    if(status != null) {
                        if(status.isErrorThrown()) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process payment ("+status.getMessage()+")");
                        } else {
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage(status.getMessage() != null && status.getMessage().length() > 0 ? status.getMessage() : "Approved");
                            // The approval code is the status timestamp in milliseconds, as text.
                            // A missing timestamp throws and becomes a code "1" reply.
                            response.setApproval(Long.toString(status.getTimestamp().getTime()));
                            response.setRefNumber(reference);
                        }
                    } else {
                        response.setProcessed(false);
                        response.setCode("1");
                    }
                } else {
                    response.setProcessed(false);
                    response.setCode("1");
                }
            } else {
                // On a non-200 reply, or none at all, the body is parsed as JSON and its "message"
                // field is shown if present. A body that is not JSON throws into the generic
                // catch.
                response.setProcessed(false);
                response.setCode("1");
                if(result.getResponseData() != null) {
                    Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    if(map.get("message") != null) {
                        response.setMessage("Unable to process payment (" + map.get("message") + ")");
                    }
                }
            }
            
            // Gives every decline text, for example a 200 reply with an empty body.
            if(!response.isProcessed() && (response.getMessage() == null || response.getMessage().isEmpty())) {
                response.setMessage("Unable to process payment.");
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            // String concatenation turns a null exception message into the text "null".
            response.setMessage(""+e.getMessage());
        }
        
        return response;
    }

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not allowed.");
        return response;
    }

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");
        
        return response;
    }

    @Override
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
       PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            FetchResult result = send(config, number);
            if(result.getResponse() != null && result.getResponse().getResponseCode() == 200) {
                Hashtable folios = new Hashtable();
                if(result.getResponseData() != null) {
                    Response resp =  new Response();
                    resp.read(result.getResponseData());
                    if(resp.getStatus() != null) {
                        if(resp.getStatus().isErrorThrown()) {
                            response.setProcessed(false);
                            response.setCode("1");
                            response.setMessage("Unable to process payment ("+resp.getStatus().getMessage()+")");
                        } else {
                            // An empty or missing folio list counts as a decline and falls through
                            // to the generic message.
                            if (resp.getFolioList() != null && !resp.getFolioList().isEmpty()) {
                                for (Folio folio : resp.getFolioList()) {
                                    // When the folio number is present and is not the literal text
                                    // "null", the key becomes folioNumber-folioId. This is the
                                    // form sale splits at its first dash, e.g. "1234" and "5" give
                                    // key "1234-5". Otherwise the key is the bare folio id. Each
                                    // label reads "room: guest(Folio: id)".
                                    if (resp.getFolioNumber() != null && !resp.getFolioNumber().equals("null")) {
                                        folios.put(resp.getFolioNumber() + "-" + folio.getFolioId(), resp.getRoomNumber() + ": " + resp.getGuestName() + "(Folio: " + folio.getFolioId() + ")");
                                    } else {
                                        folios.put(folio.getFolioId(), resp.getRoomNumber() + ": " + resp.getGuestName() + "(Folio: " + folio.getFolioId() + ")");
                                    }
                                }
                                response.setProcessed(true);
                                response.setCode("0");
                                // An empty status message falls back to "Found".
                                response.setMessage(resp.getStatus().getMessage() != null && resp.getStatus().getMessage().length() > 0 ? resp.getStatus().getMessage() : "Found");
                                response.setResult(folios);
                            } else {
                                response.setProcessed(false);
                                response.setCode("1");
                            }
                        }
                    } else {
                        response.setProcessed(false);
                        response.setCode("1");
                    }
                } else {
                    response.setProcessed(false);
                    response.setCode("1");
                }
            }  else {
                response.setProcessed(false);
                response.setCode("1");
                if(result.getResponseData() != null) {
                    Map<String, Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    if(map.get("message") != null) {
                        response.setMessage("Unable to process payment (" + map.get("message") + ")");
                    }
                }
            }
       
            if(!response.isProcessed() && (response.getMessage() == null || response.getMessage().isEmpty())) {
                response.setMessage("Unable to process payment.");
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage(""+e.getMessage());
        }
        
        return response;
    }

    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        // The inherited checks run first; the host then refuses to proceed without a base URL.
        super.validate(signature, config);
        
        if(config.get("HOST_AGORA_URL") == null) {
            throw new Exception("Configuration for AGORA missing params, contact support");
        } 
    }
    
    public FetchResult send(Map<String, String> config, FolioPosting request) throws Exception {
        // Each timeout is parsed twice: once onto the builder and once into the fetch call, which
        // defaults to 0 for connect and -1 for read when unset. A non-numeric value throws
        // NumberFormatException.
        Integer connectTimeout = config.get("HOST_AGORA_CONNECT_TIMEOUT") == null ? null : Integer.parseInt(config.get("HOST_AGORA_CONNECT_TIMEOUT"));
        Integer readTimeout = config.get("HOST_AGORA_READ_TIMEOUT") == null ? null : Integer.parseInt(config.get("HOST_AGORA_READ_TIMEOUT"));
        // Posts to <HOST_AGORA_URL>/<HOST_AGORA_PROPERTY_ID>/billToFolio/<room>, with the API key
        // in the Ocp-Apim-Subscription-Key header and the posting's JSON as the body.
        RequestBuilder requestBuilder = Rest.post(config.get("HOST_AGORA_URL") + "/" +  config.get("HOST_AGORA_PROPERTY_ID") + "/billToFolio/" + request.getRoomNumber())
                .header("Ocp-Apim-Subscription-Key", config.get("HOST_AGORA_API_KEY"))
                .jsonContent()
                .body(request.json());
        
        if(config.get("HOST_AGORA_CONNECT_TIMEOUT") != null) {
            requestBuilder.timeout(Integer.parseInt(config.get("HOST_AGORA_CONNECT_TIMEOUT")));
        }
        if(config.get("HOST_AGORA_READ_TIMEOUT") != null) {
            requestBuilder.readTimeout(Integer.parseInt(config.get("HOST_AGORA_READ_TIMEOUT")));
        }
        // In debug mode, the full JSON body is logged, including the room number and amounts.
        if(debug) {
           Log.p("********** START AGORA REQUEST **********");
           Log.p(request.json());
           Log.p("********** END AGORA REQUEST **********");
        }
        
        FetchResult result = FetchResult.fetchAsString(requestBuilder, connectTimeout == null ? 0 : connectTimeout.intValue(), readTimeout == null ? -1 : readTimeout.intValue());
        String response = result.getResponseData();
        // The response is logged only if a body arrived. The FetchResult is returned unchanged, so
        // the callers check its status and body.
        if(response != null && debug) {
           Log.p("********** START AGORA RESPONSE **********");
           Log.p(response);
           Log.p("********** END AGORA RESPONSE **********");
        }

        return result;
    }
    
    public FetchResult send(Map<String, String> config, String roomNumber) throws Exception {
        Integer connectTimeout = config.get("HOST_AGORA_CONNECT_TIMEOUT") == null ? null : Integer.parseInt(config.get("HOST_AGORA_CONNECT_TIMEOUT"));
        Integer readTimeout = config.get("HOST_AGORA_READ_TIMEOUT") == null ? null : Integer.parseInt(config.get("HOST_AGORA_READ_TIMEOUT"));
        // Builds a GET to <HOST_AGORA_URL>/<HOST_AGORA_PROPERTY_ID>/folioLookup/<room>. String
        // concatenation turns a null room number into the path segment "null".
        RequestBuilder requestBuilder = Rest.get( config.get("HOST_AGORA_URL") + "/" + config.get("HOST_AGORA_PROPERTY_ID") + "/folioLookup/" + roomNumber)
                .header("Ocp-Apim-Subscription-Key", config.get("HOST_AGORA_API_KEY"))
                .jsonContent();
        
        
        if(config.get("HOST_AGORA_CONNECT_TIMEOUT") != null) {
            requestBuilder.timeout(Integer.parseInt(config.get("HOST_AGORA_CONNECT_TIMEOUT")));
        }
        if(config.get("HOST_AGORA_READ_TIMEOUT") != null) {
            requestBuilder.readTimeout(Integer.parseInt(config.get("HOST_AGORA_READ_TIMEOUT")));
        }
        if(debug) {
           Log.p("********** START AGORA REQUEST **********");
           // A GET has no body, so only the URL is logged.
           Log.p(requestBuilder.getRequestUrl());
           Log.p("********** END AGORA REQUEST **********");
        }
        
        FetchResult result = FetchResult.fetchAsString(requestBuilder, connectTimeout == null ? 0 : connectTimeout.intValue(), readTimeout == null ? -1 : readTimeout.intValue());
        String response = result.getResponseData();
        if(response != null && debug) {
           Log.p("********** START AGORA RESPONSE **********");
           Log.p(response);
           Log.p("********** END AGORA RESPONSE **********");
        }

        return result;
    }
}
