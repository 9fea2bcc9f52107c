/*
 * Runs payment transactions against a terminal over a WebSocket. Each operation builds a Request
 * whose Message carries a Header and a Resource, then sendMessageAndWait opens a fresh
 * EventSocket, sends the JSON and blocks until a Response with the same header flow_id arrives or
 * the read timeout ends. Incoming text is parsed on one shared background thread, interim statuses
 * are dropped, and final events go through fireEvent to the waiting ExclusiveEventMessageListener,
 * found in a static map keyed by flow_id. A resource status of "completed" counts as success;
 * otherwise the error code and text are copied onto the payment or Status, with code "0" turned
 * into "1".
 */
package com.selnoto.terminal.ingenico.nua;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.util.EasyThread;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {

    /**
     * Pending requests keyed by flow_id. The map is static, so every TerminalClient instance
     * shares it, and each access below synchronizes on the map itself.
     */
    protected static final HashMap<String, ExclusiveEventMessageListener> exclusiveEventMessageListeners = new HashMap<>();
    
    /**
     * Counter for the numeric part of flow_id, starting at 1 for each instance. For terminal id
     * "T7", the third request gets flow_id "T7-3".
     */
    protected int transactionId = 1;
    
    /**
     * Returns the current value and then increments it; synchronized so concurrent operations on
     * one instance never get the same number.
     */
    private synchronized int nextTransactionId() {
        return transactionId ++;
    }
    
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return false;
    }
    
    /**
     * Nothing to set up, because sendMessageAndWait opens and closes its own socket for every
     * request.
     */
    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    /**
     * Synchronized, so one instance has at most one request in flight. The listener is registered
     * before sending, and the send happens while holding the listener's monitor. Because the
     * listener's fireEvent is also synchronized, a reply that arrives early blocks until wait has
     * released the monitor, so its notify cannot be lost. Any path without a response ends in the
     * exception below.
     */
    private synchronized Response sendMessageAndWait(Store store, Terminal terminal, Request request) throws Exception {
        Response response = null;
        EventSocket client = new EventSocket(this, paymentTerminal);
        client.setDebug(paymentTerminal.isDebug());
        // Asks the socket to reconnect automatically after 10*1000, that is 10000;
        // EventSocket.close sets this back to 0.
        client.autoReconnect(10*1000);
        client.connect(Configuration.getSocketConnectTimeout());
        try {
            if(client.isOpen()) {
                ExclusiveEventMessageListener exclusiveEventMessageListener = new ExclusiveEventMessageListener(request);
                addExclusiveEventMessageListener(request, exclusiveEventMessageListener);
                try {
                    synchronized(exclusiveEventMessageListener) {
                        client.sendMessage(request);
                        // Waits for the terminal's own read timeout if one is set, otherwise for
                        // the configured long socket read timeout. The wait also ends when
                        // removeExclusiveEventMessageListeners notifies the listener without a
                        // response, leaving response null.
                        exclusiveEventMessageListener.wait(paymentTerminal.getReadTimeout() == null ? Configuration.getSocketLongReadTimeout() : paymentTerminal.getReadTimeout().intValue());
                        response = exclusiveEventMessageListener.getResponse();
                    }
                } finally {
                    // Drops the entry even on timeout, so a late reply finds no listener in
                    // fireEvent and is ignored.
                    removeExclusiveEventMessageListener(request);
                }
            }
        } finally {
            client.close();
        }
        // Covers three cases that reach here the same way: the socket never opened, the wait timed
        // out, or the listener was woken without a response.
        if(response == null) {
            throw new Exception("Unable to connect ws://" + paymentTerminal.getIp() + ":" + paymentTerminal.getPort());
        }
        return response;
    }
    
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        // This call is a noop
        return true;
    }

    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        // Closing a batch and forcing it closed send the same settlement request.
        return forceCloseBatch(store, terminal, payments);
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        // Returned as constructed when the settlement completes; it is filled only on failure.
        Status status = new Status();
        
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource resource = new Resource();
        HashMap<String, Currency> amount = new HashMap();
        
        request.setMessage(message);
        message.setHeader(header); 
        message.setResource(resource); 
        
        
        header.setFlow_id(terminal.getId() + "-" + nextTransactionId());
        header.setEndpoint("/NAR/v1/transaction");
        
        // Settlement carries only the transaction type and no amounts.
        resource.setTxn_type("settlement");
        
        Response response = sendMessageAndWait(store, terminal, request);
        
        // A status other than "completed" (compared without regard to case) is a failure. The code
        // comes from the nested error info when present, otherwise from the flat error fields; "0"
        // becomes 1, so a failure never reports code 0. Example: code "1005" gives 1005. A code
        // that is not numeric makes Integer.parseInt throw NumberFormatException.
        if(response.getMessage() == null || 
           response.getMessage().getResource() == null || 
           !response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
        
            if(response.getMessage().getResource().getErrorInfo() != null) {
                status.setCode(Integer.parseInt(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode() ));
                status.setMessage(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                status.setCode(Integer.parseInt(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code() ));
                status.setMessage(response.getMessage().getResource().getError_info_text());
            }
            
        }

        return status;
    }

    /**
     * Both credit and credit-auth-only map to "credit"; any type not listed gives null, which is
     * then sent as the payment type.
     */
    private String getPaymentType(int paymentType) {
        String type =  null;
        switch(paymentType) {
            case Payment.PAYMENT_CREDIT: 
            case Payment.PAYMENT_CREDIT_AUTH_ONLY: type = "credit";         break;    
            case Payment.PAYMENT_DEBIT:  type = "debit";          break;
            case Payment.PAYMENT_GIFT:  type = "gift";           break;
        }
        return type;
    }

    /**
     * Matches without regard to case after upper-casing; unknown names give CreditCard.OTHER. A
     * null card type throws NullPointerException from toUpperCase.
     */
    private int getCardType(String cardType) {
        int type = CreditCard.OTHER;
        switch(cardType.toUpperCase()) {
            case "AMEX":         type = CreditCard.AMEX;      break;
            case "DINERS":       type = CreditCard.DINERS;      break;
            case "MASTERCARD":   type = CreditCard.MASTER_CARD;      break;
            case "VISA":         type = CreditCard.VISA;      break;
            case "JCB":          type = CreditCard.JCB;      break;
            case "DISCOVER":     type = CreditCard.DISCOVER;      break;
            case "CARD BLANCE":  type = CreditCard.CARTE_BLANCHE;      break; 
        }
        return type;
    }

    /**
     * Exact, case-sensitive match on the terminal's entry-mode text; anything unlisted falls back
     * to manual entry. A null value throws NullPointerException, as switch on a null String does.
     */
    private int getCardEntryMode(String cardEntryMode) {
        int entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        switch(cardEntryMode) {
            case "SWIPE":  entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE; break;
            case "INSERT": entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP; break;
            case "TAP":    entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP; break;
            case "MANUAL": entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL; break;
        }
        return entryMode;
    }
    
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // A sale is authorizeCapture with capture set, which sends txn_type "sale".
        return authorizeCapture(store, terminal, payment, contact, true);
    }
    
    /**
     * Copies the approved result onto the payment. Response code "0" marks approval, matching the
     * decline paths, which never leave "0". The reference prefers ref_number when it is non-empty
     * and falls back to ref_num. The EMV AID is stored only when present. When final_amt is
     * returned, Payment.applyApprovedAmount applies that amount.
     */
    private void processApproval(Store store, Payment payment, Response response, Contact contact) {
        Resource resource = response.getMessage().getResource();
        payment.setResponseCode("0");
        payment.setReferenceNumber(resource.getRef_number() != null && !resource.getRef_number().isEmpty()  ? resource.getRef_number() : resource.getRef_num());
        payment.setApproval(resource.getHost_approval_code());
        payment.setNumber(resource.getPan());
        payment.setCardType(getCardType(resource.getCust_card_type()));
        payment.setCardEntryMode(getCardEntryMode(resource.getEntry_mode()));
        if(resource.getEmv_aid()!= null && !resource.getEmv_aid().isEmpty()) {
            payment.setValue("emvAid", resource.getEmv_aid());
        }
        
        if(resource.getAmount() != null && resource.getAmount().get("final_amt") != null) {
            Currency finalAmt = resource.getAmount().get("final_amt");
            Payment.applyApprovedAmount(store, payment, finalAmt.getValue());
        }
    }
    
    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Authorization without capture sends txn_type "preauth".
        return authorizeCapture(store, terminal, payment, contact, false);
    }

    /**
     * Shared by sale and authorize. The amount map always holds "total", adds "tip" only when tip
     * or gratuity is non-zero, and adds "tax" only when tax is non-zero. The payment's remote id
     * goes out as the check number.
     */
    private boolean authorizeCapture(Store store, Terminal terminal, Payment payment, Contact contact, boolean capture) throws Exception {
        boolean approved = false;
        
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource resource = new Resource();
        Map<String, Currency> amount = new HashMap();
        
        request.setMessage(message);
        message.setHeader(header); 
        message.setResource(resource); 
         
        header.setFlow_id(terminal.getId() + "-" + nextTransactionId());
        header.setEndpoint("/NAR/v1/transaction");
        
        resource.setTxn_type(capture ? "sale" : "preauth");
        resource.setPayment_type(getPaymentType(payment.getType()));
        resource.setCheck_number(payment.getRemoteId());
        resource.setAmount(amount);
        
        Currency total = new Currency();
        amount.put("total", total);
        total.setValue(payment.getTotal());
        
        // Tip and gratuity are sent together as one tip amount; tip 200 with gratuity 100 sends a
        // tip of 300.
        if(payment.getTip() != 0 || payment.getGratuity() != 0) {
            Currency tip = new Currency();
            amount.put("tip", tip);
            tip.setValue(payment.getTip() + payment.getGratuity());
        }
        
        if(payment.getTax() != 0) {
            Currency tax = new Currency();
            amount.put("tax", tax);
            tax.setValue(payment.getTax());
        }
        
        Response response = sendMessageAndWait(store, terminal, request);
        
        if(response.getMessage() != null && 
           response.getMessage().getResource() != null && 
           response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
            approved = true;
            processApproval(store, payment, response, contact);
        } else {
            // On decline the terminal's code is stored as a string, with "0" turned into "1" so
            // that "0" keeps meaning approval.
            if(response.getMessage().getResource().getErrorInfo() != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode() );
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code() );
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
        }
         
        return approved;
    }

    /**
     * Same request shape as authorizeCapture with txn_type "refund", but no tip amount is ever
     * sent.
     */
    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
            
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource resource = new Resource();
        Map<String, Currency> amount = new HashMap();
        
        request.setMessage(message);
        message.setHeader(header); 
        message.setResource(resource); 
        
        header.setFlow_id(terminal.getId() + "-" + nextTransactionId());
        header.setEndpoint("/NAR/v1/transaction");
        
        resource.setTxn_type("refund");
        resource.setPayment_type(getPaymentType(payment.getType()));
        resource.setCheck_number(payment.getRemoteId());
        resource.setAmount(amount);

        Currency total = new Currency();
        amount.put("total", total);
        total.setValue(payment.getTotal());
        
        if(payment.getTax() != 0) {
            Currency tax = new Currency();
            amount.put("tax", tax);
            tax.setValue(payment.getTax());
        }
        
        Response response = sendMessageAndWait(store, terminal, request);

        if(response.getMessage() != null && 
           response.getMessage().getResource() != null && 
           response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) { 
            approved = true;
            processApproval(store, payment, response, contact);
        } else {
            if(response.getMessage().getResource().getErrorInfo() != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode() );
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code() );
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
        }
       
        return approved;
    }

    /**
     * Same shape as refund with txn_type "force_sale": total always, tax only when non-zero, no
     * tip.
     */
    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
            
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource resource = new Resource();
        Map<String, Currency> amount = new HashMap();
        
        request.setMessage(message);
        message.setHeader(header); 
        message.setResource(resource); 
     
        header.setFlow_id(terminal.getId() + "-" + nextTransactionId());
        header.setEndpoint("/NAR/v1/transaction");
        
        resource.setTxn_type("force_sale");
        resource.setPayment_type(getPaymentType(payment.getType()));
        resource.setCheck_number(payment.getRemoteId());
        resource.setAmount(amount);
        
        Currency total = new Currency();
        amount.put("total", total);
        total.setValue(payment.getTotal());
        
        if(payment.getTax() != 0) {
            Currency tax = new Currency();
            amount.put("tax", tax);
            tax.setValue(payment.getTax());
        }
        
        Response response = sendMessageAndWait(store, terminal, request);
 
        if(response.getMessage() != null && 
           response.getMessage().getResource() != null && 
           response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) { 
            approved = true;
            processApproval(store, payment, response, contact);
        } else {
            if(response.getMessage().getResource().getErrorInfo() != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode() );
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code() );
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
        }
        
        return approved;
    }

    /**
     * Voids the earlier transaction named by the payment's reference number. Auth-only payments
     * send "void_preauth" and all other types send "void". No payment type or amount is sent.
     */
    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource resource = new Resource();
        Map<String, Currency> amount = new HashMap();
        
        request.setMessage(message);
        message.setHeader(header); 
        message.setResource(resource); 
         
        header.setFlow_id(terminal.getId() + "-" + nextTransactionId());
        header.setEndpoint("/NAR/v1/transaction");
        
        resource.setTxn_type(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? "void_preauth" : "void");
        resource.setRef_num(payment.getReferenceNumber());

        Response response = sendMessageAndWait(store, terminal, request);

        if(response.getMessage() != null && 
           response.getMessage().getResource() != null && 
           response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) { 
            // A void success updates only the reference, approval and approved amount; card
            // number, card type and entry mode are left as they were.
            Resource res = response.getMessage().getResource();
            payment.setResponseCode("0");
            payment.setReferenceNumber(res.getRef_number() != null && !res.getRef_number().isEmpty()  ? res.getRef_number() : res.getRef_num());
            payment.setApproval(res.getHost_approval_code());
            
            if(res.getAmount() != null && res.getAmount().get("final_amt") != null) {
                Currency finalAmt = res.getAmount().get("final_amt");
                Payment.applyApprovedAmount(store, payment, finalAmt.getValue());
            }
                
            approved = true;
        } else {
            if(response.getMessage().getResource().getErrorInfo() != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode() );
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code() );
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
        }
        
        return approved;
    }

    /**
     * Auth-only payments send "preauth_completion" and others send "tip_adjustment", both tied to
     * the original by reference number. Amounts come from the arguments rather than from the
     * payment, and the payment is updated with them only after approval.
     */
    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean approved = false;
            
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource resource = new Resource();
        Map<String, Currency> amount = new HashMap();
        
        request.setMessage(message);
        message.setHeader(header); 
        message.setResource(resource); 
     
        header.setFlow_id(terminal.getId() + "-" + nextTransactionId());
        header.setEndpoint("/NAR/v1/transaction");
        
        resource.setTxn_type(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? "preauth_completion" : "tip_adjustment");
        resource.setPayment_type(getPaymentType(payment.getType()));
        resource.setRef_num(payment.getReferenceNumber());
        resource.setAmount(amount);
        
        // Only non-auth-only adjustments send a total and tax. With subTotal 1000, surcharge 50,
        // change 0, gratuity 100 and tip 200, the total is 1350 and the tip entry below is 300.
        if(payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            Currency total = new Currency();
            amount.put("total", total);
            total.setValue(subTotal + surcharge + change + gratuity + tip);
            
            if(payment.getTax() != 0 ) {
                Currency tax = new Currency();
                amount.put("tax", tax);
                tax.setValue(payment.getTax());
            }
        }
        
        // Sent for both transaction types whenever tip or gratuity is non-zero; for a preauth
        // completion this is the only amount sent.
        if(tip != 0 || gratuity != 0) {
            Currency t = new Currency();
            amount.put("tip", t);
            t.setValue(tip + gratuity);
        }
        
        Response response = sendMessageAndWait(store, terminal, request);

        if(response.getMessage() != null && 
           response.getMessage().getResource() != null && 
           response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) { 
            Resource res = response.getMessage().getResource();
            payment.setResponseCode("0");
            // Clears any message left from an earlier decline, which the other approval paths
            // leave in place.
            payment.setResponseMsg("");
            payment.setReferenceNumber(res.getRef_number() != null && !res.getRef_number().isEmpty() ? res.getRef_number() : res.getRef_num());
            payment.setApproval(res.getHost_approval_code());
            // The new components are stored only after the terminal confirms, so a declined
            // adjustment leaves the payment's amounts unchanged.
            payment.setSubTotal(subTotal);
            payment.setSurcharge(surcharge);
            payment.setChange(change);
            payment.setGratuity(gratuity);
            payment.setTip(tip);
            if(res.getAmount() != null && res.getAmount().get("final_amt") != null) {
                Currency finalAmt = res.getAmount().get("final_amt");
                Payment.applyApprovedAmount(store, payment, finalAmt.getValue());
            }
                
            approved = true;
        } else {
            if(response.getMessage().getResource().getErrorInfo() != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode() );
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code() );
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
        }
         
        return approved;
    }

    /**
     * Returns false without contacting the terminal; deactivate, recallLast, addBalance and
     * getBalance below behave the same way.
     */
    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;

        return approved;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
                     
        return approved;
    }

    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        boolean matches = false;
            
        return matches;
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        
        return approved;
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean approved = false;
        
        return approved;
    }

    /**
     * The line-item display calls throw a checked Exception; displayBitmap and displayReset throw
     * RuntimeException instead.
     */
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new Exception("Not supported yet."); 
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        throw new Exception("Not supported yet."); 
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
        throw new Exception("Not supported yet."); 
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new Exception("Not supported yet."); 
    }

    /**
     * SocketConnection whose callbacks record the connection streams and call notify, so a thread
     * waiting on this object's monitor can then check whether getInputStream is null (error) or
     * set (connected).
     */
    class Socket extends SocketConnection {
        private InputStream in;
        private OutputStream out;
        
        public Socket(int connectTimeout) {
            super(connectTimeout);
        }

        @Override
        public synchronized void connectionError(int errorCode, String message) {
            in = null;
            out = null;
            notify();
        }

        @Override
        public synchronized void connectionEstablished(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
            notify();
        }
        
        public InputStream getInputStream() {
            return in;
        }
        
        public OutputStream getOutputStream() {
            return out;
        }
        
        /**
         * Only the input stream is closed; both references are cleared, but only while the
         * connection reports itself connected.
         */
        public synchronized void close() {
            if(isConnected()) {
                try {
                    in.close();
                } catch(IOException e) {
                    Log.e(e);
                }
                in = null;
                out = null;
            }
        }
    }
    
    /**
     * Routes a final response to the listener registered under its flow_id; replies with an
     * unknown or expired flow_id are dropped. Holding the map lock while the listener runs is safe
     * because its own removal call re-enters the same lock. A response without message or header
     * throws here, and onMessage catches and logs that on the message thread.
     */
    public void fireEvent(Response response) {
        synchronized(exclusiveEventMessageListeners) {
            ExclusiveEventMessageListener listener = exclusiveEventMessageListeners.get(response.getMessage().getHeader().getFlow_id());
            if(listener != null) {
                listener.fireEvent(response);
                removeExclusiveEventMessageListener(listener.request);
            }
        }
    }

    protected void addExclusiveEventMessageListener(Request request, ExclusiveEventMessageListener listener) {
        synchronized(exclusiveEventMessageListeners) {
            exclusiveEventMessageListeners.put(request.getMessage().getHeader().getFlow_id(), listener);
        }
    }
    
    protected ExclusiveEventMessageListener removeExclusiveEventMessageListener(Request request) {
        ExclusiveEventMessageListener listener;
        synchronized(exclusiveEventMessageListeners) {
            listener = exclusiveEventMessageListeners.remove(request.getMessage().getHeader().getFlow_id());
        }
        return listener;
    }
    
    /**
     * Wakes every caller still waiting, without giving it a response, so each sendMessageAndWait
     * sees null and throws. The map entries are not removed here; each caller's finally block
     * removes its own. Locks are taken map first, then listener, the same order fireEvent uses.
     */
    protected void removeExclusiveEventMessageListeners() {
        synchronized(exclusiveEventMessageListeners) {
            ArrayList<ExclusiveEventMessageListener> listeners = new ArrayList(exclusiveEventMessageListeners.values());
            for(ExclusiveEventMessageListener listener : listeners) {
                synchronized(listener) {
                    try {
                        Log.p("********** notify() **********");
                    } catch(Exception ex) {
                    }
                    try {
                        listener.notify();
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
    }

    /**
     * WebSocket to the terminal's ip and port. Callbacks are turned off the EDT, and all parsing
     * runs on one static EasyThread shared by every socket, so replies are processed one at a time
     * in arrival order.
     */
    public static class EventSocket extends WebSocket { 
        public static final EasyThread messageThread = EasyThread.start("MessageThread-Ingenico");
    
        protected final TerminalClient terminalClient;
        protected final PaymentTerminal paymentTerminal;
        protected boolean debug;
        
        public EventSocket(TerminalClient terminalClient, PaymentTerminal paymentTerminal) {
            super("ws://" + paymentTerminal.getIp() + ":" + paymentTerminal.getPort());
            setCallbacksOnEdt(false);
            this.terminalClient = terminalClient;
            this.paymentTerminal = paymentTerminal;
        }

        @Override
        public void close() {
            // Resets automatic reconnection before closing, so closing does not reopen the
            // connection.
            super.autoReconnect(0);
            super.close();
        }
        
        @Override
        public void onOpen() {
            if(debug) Log.p("onOpenClient Ingenico.");
        }

        @Override
        public void onClose(int statusCode, String reason) {
            if(debug) Log.p("onCloseClient Ingenico."); 
        }

        @Override
        public void onError(Exception throwable) {
            if(debug) Log.p("onErrorClient Ingenico."); 
        }

        /**
         * Only non-empty text that starts with "{" and ends with "}" is parsed; other frames are
         * dropped. Statuses ok, started, suspended and processing are treated as progress and
         * ignored; any other status, such as completed or an error, is dispatched as a Response.
         * If parsing fails, readValue returns null, and the resulting NullPointerException is
         * caught and logged inside the task.
         */
        @Override
        public void onMessage(String message) {
            if(message != null && !message.isEmpty()) {
                if(debug) {
                    Log.p("onMessage:");
                    Log.p(message);
                }
                if(message.startsWith("{") && message.endsWith("}")) {
                    messageThread.run(() -> {
                        try {
                            Event event = ObjectMapperProvider.getDefaultMapper().readValue(message, Event.class);

                            if(event.getMessage() != null && 
                               event.getMessage().getResource() != null && 
                               event.getMessage().getResource().getStatus() != null) {

                                switch(event.getMessage().getResource().getStatus().toLowerCase()) { 
                                    case "ok":
                                    case "started":
                                    case "suspended":
                                    case "processing":   break;
                                    default: onMessage(event);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e); 
                        }
                    });
                }
            }
            
        }

        @Override
        public void onMessage(byte[] message) {
            try {
                // Binary frames are decoded as UTF-8 and take the same path as text; the
                // unsupported-encoding case is an IOException and is logged.
                onMessage(new String(message, "UTF-8"));
            } catch(IOException e) {
                Log.e(e);
            }
        }

        public void onMessage(Response response) throws Exception {
            terminalClient.fireEvent(response);
        }

        /**
         * The request is serialized with the default mapper, and the full outgoing JSON is logged
         * when debug is on.
         */
        public void sendMessage(Request request) throws Exception {
            String message = ObjectMapperProvider.getDefaultMapper().writeValueAsString(request);
            if(debug) {
                Log.p("sendMessage:");
                Log.p(message);
            }
            send(message);
        }

        /**
         * Only the OPEN ready state counts as open; a socket still connecting when checked in
         * sendMessageAndWait is treated as failed.
         */
        public boolean isOpen() {
            return getReadyState() == WebSocketState.OPEN;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
        
    }
    
    /**
     * One-shot waiter for a single request. The request supplies the flow_id key, and response
     * stays null until fireEvent runs. sendMessageAndWait reads getResponse while holding this
     * object's monitor, so it sees the value set in fireEvent.
     */
    public class ExclusiveEventMessageListener {
        protected Request request;
        protected Response response;
        
        public ExclusiveEventMessageListener(Request request) {
            this.request = request;
        }
        
        /**
         * Synchronized so it cannot run until the waiting caller has entered wait. It removes its
         * own map entry first, so a second reply with the same flow_id finds no listener.
         */
        public synchronized void fireEvent(Response response) {
            removeExclusiveEventMessageListener(request);
            this.response = response;
            notify(); 
        }
        
        public Response getResponse() {
            return response;
        }
    }
    
}
