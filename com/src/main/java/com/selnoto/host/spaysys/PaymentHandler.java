/*
 * Runs gift-card transactions against a remote spaysys host, one merchant terminal at a time,
 * keyed by the HOST_SPAYSYS_TID config value. Each card operation first validates the signature
 * and config. It then looks up the merchant's open batch in the inherited batches map, locks on
 * that batch id and checks again that the batch is still open. Next it builds a numbered-field
 * Message, posts it through send and maps the reply codes onto a PaymentCardDataResponse. Approved
 * requests are archived under a reference number; cancel and adjust reload those archives and
 * attach follow-up messages, and closeBatch gathers them into a totals message for settlement.
 * openBatch has to run first, because the card operations report an error while no batch is stored
 * for the merchant.
 */
package com.selnoto.host.spaysys;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkEvent;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.regex.RE;
import com.selnoto.host.GiftHandlerAdapter;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * Takes settings, hostName, serialParam, archive, batches, debug and the archive, reference-number
 * and client-data decryption helpers from GiftHandlerAdapter. This class adds the spaysys field
 * layouts, the reply-code handling and the batch totals.
 */
public class PaymentHandler extends GiftHandlerAdapter {
    
    /**
     * Codes written to request field 3 to choose the operation; getTotal, setBatchSummary, cancel
     * and adjust compare stored messages against them. SALE and AUTHORIZE share "10", so an
     * authorization is archived, netted and summarised exactly like a sale.
     */
    private static String SALE                  = "10";
    private static String AUTHORIZE             = "10";
    private static String REFUND                = "26";
    private static String ACTIVATE_REFUND       = "01";
    private static String ACTIVATE_PURCHASE     = "00";
    private static String ADD_BALANCE	        = "24";
    private static String GET_BALANCE	        = "05";
    private static String TRANSFER_BALANCE      = "23";
    
    /**
     * Sent by cancel when the original has no follow-ups. A stored message carrying this code is
     * treated by cancel and adjust as already voided.
     */
    private static String VOID                  = "20";

    /**
     * Approval pattern for reply field 104: one uppercase letter followed by 00, for example
     * "A00".
     */
    private final RE re = new RE("[A-Z]00");

    /**
     * An RE object keeps the state of its last match, so this single shared instance is used under
     * its own lock to keep concurrent transactions from disturbing each other's match.
     */
    private boolean isApproval(String code) {
        synchronized (re) {
            return re.match(code);
        }
    }

    /**
     * Both constructors end in setParams, so the inherited settings file name, serial parameter
     * and host name are set before any batch or reference-number helper reads them.
     */
    public PaymentHandler() {
        setParams();
    }
    
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * Sets the inherited fields that hold the settings file name and the config key for the
     * terminal id. It also sets the host name that is passed to saveMessage, closeBatch, saveBatch
     * and the archive-reference helpers.
     */
    public void setParams() {
        settings    = "SPAYSYSPaymentHandler.phn";
        serialParam = "HOST_SPAYSYS_TID"; 
        hostName    = "spaysys"; 
    }
    
    /**
     * No connectivity check is made; the host is always reported as reachable.
     */
    @Override
    public boolean ping() {
        return true;
    }

    /**
     * Returns the merchant's stored batch id when there is one. Otherwise it creates an id from
     * the settings file, saves the batch with its config and registers it in batches so that
     * getBatchId finds it afterwards. The method is synchronized, so two concurrent opens on this
     * handler cannot both create a batch for the same merchant. Any failure during creation is
     * logged and rethrown as an IOException that carries only the original message.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;                
        String merchant = config.get("HOST_SPAYSYS_TID");
        try {
            batchId = getBatchId(merchant);
        } catch (BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            }  catch (Exception ex) {
                Log.e(ex);
                throw new IOException(ex.getMessage());
            }
        }
        return batchId;
    }

    /**
     * Settles the merchant's batch. getTransactions matches the terminal's references against
     * archived requests and builds the totals message. If no request of this batch is referenced,
     * the batch is closed locally without contacting the host; otherwise the totals are sent and
     * reply field 302 decides the outcome. A key mismatch is rethrown, a missing batch is answered
     * from the archive, and any other failure returns processed false with code "1".
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_SPAYSYS_TID");
        try {
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // Locking on the String instance held in batches serialises every operation on this
            // merchant's batch, because getBatchId hands each caller that same instance. The
            // closed check runs again inside the lock because a concurrent closeBatch may have
            // removed the batch between the lookup and the lock.
            synchronized(batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }    
                Vector previousReferences = new Vector();
                Vector transactions = new Vector();
                // Fills transactions with the archived requests named in references, and
                // previousReferences with references found only among older archived references.
                // It throws if a listed reference cannot be found anywhere, or if an archived
                // request was not listed and orphans are not ignored; the generic catch below
                // reports either case.
                Message message = getTransactions(config, batchId, merchant, references, transactions, previousReferences);                
                // Read before branching, so every success path can report the same number back to
                // the terminal.
                int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant, false);
                // No request of this batch was referenced, so nothing goes to the host. The local
                // close is told whether any references came from older archives.
                if (transactions.isEmpty()) {
                    String nonCriticalErrorMsg = "";
                    try {
                        // A NonCriticalException from the local close does not fail the
                        // settlement; its text is returned as the non-critical message.
                        closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                    } catch (NonCriticalException e) {
                        nonCriticalErrorMsg = e.getMessage();
                    }

                    // Removing the merchant's entry makes isClosed true for any thread already
                    // holding this batch id. It also makes later getBatchId calls throw until
                    // openBatch runs again.
                    batches.remove(merchant);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Batch was empty, auto settled");
                    response.setRefNumber(Integer.toString(referenceNumber));
                    response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                } else {
                    BatchCloseResponse resp = new BatchCloseResponse();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The totals message is serialised and sent as text, and the reply is parsed
                    // as a BatchCloseResponse whose fields are read by their 300-range numbers
                    // below.
                    message.write(out);
                    resp.read(new ByteArrayInputStream(send(config, out.toString())), 301);
                    // Code 6031 accepts the settlement. If the host's totals differ from those
                    // sent, the batch is still closed locally; "Totals do not match." is only
                    // added to the non-critical message, and any NonCriticalException text is
                    // appended after it with a space.
                    if(resp.getString(302) != null &&  resp.getString(302).equals("6031")) {
                        String nonCriticalErrorMsg = "";
                        if (!resp.doTotalsMatch(message)) {
                            nonCriticalErrorMsg = "Totals do not match.";
                        }
                        try {
                            closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                        } catch (NonCriticalException e) {
                            nonCriticalErrorMsg = nonCriticalErrorMsg.isEmpty() ? e.getMessage() : nonCriticalErrorMsg + " " + e.getMessage();
                        }
                        batches.remove(merchant);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Batch will auto settle.");
                        response.setRefNumber(Integer.toString(referenceNumber));
                        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                    } else if(resp.getString(302) != null &&  resp.getString(302).equals("6090")) { 
                        // failed to process                    
                        response.setProcessed(true);
                        // For 6090 the batch is neither closed locally nor removed from batches,
                        // so it stays open. The response still reports processed with code "0" and
                        // carries the host text from field 303 as the non-critical message.
                        response.setCode("0");
                        response.setMessage("Batch will auto settle.");
                        response.setRefNumber(Integer.toString(referenceNumber));
                        response.setNonCriticalErrorMessage(resp.getString("303"));
                    } else if(resp.getString(302) != null &&  resp.getString(302).equals("6091")) { 
                        // reject
                        response.setProcessed(true);
                        // A rejection also leaves the batch open and puts the host text into both
                        // the main and the non-critical message. A null field 302 or any other
                        // code leaves the response as constructed.
                        response.setCode("0");
                        response.setMessage(resp.getString("303"));
                        response.setRefNumber(Integer.toString(referenceNumber));
                        response.setNonCriticalErrorMessage(resp.getString("303"));
                    }
                }
            }
        } catch(PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (BatchNotFoundException bnfe) {
            // The batch is no longer open. If the references sent equal those already archived for
            // this merchant, the close is taken as a repeat of one that already went through and
            // code "0" is returned; otherwise code "1" is returned.
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");            
        }
        return response;
    }

    /**
     * sale, authorize and refund differ only in the field-3 code they pass to capture.
     */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, SALE);
    } 

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, AUTHORIZE);
    } 
    
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, REFUND);
    } 

    /**
     * Reverses the archived request named by cardData's reference number. An original that is
     * already voided, or whose net total is zero, is reported as voided without contacting the
     * host. An original with follow-up messages is offset by a request in the opposite direction
     * for its net amount, and the offset is appended to it. An original without follow-ups is
     * voided by sending VOID with the value the host returned in the original's field 107.
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // An empty reference number skips everything and returns the response as
                // constructed. A non-numeric one throws NumberFormatException, which the generic
                // catch turns into code "1" with reference "0".
                if (!cardData.getRefNumber().isEmpty()) {
                    int referenceNumber = Integer.parseInt(cardData.getRefNumber());
                    Message original = new Message(new Request());
                    // The archived request is read from archive +
                    // spaysys_batch_<merchant>_<batchId>_req_<ref>.phn; for example, merchant T1,
                    // batch 7 and reference 42 give spaysys_batch_T1_7_req_42.phn.
                    load(original, archive + "spaysys_batch_" + merchant + "_" + batchId + "_req_" + referenceNumber + ".phn");
                    // getTotal nets the original together with all its follow-ups, so a sale of
                    // 1000 that was later refunded by 1000 nets 0 and also counts as voided here.
                    if (!original.getValue(3).equals(VOID) && getTotal(original) != 0) {
                        if (original.getMessages().iterator().hasNext()) {
                            // this transaction has a follow up, consider it an adjust
                            Message message = new Message(new Request());
                            // The offset runs opposite to the original: a sale is undone with a
                            // refund, and anything else with a sale, always for the absolute net
                            // total. Example: a sale of 1000 adjusted up by a follow-up sale of
                            // 200 nets 1200, so a refund of 1200 is sent.
                            String messageModifierCode = original.getValue(3).equals(SALE) ? REFUND : SALE;
                            SimpleDateFormat trxTime = new SimpleDateFormat("yyyyMMddHHmmss"); 
                            message.setString(1, "20");
                            message.setString(2, "6010");
                            message.setString(3, messageModifierCode);
                            message.setString(4, trxTime.format(new Date()));
                            message.setString(5, config.get("HOST_SPAYSYS_TID")); 
                            message.setString(6, ""); 
                            message.setString(7, ""); 
                            // Field 8 copies the card data stored with the original, so the offset
                            // goes to the same card without any client data being decrypted again.
                            message.setString(8, (String)original.getValue(8));
                            message.setString(9, ""); 
                            message.setString(10, "");
                            message.setString(11, "");
                            message.setString(12, Formatter.formatAmount(Math.abs(getTotal(original)), false));
                            message.setString(13, "");
                            message.setString(14, "");
                            message.setString(15, "");
                            message.setString(16, "");
                            message.setString(17, "");
                            message.setString(18, "");
                            message.setString(19, "");
                            message.setString(20, "");
                            message.setString(21, "");
                            message.setString(22, "");
                            Response resp = new Response();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            message.write(out);
                            // send returns the payload found between STX and ETX, and Response
                            // parses it into the 100-range reply fields read below.
                            resp.read(new ByteArrayInputStream(send(config, out.toString())));
                            response.setProcessed(true);
                            // 6011 is the normal reply code; whether the request was approved then
                            // depends on field 104 matching the approval pattern.
                            if (resp.getString(102) != null && resp.getString(102).equals("6011")) {
                                if (resp.getString(104) != null && isApproval(resp.getString(104))) {
                                    // The reply fields are copied onto the offset before it is
                                    // appended to the original. The whole tree is then rewritten
                                    // under the original reference number, so later getTotal and
                                    // setBatchSummary calls include it.
                                    message.setString(104, resp.getString(104));
                                    message.setString(102, resp.getString(102));
                                    message.setString(103, resp.getString(103));
                                    message.setString(104, resp.getString(104));
                                    message.setString(105, resp.getString(105));
                                    message.setString(106, resp.getString(106));
                                    message.setString(107, resp.getString(107));
                                    message.setString(108, resp.getString(108));
                                    message.setString(109, resp.getString(109));
                                    message.setString(110, resp.getString(110));
                                    message.setString(111, resp.getString(111));
                                    message.setString(112, resp.getString(112));
                                    message.setString(113, resp.getString(113));
                                    message.setString(114, resp.getString(114));
                                    message.setString(115, resp.getString(115));
                                    message.setString(116, resp.getString(116));
                                    original.addMessage(message);
                                    saveMessage(hostName, batchId, merchant, original, referenceNumber, false);
                                    response.setCode("0");
                                    response.setMessage(resp.getString(105));
                                    response.setApproval(resp.getString(104));
                                    response.setRefNumber(Integer.toString(referenceNumber));
                                    response.setApprovedAmount(Formatter.parseAmount(resp.getString(112)));
                                    response.setBalance(Formatter.parseAmount(resp.getString(113)));
                                } else {
                                    response.setCode("1");
                                    response.setMessage(resp.getString(105));
                                    response.setApproval(resp.getString(104));
                                    response.setRefNumber(Integer.toString(referenceNumber));
                                }
                            } else if (resp.getString(102) != null && resp.getString(102).equals("6090")) {
                                response.setCode(messageModifierCode.equals("05") ? "0" : "1"); // failed to process
                                response.setMessage(resp.getString("103"));
                                response.setRefNumber(Integer.toString(referenceNumber));
                            } else if(resp.getString(102) != null && resp.getString(102).equals("6091")) {
                                response.setCode("1"); // reject
                                response.setMessage(resp.getString("103"));
                                response.setRefNumber(Integer.toString(referenceNumber));
                            }
                        } else {
                            // Without follow-ups the original is voided outright. The amount field
                            // stays empty, field 8 copies the original's card data, and field 17
                            // carries the value the host returned in the original's field 107.
                            Message message = new Message(new Request());
                            SimpleDateFormat trxTime = new SimpleDateFormat("yyyyMMddHHmmss"); 
                            message.setString(1, "20");
                            message.setString(2, "6010");
                            message.setString(3, VOID);
                            message.setString(4, trxTime.format(new Date()));
                            message.setString(5, config.get("HOST_SPAYSYS_TID")); 
                            message.setString(6, ""); 
                            message.setString(7, ""); 
                            message.setString(8, (String)original.getValue(8));
                            message.setString(9, ""); 
                            message.setString(10, "");
                            message.setString(11, "");
                            message.setString(12, "");
                            message.setString(13, "");
                            message.setString(14, "");
                            message.setString(15, "");
                            message.setString(16, "");
                            message.setString(17, (String)original.getValue(107));
                            message.setString(18, "");
                            message.setString(19, "");
                            message.setString(20, "");
                            message.setString(21, "");
                            message.setString(22, "");
                            Response resp = new Response();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            message.write(out);
                            resp.read(new ByteArrayInputStream(send(config, out.toString())));
                            response.setProcessed(true);
                            if (resp.getString(102) != null && resp.getString(102).equals("6011")) {
                                if (resp.getString(104) != null && isApproval(resp.getString(104))) {
                                    // Only fields 104, 108, 112, 113 and 116 are copied back. The
                                    // void message itself, not the original, is then saved under
                                    // the original's reference number.
                                    message.setString(104, resp.getString(104));
                                    message.setString(108, resp.getString(108));
                                    message.setString(112, resp.getString(112));
                                    message.setString(113, resp.getString(113));
                                    message.setString(116, resp.getString(116));
                                    saveMessage(hostName, batchId, merchant, message, referenceNumber, false);
                                    response.setCode("0");
                                    response.setMessage(resp.getString(105));
                                    response.setApproval(resp.getString(104));
                                    response.setRefNumber(Integer.toString(referenceNumber));
                                    response.setApprovedAmount(Formatter.parseAmount(resp.getString(112)));
                                    response.setBalance(Formatter.parseAmount(resp.getString(113)));
                                } else {
                                    response.setCode("1");
                                    response.setMessage(resp.getString(105));
                                    response.setApproval(resp.getString(104));
                                    response.setRefNumber(Integer.toString(referenceNumber));
                                }
                            } else if(resp.getString(102) != null && resp.getString(102).equals("6090")) { 
                                response.setCode("1"); // failed to process
                                response.setMessage(resp.getString("103"));
                                response.setRefNumber(Integer.toString(referenceNumber));
                            } else if(resp.getString(102) != null && resp.getString(102).equals("6091")) { 
                                response.setCode("1"); // reject
                                response.setMessage(resp.getString("103"));
                                response.setRefNumber(Integer.toString(referenceNumber));
                            }                        
                        }
                    } else {
                        // Voided and zero-net originals are reported as successful with code "0",
                        // so repeating a cancel on the same reference does not fail.
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Transaction was previously voided.");                    
                        response.setRefNumber(Integer.toString(referenceNumber));
                    }
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            // A key mismatch is logged and rethrown to the caller instead of being folded into the
            // response. Every other failure sets reference "0", because the reference number may
            // not have been parsed yet.
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + e.getMessage() + ")");            
            response.setRefNumber("0");
        }
        return response;
    }

    /**
     * Changes an archived sale or refund to a new total of subtotal plus tip by sending only the
     * difference, and appends that difference to the original. Voided or zero-net originals, and
     * originals with any code other than SALE or REFUND, are answered without contacting the host.
     * The error handling matches cancel.
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();        
        try {
            validate(signature, config);
            String merchant = config.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                if (!cardData.getRefNumber().isEmpty()) {
                    int referenceNumber = Integer.parseInt(cardData.getRefNumber());
                    Message original = new Message(new Request());
                    load(original, archive + "spaysys_batch_" + merchant + "_" + batchId + "_req_" + referenceNumber + ".phn");
                    if (!original.getValue(3).equals(VOID) && getTotal(original) != 0) {
                        // The check looks only at the original's own field 3; because AUTHORIZE
                        // shares SALE's code, authorizations can be adjusted too.
                        if (original.getValue(3).equals(SALE) || original.getValue(3).equals(REFUND)) {
                            long tip = cardData.getTip();
                            long subTotal = cardData.getSubTotal();
                            long total = tip + subTotal;
                            long origTotal = Math.abs(getTotal(original));
                            // The target total is subtotal plus tip, compared against the size
                            // of the original's net amount. A diff of 0 sends nothing and leaves the
                            // response untouched.
                            long diff = total - origTotal;
                            if (diff != 0) {
                                Message message = new Message(new Request());
                                SimpleDateFormat trxTime = new SimpleDateFormat("yyyyMMddHHmmss"); 
                                message.setString(1, "20");
                                message.setString(2, "6010");
                                // The direction depends on both the original and the sign of diff.
                                // For a sale, an increase sends SALE and a decrease sends REFUND;
                                // for a refund it is the reverse. Example: a refund netting -500
                                // with a new total of 700 gives diff 200 and sends a REFUND of
                                // 200.
                                message.setString(3, original.getValue(3).equals(SALE) ? (diff > 0 ? SALE : REFUND) : (diff > 0 ? REFUND : SALE));
                                message.setString(4, trxTime.format(new Date()));
                                message.setString(5, config.get("HOST_SPAYSYS_TID")); 
                                message.setString(6, ""); 
                                message.setString(7, ""); 
                                message.setString(8, (String)original.getValue(8));
                                message.setString(9, ""); 
                                message.setString(10, "");
                                message.setString(11, "");
                                // Only the size of the difference is sent; field 3 carries its
                                // direction.
                                message.setString(12, Formatter.formatAmount(Math.abs(diff), false));
                                message.setString(13, "");
                                message.setString(14, "");
                                message.setString(15, "");
                                message.setString(16, "");
                                message.setString(17, "");
                                message.setString(18, "");
                                message.setString(19, "");
                                message.setString(20, "");
                                message.setString(21, "");
                                message.setString(22, "");
                                Response resp = new Response();
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                message.write(out);
                                resp.read(new ByteArrayInputStream(send(config, out.toString())));
                                response.setProcessed(true);
                                if (resp.getString(102) != null && resp.getString(102).equals("6011")) {
                                    if (resp.getString(104) != null && isApproval(resp.getString(104))) {
                                        message.setString(104, resp.getString(104));
                                        message.setString(108, resp.getString(108));
                                        message.setString(112, resp.getString(112));
                                        message.setString(113, resp.getString(113));
                                        message.setString(116, resp.getString(116));
                                        // Appending the adjustment to the original lets getTotal
                                        // and setBatchSummary count it. It also means a later
                                        // cancel offsets the adjusted total instead of voiding the
                                        // original.
                                        original.addMessage(message);
                                        saveMessage(hostName, batchId, merchant, original, referenceNumber, false);
                                        response.setCode("0");
                                        response.setMessage(resp.getString(105));
                                        response.setApproval(resp.getString(104));
                                        response.setRefNumber(Integer.toString(referenceNumber));
                                        // The reported approved amount is the original's net plus
                                        // or minus, by the sign of diff, the amount in the reply's field 112.
                                        response.setApprovedAmount(origTotal + (diff > 0 ? 1 : -1) * Formatter.parseAmount(resp.getString(112)));
                                        response.setBalance(Formatter.parseAmount(resp.getString(113)));
                                    } else {
                                        response.setCode("1");
                                        response.setMessage(resp.getString(105));
                                        response.setApproval(resp.getString(104));
                                        response.setRefNumber(Integer.toString(referenceNumber));
                                    }
                                } else if(resp.getString(102) != null && resp.getString(102).equals("6090")) { 
                                    response.setCode("1"); // failed to process
                                    response.setMessage(resp.getString("103"));                                
                                    response.setRefNumber(Integer.toString(referenceNumber));
                                } else if(resp.getString(102) != null && resp.getString(102).equals("6091")) { 
                                    response.setCode("1"); // reject
                                    response.setMessage(resp.getString("103"));                                
                                    response.setRefNumber(Integer.toString(referenceNumber));
                                } 
                            }
                        } else {
                            // Originals such as activations or balance inquiries are reported with
                            // code "0" and a cannot-be-adjusted message, without contacting the
                            // host.
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Transaction cannot be adjusted.");                    
                            response.setRefNumber(Integer.toString(referenceNumber));
                        }
                    } else {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Transaction was previously voided");                    
                        response.setRefNumber(Integer.toString(referenceNumber));
                    }
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process adjust (" + e.getMessage() + ")");            
            response.setRefNumber("0");
        }
        return response;
    }
    
    /**
     * Runs every single-card request: sale, authorize, refund, activation, add balance and balance
     * inquiry. A reference number is drawn inside the batch lock, the card data is decrypted and
     * the request is sent. On approval, reply fields 102 to 116 are copied onto the request and it
     * is archived under that reference number; any other reply returns the host's text and
     * archives nothing. Failures other than a key mismatch return processed false with the
     * exception text as the message.
     */
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, String messageModifierCode) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }                

                Message message = new Message(new Request());
                // Drawn before sending and reported in every reply branch, but a request is
                // archived under it only on approval.
                int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);                
                SimpleDateFormat trxTime = new SimpleDateFormat("yyyyMMddHHmmss"); 
                // The amount sent is subtotal plus tip, formatted by Formatter.formatAmount; for
                // example, 1000 plus 150 sends 1150.
                long total = cardData.getSubTotal() + cardData.getTip();
                // Both card fields arrive as Base64 text, which is decoded and passed to the
                // inherited client-data decryption helpers; a null field stays null and is not
                // decoded.
                byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(com.codename1.util.Base64.decode(cardData.getTrack2().getBytes()));
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(com.codename1.util.Base64.decode(cardData.getNumber().getBytes()));
                message.setString(1, "20");
                message.setString(2, "6010");
                message.setString(3, messageModifierCode);
                message.setString(4, trxTime.format(new Date()));
                message.setString(5, config.get("HOST_SPAYSYS_TID")); 
                message.setString(6, ""); 
                message.setString(7, ""); 
                // Track 2 data is used when present and non-empty; otherwise the card number is
                // sent. If both are null, field 8 is null.
                message.setString(8, track2 == null || track2.length == 0 ? number : new String(track2));
                message.setString(9, ""); 
                message.setString(10, "");
                message.setString(11, "");
                message.setString(12, Formatter.formatAmount(total, false));
                message.setString(13, "");
                message.setString(14, "");
                message.setString(15, "");
                message.setString(16, "");
                message.setString(17, "");
                message.setString(18, "");
                message.setString(19, "");
                message.setString(20, "");
                message.setString(21, "");
                message.setString(22, "");
                Response resp = new Response();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                message.write(out);
                resp.read(new ByteArrayInputStream(send(config, out.toString())));
                response.setProcessed(true);
                if (resp.getString(102) != null && resp.getString(102).equals("6011")) {
                    if (resp.getString(104) != null && isApproval(resp.getString(104))) {
                        message.setString(104, resp.getString(104));
                        message.setString(102, resp.getString(102));
                        message.setString(103, resp.getString(103));
                        message.setString(104, resp.getString(104));
                        message.setString(105, resp.getString(105));
                        message.setString(106, resp.getString(106));
                        message.setString(107, resp.getString(107));
                        message.setString(108, resp.getString(108));
                        message.setString(109, resp.getString(109));
                        message.setString(110, resp.getString(110));
                        message.setString(111, resp.getString(111));
                        message.setString(112, resp.getString(112));
                        message.setString(113, resp.getString(113));
                        message.setString(114, resp.getString(114));
                        message.setString(115, resp.getString(115));
                        message.setString(116, resp.getString(116));
                        saveMessage(hostName, batchId, merchant, message, referenceNumber, false);
                        response.setCode("0");
                        response.setMessage(resp.getString(105));
                        response.setApproval(resp.getString(104));
                        response.setRefNumber(Integer.toString(referenceNumber));
                        response.setApprovedAmount(Formatter.parseAmount(resp.getString(112)));
                        response.setBalance(Formatter.parseAmount(resp.getString(113)));
                    } else {
                        response.setCode("1");
                        response.setMessage(resp.getString(105));
                        response.setApproval(resp.getString(104));
                        response.setRefNumber(Integer.toString(referenceNumber));
                    }
                } else if (resp.getString(102) != null && resp.getString(102).equals("6090")) {
                    // GET_BALANCE is "05", so a failed-to-process reply to a balance inquiry still
                    // returns code "0"; for every other operation routed here it returns "1".
                    response.setCode(messageModifierCode.equals("05") ? "0" : "1"); // failed to process
                    response.setMessage(resp.getString("103"));                                
                    response.setRefNumber(Integer.toString(referenceNumber));
                } else if (resp.getString(102) != null && resp.getString(102).equals("6091")) {
                    response.setCode("1"); // reject
                    response.setMessage(resp.getString("103"));                                
                    response.setRefNumber(Integer.toString(referenceNumber));
                } 
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            // Prefixing "" turns a null exception message into the text "null", so the response
            // message is never null.
            response.setMessage("" + e.getMessage());            
        } 
        return response;
    } 

    /**
     * Posts one serialised request to the URL in HOST_SPAYSYS_URL and returns the bytes the reply
     * frames between STX and ETX. Connect and read timeouts come from optional config values
     * passed to ConnectionRequest. Any failure, including a reply with no payload, is logged and
     * rethrown as an Exception whose message starts with "Unable to connect to spaysys".
     */
    private byte[] send(Map<String, String> config, String message) throws Exception {
        // A missing timeout key gives -1, which leaves the connection's default timeout in place.
        // A non-numeric value throws NumberFormatException here, outside the try block, so it
        // reaches the caller without the connect-failure wording.
        int connectTimeout = config.get("HOST_SPAYSYS_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_SPAYSYS_CONNECT_TIMEOUT"));
        int readTimeout    = config.get("HOST_SPAYSYS_READ_TIMEOUT")    == null ? -1 : Integer.parseInt(config.get("HOST_SPAYSYS_READ_TIMEOUT"));

        ConnectionRequest connection = null;
        byte[] bytesOut = null;
        try {
            // The anonymous subclass replaces the library's response handling. It strips the
            // framing, records errors instead of reporting them, and derives the response code
            // from whether a payload arrived.
            connection = new ConnectionRequest(config.get("HOST_SPAYSYS_URL"), true) {
                byte [] responseData  = null;
                String errorMsg = null;
                @Override
                protected void readResponse(InputStream input) throws IOException {
                    InputStreamReader reader = new InputStreamReader(input);
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    // The reply has to begin with STX (2); any other first character fails the
                    // read with an IOException, which handleException records.
                    int charRead = reader.read(); 
                    if(charRead != 2) {
                        throw new java.io.IOException("Problem reading response from Secure Payment Systems (missing STX/ACK)");
                    }
                    
                    // Characters up to ETX (3), or up to the end of the stream, form the payload;
                    // the framing characters themselves are not kept.
                    while((charRead = reader.read()) != -1) {
                        if(charRead == 3) {
                            break;
                        }
                        response.write(charRead);
                    }
                    reader.close();            
                    if(PaymentHandler.this.debug) {
                        Log.p("Response:" + response);
                    }
                    responseData = response.toByteArray();
                } 

                @Override
                public byte[] getResponseData() {
                    return responseData;
                }

                @Override
                public int getResponseCode() {
                    // The HTTP status is ignored: a non-empty payload counts as 200, and an empty
                    // or missing one as 0, which makes send throw.
                    return responseData == null || responseData.length == 0 ? 0 : 200;
                }
                
                @Override
                public String getResponseErrorMessage() {
                    return errorMsg != null ? errorMsg : super.getResponseErrorMessage();
                }

                @Override
                protected void handleException(Exception err) {
                    // Storing the exception text instead of rethrowing it lets send read it
                    // through getResponseErrorMessage after the queued request returns.
                    errorMsg = err.toString();
                }
                
                @Override
                protected void buildRequestBody(OutputStream os) throws IOException {
                    // The body is the form field packet, whose value is STX, the URL-encoded
                    // message, then ETX; for example, message "AB" goes out as packet=, byte 2,
                    // AB, byte 3.
                    String packet = Util.encodeUrl(message);
                    if(PaymentHandler.this.debug) {
                        // the message carries card data, so only its size is logged
                        Log.p("Message length:" + message.length());
                    }
                    os.write("packet=".getBytes());
                    os.write(2);
                    os.write(packet.getBytes());
                    os.write(3);
                    os.flush();
                    os.close();
                }                            
            };
            if(connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }
            if(readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            connection.setContentType("application/x-www-form-urlencoded");
            connection.setPost(true);
            // suppress the default error handling; failures are checked through the response code below
            connection.addExceptionListener((NetworkEvent evt) -> { 
            });
            // Blocks until the request completes, so the response code and data read below are
            // final.
            NetworkManager.getInstance().addToQueueAndWait(connection);
            if (connection.getResponseCode() != 200) {
                throw new Exception(connection.getResponseErrorMessage());
            }                
            bytesOut = connection.getResponseData();
        } catch (Exception e) {
            Log.e(e);
            // The original exception is logged here; callers see only its message inside the
            // connect-failure text.
            throw new Exception("Unable to connect to spaysys (" + e.getMessage() + ")");
        } 
        
        return bytesOut;
    }
    
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if (!config.containsKey("HOST_SPAYSYS_TID") || !config.containsKey("HOST_SPAYSYS_URL")) {
            throw new Exception("Configuration for Secure Payment Systems missing params, contact support");
        }
    }
    
    /**
     * Builds the close request for one batch and sorts the terminal's references. References to
     * this batch's archived requests are loaded into transactions and added to the totals.
     * References found only among older archived references go into previousReferences. An
     * archived request the terminal did not list either aborts the close or is flagged as an
     * orphan, depending on config.
     */
    private Message getTransactions(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector transactions, Vector previousReferences) throws Exception {
        SimpleDateFormat trxTime = new SimpleDateFormat("yyyyMMddHHmmss");      
        String prefix = "spaysys_batch_" + merchant + "_" + batchId + "_req_";
        File file = new File(archive);
        // Lists the archive entries that RequestFilter accepts for this batch's file-name prefix;
        // list is null-checked below before use.
        String[] list = file.list(new PaymentHandlerAdapter.RequestFilter(prefix));
        // A copy is used so matches can be removed without changing the caller's list; after the
        // loop it holds only the references that have no request file in this batch.
        ArrayList<String> refs = new ArrayList(references);
        
        Message summary = new Message(new BatchCloseRequest());
        StringBuffer incomplete = new StringBuffer();
        BatchSummary batchSummary = new BatchSummary();
        
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                Message message = new Message(new Request());
                // The reference is the file name with the prefix and ".phn" removed; for example,
                // spaysys_batch_T1_7_req_42.phn gives "42".
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());                
                try {
                    // An unreadable file is fatal when the terminal listed it or when orphans are
                    // not ignored; otherwise processing continues with whatever was loaded.
                    load(message, archive + list[i]);
                } catch (Exception e) {
                    Log.e(e);
                    if (refs.contains(reference) || !Boolean.parseBoolean((config.get("HOST_SPAYSYS_IGNORE_ORPHAN_PAYMENTS")))) {
                        throw e;
                    }
                }

                // Each matched request is moved out of refs and added to the totals, together with
                // its follow-up messages.
                if (refs.contains(reference)) {
                    transactions.addElement(message);
                    refs.remove(reference);
                    setBatchSummary(batchSummary, message);
                } else {
                    // An archived request the terminal did not list is an orphan. Unless
                    // HOST_SPAYSYS_IGNORE_ORPHAN_PAYMENTS is "true" (case-insensitive; a missing
                    // key counts as false), its field-12 amount and reference are added to an
                    // error that aborts the close after the loop.
                    if (!Boolean.parseBoolean((config.get("HOST_SPAYSYS_IGNORE_ORPHAN_PAYMENTS")))) {
                        if (incomplete.length() == 0) {
                            incomplete.append("Following payments were not accounted for: ");
                        }
                        incomplete.append(message.getValue(12) + " (Ref:" + reference + ") ");
                    } else {
                        // With orphans ignored, the file is reloaded into a fresh message, flagged
                        // as an orphan and saved back under its own reference; a failure here is
                        // only logged and does not stop the close.
                        try {
                            Message orphan = new Message();
                            load(orphan, archive + list[i]);
                            setOrphan(orphan, true);
                            saveMessage(hostName, getBatchId(merchant), merchant, orphan, Long.parseLong(reference), false);
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
        }
        
        if (incomplete.length() > 0) {    
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }
        
        // find out if there are any transactions that are in the archive list
        if (!refs.isEmpty()) {
            // Each leftover reference must appear among the merchant's archived references, and it
            // is removed from archiveRefs once matched. A reference listed twice therefore fails
            // on its second occurrence when the archive holds it only once.
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
            for (String reference : refs) {
                if (archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
        }
        
        // add transactions to summary
        summary.setString(201, "20");
        // Fields 201 to 207 follow the request header layout with the close code 6030, and fields
        // from 208 on carry counts and amounts from batchSummary. Counters that setBatchSummary
        // never increments, such as the credit, adjust, range and cash-back ones, go out as 0.
        summary.setString(202, "6030");
        summary.setString(203, "40");
        summary.setString(204, trxTime.format(new Date()));
        summary.setString(205, config.get("HOST_SPAYSYS_TID")); 
        summary.setString(206, "");
        summary.setString(207, "");
        summary.setString(208, Integer.toString(batchSummary.transPurchaseCount));
        summary.setString(209, Formatter.formatAmount(batchSummary.transPurchaseAmount));
        summary.setString(210, Integer.toString(batchSummary.creditCount));
        summary.setString(211, Formatter.formatAmount(batchSummary.creditAmount));
        summary.setString(212, Integer.toString(batchSummary.voidCount));
        summary.setString(213, Formatter.formatAmount(batchSummary.voidAmount));
            
        // Field 214 is the fixed value "5" and does not depend on the batch.
        summary.setString(214, "5");
        summary.setString(215, "");
        summary.setString(216, Integer.toString(batchSummary.activationCount));
        summary.setString(217, Formatter.formatAmount(batchSummary.activationAmount));
        summary.setString(218, Integer.toString(batchSummary.balanceIncCount));
        summary.setString(219, Formatter.formatAmount(batchSummary.balanceIncAmount));
        summary.setString(220, Integer.toString(batchSummary.activationInStoreCreditCount));
        summary.setString(221, Formatter.formatAmount(batchSummary.activationInStoreCreditAmount));

        summary.setString(222, Integer.toString(batchSummary.balanceIncInStoreCreditCount));
        summary.setString(223, Formatter.formatAmount(batchSummary.balanceIncInStoreCreditAmount));
        summary.setString(224, Integer.toString(batchSummary.balanceIncAdjustCount));
        summary.setString(225, Formatter.formatAmount(batchSummary.balanceIncAdjustAmount));
        summary.setString(226, Integer.toString(batchSummary.transPurchaseAdjustCount));
        summary.setString(227, Formatter.formatAmount(batchSummary.transPurchaseAdjustAmount));

        summary.setString(228, Integer.toString(batchSummary.activationByRangeCount));
        summary.setString(229, Formatter.formatAmount(batchSummary.activationByRangeAmount));
        summary.setString(230, Integer.toString(batchSummary.transPurchaseCashBackCount));
        summary.setString(231, Formatter.formatAmount(batchSummary.transPurchaseCashBackAmount));
            
        return summary;
    }
    
    /**
     * Running counts and summed reply amounts per transaction kind for the close request. A new
     * instance is made for each close and filled only by setBatchSummary.
     */
    private class BatchSummary {
        int transPurchaseCount              = 0;
        long transPurchaseAmount            = 0;
        int creditCount                     = 0;
        long creditAmount                   = 0;
        int voidCount                       = 0;
        long voidAmount                     = 0;
        int activationCount                 = 0;
        long activationAmount               = 0;
        int balanceIncCount                 = 0;
        long balanceIncAmount               = 0;
        int activationInStoreCreditCount    = 0;
        long activationInStoreCreditAmount  = 0;
        int balanceIncInStoreCreditCount    = 0;
        long balanceIncInStoreCreditAmount  = 0;
        int balanceIncAdjustCount           = 0;
        long balanceIncAdjustAmount         = 0;
        int transPurchaseAdjustCount        = 0;
        long transPurchaseAdjustAmount      = 0;
        int activationByRangeCount          = 0;
        long activationByRangeAmount        = 0;
        int transPurchaseCashBackCount      = 0;
        long transPurchaseCashBackAmount    = 0;
    }
    
    /**
     * Sorts a message by its field-3 code and adds its field-112 amount, then recurses into its
     * follow-ups, so adjustments and cancel offsets count as their own sales or refunds. Refunds
     * are added to the in-store-credit balance counters. Codes not listed here, such as
     * GET_BALANCE, ACTIVATE_REFUND or TRANSFER_BALANCE, add nothing.
     */
    private void setBatchSummary(BatchSummary batchSummary, com.selnoto.host.Message message) {
        if (message.getValue(3).equals(SALE)) {
            batchSummary.transPurchaseCount++;
            batchSummary.transPurchaseAmount += Formatter.parseAmount((String)message.getValue(112));
        } else if (message.getValue(3).equals(VOID)) {
            batchSummary.voidCount++;
            batchSummary.voidAmount += Formatter.parseAmount((String)message.getValue(112));
        } else if (message.getValue(3).equals(ACTIVATE_PURCHASE)) {
            batchSummary.activationCount++;
            batchSummary.activationAmount += Formatter.parseAmount((String)message.getValue(112));
        } else if (message.getValue(3).equals(ADD_BALANCE)) {
            batchSummary.balanceIncCount++;
            batchSummary.balanceIncAmount += Formatter.parseAmount((String)message.getValue(112));
        } else if (message.getValue(3).equals(REFUND)) {
            batchSummary.balanceIncInStoreCreditCount++;
            batchSummary.balanceIncInStoreCreditAmount += Formatter.parseAmount((String)message.getValue(112));
        }
        
        for (com.selnoto.host.Message m : message.getMessages()) {
            setBatchSummary(batchSummary, m);
        }
    }    
    
    /**
     * Net amount of a request tree: sales add field 112, refunds subtract it, and other codes add
     * nothing themselves while their follow-ups still count. Example: a sale of 1000 with
     * follow-ups refund 300 and sale 50 gives 750.
     */
    private long getTotal(com.selnoto.host.Message message) {
        long total = 0;
        if (message.getValue(3).equals(SALE)) {
            total += Formatter.parseAmount((String)message.getValue(112));
        } else if (message.getValue(3).equals(REFUND)) {
            total -= Formatter.parseAmount((String)message.getValue(112));
        }
        
        for (com.selnoto.host.Message m : message.getMessages()) {
            total += getTotal(m);
        }
        return total;
    }
    
    /**
     * A missing batch throws BatchNotFoundException. closeBatch handles it separately; the other
     * callers report it through their generic catch.
     */
    private String getBatchId(String merchant) throws BatchNotFoundException {
        String batchId = null;
        if (batches.containsKey(merchant)) {
            batchId = (String)batches.get(merchant);
        } else {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return batchId;
    }
    
    /**
     * Tests whether batchId is still stored in batches. closeBatch removing the merchant's entry
     * is what turns this true for threads that fetched the id earlier.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }
    
    /**
     * Delegates to the inherited three-argument load with false; every archive read in this class
     * goes through this form.
     */
    protected void load(Message message, String fileName) throws Exception {
        load(message, fileName, false);
    }    

    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> config, PaymentCardData cardData) throws IOException, PublicKeyMismatchException {
        throw new IOException("Secure Payment Systems does not support register");
    }
    
    /**
     * Removes the last '.' and keeps the digits on both sides. "12.34" gives "1234", ".5" gives
     * "5", "." and "" after a trailing dot both reduce as shown ("12." gives "12", "." gives ""),
     * while input with no dot, or null, gives null.
     */
    private String getLongString(String floatString) {
        String longString = null;
        if (floatString != null) {
            int position = floatString.lastIndexOf('.');
            if (position == 0) {
                if (floatString.length() > 1) {
                    longString = floatString.substring(1);
                } else {
                    longString = "";
                }
            } else if (position > 0) {
                longString = floatString.substring(0, position) + (position == floatString.length() - 1 ? "" : floatString.substring(position + 1));
            }
        }
        return longString;
    }       

    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        if (cardData.getAvsData() != null && cardData.getAvsData().equals("R")) {
            return capture(signature, config, cardData, ACTIVATE_REFUND);
        } else {
            return capture(signature, config, cardData, ACTIVATE_PURCHASE);
        }
    }
    
    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, ADD_BALANCE);
    }  
    
    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, GET_BALANCE);        
    }
    
    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> config, PaymentCardData cardData, PaymentCardData cardDataFrom) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_SPAYSYS_TID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }                

                Message message = new Message(new Request());
                int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant, false);                
                SimpleDateFormat trxTime = new SimpleDateFormat("yyyyMMddHHmmss"); 
                
                // Both cards are decrypted as in capture. The source card goes in field 8 and the
                // destination card in field 9, each using track 2 when present and non-empty,
                // otherwise the number.
                byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(com.codename1.util.Base64.decode(cardData.getTrack2().getBytes()));
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(com.codename1.util.Base64.decode(cardData.getNumber().getBytes()));

                byte[] track2From = cardDataFrom.getTrack2() == null ? null : decryptClientDataToBytes(com.codename1.util.Base64.decode(cardDataFrom.getTrack2().getBytes()));
                String numberFrom = cardDataFrom.getNumber() == null ? null : decryptClientDataToString(com.codename1.util.Base64.decode(cardDataFrom.getNumber().getBytes()));
                
                message.setString(1, "20");
                message.setString(2, "6010");
                message.setString(3, TRANSFER_BALANCE);
                message.setString(4, trxTime.format(new Date()));
                message.setString(5, config.get("HOST_SPAYSYS_TID")); 
                message.setString(6, ""); 
                message.setString(7, ""); 
                message.setString(8, track2From == null || track2From.length == 0 ? numberFrom : new String(track2From));
                message.setString(9, track2 == null || track2.length == 0 ? number : new String(track2));
                message.setString(10, "");
                message.setString(11, "");
                message.setString(12, "");
                message.setString(13, "");
                message.setString(14, "");
                message.setString(15, "");
                message.setString(16, "");
                message.setString(17, "");
                message.setString(18, "");
                message.setString(19, "");
                message.setString(20, "");
                message.setString(21, "");
                message.setString(22, "");
                Response resp = new Response();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                message.write(out);
                resp.read(new ByteArrayInputStream(send(config, out.toString())));
                response.setProcessed(true);
                if (resp.getString(102) != null && resp.getString(102).equals("6011")) {
                    if (resp.getString(104) != null && isApproval(resp.getString(104))) {
                        // The reply fields are copied onto the request, but it is never saved, so
                        // a transfer leaves no archive file and does not enter getTotal or the
                        // batch totals.
                        message.setString(104, resp.getString(104));
                        message.setString(108, resp.getString(108));
                        message.setString(112, resp.getString(112));
                        message.setString(113, resp.getString(113));
                        message.setString(116, resp.getString(116));
                        response.setCode("0");
                        response.setMessage(resp.getString(105));
                        response.setApproval(resp.getString(104));
                        response.setRefNumber(Integer.toString(referenceNumber));
                        response.setApprovedAmount(Formatter.parseAmount(resp.getString(112)));
                        response.setBalance(Formatter.parseAmount(resp.getString(113)));
                    } else {
                        response.setCode("1");
                        response.setMessage(resp.getString(105));
                        response.setApproval(resp.getString(104));
                        response.setRefNumber(Integer.toString(referenceNumber));
                    }
                } else if (resp.getString(102) != null && resp.getString(102).equals("6090")) {
                    // Unlike capture, a failed-to-process reply always gives code "1" here.
                    response.setCode("1"); // failed to process
                    response.setMessage(resp.getString("103"));                                
                    response.setRefNumber(Integer.toString(referenceNumber));
                } else if (resp.getString(102) != null && resp.getString(102).equals("6091")) {
                    response.setCode("1"); // reject
                    response.setMessage(resp.getString("103"));                                
                    response.setRefNumber(Integer.toString(referenceNumber));
                } 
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
}
