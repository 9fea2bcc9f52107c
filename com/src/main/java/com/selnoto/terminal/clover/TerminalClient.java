/*
 * Drives a network payment device through JSON REST endpoints under /connect/v1, on top of
 * TerminalClientAdapter. Each card operation builds a request map and posts it through send. On
 * success it parses the JSON reply into the Payment with processPayment and processIssues. On
 * failure it copies the HTTP code and message onto the Payment. getUrl derives the base address
 * from the payment terminal's configured IP and port, and send and get both attach the store's
 * bearer token, the terminal's DEVICE_ID and a per-call idempotency key. After each transaction,
 * postRequest queues device screen updates on the shared THREAD, off the caller's thread. Session
 * and batch calls succeed without contacting the device.
 */
package com.selnoto.terminal.clover;

import com.codename1.io.Log;
import com.codename1.io.Properties;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.util.Base64;
import com.codename1.util.EasyThread;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.sf.zipme.GZIPInputStream;
import net.sf.zipme.ZipInputStream;

public class TerminalClient extends TerminalClientAdapter {
    
    /**
     * One background worker shared by every instance of this class. postRequest hands its screen
     * updates here, so updates queued by different transactions go to the same worker instead of
     * each starting its own thread.
     */
    public final static EasyThread THREAD = EasyThread.start("Clover");

    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return false;
    }

    /**
     * closeBatch and forceCloseBatch below return a fresh Status without any device call, so
     * callers learn from this flag that batch closing does nothing here.
     */
    @Override
    public boolean supportsCloseBatch() {
        return false;
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return true;
    }

    @Override
    public boolean ping(Store store, Terminal terminal) throws Exception {
        FetchResult result = get(store, terminal, getUrl() + "/connect/v1/device/status");
        Status status = result.getStatus();
        return status.isSuccess();
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }    
    
    /**
     * Cloud mode is chosen only when the configured IP field contains a fixed substring. It
     * decides both the URL shape in getUrl and whether requests are sent with insecure(true).
     */
    private boolean isCloud() {
        return paymentTerminal.getIp().indexOf("clover") != -1;
    }
    
    private String getUrl() {
        boolean cloud = isCloud();
        String url;
        if(cloud) {
            url = paymentTerminal.getIp();
        } else {
            Integer port = paymentTerminal.getPort();
            if(port == null) {
                port = 12346;
            }
            url = (paymentTerminal.getIp().startsWith("http")? paymentTerminal.getIp() : "https://" + paymentTerminal.getIp()) + ":" + port;            
        }
        return url;
    }
    
    /**
     * POSTs a JSON body and returns the FetchResult even for HTTP errors. Only exceptions from the
     * fetch itself propagate, after being logged. A null request is sent as the empty object {},
     * which is how welcome and thankYou call it.
     */
    public FetchResult send(Store store, Terminal terminal, String url, Map request) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        // A per-terminal connect timeout overrides the global socket setting. The same value is
        // used for the request timeout and the fetchAsString timeout argument.
        int connectTimeout = paymentTerminal.getConnectTimeout() == null ? Configuration.getSocketConnectTimeout(): paymentTerminal.getConnectTimeout().intValue();
        FetchResult result;
        
        if(paymentTerminal.isDebug()) {
            Log.p("********** START CLOVER REQUEST **********");
            Log.p("POST: " + url);
            Log.p(mapper.writeValueAsString(request));
            Log.p("********** END CLOVER REQUEST **********");            
        }

        try {
            // Insecure mode is turned on for every non-cloud address. The Idempotency-Key is the
            // terminal id joined to the current millisecond, so each call, including a repeat of
            // the same operation, carries a new key.
            result = FetchResult.fetchAsString(Rest.post(url).
                timeout(connectTimeout).
                insecure(!isCloud()).
                body(request == null ? "{}" : mapper.writeValueAsString(request)).
                header("Authorization", "Bearer " + store.getParam("CLOVER_ACCESS_TOKEN")).
                header("X-Clover-Device-Id", paymentTerminal.getParam("DEVICE_ID")).
                header("X-POS-Id", "SelnotoOne").
                header("Idempotency-Key", terminal.getId() + "-" +System.currentTimeMillis()).
                jsonContent(),
                connectTimeout, -1
            );   
        } catch(Exception e) {
            Log.e(e);
            throw e;
        }

        // Card read replies are kept out of the debug log even in debug mode, because they carry
        // pan, expiry and track fields.
        if(paymentTerminal.isDebug() && result.getResponseData() != null && !url.endsWith("/connect/v1/card/read")) {
            Log.p("********** START CLOVER RESPONSE **********");
            Log.p("POST: " + url);
            Log.p("Response Code: " + result.getResponseCode());
            Log.p(result.getResponseData());
            Log.p("********** END CLOVER RESPONSE **********");
        }   
        
        // On an error reply, a non-empty "message" field from the JSON body replaces the Status
        // message. Callers then show that text and copy it into the Payment's response message.
        try {
            if(result.getStatus().isError() && result.getResponseData() != null) {
                Map response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                String message = (String)response.get("message");
                if(message != null && !message.isEmpty()) {
                    result.getStatus().setMessage(message);                        
                }
            }            
        } catch(Exception e) {
            // A body that is not parseable JSON is only logged here. The result still comes back
            // with its original error Status.
            Log.e(e);
        }
        
        return result;
    }
    
    /**
     * Same headers, timeout and insecure rule as send, but with no body. Unlike send, it does not
     * copy an error message from the reply into the Status.
     */
    public FetchResult get(Store store, Terminal terminal, String url) throws Exception {
        int connectTimeout = paymentTerminal.getConnectTimeout() == null ? Configuration.getSocketConnectTimeout(): paymentTerminal.getConnectTimeout().intValue();
        FetchResult result;
        
        if(paymentTerminal.isDebug()) {
            Log.p("********** START CLOVER REQUEST **********");
            Log.p("GET: " + url);
            Log.p("********** END CLOVER REQUEST **********");            
        }
        
        try {
            result = FetchResult.fetchAsString(Rest.get(url).
                timeout(connectTimeout).
                insecure(!isCloud()).
                header("Authorization", "Bearer " + store.getParam("CLOVER_ACCESS_TOKEN")).
                header("X-Clover-Device-Id", paymentTerminal.getParam("DEVICE_ID")).
                header("X-POS-Id", "SelnotoOne").
                header("Idempotency-Key", terminal.getId() + "-" + System.currentTimeMillis()).
                jsonContent(),
                connectTimeout, -1
            );                
        } catch(Exception e) {
            Log.e(e);
            throw e;
        }

        if(paymentTerminal.isDebug() && result.getResponseData() != null) {
            Log.p("********** START CLOVER RESPONSE **********");
            Log.p("POST: " + url);
            Log.p("Response Code: " + result.getResponseCode());
            Log.p(result.getResponseData());
            Log.p("********** END CLOVER RESPONSE **********");
        }
        
        return result;
    }    
    
    /**
     * Turns comma-separated key=value text into Properties by replacing each comma with a newline
     * before loading. For example, a=1,b=2 yields keys a and b. A comma inside a value would split
     * it.
     */
    private Properties getProperties(String value) throws IOException {
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(value.replace(',', '\n').getBytes("UTF-8")));
        return props;
    }
    
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        return true;
    }    

    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        return new Status();
    }
    
    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        return new Status();
    }    

    /**
     * Maps a Payment type constant to a payment type name. Plain credit and auth-only credit share
     * "Credit", and any other type gives null.
     */
    private String getPaymentType(int paymentType) {
        String type = null;
        switch(paymentType) {
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY: {
                type = "Credit";
                break;
            }            
            case Payment.PAYMENT_DEBIT: {
                type = "Debit";
                break;
            }
            case Payment.PAYMENT_GIFT: {
                type = "Gift";
                break;
            }
            case Payment.PAYMENT_CHECK: {
                type = "Check";
                break;
            }            
        }
        return type;
    }
    
    /**
     * The name is upper-cased before matching, so "visa" maps to VISA. Any unlisted name falls
     * back to OTHER. The argument must not be null, since toUpperCase would throw. processPayment
     * checks this before calling.
     */
    private int getCardType(String cardType) {
        int type = CreditCard.OTHER;
        switch(cardType.toUpperCase()) {
            case "VISA": {
                type = CreditCard.VISA;
                break;
            }
            case "MC": {
                type = CreditCard.MASTER_CARD;
                break;
            }            
            case "AMEX": {
                type = CreditCard.AMEX;
                break;
            }
            case "DISCOVER": {
                type = CreditCard.DISCOVER;
                break;
            }
            case "DINERS_CLUB": {
                type = CreditCard.DINERS;
                break;
            }            
            case "JCB": {
                type = CreditCard.JCB;
                break;
            }            
            case "ENROUTE":
            case "Debit":
            case "EBT": {
                type = CreditCard.OTHER;
                break;
            }                        
        }
        return type;
    }
    
    /**
     * Matching is case-sensitive, and any unlisted value defaults to MANUAL. Both contactless
     * spellings map to TAP. The argument must be non-null, because switching on a null String
     * throws NullPointerException.
     */
    private int getCardEntryMode(String cardEntryType) {
        int entryType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        switch(cardEntryType) {
            case "SWIPED": {
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            }
            case "MANUAL": {
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
                break;
            }            
            case "EMV_CONTACT": {
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
            }
            case "CONTACTLESS":
            case "EMV_CONTACTLESS": {
                entryType = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            }            
        }
        return entryType;        
    }
    
    /**
     * Same mapping as getCardEntryMode but without the EMV cases, so EMV_CONTACT here falls to the
     * MANUAL default.
     */
    private int getCardEntType(String cardEntType) {
        int entType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        switch(cardEntType) {
            case "SWIPED": {
                entType = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            }
            case "MANUAL": {
                entType = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
                break;
            }            
            case "CONTACTLESS": {
                entType = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            }
        }
        return entType;        
    }    
    
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Map request = new HashMap();
        request.put("amount", payment.getTotal() + payment.getChange());        
        request.put("capture", true);
        request.put("externalPaymentId", payment.getRemoteId());
        request.put("final", !paymentTerminal.supportsTipAdjust());
        request.put("taxAmount", payment.getTax());         
        // When PROMPT_FOR_TIP is set, the device is asked for a tip in a separate call before the
        // payment is posted. The tip base excludes tax unless TIP_AND_GRATUITY_AFTER_TAX is true.
        // Example: total 1000, change 0, tax 80 gives a base of 920, or 1000 with the flag set.
        if(Boolean.parseBoolean(paymentTerminal.getParam("PROMPT_FOR_TIP"))) {
            request.put("tipAmount", getTip(store, terminal, payment.getTotal() + payment.getChange() - (Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_AFTER_TAX"))? 0L: payment.getTax())));
        }
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/payments", request);
        Status status = result.getStatus();
        try {
            if(status.isSuccess()) {
                Map response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                processPayment(store, payment, (Map)response.get("payment"));
                processIssues(store, payment, (Map)response.get("issues"));
                approved = true;
            } else {
                // A null or zero HTTP code is stored as "1", so a failed payment never carries the
                // "0" that processPayment writes on approval. The message prefers the Status text,
                // which send may have taken from the reply body.
                payment.setResponseCode(result.getResponseCode() != null && result.getResponseCode() != 0? result.getResponseCode().toString(): "1");
                payment.setResponseMsg(status.getMessage() != null && !status.getMessage().isEmpty()? status.getMessage(): result.getResponseMessage());                
            }            
        } finally {
            postRequest(store, terminal, result, approved);
        }
        return approved;
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Map request = new HashMap();
        request.put("amount", payment.getTotal() + payment.getChange());  
        request.put("capture", false);
        request.put("externalPaymentId", payment.getRemoteId());
        request.put("final", false);
        request.put("taxAmount", payment.getTax());           
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/payments", request);
        Status status = result.getStatus();
        try {
            if(status.isSuccess()) {
                Map response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                processPayment(store, payment, (Map)response.get("payment"));
                processIssues(store, payment, (Map)response.get("issues"));
                approved = true;
            } else {
                payment.setResponseCode(result.getResponseCode() != null && result.getResponseCode() != 0? result.getResponseCode().toString(): "1");
                payment.setResponseMsg(status.getMessage() != null && !status.getMessage().isEmpty()? status.getMessage(): result.getResponseMessage());                
            }            
        } finally {
            postRequest(store, terminal, result, approved);
        }        
        return approved;
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Map request = new HashMap();
        request.put("amount", payment.getTotal() + payment.getChange()); 
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/credits", request);
        Status status = result.getStatus();
        try {
            if(status.isSuccess()) {
                Map response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                processPayment(store, payment, (Map)response.get("credit"));
                processIssues(store, payment, (Map)response.get("issues"));
                approved = true;
            } else {
                payment.setResponseCode(result.getResponseCode() != null && result.getResponseCode() != 0? result.getResponseCode().toString(): "1");
                payment.setResponseMsg(status.getMessage() != null && !status.getMessage().isEmpty()? status.getMessage(): result.getResponseMessage());                
            }            
        } finally {
            postRequest(store, terminal, result, approved);
        }        
        return approved;
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        return approved;        
    }   
    
    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        Map request = new HashMap();
        request.put("voidReason", "USER_CANCEL");
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/void", request);
        Status status = result.getStatus();
        try {
            if(status.isSuccess()) {
                payment.setResponseCode("0");
                approved = true;
            } else {
                payment.setResponseCode(result.getResponseCode() != null && result.getResponseCode() != 0? result.getResponseCode().toString(): "1");
                payment.setResponseMsg(status.getMessage() != null && !status.getMessage().isEmpty()? status.getMessage(): result.getResponseMessage());                
            }            
        } finally {
            postRequest(store, terminal, result, approved);
        }         
        return approved;
    }      
    
    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean approved = false;
        Map request = new HashMap();
        String url = null;
        if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            if(Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH"))) {
                url = getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/increment";                
            } else {
                url = getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/capture";                  
                request.put("tipAmount", tip);
            }
            request.put("amount", subTotal + surcharge + change + gratuity);
        } else {
            url = getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/tip-adjust";                        
            request.put("tipAmount", tip);
        }
        FetchResult result = send(store, terminal, url, request);
        Status status = result.getStatus();
        try {
            if(status.isSuccess()) {
                Map response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                long approvedAmount = 0;
                // For auth-only payments, the approved amount is the reply's amount plus its
                // tipAmount, each counted only when present. The device's returned paymentId
                // replaces the stored id, so a later cancel targets it. For tip-adjust, the local
                // sum is used plus the reply's tipAmount, which must be present. Example: 1100 +
                // 150 = 1250.
                if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    if(response.get("amount") != null) {
                        approvedAmount += ((Number)response.get("amount")).longValue();     
                    }
                    if(response.get("tipAmount") != null) {                    
                        approvedAmount += ((Number)response.get("tipAmount")).longValue();     
                    }
                    payment.setValue("id", (String)response.get("paymentId"));
                } else {
                    approvedAmount = subTotal + surcharge + change + gratuity + ((Number)response.get("tipAmount")).longValue();
                }
                // The new breakdown is written to the Payment only after the device approves, so a
                // declined adjust leaves the earlier amounts in place.
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                Payment.applyApprovedAmount(store, payment, approvedAmount);
                approved = true;
            } else {
                payment.setResponseCode(result.getResponseCode() != null && result.getResponseCode() != 0? result.getResponseCode().toString(): "1");
                payment.setResponseMsg(status.getMessage() != null && !status.getMessage().isEmpty()? status.getMessage(): result.getResponseMessage());                
            }            
        } finally {
            postRequest(store, terminal, result, approved);
        }        
        return approved;
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        return false;
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        PaymentCardData paymentCardData = null;
        
        Map request = new HashMap();
        FetchResult result = send(Manager.getStore(), Manager.getTerminal(), getUrl() + "/connect/v1/card/read", request);
        Status status = result.getStatus();
        try {
            if(status.isSuccess()) {
                Map response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                paymentCardData = new PaymentCardData();
                if(response.get("cardholderName") != null) {
                    paymentCardData.setName((String)response.get("cardholderName"));                        
                } else if(response.get("firstName") != null || response.get("lastName") != null) {
                    String firstName = (String)response.get("firstName");
                    String lastName = (String)response.get("lastName");
                    String name = firstName == null? "": firstName;
                    if(lastName != null && !lastName.isEmpty()) {
                        name = name + ((name.isEmpty())? "": " ") + lastName;                            
                    }
                    paymentCardData.setName(name);                            
                }
                // Pan and expiry are stored only as Base64 of their bytes. The masked number is
                // first6, six asterisks and last4, and is set only when both parts are present.
                if(response.get("pan") != null) {
                    paymentCardData.setNumber(Base64.encode(((String)response.get("pan")).getBytes()));
                }
                if(response.get("exp") != null) {
                    paymentCardData.setExpDate(Base64.encode(((String)response.get("exp")).getBytes()));
                }
                if(response.get("first6") != null && response.get("last4") != null) {
                    paymentCardData.setMaskedNumber(response.get("first6") + "******" + response.get("last4"));
                }
                // The reply must contain "encrypted", since toString is called on it. Tracks are
                // stored only when it is false. Track 1 is wrapped in % and ? sentinels and track
                // 2 in ; and ?, while track 3 is stored unwrapped. All three are Base64-encoded.
                if(!Boolean.parseBoolean(response.get("encrypted").toString())) {
                    if(response.get("track1") != null && !((String)response.get("track1")).isEmpty()) {
                        paymentCardData.setTrack1(Base64.encode(("%" + ((String)response.get("track1")) + '?').getBytes()));
                    }
                    if(response.get("track2") != null && !((String)response.get("track2")).isEmpty()) {
                        paymentCardData.setTrack2(Base64.encode((";" + ((String)response.get("track2")) + '?').getBytes()));
                    }
                    if(response.get("track3") != null && !((String)response.get("track3")).isEmpty()) {
                        paymentCardData.setTrack3(Base64.encode(((String)response.get("track3")).getBytes()));
                    }
                }
            }            
        } finally {
            // Passing false means the device shows any Status message instead of thank-you before
            // returning to the welcome screen.
            postRequest(Manager.getStore(), Manager.getTerminal(), result, false);
        }        
        return paymentCardData;
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {                
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {                
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {                
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {                
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }    
    
    /**
     * Copies an approved device payment or credit onto the Payment. A null map leaves the Payment
     * untouched, but a present map must contain cardTransaction. The response code is set to "0",
     * and the device id is saved under "id" for cancel and adjust.
     */
    private void processPayment(Store store, Payment payment, Map<String, Object> paymentMap) throws IOException {
        if(paymentMap != null) {
            Map<String, Object> cardTransaction = (Map<String, Object>)paymentMap.get("cardTransaction");
            Map<String, Object> extra = (Map<String, Object>)cardTransaction.get("extra");
            payment.setResponseCode("0");
            payment.setReferenceNumber((String)cardTransaction.get("transactionNo"));  
            payment.setValue("id", (String)paymentMap.get("id"));   
            payment.setApproval((String)cardTransaction.get("authCode"));   
            String cardType = (String)cardTransaction.get("cardType");
            String name = (String)cardTransaction.get("cardholderName");
            Number amount = (Number)paymentMap.get("amount");
            Number tipAmount = (Number)paymentMap.get("tipAmount");
            Number endBalance = (Number)cardTransaction.get("endBalance");
            String entryType = (String)cardTransaction.get("entryType");
            String first6 = (String)cardTransaction.get("first6");
            String last4 = (String)cardTransaction.get("last4");
            // A missing first6 is replaced by six asterisks. Example: first6 null and last4 1234
            // give twelve asterisks then 1234.
            payment.setNumber((first6 == null? "******": first6) + "******" + last4);
            payment.setCardEntryMode(getCardEntryMode(entryType));
            if(cardType != null && !cardType.isEmpty()) {
                payment.setCardType(getCardType(cardType));   
            }            
            if(name != null && !name.isEmpty()) {
                payment.setName(name);
            }
            if(endBalance != null) {
                payment.setBalance(endBalance.longValue());
            }
            if(tipAmount != null) {
                payment.setTip(tipAmount.longValue());
            }
            // The approved amount is the reply's amount plus its tip, treating a missing tip as 0.
            // Example: amount 1000 and tipAmount 150 give 1150. The amount field must be present.
            Payment.applyApprovedAmount(store, payment, amount.longValue() + (tipAmount == null? 0L: tipAmount.longValue()));
            // EMV application label and identifier are kept as Payment values only when present
            // and non-empty.
            if(extra != null) {
                String applab = (String)extra.get("applicationLabel");
                String aid = (String)extra.get("applicationIdentifier");
                if(applab != null && !applab.isEmpty()) {
                    payment.setValue("emvApplab", applab);   
                }
                if(aid != null && !aid.isEmpty()) {
                    payment.setValue("emvAid", aid);   
                }
            }
        }        
    }
    
    /**
     * Looks for a signature at issues.signature.signature. Whenever that inner object exists, the
     * response message becomes SIGNATURE_ISSUE, even if it holds no image data.
     */
    private void processIssues(Store store, Payment payment, Map<String, Object> issues) throws IOException {
        if(issues != null && issues.get("signature") != null) {
            Map<String, Object> signature = (Map<String, Object>)((Map<String, Object>)issues.get("signature")).get("signature");
            if(signature != null) {
                String data = (String)signature.get("data");
                payment.setResponseMsg("SIGNATURE_ISSUE");  
                if(data != null && !data.isEmpty()) {
                    String format = (String)signature.get("format");
                    boolean raw = false;
                    // The data is Base64-decoded first and then gunzipped when the gzip flag is
                    // true. That flag must be present, since toString is called on it.
                    byte[] bytes = Base64.decode(data.getBytes());
                    if(Boolean.parseBoolean(signature.get("gzip").toString())) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                        GZIPInputStream zis = new GZIPInputStream(bis);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        Util.copy(zis, bos);
                        bytes = bos.toByteArray();
                    }     
                    // format must be non-null for the switch. An unlisted format leaves the mime
                    // type unchanged but still stores the bytes. RAW sets a bitmap mime type yet
                    // skips storing the bytes.
                    switch(format) {
                        case "PNG": {
                            payment.setMimeType("image/png");
                            break;
                        }
                        case "JPG": {
                            payment.setMimeType("image/jpeg");
                            break;
                        }
                        case "BMP": {
                            payment.setMimeType("image/bmp");
                            break;
                        }
                        case "SVG": {
                            payment.setMimeType("image/svg+xml");
                            break;                                
                        }
                        case "RAW": {
                            payment.setMimeType("image/bmp");
                            raw = true;
                            break;
                        }
                    }        
                    if(!raw) {
                        payment.setCaptured(bytes);                             
                    }
                }
            }
        }        
    }    
    
    /**
     * Unlike processIssues, matching is case-insensitive and no gzip step is applied. The decoded
     * bytes are stored for every format once both data and format are present.
     */
    private void processSignature(Payment payment, Map<String, Object> signature) throws IOException {
        if(signature != null) {
            if(signature.get("data") != null && signature.get("format") != null) {
                String format = (String)signature.get("format");
                payment.setCaptured(Base64.decode(((String)signature.get("data")).getBytes()));
                if (format.equalsIgnoreCase("PNG")) {
                    payment.setMimeType("image/png");
                } else if (format.equalsIgnoreCase("JPG")) {
                    payment.setMimeType("image/jpg");
                } else if (format.equalsIgnoreCase("BMP")) {
                    payment.setMimeType("image/bmp");
                } else if (format.equalsIgnoreCase("RAW")) {
                    payment.setMimeType("image/bmp");
                }                     
            }
        }        
    }
    
    private void welcome(Store store, Terminal terminal) throws Exception {
        // A null request makes send post {}, which is all the device welcome and thank-you screens
        // need.
        send(store, terminal, getUrl() + "/connect/v1/device/welcome", null);
    }    
    
    private void thankYou(Store store, Terminal terminal) throws Exception {
        send(store, terminal, getUrl() + "/connect/v1/device/thank-you", null);
    }
    
    /**
     * Asks the device to read a tip for the given base amount. A failed call or a missing
     * "response" field yields a tip of 0. Exceptions from send propagate and stop the sale before
     * its payment request is sent.
     */
    private long getTip(Store store, Terminal terminal, long baseAmount) throws Exception {
        long tip = 0;
        Map request = new HashMap();
        request.put("baseAmount", baseAmount); 
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/device/read-tip", request);
        Status status = result.getStatus();
        if(status.isSuccess()) {              
            Map response = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            Number resp = (Number)response.get("response");
            if(resp != null) {
                tip = resp.longValue();
            }
        }
        return tip;
    }    
    
    /**
     * Shows the text on the device display with a beep. The reply is ignored.
     */
    private void message(Store store, Terminal terminal, String message) throws Exception {
        Map request = new HashMap();
        request.put("beep", true);
        request.put("text", message); 
        send(store, terminal, getUrl() + "/connect/v1/device/display", request);
    }     
    
    // Shows thank-you or the error message on the device, then returns it to the welcome screen
    private void postRequest(Store store, Terminal terminal, FetchResult result, boolean thankYou) {
        // Runs on the shared THREAD so the transaction result returns without waiting. The 200 ms
        // pause comes before thank-you or the message, and the 3000 ms pause keeps that screen
        // visible before welcome. Failures here are only logged and never change the transaction's
        // outcome.
        THREAD.run(()->{
            try {
                Thread.sleep(200);
                Status status = result.getStatus();
                if(thankYou) {
                    thankYou(store, terminal);      
                } else {
                    // On failure, the Status message is preferred over the HTTP response message.
                    // When both are empty, nothing is displayed and the device still returns to
                    // welcome after the pause.
                    String message = status.getMessage() != null && !status.getMessage().isEmpty()? status.getMessage(): result.getResponseMessage();
                    if(message != null && !message.isEmpty()) {
                        message(store, terminal, message);
                    }                
                }
                Thread.sleep(3000);
                welcome(store, terminal);                
            } catch(Exception e) {
                Log.e(e);
            }
        });     
    }    
}
