/*
 * Routes internal REST requests for a payment terminal, addressed as an id token and an optional
 * action token, to handlers that drive a TerminalClient and return a response message.
 * handleRequest takes the id and the action from the shared tokenizer. It dispatches only when the
 * HTTP verb fits the action: POST for the balance, adjust, cancel and close actions, and GET for
 * viewBatch, reprintLast and the bare id lookup. The payment handlers share one shape: check that
 * the id names the calling terminal's own payment terminal, get a client from Manager, run the
 * operation between startSession and endSession, and fold any failure into the returned Payment or
 * Status. Batch closing also passes the client's result through processCloseBatchResponse, which
 * updates stored orders while holding each order's write lock.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.selnoto.Contact;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class PaymentTerminalRest {

    /**
     * Returns null when no id token follows, when the action is not recognised, or when the verb
     * does not fit the action. A non-numeric id makes Long.parseLong throw NumberFormatException,
     * and that exception propagates to the caller. In the handlers the id is parsed only after the
     * terminal is found to have a payment terminal, because the && condition stops at the first
     * false test.
     */
    public static ResponseEventMessage handleRequest(
            Store store,
            Terminal terminal,
            RequestEventMessage requestEventMessage,
            StringTokenizer urlTokenizer) throws Exception {
        
        ResponseEventMessage responseEventMessage = null;
        
        if (urlTokenizer.hasMoreElements()) {
            
            String id = urlTokenizer.nextToken();
            
            if (urlTokenizer.hasMoreTokens()) {
            
                String token = urlTokenizer.nextToken();
            
                // Actions match case-sensitively. For example, POST to 7/balance calls getBalance
                // with id "7", while 7/Balance matches no case and leaves the response null.
                switch (token) {
                    case "balance":
                        if (requestEventMessage.isPost()) {
                            responseEventMessage = getBalance(requestEventMessage, store, terminal, id);
                        }
                        break;
                    case "addBalance":
                        if (requestEventMessage.isPost()) {
                            responseEventMessage = addBalance(requestEventMessage, store, terminal, id);
                        }
                        break;
                    case "transfer":
                        if (requestEventMessage.isPost()) {
                            responseEventMessage = transfer(requestEventMessage, store, terminal, id);
                        }
                        break;
                    case "adjust":
                        if (requestEventMessage.isPost()) {
                            responseEventMessage = adjust(requestEventMessage, store, terminal, id);
                        }
                        break;
                    case "cancel":
                        if (requestEventMessage.isPost()) {
                            responseEventMessage = cancel(requestEventMessage, store, terminal, id);
                        }
                        break;
                    case "close":
                        if (requestEventMessage.isPost()) {
                            responseEventMessage = close(requestEventMessage, store, terminal, id, false);
                        }
                        break;
                    case "forceClose":
                        if (requestEventMessage.isPost()) {
                            responseEventMessage = close(requestEventMessage, store, terminal, id, true);
                        }
                        break;
                    case "viewBatch":
                        if (requestEventMessage.isGet()) {
                            responseEventMessage = viewBatch(requestEventMessage, store, terminal, id);
                        }
                        break;
                    // Expects two more tokens, the merchant-copy flag and then the customer-copy
                    // flag. Boolean.parseBoolean treats anything other than a case-insensitive
                    // "true" as false, so 7/reprintLast/true/yes prints the merchant copy only.
                    // The first flag is consumed before the GET check. If either flag is missing,
                    // the response stays null.
                    case "reprintLast":
                        if (urlTokenizer.hasMoreElements()) {
                            String merchantCopy = urlTokenizer.nextToken();
                            if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                                responseEventMessage = reprintLast(requestEventMessage, store, terminal, id, 
                                        Boolean.parseBoolean(merchantCopy), 
                                        Boolean.parseBoolean(urlTokenizer.nextToken()));
                            }
                        }
                    break;
                }
                
            } else {
                // With no action token, a GET returns the store's payment terminal record for the
                // id. That id is not compared with the calling terminal's payment terminal.
                if (requestEventMessage.isGet()) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, store.getPaymentTerminal(Long.parseLong(id)));
                }
            }

        }
        
        return responseEventMessage;
        
    }
    
    /**
     * Acts only when the calling terminal has a payment terminal whose id equals the requested id
     * and the request body is a Payment. In every other case, including when Manager returns no
     * TerminalClient, it replies with an "Invalid Request" error status. The same guard and
     * fallback apply to addBalance, transfer, adjust and cancel.
     */
    private static ResponseEventMessage getBalance(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId) &&
                requestEventMessage.getMappable() instanceof Payment) {
            Log.p("payment");
            Payment payment = (Payment)requestEventMessage.getMappable();
            // A fresh Contact goes to the client call but is never put into the response; only the
            // Payment is returned.
            Contact contact = new Contact();
            
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) {
                try {
                    Log.p("start session");
                    // The session opens on the terminal named inside the payment. If startSession
                    // returns false, the balance call is skipped and the payment is returned as it
                    // was received.
                    if (tc.startSession(store, payment.getTerminal())) {        
                        try {
                            Log.p("tc.adjust");
                            boolean approved = tc.getBalance(store, payment.getTerminal(), payment, contact);
                            // When the client reports not approved but the response code is still
                            // "0", the code is rewritten to "1", the value the exception path also
                            // sets. An unapproved result therefore never goes back with code "0".
                            if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                payment.setResponseCode("1");
                            }
                        } finally {
                            Log.p("endsession");
                            tc.endSession(store, payment.getTerminal());
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                    // Errors are reported inside the Payment (code "1" plus the exception
                    // message), so the caller gets a Payment reply rather than an error Status.
                    payment.setResponseCode("1");
                    payment.setResponseMsg(e.getMessage());
                }
                
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment);
            }
         
        } 

        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid Request"));
        }
        
        return responseEventMessage;
    }


    /**
     * Follows the same session and response-code steps as getBalance, but calls addBalance on the
     * client.
     */
    private static ResponseEventMessage addBalance(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId) &&
                requestEventMessage.getMappable() instanceof Payment) {
            Log.p("payment");
            Payment payment = (Payment)requestEventMessage.getMappable();
            Contact contact = new Contact();
            
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) {
                try {
                    Log.p("start session");
                    if (tc.startSession(store, payment.getTerminal())) {        
                        try {
                            Log.p("tc.addBalance");
                            boolean approved = tc.addBalance(store, payment.getTerminal(), payment, contact);
                            if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                payment.setResponseCode("1");
                            }
                        } finally {
                            Log.p("endsession");
                            tc.endSession(store, payment.getTerminal());
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                    payment.setResponseCode("1");
                    payment.setResponseMsg(e.getMessage());
                }
                
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment);
            }
         
        } 

        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid Request"));
        }
        
        return responseEventMessage;
    }


    /**
     * Same flow as getBalance, except no Contact is created and the client's transferBalance
     * receives only the store, terminal and payment.
     */
    private static ResponseEventMessage transfer(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId) &&
                requestEventMessage.getMappable() instanceof Payment) {
            Log.p("payment");
            Payment payment = (Payment)requestEventMessage.getMappable();
            
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) {
                try {
                    Log.p("start session");
                    if (tc.startSession(store, payment.getTerminal())) {        
                        try {
                            Log.p("tc.transferBalance");
                            boolean approved = tc.transferBalance(store, payment.getTerminal(), payment);
                            if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                payment.setResponseCode("1");
                            }
                        } finally {
                            Log.p("endsession");
                            tc.endSession(store, payment.getTerminal());
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                    payment.setResponseCode("1");
                    payment.setResponseMsg(e.getMessage());
                }
                
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment);
            }
         
        } 

        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid Request"));
        }
        
        return responseEventMessage;
    }


    /**
     * Same flow as getBalance. The amounts passed to the client (subtotal, surcharge, change,
     * gratuity and tip) are all read from the payment in the request body.
     */
    private static ResponseEventMessage adjust(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId) &&
                requestEventMessage.getMappable() instanceof Payment) {
            Log.p("payment");
            Payment payment = (Payment)requestEventMessage.getMappable();
            Contact contact = new Contact();
            
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) {
                try {
                    Log.p("start session");
                    if (tc.startSession(store, payment.getTerminal())) {        
                        try {
                            Log.p("tc.adjust");
                            boolean approved = tc.adjust(store, payment.getTerminal(), payment, contact, 
                                    payment.getSubTotal(), payment.getSurcharge(), payment.getChange(), payment.getGratuity(), payment.getTip());
                            if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                payment.setResponseCode("1");
                            }
                        } finally {
                            Log.p("endsession");
                            tc.endSession(store, payment.getTerminal());
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                    payment.setResponseCode("1");
                    payment.setResponseMsg(e.getMessage());
                }
                
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment);
            }
         
        } 

        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid Request"));
        }
        
        return responseEventMessage;
    }

    /**
     * Same guard, session and response-code steps as getBalance, calling the client's cancel, but
     * without the progress log lines.
     */
    private static ResponseEventMessage cancel(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId) &&
                requestEventMessage.getMappable() instanceof Payment) {
            Payment payment = (Payment)requestEventMessage.getMappable();
            Contact contact = new Contact();
            
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) {
                try {
                    if (tc.startSession(store, payment.getTerminal())) {        
                        try {
                            boolean approved = tc.cancel(store, payment.getTerminal(), payment, contact);
                            if (!approved && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                payment.setResponseCode("1");
                            }
                        } finally {
                            tc.endSession(store, payment.getTerminal());
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                    payment.setResponseCode("1");
                    payment.setResponseMsg(e.getMessage());
                }
                
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, payment);
            }
         
        } 

        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid Request"));
        }
        
        return responseEventMessage;
    }

    
    /**
     * Unlike the payment handlers, this one expects a MappableMap body of payment maps keyed by
     * name, replies with a Status, and falls back to a "Close failed" error instead of "Invalid
     * Request".
     */
    private static ResponseEventMessage close(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId, boolean force) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        // This Status is returned as is, empty and not marked as an error, when startSession
        // returns false.
        Status status = new Status();
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId) &&
                requestEventMessage.getMappable() instanceof MappableMap) {
            MappingFactoryAdapter factory = CustomerOrderRest.getMappingFactoryAdapter(store);
            Map<String, Map> p = ((MappableMap)requestEventMessage.getMappable()).getMap();
            Contact contact = new Contact();
            
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            // Each map value becomes a com.selnoto.Payment through the store's mapping factory.
            // The TreeMap hands payments to the client in string order of their keys, so key "10"
            // comes before key "2".
            TreeMap<String, com.selnoto.Payment> payments = new TreeMap();
            for (Map.Entry<String, Map> entry : p.entrySet()) {
                payments.put(entry.getKey(), factory.create(com.selnoto.Payment.class, entry.getValue()));
            }
                    
            if (tc != null) {
                try {
                    // The session here uses the calling Terminal, while the payment handlers use
                    // the terminal stored in each payment.
                    if (tc.startSession(store, terminal)) {        
                        try {
                            // force chooses forceCloseBatch (from the forceClose action) over
                            // closeBatch (from the close action). Either way the client's Status
                            // becomes the reply.
                            status = force ? tc.forceCloseBatch(store, terminal, payments) : tc.closeBatch(store, terminal, payments);
                            // Runs inside the open session, before endSession. If it throws, the
                            // catch marks the status as an error and replaces its message, but
                            // orders already written by it stay written.
                            processCloseBatchResponse(status, force);
                        } finally {
                            tc.endSession(store, terminal);
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
                
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
         
        } 

        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Close failed"));
        }
        
        return responseEventMessage;
    }
    
    
    /**
     * Does nothing unless the status payload is a MappableMap. Its "root" entry is read as a list
     * of payment maps, turned into Mappables, and each one is cast to Payment.
     */
    public static void processCloseBatchResponse(Status status, boolean force) throws Exception {
        
        if (status.getStatus() != null && status.getStatus() instanceof MappableMap) {

            List<Mappable> safPayments = com.selnoto.touchscreen.ObjectMapper.generateMappables((List)((MappableMap)status.getStatus()).getMap().get("root"));

            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            // safFailures counts payments whose reference number exceeds 9000. safFailureTotal
            // sums their totals, with refund orders subtracting.
            int safFailures = 0;
            long safFailureTotal = 0L;
        
            StringBuilder sb = new StringBuilder();
            for(Mappable p : safPayments) {
                Payment safPayment = (Payment)p;
                // A payment whose remote id maps to no order is skipped entirely. It is not
                // updated or counted.
                String orderRemoteId = Manager.getOrderManager().getOrderRemoteIdByPaymentRemoteId(safPayment.getRemoteId());
                if(orderRemoteId != null) {
                    // The order's write lock is held from reading the order to writing the payment
                    // back. The finally block releases it even if parsing or writing throws.
                    orderSafe.lockWriteLock(orderRemoteId);
                    try {
                        CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        Payment payment = (Payment)order.getPayment(safPayment.getRemoteId());
                        // Reference number and approval are copied onto the stored payment for
                        // every matched payment, whether or not it counts as a failure.
                        payment.setReferenceNumber(safPayment.getReferenceNumber());
                        payment.setApproval(safPayment.getApproval());
                        // Only reference numbers above 9000 count as failures. A reference number
                        // that is not numeric makes Long.parseLong throw, which ends the loop
                        // after the lock is released.
                        if(safPayment.getReferenceNumber() != null && Long.parseLong(safPayment.getReferenceNumber()) > 9000) {
                            // Without force, failures are only counted and reported; no payment is
                            // voided.
                            if (force) {
                                if(order.isClosed()) {
                                    // A closed order is changed through an OrderBackupManager. The
                                    // order is handed to it first and released in the finally
                                    // block.
                                    OrderBackupManager obm = new OrderBackupManager();
                                    try {
                                        obm.setOrder(order);
                                        // The selections are changed only when this payment's
                                        // subtotal equals the amount paid. For example, with 2500
                                        // paid and a 2500 subtotal, every active selection is
                                        // marked complimentary with name "SAF Failure", percentage
                                        // 10000 and the current user. With 2500 paid and a 1500
                                        // subtotal, the selections are left as they are.
                                        if(order.getAmountPaid() - payment.getSubTotal() == 0) {
                                            for(MainSelection selection : order.getActiveSelections()) {
                                                selection.setComplimentaryId(-1);
                                                selection.setComplimentaryName("SAF Failure");
                                                selection.setComplimentaryPercentage(10000);
                                                selection.setComplimentaryBy(Manager.getUser());
                                                selection.setComplimentaryDescription("");
                                            }
                                        }
                                        payment.setVoidBy(Manager.getUser());
                                        // After the void, the order is closed again only if its
                                        // balance due is zero.
                                        if(order.getBalanceDue() == 0) {
                                            order.close();
                                        }
                                        Manager.getOrderManager().writeOrder(order, obm, (User)order.getServer(), false, false);
                                        // A support email is sent only when an email manager
                                        // exists. The subject carries the terminal's name and id
                                        // only when a current terminal is set, and the body is the
                                        // order serialised by the default mapper.
                                        if(Manager.getEmailManager() != null) {
                                            Manager.getEmailManager().addEmail(Configuration.getSupportEmail(), "", "", Manager.getStore().getName() + ": SAF Failure" + (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), ObjectMapperProvider.getDefaultMapper().writeValueAsString(order));
                                        }
                                    } finally {
                                        obm.release();
                                    }
                                } else {
                                    // For an order that is still open, the payment is only voided
                                    // by the current user and then saved by writePayment below.
                                    payment.setVoidBy(Manager.getUser());
                                }
                            }    
                            safFailures++;
                            // For example, failed payments of 500 on a sale and 200 on a refund
                            // give a count of 2 and a total of 500 - 200 = 300.
                            if(order.getType() == CustomerOrder.TYPE_REFUND) {
                                safFailureTotal -= payment.getTotal();
                            } else {
                                safFailureTotal += payment.getTotal();
                            }
                        }
                        // Every matched payment is saved through Payment.writePayment, failed or
                        // not, while the lock is still held.
                        order = Payment.writePayment(payment, false);
                    } finally {
                        orderSafe.unlockWriteLock(orderRemoteId);
                    }
                } 
            }

            // The status message is replaced only when at least one failure was found. Force mode
            // labels the lines as voided payments, and plain mode labels them as payments.
            if (safFailures > 0) {
                sb.append("SAF Failure:");
                sb.append("\n\n");
                if (force) {
                    sb.append("Payments Voided:       ").append(safFailures);
                    sb.append("\n");
                    sb.append("Voided Total:          ").append(Formatter.formatAmount(safFailureTotal));
                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                        // The two inserts at position 0 put the client's original message first.
                        // For example, "Batch closed" becomes "Batch closed", a blank line, then
                        // "SAF Failure:" and the count and total lines.
                        sb.insert(0, "\n\n");
                        sb.insert(0, status.getMessage());
                    }
                } else {
                    sb.append("Payments:       ").append(safFailures);
                    sb.append("\n");
                    sb.append("Total:          ").append(Formatter.formatAmount(safFailureTotal));
                    if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                        sb.insert(0, "\n\n");
                        sb.insert(0, status.getMessage());
                    }
                }
                status.setMessage(sb.toString());
            }
            
        }
        
    }

    
    /**
     * Reads the batch log without opening a session and ignores the request body. When the id does
     * not match or there is no client, it returns an empty Status rather than an "Invalid Request"
     * error.
     */
    private static ResponseEventMessage viewBatch(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId)) {
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) {
                try {
                    // Line widths come from the receipt printer configuration: the normal width
                    // and the small width.
                    ArrayList lines = tc.logBatch(Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                    ArrayList<ArrayList<String>> docs = new ArrayList<>();
                    Report report = new Report();
                    // The log lines become the single document of the Report, at index 0.
                    docs.add(0, lines);
                    report.setLines(docs);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, report);
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            }
            
        } 
        
        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        
        return responseEventMessage;
    }


    /**
     * Like viewBatch, this calls the client without opening a session. A false result from the
     * client becomes an error Status with "Unable to reprint last.", and a success returns an
     * empty Status.
     */
    private static ResponseEventMessage reprintLast(RequestEventMessage requestEventMessage, Store store, Terminal terminal, String paymentTerminalId, boolean merchantCopy, boolean customerCopy) throws Exception {
        ResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        
        if (terminal.getPaymentTerminal() != null && 
                terminal.getPaymentTerminal().getId() == Long.parseLong(paymentTerminalId)) {
            
            TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
            if (tc != null) {
                try {
                    if (!tc.reprintLast(store, terminal, merchantCopy, customerCopy)) {
                        status.setError(true);
                        status.setMessage("Unable to reprint last.");
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                } catch (Exception e) {
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            }
                     
        } 
        
        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        
        return responseEventMessage;
    }
}
