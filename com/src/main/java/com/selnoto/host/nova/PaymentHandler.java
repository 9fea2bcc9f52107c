/*
 * Connects the terminal to a card processor. sale, authorize and refund turn encrypted card data
 * into an AuthRequest message; capture either sends it or records an offline approval, and saves
 * it as a per-reference file in the merchant's open batch. cancel and adjust reload those files to
 * reverse, void or re-amount them, and closeBatch gathers them through getSettlementRecords and
 * sends a header, one detail per included transaction and a trailer. All of these share the
 * inherited batches map from merchant key to batch id: openBatch must add an entry first, and each
 * batch operation locks on the stored batch id string and rejects the call once the entry is gone.
 * Stored messages pass through writeMessage and readMessage, which encrypt and decrypt the account
 * data field, while network traffic goes through send with optional connect retries and timeouts.
 */
package com.selnoto.host.nova;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.Base64;
import com.selnoto.host.CreditCard;
import com.selnoto.host.MetaData;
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
import com.selnoto.util.OS;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

public class PaymentHandler extends PaymentHandlerAdapter {
    private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    /**
     * Both constructors run setParams, so the settings file name, serial parameter key and host
     * name are set before any batch or message call uses them.
     */
    public PaymentHandler() {
        setParams();
    }

    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * Fills inherited fields: settings is the file handed to newBatchId and getReferenceNumber,
     * and hostName tags every saveBatch, saveMessage and closeBatch call made by this class.
     */
    private void setParams() {
        settings = "NovaPaymentHandler.phn";
        serialParam = "HOST_NOVA_TID";
        hostName = "nova";
    }
    
    /**
     * Builds the merchant key from the configured bank id followed by the TID run through
     * Formatter.lpad with '0' and 16. The same string keys the batches map, appears in every
     * archive file name and is sent as HD.Terminal_ID, so a change here makes existing batch
     * entries and files unreachable under the new key.
     */
    private String getMerchant(Map<String, String> config) {
        return config.get("HOST_NOVA_BANK_ID") + Formatter.lpad(config.get("HOST_NOVA_TID"), '0', 16);
    }
    
    /**
     * Reports the host as reachable without any network call.
     */
    @Override 
    public boolean ping() {
        return true;
    }
    
    /**
     * Synchronized so that two callers cannot both miss the batches lookup and create two batch
     * ids for one merchant. An open batch found by getBatchId is returned as is. Otherwise
     * newBatchId allocates an id from the settings file, saveBatch persists it, and the id is
     * registered in batches, where every later operation looks it up. Any failure while creating
     * is rethrown as an IOException carrying only the original message.
     */
    @Override
    synchronized public String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null, merchant = getMerchant(config);
        try {
            batchId = getBatchId(merchant);
        } catch (BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch (Exception ex) {
                throw new IOException(ex.getMessage());
            }
        }
        return batchId;
    }
    
    /**
     * Settles the merchant's open batch. Response code "0" means the batch was closed (demo,
     * empty, or trailer accepted) and "1" means failure. processed is false only when empty
     * payment files were found, with their references returned under "void", or when an unexpected
     * exception occurred. A missing batch is answered from the archive, and a public key mismatch
     * is logged and rethrown.
     */
    @Override 
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String batchId, merchant = getMerchant(config);
        try {
            validate(signature, config);
            batchId = getBatchId(merchant);
            // Locks on the batch id object held in batches, the same object capture, cancel and
            // adjust lock on, so no transaction can be written into the batch while it is being
            // settled.
            synchronized(batchId) {
                // Rechecked under the lock because another thread may have removed the batch
                // between getBatchId and acquiring the monitor.
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                // Demo mode closes the batch locally without contacting the processor and always
                // passes true as the last closeBatch argument. The live paths instead pass whether
                // no previous-batch references were involved.
                if(Boolean.parseBoolean(config.get("HOST_NOVA_DEMO_MODE"))) {
                    String nonCriticalErrorMsg = "";
                    try {
                        // A NonCriticalException from the local close does not fail settlement;
                        // its text is reported alongside the approval.
                        closeBatch(hostName, batchId, merchant, true);
                    } catch (NonCriticalException e) {
                        nonCriticalErrorMsg = e.getMessage();
                    }
                    // Removing the merchant entry is what marks the batch closed: later getBatchId
                    // calls throw BatchNotFoundException and isClosed reports true until openBatch
                    // runs again.
                    batches.remove(merchant);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Demo Mode Approval");
                    response.setRefNumber("0");
                    response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                } else {
                    Message message;
                    MetaData settlementHeader, settlementTrailer;
                    Message settlementHeaderMessage, settlementTrailerMessage;
                    // Both are filled by getSettlementRecords. transactions receives one
                    // Batch.Detail message per settled payment, and previousReferences receives
                    // the requested references found only in earlier batches.
                    Vector transactions = new Vector();
                    Vector previousReferences = new Vector();
                    settlementHeader = new TerminalSettlementHeaderRequest();
                    settlementHeaderMessage = new Message(settlementHeader);
                    settlementTrailer = new TerminalSettlementTrailerRequest();
                    settlementTrailerMessage = new Message(settlementTrailer);
                    // Header and trailer carry the same request version, application id and
                    // terminal id as the authorization messages.
                    settlementHeaderMessage.setString("Request", "Batch.Detail Header");
                    settlementHeaderMessage.setString("Version", "4009");
                    settlementHeaderMessage.setString("HD.Application_ID", getApplicationId(config));
                    settlementHeaderMessage.setString("HD.Terminal_ID", getMerchant(config));
                    settlementTrailerMessage.setString("Request", "Batch.Detail Trailer");
                    settlementTrailerMessage.setString("Version", "4009");
                    settlementTrailerMessage.setString("HD.Application_ID", getApplicationId(config));
                    settlementTrailerMessage.setString("HD.Terminal_ID", getMerchant(config));
                    // Also fills the header and trailer totals and counts. It throws a
                    // ProtocolException for unadjusted authorizations, unknown references or
                    // unaccounted payments, and the generic catch below turns that into an
                    // unprocessed failure.
                    ArrayList<String> voidRefs = getSettlementRecords(config, batchId, merchant, references, transactions, previousReferences, settlementHeaderMessage, settlementTrailerMessage);
                    // Settlement only proceeds when no payment file was found empty; otherwise the
                    // returned references must be resolved first.
                    if(voidRefs.isEmpty()) {
                        boolean error;
                        String errorMsg;
                        // With nothing to send, the batch is closed locally and reported as auto
                        // settled without contacting the processor.
                        if(transactions.isEmpty()) {
                            String nonCriticalErrorMsg = "";
                            try {
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch (NonCriticalException e) {
                                nonCriticalErrorMsg = e.getMessage();
                            }
                            batches.remove(merchant);
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Batch was empty, auto settled");
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                        } else {
                            error = false;
                            errorMsg = null;
                            Response headerResponse, detailResponse, trailerResponse;
                            // One buffer is reused for header, details and trailer, so it is reset
                            // before each write to keep earlier records out of the next request.
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            settlementHeaderMessage.write(out);
                            headerResponse = send(config, out.toString());
                            // The header must come back with status "A" before any detail is sent;
                            // any other status fails the settlement with the host's result text.
                            if(headerResponse.getString("9F.Status").equals("A")) {
                                // Detail records are numbered from 1 in the order collected. The
                                // header and trailer are counted separately through count plus
                                // two, so three details get record numbers 1 to 3 and a record
                                // count built from 5.
                                int recordNumber = 1;
                                for(Enumeration transactionElements = transactions.elements(); transactionElements.hasMoreElements(); ) {
                                    message = (Message)transactionElements.nextElement();
                                    message.setString("92.Record_Number", Integer.toString(recordNumber++));
                                    out.reset();
                                    message.write(out);
                                    detailResponse = send(config, out.toString());
                                    // Only status "E" stops the loop. The trailer is then not sent
                                    // and the batch stays open for another attempt.
                                    if(detailResponse.getString("9F.Status").equals("E")) {
                                        error = true;
                                        errorMsg = detailResponse.getString("9F.Results");
                                        break;
                                    }
                                }
                                if(!error) {
                                    out.reset();
                                    settlementTrailerMessage.write(out);
                                    trailerResponse = send(config, out.toString());
                                    // The trailer is accepted only when its response message
                                    // starts with "GBOK"; any other text becomes the error message
                                    // and the batch stays open.
                                    if(trailerResponse.getString("89.Response_Message").startsWith("GBOK")) {
                                        String responseCode = "", nonCriticalErrorMsg = "";
                                        try {
                                            closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                                        } catch (NonCriticalException e) {
                                            nonCriticalErrorMsg = e.getMessage();
                                        }
                                        batches.remove(merchant);
                                        response.setProcessed(true);
                                        response.setCode("0");
                                        response.setMessage("Settlement completed (" + trailerResponse.getString("89.Response_Message") + ")");
                                        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                                    } else {
                                        error = true;
                                        errorMsg = trailerResponse.getString("89.Response_Message");
                                    }
                                }
                            } else {
                                error = true;
                                errorMsg = headerResponse.getString("9F.Results");
                            }
                            // A host rejection is still reported as processed, with code "1". The
                            // merchant entry is not removed, so the same batch can be settled
                            // again.
                            if (error) {
                                response.setProcessed(true);
                                response.setCode("1");
                                response.setMessage(errorMsg == null ? "" : errorMsg);
                            }
                        }
                    } else {
                        // Empty payment files block settlement. Their references are handed back
                        // under the "void" key with processed false.
                        Map map = new HashMap();
                        map.put("void", voidRefs);
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setResult(map);
                    }                
                }
            }
        } catch(PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(BatchNotFoundException bnfe) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch(Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");
        }
        return response;
    }

    /**
     * Builds a return from the card data and sends it through capture like a sale. Failures other
     * than a key mismatch come back as code "1" with processed false and the exception message,
     * which reads "null" when the exception has none.
     */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            Message message = new Message(new AuthRequest());
            load(message, config, cardData);
            message.setString("Request", "Credit Card.Return");
            message.setString("Version", "4009");
            response = capture(signature, config, cardData, message);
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
     * Cancels a saved transaction by reference. It first tries a reversal and falls back to a void
     * only when the reversal is declined. If sending fails, the message is saved as pending and
     * the caller is still told "Approved"; handlePending can later resend such messages. A
     * non-numeric reference or a missing request file ends in the outer catch with "Unable to
     * process void".
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Message message;
        int reference = 0;
        try {
            validate(signature, config);
            reference = Integer.parseInt(cardData.getRefNumber());
            String batchId, merchant = getMerchant(config);
            batchId = getBatchId(merchant);
            // Same batch lock and open check as capture, so a void cannot interleave with
            // settlement of this batch.
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                message = new Message();
                // The request file name combines merchant, batch id and reference. The signed
                // amount that load(message, filename) returns is not needed here.
                load(message, archive + "nova_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn");
                // Only a stored Request of "Credit Card.Void" counts as voided; a message saved
                // after a successful reversal keeps Request "Credit Card.Reversal" and is not
                // treated as voided here.
                if(!isVoided(message)) {
                    Response resp;
                    try {
                        // sendReversal rewrites the message in place, so after a successful
                        // reversal the saved file records a reversal request, which
                        // getSettlementRecords leaves out of the settlement totals.
                        resp = sendReversal(config, message);
                        response.setProcessed(true);
                        // "AA" and "AP" are the only response codes this class treats as approval.
                        if(resp.getString("02.Response_Code").equals("AA") || resp.getString("02.Response_Code").equals("AP")) {
                            response.setCode("0");
                            response.setMessage(resp.getString("02.Authorization_Response"));
                            response.setApproval(resp.getString("02.Approval_Code"));
                            response.setRefNumber(Integer.toString(reference));
                            if(resp.contains("80.CVV2_Response")) {
                                message.setString("80.CVV2_Response", resp.getString("80.CVV2_Response"));
                                response.setCardConf(getCVResponse(resp.getString("80.CVV2_Response").trim()));
                            } else {
                                response.setCardConf("");
                            }
                            response.setApprovedAmount(Long.parseLong(resp.getString("87.Authorized_Amount")));
                            // A balance is only reported when the host returned a non-empty first
                            // account balance.
                            if(resp.getString("87.Account_Balance_1") != null && !resp.getString("87.Account_Balance_1").isEmpty()) {
                                response.setBalance(Long.parseLong(resp.getString("87.Account_Balance_1")));
                            }
                            processResponse(message, resp);
                            saveMessage(hostName, batchId, merchant, message, reference, true);
                        } else {
                            // The file is reloaded because sendReversal already replaced the
                            // metadata and request fields of the in-memory message, and the void
                            // must start from the stored original.
                            try {
                                message = new Message();
                                load(message, archive + "nova_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn");
                                resp = sendVoid(config, message);
                                if(resp.getString("02.Response_Code").equals("AA") || resp.getString("02.Response_Code").equals("AP")) {
                                    response.setCode("0");
                                    response.setMessage(resp.getString("02.Authorization_Response"));
                                    response.setApproval(resp.getString("02.Approval_Code"));
                                    response.setRefNumber(Integer.toString(reference));
                                    if(resp.contains("80.CVV2_Response")) {
                                        message.setString("80.CVV2_Response", resp.getString("80.CVV2_Response"));
                                        response.setCardConf(getCVResponse(resp.getString("80.CVV2_Response").trim()));
                                    } else {
                                        response.setCardConf("");
                                    }
                                    response.setApprovedAmount(Long.parseLong(resp.getString("87.Authorized_Amount")));
                                    if(resp.getString("87.Account_Balance_1") != null && !resp.getString("87.Account_Balance_1").isEmpty()) {
                                        response.setBalance(Long.parseLong(resp.getString("87.Account_Balance_1")));
                                    }
                                    processResponse(message, resp);
                                    saveMessage(hostName, batchId, merchant, message, reference, true);
                                } else {
                                    response.setCode("1");
                                    response.setMessage(resp.contains("ERROR") ? resp.getString("ERROR") : resp.getString("02.Authorization_Response"));
                                    response.setRefNumber("0");
                                }
                            } catch(Exception e) {
                                setPending(message, true);
                                saveMessage(hostName, batchId, merchant, message, reference, true);
                                response.setProcessed(true);
                                response.setCode("0");
                                response.setMessage("Approved");
                                response.setRefNumber(Integer.toString(reference));
                            }
                        }
                    } catch (Exception e) {
                        setPending(message, true);
                        saveMessage(hostName, batchId, merchant, message, reference, true);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Approved");
                        response.setRefNumber(Integer.toString(reference));
                    }
                } else {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Approved");
                    response.setRefNumber(Integer.toString(reference));
                }
            }
        } catch(PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1"); 
            response.setMessage("Unable to process void (" + e.getMessage() + ")");
            response.setRefNumber("0");
        }
        return response;
    }
        
    /**
     * Turns the stored request into a reversal in place. The original request name is copied to
     * 04.Transaction_Code before Request is overwritten, and the entry mode is forced to "01".
     * Callers that need the original afterwards must reload it from its file.
     */
    private Response sendReversal(Map<String, String> config, com.selnoto.host.Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.setMetaData(new ReversalRequest());
        message.setString("04.Transaction_Code", (String)message.getValue("Request"));
        message.setString("01.Account_Entry_Mode", "01");
        message.setString("Request", "Credit Card.Reversal");
        message.write(out);
        return send(config, out.toString());
    }
    
    /**
     * Same in-place rewrite as sendReversal, and it also copies the original 02.Response_Code into
     * 04.Response_Code. The resulting Request of "Credit Card.Void" is what isVoided checks.
     */
    private Response sendVoid(Map<String, String> config, com.selnoto.host.Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.setMetaData(new VoidRequest());
        message.setString("04.Transaction_Code", (String)message.getValue("Request"));
        message.setString("04.Response_Code", (String)message.getValue("02.Response_Code"));
        message.setString("01.Account_Entry_Mode", "01");
        message.setString("Request", "Credit Card.Void");
        message.write(out);
        return send(config, out.toString());
    }

    /**
     * Builds a sale request and sends it through capture. A key mismatch is rethrown; every other
     * failure becomes an unprocessed code "1" response.
     */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            Message message = new Message(new AuthRequest());
            load(message, config, cardData);
            message.setString("Request", "Credit Card.Sale");
            message.setString("Version", "4009");
            response = capture(signature, config, cardData, message);
        } catch(PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) { 
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        return response;
    }

    /**
     * Same flow as sale with an "Auth Only" request. getSettlementRecords refuses to settle such a
     * transaction until adjust turns it into a force.
     */
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            Message message = new Message(new AuthRequest());
            load(message, config, cardData);
            message.setString("Request", "Credit Card.Auth Only");
            message.setString("Version", "4009");
            response = capture(signature, config, cardData, message);
        } catch(PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) { 
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        return response;
    }

    /**
     * Changes the amounts of a saved transaction locally, without contacting the processor, so the
     * new totals only reach the host through settlement. An authorization-only request becomes a
     * force here, which is what lets it settle.
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String batchId, merchant = getMerchant(config);
            batchId = getBatchId(merchant);
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                if(cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }
                MetaData metaData = new AuthRequest();
                Message message = new Message(metaData);
                load(message, archive + "nova_batch_" + merchant + "_" + batchId + "_req_" + cardData.getRefNumber() + ".phn");
                if(isVoided(message)) {
                    throw new Exception("Transaction is already voided");
                }
                // The stored amount is the new subtotal plus tip: subtotal 1000 and tip 200 store
                // 92.Transaction_Amount 1200 and 91.Tip_Amount 200. A zero tip removes any earlier
                // tip field, so the settlement tip total does not count it.
                long tip = cardData.getTip();
                long subTotal = cardData.getSubTotal();
                long total = tip + subTotal;
                if(message.getValue("Request").toString().equals("Credit Card.Auth Only")) {
                    message.setString("Request", "Credit Card.Force");
                }
                if(tip != 0) {
                    message.setString("91.Tip_Amount", Long.toString(tip));
                } else {
                    message.clear("91.Tip_Amount");
                }
                message.setString("92.Transaction_Amount", Long.toString(total));
                // Overwrites the file of the same reference with the adjusted message.
                saveMessage(hostName, batchId, merchant, message, Long.parseLong(cardData.getRefNumber()), true);
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Adjusted");
                response.setRefNumber(cardData.getRefNumber());
            }
        } catch(PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        return response;
    }
    
    /**
     * Shared by sale, authorize and refund once the message holds the card and amount fields.
     * Under the batch lock it takes a reference number, then either records an offline approval or
     * sends the request. Only approved transactions are saved. A communication failure triggers a
     * reversal attempt before the exception propagates, and the caller then reports an unprocessed
     * failure.
     */
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, Message message) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String batchId, merchant = getMerchant(config);
        batchId = getBatchId(merchant);
        synchronized(batchId) {
            if(isClosed(batchId)) {
                throw new Exception("Batch has been closed, please re-open to process transactions");
            }
            // Demo mode approves with fixed values and saves nothing, so settlement never sees the
            // transaction.
            if(Boolean.parseBoolean(config.get("HOST_NOVA_DEMO_MODE"))) {
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Demo Mode Approval");
                response.setApproval("111111");
                response.setRefNumber("0");
            } else {
                int referenceNumber;
                // The reference is taken before sending. It becomes the Device_Tag of the request
                // and the key of the saved file.
                referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);
                // Card number and expiry are decrypted again because the saved record stores them
                // as number=expDate instead of any track data that load put into the request.
                String number =  cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
                
                // Replaces any Device_Tag that load copied from the card data's reference number.
                message.setString("HD.Device_Tag", Integer.toString(referenceNumber));
                // An approval code supplied with the card data, copied in by load, means the sale
                // was already approved offline. The message is completed locally with the current
                // date and time, treated as fully authorized for 01.Transaction_Amount, and saved
                // without a host call. Void requests never take this path.
                if(!message.getValue("Request").equals("Credit Card.Void") && (message.contains("02.Approval_Code") && ((String)message.getValue("02.Approval_Code")).length() > 0)) {
                    Date now = new Date();
                    SimpleDateFormat date = new SimpleDateFormat("MMddyy");
                    SimpleDateFormat time = new SimpleDateFormat("HHmmss");
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Offline Approval");
                    response.setApproval((String)message.getValue("02.Approval_Code"));
                    response.setRefNumber(Integer.toString(referenceNumber));
                    message.setString("offline", "true");
                    // The authorization source defaults to "E" only when none is present.
                    if(!message.contains("02.Authorization_Source")) {
                        message.setString("02.Authorization_Source", "E");
                    }
                    message.setString("01.Account_Data", number + "=" + expDate);
                    message.setString("02.Authorization_Date", date.format(now));
                    message.setString("02.Authorization_Time", time.format(now));
                    message.setString("87.Authorized_Amount", message.getValue("01.Transaction_Amount").toString());
                    message.setString("92.Transaction_Amount", message.getValue("01.Transaction_Amount").toString());
                    // The card security fields are removed before saving in both the offline and
                    // online paths, so these saves do not write them.
                    message.clear("10.CVV2_Indicator");
                    message.clear("10.CVV2_Value");
                    saveMessage(hostName, batchId, merchant, message, referenceNumber, true);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    message.write(out);
                    try {
                        Response resp = send(config, out.toString());
                        response.setProcessed(true);
                        // An approved response fills the caller's result and copies host fields
                        // into the message before it is saved under the reserved reference. A
                        // decline reports code "1", using the host's ERROR text when present, and
                        // saves nothing.
                        if(resp.getString("02.Response_Code").equals("AA") || resp.getString("02.Response_Code").equals("AP")) {
                            response.setCode("0");
                            response.setMessage(resp.getString("02.Authorization_Response"));
                            response.setApproval(resp.getString("02.Approval_Code"));
                            response.setRefNumber(Integer.toString(referenceNumber));
                            if(resp.contains("80.CVV2_Response")) {
                                message.setString("80.CVV2_Response", resp.getString("80.CVV2_Response"));
                                response.setCardConf(getCVResponse(resp.getString("80.CVV2_Response").trim()));
                            } else {
                                response.setCardConf("");
                            }
                            response.setApprovedAmount(Long.parseLong(resp.getString("87.Authorized_Amount")));
                            if(resp.getString("87.Account_Balance_1") != null && !resp.getString("87.Account_Balance_1").isEmpty()) {
                                response.setBalance(Long.parseLong(resp.getString("87.Account_Balance_1")));
                            }
                            processResponse(message, resp);
                            message.setString("01.Account_Data", number + "=" + expDate);
                            message.clear("10.CVV2_Indicator");
                            message.clear("10.CVV2_Value");
                            saveMessage(hostName, batchId, merchant, message, referenceNumber, true);
                        } else {
                            response.setCode("1");
                            response.setMessage(resp.contains("ERROR") ? resp.getString("ERROR") : resp.getString("02.Authorization_Response"));
                            response.setRefNumber("0");
                        }
                    } catch (Exception e) {
                        reversalOnCommError(config, message);
                        throw e;
                    }
                }
            }
        }
        return response;
    }

    /**
     * Copies host result fields into the stored message one by one, skipping any the response left
     * null so that earlier values survive. The authorized amount also replaces
     * 92.Transaction_Amount: if the host authorizes 3000 on a 5000 request, 3000 is stored and
     * later settled.
     */
    private void processResponse(Message message, Response response) throws ProtocolException {
        if(response.getString("02.Response_Code") != null) {
            message.setString("02.Response_Code", response.getString("02.Response_Code"));
        }
        if(response.getString("02.Authorization_Source") != null) {
            message.setString("02.Authorization_Source", response.getString("02.Authorization_Source"));
        }
        if(response.getString("02.Capture_Code") != null) {
            message.setString("02.Capture_Code", response.getString("02.Capture_Code"));
        }
        if(response.getString("02.Approval_Code") != null) {
            message.setString("02.Approval_Code", response.getString("02.Approval_Code"));
        }
        if(response.getString("02.Authorization_Date") != null) {
            message.setString("02.Authorization_Date", response.getString("02.Authorization_Date"));
        }
        if(response.getString("02.Authorization_Time") != null) {
            message.setString("02.Authorization_Time", response.getString("02.Authorization_Time"));
        }
        if(response.getString("02.Record_Number") != null) {
            message.setString("02.Record_Number", response.getString("02.Record_Number"));
        }
        if(response.getString("02.Trace_Number") != null) {
            message.setString("02.Trace_Number", response.getString("02.Trace_Number"));
        }
        if(response.getString("02.Transaction_Reference_Nbr") != null) {
            message.setString("02.Transaction_Reference_Nbr", response.getString("02.Transaction_Reference_Nbr"));
        }
        if(response.getString("80.Amex_Capture_Code") != null) {
            message.setString("80.Amex_Capture_Code", response.getString("80.Amex_Capture_Code"));
        }
        if(response.getString("80.AVS_Response") != null) {
            message.setString("80.AVS_Response", response.getString("80.AVS_Response"));
        }
        if(response.getString("80.CVV2_Response") != null) {
            message.setString("80.CVV2_Response", response.getString("80.CVV2_Response"));
        }
        if(response.getString("80.PS2000_Data") != null) {
            message.setString("80.PS2000_Data", response.getString("80.PS2000_Data"));
        }
        if(response.getString("80.MSDI") != null) {
            message.setString("80.MSDI", response.getString("80.MSDI"));
        }
        if(response.getString("87.Authorized_Amount") != null) {
            message.setString("87.Authorized_Amount", response.getString("87.Authorized_Amount"));
            message.setString("92.Transaction_Amount", response.getString("87.Authorized_Amount"));
        }
        if(response.getString("87.Account_Balance_1") != null) {
            message.setString("87.Account_Balance_1", response.getString("87.Account_Balance_1"));
        }
        if(response.getString("87.Account_Balance_2") != null) {
            message.setString("87.Account_Balance_2", response.getString("87.Account_Balance_2"));
        }
    }
    
    /**
     * Posts one serialized message and parses the reply into a Response. Retries apply only to
     * opening the output stream. With HOST_NOVA_RETRY_MAX 2 and a delay of 500 there are up to
     * three attempts with 500 ms sleeps between them, and the third failure is thrown; with no
     * retry setting there is a single attempt.
     */
    private Response send(Map<String, String> config, String message) throws Exception {
        int retryMax = config.containsKey("HOST_NOVA_RETRY_MAX") ? Integer.parseInt(config.get("HOST_NOVA_RETRY_MAX")) : 0;
        long retryDelay = config.containsKey("HOST_NOVA_RETRY_DELAY") ? Long.parseLong(config.get("HOST_NOVA_RETRY_DELAY")) : 0;
        URL url = new URL(config.get("HOST_NOVA_URL"));
        URLConnection connection = url.openConnection();
        Response response = new Response();
        // -1 marks an unset timeout and leaves the connection's default in place.
        int connectTimeout = config.get("HOST_NOVA_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_NOVA_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_NOVA_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_NOVA_READ_TIMEOUT"));
        if(connectTimeout != -1) {
            connection.setConnectTimeout(connectTimeout);
        }
        if(readTimeout != -1) {
            connection.setReadTimeout(readTimeout);
        }
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(false);
        DataOutputStream out = null;
        int retries = 0;
        // The same connection object is reused for every attempt.
        while(out == null) {
            try {
                out = new DataOutputStream(connection.getOutputStream());
            } catch(Exception e) {
                if(retries == retryMax) {
                    throw e;
                }
                if(retryDelay != 0) {
                    try {
                        Thread.sleep(retryDelay);
                    } catch(Exception ex2) {
                        //Ignore
                    }
                }
                ++retries;
            }
        }
        // Debug logging records only the request length; the full response is logged further down.
        if(debug) {
            Log.p("Message: " + message.length() + " bytes");
            Log.p("");
        }
        // The request line and the Content-Length, Host, Registration-Key and Keep-Alive headers
        // are written as bytes ahead of the message on the connection's output stream.
        // Content-Length counts message.getBytes(), the same default-charset encoding used for the
        // body, so the two agree.
        try {
            out.write("POST /cgi-bin/encompass4.cgi HTTP/1.1\r\n".getBytes());
            out.write(("Content-Length: " + message.getBytes().length + "\r\n").getBytes());
            // The Host header carries the whole configured URL string.
            out.write(("Host: " + config.get("HOST_NOVA_URL") + "\r\n").getBytes());
            out.write(("Registration-Key: " + config.get("HOST_NOVA_REGISTRATION_KEY") + "\r\n").getBytes());
            out.write("Connection: Keep-Alive\r\n".getBytes());
            out.write("\r\n".getBytes());
            out.write(message.getBytes());
        } finally {
            out.close();
        }
        // The response is read only after the output is closed, and its stream is closed in
        // finally whether or not parsing succeeds.
        InputStream in = connection.getInputStream();
        try {
            response.read(in);
        } finally {
            in.close();
        }
        if(debug) {
            Log.p(response.toString());
            Log.p("");
        }
        return response;
    }

    /**
     * Runs the parent's checks and then requires the five connection and identity settings. sale,
     * authorize, refund, adjust, cancel and closeBatch call it before touching a batch, so missing
     * settings fail with one support message.
     */
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if(config.get("HOST_NOVA_URL") == null ||
           config.get("HOST_NOVA_VENDOR_ID") == null ||
           config.get("HOST_NOVA_REGISTRATION_KEY") == null ||
           config.get("HOST_NOVA_TID") == null ||
           config.get("HOST_NOVA_BANK_ID") == null) { 
            throw new Exception("Configuration for Nova missing params, contact support");
        }
    }
    
    /**
     * Builds the application id from "TZ", then the vendor id run through Formatter.lpad with '0'
     * and 4, then "G" for a RETAIL industry (any case) or "R" otherwise, then "C". A missing
     * industry counts as non-retail, so the id then ends in "RC".
     */
    private String getApplicationId(Map<String, String> config) {
        StringBuffer applicationId = new StringBuffer();
        String industry = config.get("HOST_NOVA_INDUSTRY");
        String vendorId = config.get("HOST_NOVA_VENDOR_ID");
        applicationId.append("TZ");
        applicationId.append(Formatter.lpad(vendorId, '0', 4));
        if(industry != null && industry.equalsIgnoreCase("RETAIL")) {
            applicationId.append("G");
        } else {
            applicationId.append("R");
        }
        applicationId.append("C");
        return applicationId.toString();
    }

    /**
     * Fills a new authorization request from the client's encrypted card data; each present field
     * is Base64-decoded and then decrypted. The card number must pass CreditCard.isValid even when
     * track data is used. That ProtocolException passes through unchanged, while any other failure
     * is logged and rethrown as an IOException with the same message.
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {
        try {
            long tip;
            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number =  cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
            String cardConf = cardData.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(cardData.getCardSecurityCode().getBytes()));
            
            message.setString("HD.Application_ID", getApplicationId(config));
            message.setString("HD.Terminal_ID", getMerchant(config));
            message.setString("01.POS_Entry_Capability", "02");
            message.setString("01.Partial_Auth_Indicator", "1");
            message.setString("01.PIN_Entry_Capability", "0");
            message.setString("01.Terminal_Type", "00");
            message.setString("01.CAT_Indicator", "00");
            message.setString("01.Token_Indicator", "0");

            // The client's reference number becomes the Device_Tag here, but capture overwrites it
            // with the reference it takes.
            if(cardData.getRefNumber() != null && !cardData.getRefNumber().isEmpty()) {
                message.setString("HD.Device_Tag", cardData.getRefNumber());
            }
            if(!CreditCard.isValid(number)) {
                throw new ProtocolException("Invalid card number");
            }
            // A supplied approval code is what makes capture treat the request as an offline
            // approval.
            if(cardData.getApproval() != null && !cardData.getApproval().isEmpty()) {
                message.setString("02.Approval_Code", cardData.getApproval());
            }
            // Track 1 is preferred, then track 2, each sent as raw bytes with entry mode "03".
            // With neither, the manual number=expDate form is sent with entry mode "02".
            if(track1 == null || track1.length == 0) {
                if(track2 == null || track2.length == 0) {
                    message.setString("01.Account_Entry_Mode", "02");
                    message.setString("01.Account_Data", number + "=" + expDate);
                } else {
                    message.setString("01.Account_Entry_Mode", "03");
                    message.setBytes("01.Account_Data", track2);
                }
            } else {
                message.setString("01.Account_Entry_Mode", "03");
                message.setBytes("01.Account_Data", track1);
            }
            // A positive tip sends subtotal plus tip with the tip listed separately: 1000 and 150
            // give 01.Transaction_Amount 1150 and 91.Tip_Amount 150. A zero or negative tip sends
            // the subtotal alone and leaves the tip out.
            long subTotal = cardData.getSubTotal();
            long total = (tip = cardData.getTip()) + subTotal;
            if(tip > 0) {
                message.setString("01.Transaction_Amount", Long.toString(total));
                message.setString("91.Tip_Amount", Long.toString(tip));
            } else {
                message.setString("01.Transaction_Amount", Long.toString(subTotal));            
            }
            message.setString("01.Terminal_Type", "00");

            // Security code fields are only added when both the presence indicator and a non-empty
            // code exist; the code is passed through rPad with a space and 4.
            if(cardData.getCardSecurityCodePresence() != null && cardConf != null && !cardConf.isEmpty()) {
                message.setString("10.CVV2_Indicator", cardData.getCardSecurityCodePresence());
                message.setString("10.CVV2_Value", rPad(cardConf, ' ', 4));
            }
            
            if(cardData.getAvsData() != null && !cardData.getAvsData().isEmpty()) {
                message.setString("10.Postal_Zip_Code", cardData.getAvsData());
            }
        } catch(ProtocolException e) {
            throw e;
        } catch(Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }    

    /**
     * Reads a saved request file through the parent and returns its signed amount.
     * 92.Transaction_Amount counts positive except for a "Credit Card.Return", which counts
     * negative whether the Request field is enumerated before or after the amount. A stored return
     * of 500 therefore gives -500 either way, and a file without 92.Transaction_Amount gives 0.
     */
    private long load(Message message, String filename) throws Exception {
        long total = 0;
        boolean credit = false;
        load(message, filename, true);
        for(Enumeration fields = message.getFields(); fields.hasMoreElements(); ) {
            String type = (String)fields.nextElement();
            if(type.equals("92.Transaction_Amount")) {
                total = (credit ? -1 : 1) * Long.parseLong((String)message.getValue(type));
            } else if(type.equals("Request") && message.getValue(type).toString().equals("Credit Card.Return")) {
                credit = true;
                total = -total;
            }
        }
        return total;
    }

    
    /**
     * Decrypts the account data after the parent reads a stored message, the reverse of
     * writeMessage, so loaded messages hold plain card data in memory.
     */
    @Override
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        super.readMessage(map, message);
        String accountData = (String)message.getValue("01.Account_Data");
        if(accountData != null) {
            message.setString("01.Account_Data", decryptDataToString(accountData));
        }
    }
    
    /**
     * Builds the settlement from every request file of this merchant's batch, matched against the
     * references the caller expects. Matched sales, returns and forces become Batch.Detail records
     * in transactions, with a signed net amount, an absolute hash total and a signed tip total;
     * voids and reversals are skipped. An unadjusted authorization stops settlement, and
     * references found only in earlier batches go to previousReferences. Expected references whose
     * files are empty are returned; other unreadable files rethrow.
     */
    private ArrayList<String> getSettlementRecords(Map<String,String> config, String batchId, String merchant, ArrayList<String> references, Vector transactions, Vector previousReferences, Message settlementHeaderMessage, Message settlementTrailerMessage) throws Exception {
        long total = 0, totalTip = 0, hashTotal = 0;
        int count = 0;
        String prefix = "nova_batch_" + merchant + "_" + batchId + "_req_";
        // On macOS the archive directory is resolved to its canonical path before listing.
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
    	// File.list returns null when the directory cannot be listed, and then no records are
    	// collected.
    	String[] list = file.list(new RequestFilter(prefix));
        ArrayList<String> refs = new ArrayList<String>(references);
        ArrayList<String> voidRefs = new ArrayList<String>();
        StringBuffer incomplete = new StringBuffer();
        SimpleDateFormat date = new SimpleDateFormat("MMdd");
        if(list != null) {
            MetaData metaData = new TerminalSettlementDetailRequest();
            for(int i = 0; i < list.length; ++i) {
                Message message = new Message(metaData);
                // The reference is the part of the file name between the prefix and ".phn", so the
                // prefix followed by "17.phn" gives "17".
                String reference =  list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                long transactionAmount = 0;
                try {
                    transactionAmount = load(message, archive + list[i]);
                } catch (Exception e) {
                    Log.p("Load payment file failed: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                    Log.e(e);
                    // A failed load only matters for an expected reference or when orphan payments
                    // are not ignored. In that case a zero-length file, or one that restores to an
                    // empty map, is queued for voiding, and any other failure aborts settlement.
                    if(refs.contains(reference) || !Boolean.parseBoolean(config.get("HOST_NOVA_IGNORE_ORPHAN_PAYMENTS"))) {
                        File f = new File(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                        Log.p("Payment file exists: " + f.exists());
                        Log.p("Payment file length: " + f.length());
                        if (f.exists() && (f.length() == 0 || restoreObject(java.util.Map.class, archive + list[i]).isEmpty())) {
                            Log.p("Empty payment file: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                            voidRefs.add(reference);
                        } else {
                            throw e;
                        }
                    }
                }
                // References queued for voiding are removed from the expected list so that they
                // are not reported as missing below.
                if(voidRefs.contains(reference)) {
                    refs.remove(reference);
                } else if(refs.contains(reference)) {
                    refs.remove(reference);
                    // Authorization-only transactions must first be adjusted, which turns them
                    // into forces, or voided.
                    if(message.getValue("Request").equals("Credit Card.Auth Only")) {
                        throw new ProtocolException(reference + " has not been adjusted, adjust or void the transaction in order to settle");
                    }
                    // Voids and reversals add nothing to the totals or the detail list.
                    if(!message.getValue("Request").equals("Credit Card.Void") && !message.getValue("Request").equals("Credit Card.Reversal")) {
                        // The hash total ignores sign while total keeps it: a 1000 sale and a 300
                        // return give hashTotal 1300, total 700 and count 2.
                        hashTotal += Math.abs(transactionAmount);
                        message.setString("04.Transaction_Code", (String)message.getValue("Request"));
                        // Sales and forces get capture code "5", returns "6".
                        if(message.getValue("Request").equals("Credit Card.Sale") || message.getValue("Request").equals("Credit Card.Auth Only") || message.getValue("Request").equals("Credit Card.Force")) {
                            message.setString("92.Capture_Tran_Code", "5");
                        } else if(message.getValue("Request").equals("Credit Card.Return")) {
                            message.setString("92.Capture_Tran_Code", "6");
                        }
                        message.setString("Request", "Batch.Detail");
                        // The detail record copies the stored authorization fields into their
                        // settlement field names.
                        message.setString("92.Account_Data", (String)message.getValue("01.Account_Data"));	
                        message.setString("92.Original_Auth_Amount", (String)message.getValue("87.Authorized_Amount"));	
                        message.setString("92.Approval_Code", (String)message.getValue("02.Approval_Code"));	
                        message.setString("92.Authorization_Date", (String)message.getValue("02.Authorization_Date"));	
                        message.setString("92.Authorization_Time", (String)message.getValue("02.Authorization_Time"));	
                        message.setString("92.POS_Entry_Capability", (String)message.getValue("01.POS_Entry_Capability"));	
                        message.setString("92.Account_Entry_Mode", (String)message.getValue("01.Account_Entry_Mode"));	
                        message.setString("92.Card_ID", "@");	
                        // Entry modes "01" and "02" report account source "0"; any other mode,
                        // such as the track mode "03", reports "1".
                        if(message.getValue("01.Account_Entry_Mode").toString().equals("01") || message.getValue("01.Account_Entry_Mode").toString().equals("02")) {
                            message.setString("92.Account_Source", "0");
                        } else {
                            message.setString("92.Account_Source", "1");
                        }
                        message.setString("92.Authorization_Source", (String)message.getValue("02.Authorization_Source"));
                        message.setString("92.Service_Code", "000");
                        message.setString("92.CAT_Indicator", "00");
                        message.setString("92.Token_Indicator", "0");
                        // Missing AVS or CVV responses are sent as a single space.
                        message.setString("93.AVS_Response", message.getValue("80.AVS_Response") == null ? " " : (String)message.getValue("80.AVS_Response"));	
                        message.setString("93.CVV2_Response", message.getValue("80.CVV2_Response") == null ? " " : (String)message.getValue("80.CVV2_Response"));	
                        if(message.getValue("80.PS2000_Data") != null) {
                            message.setString("93.PS2000_Data", (String)message.getValue("80.PS2000_Data"));	
                        }
                        if(message.getValue("80.MSDI") != null) {
                            message.setString("93.MSDI", (String)message.getValue("80.MSDI"));	
                        }
                        transactions.addElement(message);
                        total += transactionAmount;
                        ++count;
                        // Tips follow the sign of the amount: a return subtracts its tip from the
                        // net tip total.
                        if(message.contains("91.Tip_Amount")) {
                            if(message.getValue("Request").equals("Credit Card.Return")) {
                                totalTip -= Long.parseLong((String)message.getValue("91.Tip_Amount"));;
                            } else {
                                totalTip += Long.parseLong((String)message.getValue("91.Tip_Amount"));;
                            }
                        }
                    }
                } else {
                    // A payment file that is not among the expected references blocks settlement
                    // when orphans are not ignored. Each non-void one is listed with its amount,
                    // and the list is thrown after the loop; unexpected voids are passed over.
                    if (!Boolean.parseBoolean(config.get("HOST_NOVA_IGNORE_ORPHAN_PAYMENTS"))) {
                        if (!message.getValue("Request").equals("Credit Card.Void")) {                            
                            // The file is reloaded for its signed amount, which is divided by 100
                            // for display, so 1250 is shown as 12.5 with at least two fraction
                            // digits in the default locale's format.
                            long amount = load(message, archive + list[i]);
                            NumberFormat formatter = NumberFormat.getInstance();
                            formatter.setMinimumFractionDigits(2);
                            if(incomplete.length() == 0) {
                                incomplete.append("Following payments were not accounted for: ");
                            }
                            incomplete.append(formatter.format(amount / 100.0) + " (Ref:" + reference + ") ");
                        }
                    } else {
                        // With orphans ignored, an unexpected file is marked orphan and saved back
                        // under the current batch id; failures here are only logged.
                        try {
                            Message orphan = new Message();
                            load(orphan, archive + list[i]);
                            setOrphan(orphan, true);
                            saveMessage(hostName, getBatchId(merchant), merchant, orphan, Long.parseLong(reference), true);
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
        }
        if(incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }
        // Expected references with no file in this batch must appear among the merchant's archive
        // references, otherwise settlement fails. The ones found go to previousReferences, which
        // makes closeBatch pass false as its last argument.
        if(!refs.isEmpty()) {
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
            for(String reference : refs) {
                if(archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
            // Archive references nobody asked for are each looked up under prevBatchId and must be
            // marked orphan. A missing file or a non-orphan raises an exception that is rethrown
            // only when orphans are not ignored.
            if(!archiveRefs.isEmpty()) {
                for(String reference : archiveRefs) {
                    Message message = new Message();
                    String prevBatchId = prevBatchId(batchId);
                    try {
                        load(message, archive + "nova_batch_" + merchant + "_" + prevBatchId + "_req_" + reference + ".phn");
                        if(!isOrphan(message)) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(archiveRefs.toArray()));
                        }
                    } catch (Exception ex) {
                        if (!Boolean.parseBoolean(config.get("HOST_NOVA_IGNORE_ORPHAN_PAYMENTS"))) {
                            throw ex;
                        }
                    }
                }
            }
        }
        // Record counts include the header and trailer, so three details give count+2 = 5 before
        // Formatter.lpad pads it with '0' to 8. Net amount and tip total are signed, and the
        // trailer date uses MMdd.
        settlementHeaderMessage.setString("90.Batch_Number", "000");
        settlementHeaderMessage.setString("90.Record_Count", Formatter.lpad(Integer.toString(count+2), '0', 8));
        settlementHeaderMessage.setString("90.Net_Amount", Long.toString(total));
        settlementHeaderMessage.setString("90.Net_Tip_Amount", Long.toString(totalTip));
        settlementTrailerMessage.setString("98.Transmission_Date", date.format(new Date()));
        settlementTrailerMessage.setString("98.Record_Count", Formatter.lpad(Integer.toString(count+2), '0', 8));
        settlementTrailerMessage.setString("98.Net_Deposit", Long.toString(total));
        settlementTrailerMessage.setString("98.Hash_Total", Long.toString(hashTotal));
        return voidRefs;
    }

    /**
     * Returns the same String object stored in batches, which matters because callers synchronize
     * on it. A missing merchant means no open batch.
     */
    private String getBatchId(String merchant) throws BatchNotFoundException {
        String batchId = null;
        if(batches.containsKey(merchant)) {
            batchId = (String)batches.get(merchant);
        } else {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return batchId;
    }
    
    /**
     * A batch counts as closed once batches no longer contains this id.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }

    /**
     * Maps the first character of the trimmed CVV2 response to text; an empty response or any
     * other letter yields "Card verification unknown".
     */
    private String getCVResponse(String data) {
        String response = "Card verification unknown";
        if(data.length() > 0) {
            switch (data.charAt(0)) {
                case 'M': {
                    response = "Card verification match";
                    break;
                }
                case 'N': {
                    response = "No card verification match";
                    break;
                }
                case 'P': {
                    response = "Card verification not processed";
                    break;
                }
                case 'S': {
                    response = "Card verification data should be on card, but indication was not present";
                    break;
                }
                case 'U': {
                    response = "Issuer is not certified for card verification and/or not provided encryption keys";
                    break;
                }
            }
        }
        return response;
    }
    
    /**
     * For each request file of the given batch, strips every field not defined by ArchiveRequest
     * except "ORPHAN", then saves the reduced message back with false as the last argument, where
     * live transactions use true. A file that fails is logged and skipped so the rest are still
     * reduced.
     */
    @Override
    protected void archiveBatch(String host, String batchId, String merchant) throws IOException {
        String prefix = "nova_batch_" + merchant + "_" + batchId + "_req_";
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
	String[] list = file.list(new RequestFilter(prefix));
        
        if(list != null) {
            MetaData metaData = new ArchiveRequest();
            for(int i = 0; i < list.length; ++i) {
                try {
                    Message message = new Message(metaData);
                    String reference =  list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                    Vector metaDataFields = new Vector();
                    Vector messageFields = new Vector();
                    
                    load(message, archive + list[i]);
                    
                    // The fields to keep are those the ArchiveRequest metadata defines; everything
                    // else found in the message is cleared.
                    for(Enumeration metaDataFieldEnum = metaData.getFields(); metaDataFieldEnum.hasMoreElements(); ) {
                        metaDataFields.addElement(metaDataFieldEnum.nextElement());
                    }
                    for(Enumeration messageFieldEnun = message.getFields(); messageFieldEnun.hasMoreElements(); ) {
                        messageFields.addElement(messageFieldEnun.nextElement());
                    }
                    messageFields.removeAll(metaDataFields);
                    messageFields.remove("ORPHAN");
                    for(Enumeration clearFieldEnum = messageFields.elements(); clearFieldEnum.hasMoreElements(); ) {
                        message.clear((String)clearFieldEnum.nextElement());
                    }
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }        
    }
    
    /**
     * File name filter for the batch request files: it accepts names that start with the given
     * prefix, compared case-sensitively, and ignores the directory.
     */
    protected class RequestFilter implements FilenameFilter {
        private final String filter;
        
        public RequestFilter(String filter) {
            this.filter = filter;
        }
        
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(filter);
        }
    }

    /**
     * Encrypts the account data only for the parent's write and then puts the plain value back, so
     * the caller's message object keeps usable card data after saving.
     */
    @Override
    public Map writeMessage(com.selnoto.host.Message message) throws Exception {
        String accountData = (String)message.getValue("01.Account_Data");
        if(accountData != null) {
            message.setString("01.Account_Data", encryptData(accountData));
        }
        Map map =  super.writeMessage(message);
        if(accountData != null) {
            message.setString("01.Account_Data", accountData);
        }  
        return map;
    } 

    /**
     * Only "Credit Card.Void" counts; a reversed transaction is not treated as voided.
     */
    @Override
    public boolean isVoided(com.selnoto.host.Message message) {
        return message.getValue("Request").toString().equals("Credit Card.Void");
    }
    
    /**
     * Reversal attempt after a failed send. Its own failures are logged and swallowed, so the
     * caller's original exception is the one that propagates.
     */
    private void reversalOnCommError(Map<String, String> config, Message message) {
        try {
            sendReversal(config, message);
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Resends a message marked pending exactly as stored, and an approval clears the pending flag.
     * A declined stored reversal is retried as a void through sendVoid, which rewrites the
     * message. The result is true if this message or any nested one was resolved. The message is
     * not saved here, and send failures are only logged.
     */
    private boolean handlePending(Map<String, String> config, com.selnoto.host.Message message, long reference) {
        boolean handledPending = false;
        if(isPending(message)) {
            try {
                Response response;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                message.write(out);
                response = send(config, out.toString());
                if(response.getString("02.Response_Code").equals("AA") || response.getString("02.Response_Code").equals("AP")) {
                    setPending(message, false);
                    handledPending = true;
                } else {
                   if(message.getValue("Request").toString().equals("Credit Card.Reversal")) {
                        response = sendVoid(config, message);
                        if(response.getString("02.Response_Code").equals("AA") || response.getString("02.Response_Code").equals("AP")) {
                            setPending(message, false);
                            handledPending = true;
                        }
                    } 
                }
            } catch(Exception e) {
                Log.e(e);
            }
        }
        // Nested messages from getMessages are processed recursively even when the outer message
        // was not pending.
        for(com.selnoto.host.Message m : message.getMessages()) {
            if(handlePending(config, m, reference)) {
                handledPending = true;
            }
        }
        return handledPending;
    }
}
