/*
 * Connects the generic payment handler to the Lynk host. It builds request messages from encrypted
 * card data, posts them over a URL connection, and keeps each transaction as its own request file
 * in the archive folder, named lynk_batch_<merchant>_<batch>_req_<reference>.phn. Authorizations,
 * sales and refunds go through capture; adjust, cancel and closeBatch later reload those files by
 * reference, change their flags (adjusted, offline, settled, voidPending, AUTHORIZED_TOTAL) and
 * save them again. Every card operation first validates the signature and config, then looks up
 * the open batch for HOST_LYNK_MID and locks that batch id string, so openBatch must run before
 * anything else. closeBatch checks the terminal's reference list against the files, resends
 * pending reversals, settles each unsettled authorization and then closes the batch.
 */
package com.selnoto.host.lynk;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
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
import com.selnoto.host.ValidationException;
import com.selnoto.host.lynk.restaurant.ArchiveRequest;
import com.selnoto.host.lynk.restaurant.AuthorizationRequest;
import com.selnoto.host.lynk.restaurant.ForceSettleRequest;
import com.selnoto.host.lynk.restaurant.RefundRequest;
import com.selnoto.host.lynk.restaurant.ReversalRequest;
import com.selnoto.host.lynk.restaurant.SettlementRequest;
import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;
import com.selnoto.util.OS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Several inherited tables are shared by every call: batches maps a merchant to its open batch id,
 * refNum holds each merchant's last offline reference, and batchNum is keyed by merchant. The
 * methods below synchronize on a batch id string or on refNum before they touch that batch's
 * files.
 */
public class PaymentHandler extends PaymentHandlerAdapter {
    private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    
    /**
     * Both constructors end with setParams, so the base class has the Lynk settings file, serial
     * parameter and host name before any batch work starts.
     */
    public PaymentHandler() {
        super();
        setParams();
    }
    
    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * getReferenceNumber builds file names from hostName, while requestFileName and the listing
     * code hard-code "lynk_batch_". The two match only while hostName stays "lynk".
     */
    private void setParams(){
        settings = "LynkPaymentHandler.phn";
        serialParam = "HOST_LYNK_TID";        
        hostName = "lynk";       
    }
    
    public boolean supportsIncrementalAuth() {
        return true;
    }
    
    /**
     * Reports the host as reachable without making any network call.
     */
    public boolean ping() {
        return true;
    }
    
    /**
     * Synchronized on the handler, so two calls cannot both create a batch for one merchant. If
     * the merchant already has an open batch, that id is returned unchanged. Otherwise a new id is
     * made, saved, and only then put into batches. Any failure while creating it comes out as an
     * IOException that carries only the original message.
     */
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        
        String batchId = null;
        String merchant = config.get("HOST_LYNK_MID");
        try {
            batchId = getBatchId(merchant);
        } catch (PaymentHandlerAdapter.BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, merchant);
                // Saving comes before the put. If saveBatch throws, the merchant stays without an
                // open batch and the next call tries again.
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch(Exception ex) {
            
               throw new IOException(ex.getMessage());
            }
        }
      
        return batchId;
    }

    /**
     * Returns code "0" when the batch is settled or closed. It returns "1" with a raw map under
     * "void" when some request files were empty and their references must be voided first, or "1"
     * with an error text. A PublicKeyMismatchException is the only exception passed on to the
     * caller.
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_LYNK_MID");
        try {
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // capture, adjust and cancel also lock the id string fetched from batches for this
            // merchant. Locking the same instance here makes the close run strictly before or
            // after them.
            synchronized (batchId) {
                // Checked again inside the lock, because the batch may have been closed and
                // removed between getBatchId and getting the lock.
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // Demo mode closes the batch locally without contacting the host. A
                // NonCriticalException from the base close is reported in the response and does
                // not fail the close.
                if (Boolean.parseBoolean(config.get("HOST_LYNK_DEMO_MODE"))) {
                    String nonCriticalErrorMsg = "";
                    
                    try { 
                        closeBatch(hostName, batchId, merchant, true);
                    } catch (NonCriticalException e) {
                        nonCriticalErrorMsg = e.getMessage();
                    }
                    
                    // Removing the merchant's entry makes isClosed true for this id, so new
                    // transactions need openBatch again.
                    batches.remove(merchant);
                    
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Demo Mode Approval");
                    response.setRefNumber("0");
                    response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                    
                } else {
                    Vector transactions = new Vector();
                    Vector previousReferences = new Vector(); 
                    
                    // Fills transactions with the messages to settle and previousReferences with
                    // terminal references found only among the archived references. It returns the
                    // references whose request files were empty.
                    ArrayList<String> voidRefs = getSettlementRecords(config, batchId, merchant, references, transactions, previousReferences);
                    
                    // A non-empty void list stops the close here. Nothing is sent and the batch
                    // stays open, so the caller can void those references and try again.
                    if (voidRefs.isEmpty()) {
                        if (transactions.isEmpty()) {
                            String nonCriticalErrorMsg = "";
                            try { 
                                // The last argument is true only when no terminal reference was
                                // taken from the archived references.
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch (NonCriticalException e) {
                                nonCriticalErrorMsg = e.getMessage();
                            }
                            
                            batches.remove(merchant);
                            
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Batch was empty, auto settled");
                            response.setRefNumber("0");
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                        } else {
                            // These three are used only to compare against the authorization
                            // transaction code and as replacement metadata for outgoing messages.
                            MetaData authorization = new AuthorizationRequest();
                            MetaData settlement = new SettlementRequest();
                            MetaData force = new ForceSettleRequest();                               

                            Enumeration transactionEnum = transactions.elements();
                            while (transactionEnum.hasMoreElements()) {
                                Message message = (Message) transactionEnum.nextElement();
                                // Only messages whose SvcType equals the authorization code, are
                                // not yet settled and have no pending void are sent. Messages
                                // already marked settled by an earlier close that failed partway
                                // are skipped, so a retry resumes where it stopped.
                                if (authorization.getTransactionCode().equals(message.getValue("SvcType")) && 
                                        !Boolean.parseBoolean((String) message.getValue("settled")) && !Boolean.parseBoolean((String) message.getValue("voidPending"))) {
                                    // An offline approval has never been sent to the host, so it
                                    // goes as a ForceSettleRequest. An online one goes as a
                                    // SettlementRequest.
                                    if (Boolean.parseBoolean((String) message.getValue("offline"))) {
                                        message.setMetaData(force);
                                    } else {
                                        message.setMetaData(settlement);
                                    }
                                    
                                    Response resp = send(message, config);
                                    if (resp.getString("TransactionStatus").equals("0")) {
                                        String orderId = null;
                                        
                                        // OldOrderId keeps the reference the file was saved under.
                                        // On the first successful settle, OrderId is copied there
                                        // before the host's new id replaces it. The save below
                                        // uses that value, so the same request file is rewritten
                                        // and a retry reads OldOrderId again.
                                        if (message.contains("OldOrderId")) {
                                            orderId = ((String) message.getValue("OldOrderId"));
                                        } else {
                                            orderId = (String) message.getValue("OrderId");
                                            message.setString("OldOrderId", orderId);
                                        }
                                        
                                        message.setString("OrderId", resp.getString("OrderId"));
                                        message.setString("settled", "true");

                                        saveMessage(hostName, batchId, merchant, message, Long.parseLong(orderId), true);
                                    } else {
                                        // Throwing leaves the batch open. Messages settled earlier
                                        // in this loop are already saved with settled=true, so the
                                        // next close skips them.
                                        throw new Exception("Unable to settle transaction " + message.getValue("OrderId") + " " + resp.getString("ErrorMsg"));
                                    }
                                }
                            }
                            
                            String nonCriticalErrorMsg = "";
                            try { 
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch (NonCriticalException e) {
                                nonCriticalErrorMsg = e.getMessage();
                            }
                            
                            batches.remove(merchant);

                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Settlement succesfully completed (Lynk)");
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                        }
                    } else {
                        // The raw map holds the references under "void"; processed is false, so
                        // the caller knows to void them and close again.
                        Map map = new HashMap();

                        map.put("void", voidRefs);

                        response.setProcessed(false);
                        response.setCode("1");
                        response.setResult(map);
                    }
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (PaymentHandlerAdapter.BatchNotFoundException bnfe) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch (Exception e) {
            // Every other failure, including any ProtocolException from getSettlementRecords,
            // becomes code "1" with the cause in the message.
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");
        }
        return response;
    }

    /**
     * Refunds take the same capture path as authorizations, with RefundRequest metadata. If
     * building the Message throws a ProtocolException, it is logged and null is returned.
     */
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        try{
            Message message = new Message(new RefundRequest());
            response = capture(signature, config, cardData, message);
        } catch(ProtocolException e){
            Log.e(e);
        }
        return response;
    }
    
    /**
     * Voids a stored transaction by reference while holding the batch lock. It returns "Approved"
     * even when the host rejects the reversal, because the message is then kept pending and resent
     * during closeBatch. Only an exception, such as a missing file, a non-numeric reference or a
     * send failure, produces code "1", and in that case nothing is saved.
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_LYNK_MID");
            String batchId = getBatchId(merchant);   
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
               
                if (Boolean.parseBoolean(config.get("HOST_LYNK_DEMO_MODE"))) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Demo Mode Approval");
                    response.setApproval("111111");
                    response.setRefNumber("0");
                } else {  
                    MetaData metaData = new ReversalRequest();
                    Message message = new Message();
                    // requestFileName rejects a non-numeric reference with a
                    // NumberFormatException, which lands in the catch below.
                    load(message, requestFileName(merchant, batchId, cardData.getRefNumber()));
                    
                    // The loaded metadata decides: a stored refund is refused and its file is left
                    // untouched.
                    if (message.getMetaData() instanceof RefundRequest) {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Voiding a refund is not supported.");
                        response.setRefNumber("0");
                    } else {
                        message.setMetaData(metaData);
                        // An offline approval was never sent, so its void is purely local. Marking
                        // it settled keeps closeBatch from sending it, and voidPending is cleared.
                        if (Boolean.parseBoolean((String) message.getValue("offline"))) {
                            message.setString("settled", "true");
                            message.setString("voidPending", "false");
                        } else {
                            // AUTHORIZED_TOTAL holds what the host approved, which adjust can
                            // leave lower than Amount. For example, Amount adjusted locally to
                            // 30.00 on an authorized 25.00 is reversed for 25.00.
                            if (message.getValue("AUTHORIZED_TOTAL") != null) {
                                message.setString("Amount", (String) message.getValue("AUTHORIZED_TOTAL"));
                            }

                            Response resp = send(message, config);
                            // It is marked voided before the status is checked, so the void is
                            // recorded whatever the host answers. A non-zero status also flags it
                            // pending, so handlePending resends it at settlement.
                            setVoided(message, true);
                            if (!resp.getString("TransactionStatus").equals("0")) {
                                setPending(message, true);
                            }
                        }

                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Approved");
                        if(message.getValue("ApprovalCode") != null){                           
                            response.setApproval((String) message.getValue("ApprovalCode"));
                        } else {
                            response.setApproval("");
                        }
                        response.setRefNumber((String) message.getValue("OrderId"));

                        // Saved under OrderId, which for an unsettled message is the reference its
                        // file was created with, so the original request file is overwritten.
                        saveMessage(hostName, batchId, merchant, message, Long.parseLong((String) message.getValue("OrderId")), true);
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
            response.setMessage("Unable to process void (" + e.getMessage() + ")");
            response.setRefNumber("0");
        }

        return response;   
    }
    
    /**
     * Marks the sale adjusted up front, so getSettlementRecords settles it without a later adjust.
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        try{
            Message message = new Message(new AuthorizationRequest());
            message.setString("adjusted", "true");
            response = capture(signature, config, cardData, message);
        } catch(ProtocolException e){
            Log.e(e);
        }
        return response;
    }
    
    /**
     * Leaves adjusted unset, so getSettlementRecords refuses to settle this authorization until it
     * is adjusted or voided.
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        try{
            Message message = new Message(new AuthorizationRequest());
            response = capture(signature, config, cardData, message);        
        } catch(ProtocolException e){
            Log.e(e);
        }
        return response;
    }

    /**
     * Changes the tip and subtotal of a stored authorization. If only the tip changed, or the new
     * total does not exceed the authorized total, the file is simply rewritten. Otherwise a new
     * authorization for the full new total is sent and stored under its new reference, and the old
     * file is replaced by a reversal of the original amount.
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_LYNK_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId){
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // An empty reference is refused before any file name is built.
                if (cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }

                MetaData metaData = new AuthorizationRequest();
                Message message = new Message(metaData);

                load(message, requestFileName(merchant, batchId, cardData.getRefNumber()));
                // Only a message whose stored SvcType still equals the authorization transaction
                // code can be adjusted.
                if (!message.getValue("SvcType").equals(metaData.getTransactionCode())) {
                    throw new Exception("Transaction is already settled and cannot be adjusted");
                }

                long tip = cardData.getTip();

                long subTotal = cardData.getSubTotal();
                long total = tip + subTotal;

                // Stored amounts are parsed with Formatter.parseAmount and compared directly with
                // cardData's tip and subtotal. A missing TipAmount counts as 0, and a missing
                // AUTHORIZED_TOTAL falls back to the stored Amount.
                long currentTotalAmount = Formatter.parseAmount((String) message.getValue("Amount"));
                long currentTipAmount = message.contains("TipAmount") ? Formatter.parseAmount((String) message.getValue("TipAmount")) : 0;
                long authorizedTotal = message.getValue("AUTHORIZED_TOTAL") == null ? currentTotalAmount : Formatter.parseAmount((String) message.getValue("AUTHORIZED_TOTAL"));
                
                boolean tipAdjustOnly = false;
                
                // The change counts as tip-only when the stored base (Amount minus TipAmount)
                // equals the new subtotal. For example, a stored 2500 with tip 500 and a new
                // subtotal of 2000 is tip-only, even if a bigger tip pushes the total above the
                // authorization.
                if (currentTotalAmount - currentTipAmount == subTotal) {
                    tipAdjustOnly = true;
                }

                // A zero tip removes TipAmount rather than storing zero, the same way load below
                // leaves it out.
                if (tip == 0) {
                    message.clear("TipAmount");
                } else {
                    message.setString("TipAmount", Formatter.formatAmount(tip, false));
                }
                message.setString("Amount", Formatter.formatAmount(total, false));

                // Example: authorized 2000, subtotal changed to 2200 with tip 300 gives 2500 >
                // 2000, so a new authorization is needed. Subtotal changed to 1800 with no tip
                // gives 1800 and is only stored locally. A refund is never re-authorized.
                if (!tipAdjustOnly && total > authorizedTotal && !(message.getMetaData() instanceof RefundRequest)) {
                    // The old approval code is dropped so it is not carried into the new request.
                    // capture then overwrites OrderId, ApprovalCode and AUTHORIZED_TOTAL from the
                    // host reply and saves the message under the new OrderId.
                    message.clear("ApprovalCode");
                    response = capture(config, message, (String) message.getValue("CardNumber"), (String) message.getValue("ExpirationDate"));

                    // The replacement counts only when it is approved with a real reference other
                    // than "0". It is then saved again with adjusted=true under that reference.
                    if (response.getCode().equals("0") && response.getRefNumber() != null && !response.getRefNumber().isEmpty() && !response.getRefNumber().equals("0")) {
                        message.setString("adjusted", "true");
                        saveMessage(hostName, batchId, merchant, message, Long.parseLong((response.getRefNumber())), true);

                        
                        // The original authorization is reloaded from its file, because message
                        // now holds the new amounts and ids. It is then turned into a reversal of
                        // what was first authorized.
                        Message reversal = new Message();
                        load(reversal, requestFileName(merchant, batchId, cardData.getRefNumber()));
                        reversal.setMetaData(new ReversalRequest());

                        // An offline original never reached the host, so no reversal is sent; it
                        // is only saved again with ReversalRequest metadata.
                        if (!Boolean.parseBoolean((String) message.getValue("offline"))) {
                            if (reversal.getValue("AUTHORIZED_TOTAL") != null) {
                                reversal.setString("Amount", (String) reversal.getValue("AUTHORIZED_TOTAL"));
                            }

                            // Any send failure or non-zero status leaves the reversal voided and
                            // pending. handlePending then resends it at close, instead of failing
                            // an adjust whose new authorization already went through.
                            try {
                                Response resp = send(reversal, config);
                                setVoided(reversal, true);
                                if (!resp.getString("TransactionStatus").equals("0")) {
                                    setPending(reversal, true);
                                }
                            } catch (Exception e) {
                                Log.e(e);
                                setVoided(reversal, true);
                                setPending(reversal, true);
                            }
                        }

                        // Saved under the old reference, so the reversal replaces the original
                        // authorization file.
                        saveMessage(hostName, batchId, merchant, reversal, Long.parseLong(cardData.getRefNumber()), true);
                        
                    } else if (response.getCode().equals("0")) {
                        response.setCode("1");
                    }
                } else {
                    // Local adjust: amounts are updated and the same reference is kept.
                    // adjusted=true lets settlement accept the authorization.
                    message.setString("adjusted", "true");
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(cardData.getRefNumber()), true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Adjusted");
                    response.setRefNumber(cardData.getRefNumber());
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

    /**
     * Shared by refund, sale and authorize. When an approval code is supplied on an authorize, the
     * transaction is recorded as an offline approval under a new negative local reference and no
     * host call is made. Otherwise the request goes to the host through the four-argument capture.
     */
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, Message message) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_LYNK_MID");
            String batchId = getBatchId(merchant);            
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
    
                
                if (Boolean.parseBoolean(config.get("HOST_LYNK_DEMO_MODE"))) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Demo Mode Approval");
                    response.setApproval("111111");
                    response.setRefNumber("0");
                } else {
                    // Fills the message from the card data and config. An invalid card number
                    // raises a ProtocolException, which becomes code "1" below.
                    load(message, config, cardData);
                    
                    // A supplied approval code starts the offline path only when SvcType is
                    // "Authorize". Otherwise the code is simply sent along with the online
                    // request.
                    if(message.getValue("ApprovalCode") != null && ((String) message.getValue("ApprovalCode")).length() > 0 && 
                            message.getValue("SvcType").equals("Authorize")){
                        // References from getReferenceNumber are negative and are checked against
                        // existing files, so an offline file never overwrites another request file
                        // of this batch.
                        int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);
                        // The clear number and expiry are put on the stored message, so the later
                        // force settle sends them. writeMessage encrypts these two fields again
                        // whenever the message is turned into a map.
                        String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                        String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));

                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Offline Approval");
                        response.setApproval((String) message.getValue("ApprovalCode"));
                        response.setRefNumber(Integer.toString(referenceNumber));

                        if (number != null) {
                            message.setString("CardNumber", number);
                        }
                        if (expDate != null) {
                            message.setString("ExpirationDate", expDate);
                        }

                        message.setString("offline", "true");
                        message.setString("OrderId", Integer.toString(referenceNumber));
                        // Track data and the security code are removed before saving, so neither
                        // is kept in the request file.
                        message.clear("Track");
                        message.clear("CVV2");                        

                        saveMessage(hostName, batchId, merchant, message, referenceNumber, true);
                    } else {
                        // The number and expiry are decrypted again here only so they can be
                        // stored on approval. The request itself already carries what load set.
                        String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                        String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
                         
                        response = capture(config, message, number, expDate);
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
            response.setMessage("" + e.getMessage());
            response.setRefNumber("0");
        }

        return response;
    }

    /**
     * Sends the prepared message and turns the reply into a response. processed is true once the
     * host has answered; the code is "0" on approval and the host's TransactionStatus otherwise.
     * On approval the message takes the host's ids and the approved amount, and is saved under the
     * host's OrderId.
     */
    private PaymentCardDataResponse capture(Map<String, String> config, Message message, String number, String expDate) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        String merchant = config.get("HOST_LYNK_MID");
        // The batch id is looked up again from batches; every caller already holds its lock.
        String batchId = getBatchId(merchant);
        
        Response resp = send(message, config);
        response.setProcessed(true);
        if (resp.getString("TransactionStatus").equals("0")) {
            response.setCode("0");
            response.setMessage("Approved");
            response.setApproval(resp.getString("ApprovalCode"));
            response.setRefNumber(resp.getString("OrderId"));
            
            if (resp.contains("CVV2Response")) {
                String verificationCodeResult = resp.getString("CVV2Response");               
                if (verificationCodeResult.length() > 0) {
                    // Only the first character of CVV2Response is mapped. An empty or absent value
                    // gives an empty confirmation.
                    response.setCardConf(getCVResponse(verificationCodeResult.charAt(0)));
                } else {
                    response.setCardConf("");                    
                }
            } else {
                response.setCardConf("");
            }
            
            // On a partial approval the shortfall comes off the tip first. For example, an
            // original 2500 with tip 500 approved for 2200 leaves a tip of 200. If only 1800 is
            // approved, the 700 shortfall exceeds the tip and TipAmount is removed. Amount and
            // AUTHORIZED_TOTAL both become the approved amount.
            if (resp.contains("PartialAuthIndicator") && resp.getString("PartialAuthIndicator").equals("1")) {
                long amount = Formatter.parseAmount(resp.getString("AuthAmount"));
                long originalAmount = Formatter.parseAmount(resp.getString("OriginalAmount"));
                
                long diff = originalAmount - amount;
                if (message.contains("TipAmount")) {
                    long tipAmount = Formatter.parseAmount((String) message.getValue("TipAmount"));
                    if (diff > tipAmount) {
                        message.clear("TipAmount");
                    } else {
                        message.setString("TipAmount", Formatter.formatAmount(tipAmount - diff, false));
                    }
                }
                message.setString("Amount", Formatter.formatAmount(amount, false));
                message.setString("AUTHORIZED_TOTAL", Formatter.formatAmount(amount, false));                            
                
                response.setApprovedAmount(amount);
            } else {
                // On a full approval, AUTHORIZED_TOTAL records the Amount that was sent. adjust
                // later uses it as the authorized ceiling, and cancel uses it as the reversal
                // amount.
                message.setString("AUTHORIZED_TOTAL", (String) message.getValue("Amount"));
                
                response.setApprovedAmount(Formatter.parseAmount((String) message.getValue("Amount")));
            }
            

            if (number != null) {
                message.setString("CardNumber", number);
            }
            if (expDate != null) {
                message.setString("ExpirationDate", expDate);
            }
            
            // The host's approval code and OrderId replace any earlier ones. The OrderId becomes
            // the file reference, so a re-authorization from adjust is stored in a new file.
            message.setString("ApprovalCode", resp.getString("ApprovalCode"));
            message.setString("AVSResponse", resp.getString("AVSResponse"));
            message.setString("OrderId", resp.getString("OrderId"));
             
            // Track and CVV2 are cleared before saving, so they never reach the request file.
            message.clear("Track");
            message.clear("CVV2");

            saveMessage(hostName, batchId, merchant, message, Long.parseLong(resp.getString("OrderId")), true);
        } else {
            // A declined message is not saved, and the response carries the host's status and
            // error text.
            response.setCode(resp.getString("TransactionStatus"));
            response.setMessage(resp.getString("ErrorMsg"));
            response.setRefNumber("0");
        }
        return response;
    }
    
    /**
     * Posts the message to HOST_LYNK_URL and reads back the whole reply. Timeouts are set only
     * when configured and are in milliseconds, as URLConnection expects. An absent key becomes -1,
     * which leaves the connection defaults in place.
     */
    private Response send(com.selnoto.host.Message message, Map<String, String> config) throws IOException, ProtocolException, ValidationException {
        URL url = new URL(config.get("HOST_LYNK_URL"));
        URLConnection connection = url.openConnection();
        Response response = new Response();
        
        String data = null;
        String input = "";
        
        // A configured value goes through Integer.parseInt, so a non-numeric timeout throws
        // NumberFormatException out of send.
        int connectTimeout = config.get("HOST_LYNK_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_LYNK_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_LYNK_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_LYNK_READ_TIMEOUT"));
        if (connectTimeout != -1) {
            connection.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != -1) {
            connection.setReadTimeout(readTimeout);
        }
        
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(false); 
        
        // The output stream is closed in the finally before the input stream is opened, which
        // completes the request body.
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        try {
        // In debug mode the message is written once more into a buffer, and only its byte count is
        // logged, not its content.
        if (debug) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            message.write(baos);            
            Log.p("Message: " + baos.size() + " bytes");
        }

        message.write(out);
        } finally {
            out.close();
        }
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        
        try {
            // readLine strips line endings, so a reply spread over several lines is joined without
            // separators before it is parsed.
            while ((data = reader.readLine()) != null) {
                input += data;
            }
        } finally {
            reader.close(); 
        }
        
        if (debug) {
            Log.p("Response:" + input);
        }
        
        // The joined text is turned back into bytes with the platform default charset for
        // Response.read.
        response.read(new ByteArrayInputStream(input.getBytes()));
        
        return response;
    }
        
    /**
     * Runs the base checks, then requires all six Lynk keys. capture, adjust, cancel and
     * closeBatch call this first, so a missing key fails each of them with code "1".
     */
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        
        if (config.get("HOST_LYNK_URL") == null || config.get("HOST_LYNK_STORE_ID") == null || 
                config.get("HOST_LYNK_MID") == null || config.get("HOST_LYNK_TID") == null || 
                config.get("HOST_LYNK_SELLER_ID") == null || config.get("HOST_LYNK_PASSWORD") == null) {
            throw new Exception("Configuration for Lynk missing params, contact support");
        }
    } 
    
    /**
     * Copies decrypted card data and the merchant credentials from config onto an outgoing
     * message. Client fields arrive Base64-encoded and encrypted, and each is decoded and
     * decrypted only when present.
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {
        try {
            byte[] track1 = cardData.getTrack1() == null ? null :
            decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null :
            decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
            String cardConf = cardData.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(cardData.getCardSecurityCode().getBytes()));
            
            // AppType is "LG" when HOST_LYNK_INDUSTRY equals RETAIL in any case, and "LF"
            // otherwise, including when the key is absent.
            if (config.containsKey("HOST_LYNK_INDUSTRY") && config.get("HOST_LYNK_INDUSTRY").equalsIgnoreCase("RETAIL")) {
                message.setString("AppType", "LG");
            } else {
                message.setString("AppType", "LF");
            }
            
            // DeviceId keeps only the last two characters of TERMINAL_ID, so "1234" gives "34"
            // before Formatter.lpad is applied with '0' and 2. Without the key it is "00".
            if (config.containsKey("TERMINAL_ID")) {
                String terminalId = config.get("TERMINAL_ID");
                
                if (terminalId.length() > 2) {
                    terminalId = terminalId.substring(terminalId.length() - 2);
                }
                
                message.setString("DeviceId", Formatter.lpad(terminalId, '0', 2));
            } else {
                message.setString("DeviceId", "00");
            }
            
            message.setString("StoreId", config.get("HOST_LYNK_STORE_ID"));
            message.setString("MerchantId", config.get("HOST_LYNK_MID"));
            message.setString("TerminalId", config.get("HOST_LYNK_TID"));
            message.setString("SellerId", config.get("HOST_LYNK_SELLER_ID"));
            message.setString("Password", config.get("HOST_LYNK_PASSWORD"));
           
            message.setString("EntryMode", "0");
            message.setString("Signature", "1");
            message.setString("PartialAuthSupport", "1");
            
            if (cardData.getAvsData() != null && !cardData.getAvsData().isEmpty()) {
                message.setString("Zip", cardData.getAvsData());
            }
            
            
            // A reference from the card data becomes OrderId; on approval the host's reply
            // replaces it.
            if (cardData.getRefNumber() != null && !cardData.getRefNumber().isEmpty()) {
                message.setString("OrderId", cardData.getRefNumber());
            }
            
            // The decrypted number is validated before the track is looked at, so it is checked
            // for swiped cards too.
            if (!CreditCard.isValid(number)) {
                throw new ProtocolException("Invalid card number");
            }

            if (cardData.getApproval() != null && !cardData.getApproval().isEmpty()) {
                message.setString("ApprovalCode", cardData.getApproval());
            }
            
            // Track 2 wins when present and is wrapped in ';' and '?' sentinels, and then neither
            // CardNumber nor CVV2 is set. Otherwise the keyed number and expiry are sent, with
            // CVV2 only when presence is "1" and a code was given.
            if (track2 != null && track2.length != 0) {
                message.setString("Track", ";" + new String(track2) + "?");
            } else {
                if (track1 != null && track1.length != 0) {
                    message.setString("CardNumber", number);
                    message.setString("ExpirationDate", expDate);
                } else {
                    message.setString("CardNumber", number);
                    message.setString("ExpirationDate", expDate);
                }

                String presence = cardData.getCardSecurityCodePresence();
                if (presence != null && "1".equals(presence) && cardConf != null){              
                    message.setString("CVV2", cardConf);
                }
            }

            long tip = cardData.getTip();
            long subTotal = cardData.getSubTotal();
            long total = tip + subTotal;

            // A positive tip sends Amount as subtotal plus tip, with a separate TipAmount.
            // Otherwise Amount is the subtotal alone.
            if (tip > 0) {
                message.setString("Amount", Formatter.formatAmount(total, false));
                message.setString("TipAmount", Formatter.formatAmount(tip, false));
            } else {
                message.setString("Amount", Formatter.formatAmount(subTotal, false));
            }
        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }
    
    private String requestFileName(String merchant, String batchId, String reference) {
        // Reference numbers are numeric; reject anything else before building the file name
        Long.parseLong(reference);
        // Example: merchant "M1", batch "7" and reference "-3" give archive +
        // "lynk_batch_M1_7_req_-3.phn". Negative references like this are what getReferenceNumber
        // produces for offline approvals.
        return archive + "lynk_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn";
    }

    /**
     * Loads a request file into message and returns its Amount times 100 as a long, so "12.50"
     * gives 1250. Without an Amount field it returns 0. getSettlementRecords uses the value only
     * for amounts in its error texts.
     */
    private long load(Message message, String filename) throws Exception {
        long total = 0;
        load(message, filename, true);
        
        for (Enumeration fields = message.getFields(); fields.hasMoreElements();) {
            String type = (String) fields.nextElement();
            if (type.equals("Amount")) {
                total = (long) (Float.parseFloat((String) message.getValue(type)) * 100);
            }
        }
        return total;
    }

    /**
     * Counterpart of writeMessage: after the base class fills message from the stored map, the
     * encrypted CardNumber and ExpirationDate are replaced by their decrypted text.
     */
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        super.readMessage(map, message);

        String number = (String) message.getValue("CardNumber");
        String expDate = (String) message.getValue("ExpirationDate");

        if (number != null) {
            message.setString("CardNumber", decryptDataToString(number));
        }

        if (expDate != null) {
            message.setString("ExpirationDate", decryptDataToString(expDate));
        }
    } 
    
    /**
     * Checks the terminal's references against this batch's request files. Expected references are
     * validated and collected into transactions. Files that fail to load but are empty become void
     * references. Unexpected files either abort the close or, with
     * HOST_LYNK_IGNORE_ORPHAN_PAYMENTS, are flagged orphan. References with no file here must
     * appear among the archived references, and they are moved to previousReferences. Any
     * exception thrown here aborts the close.
     */
    private ArrayList<String> getSettlementRecords(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector transactions, Vector previousReferences) throws Exception {
        String prefix = "lynk_batch_" + merchant + "_" + batchId + "_req_";
        // On macOS the archive folder is listed through its canonical path. The names found are
        // then reopened with archive as their prefix.
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String list[] = file.list(new PaymentHandler.RequestFilter(prefix));

        // The caller's list is copied, so matched references can be removed without changing it.
        // Whatever remains after the loop had no file in this batch.
        ArrayList<String> refs = new ArrayList(references);
        StringBuilder incomplete = new StringBuilder();
        NumberFormat currency = NumberFormat.getCurrencyInstance();
        
        ArrayList<String> voidRefs = new ArrayList();
        if(list != null){
            MetaData metaData = new SettlementRequest();
            for (int i = 0; i < list.length; i++) {

                Message message = new Message(metaData);
                // The reference is the text between the prefix and ".phn":
                // "lynk_batch_M1_7_req_-3.phn" gives "-3".
                String reference = list[i].substring(prefix.length(), list[i].length() - (".phn").length());
                long amount = 0;

                try {                  
                    amount = load(message, archive + list[i]);
                } catch (Exception e) {
                    Log.p("Load payment file failed: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                    Log.e(e);
                    
                    // A load failure is tolerated only for an existing file that has zero length
                    // or restores to an empty map; that reference goes to voidRefs for the caller
                    // to void. A missing file, or a non-empty one that restores data, rethrows and
                    // aborts settlement. Failures on unexpected references are passed over when
                    // orphans are ignored.
                    if (refs.contains(reference) || !Boolean.parseBoolean(config.get("HOST_LYNK_IGNORE_ORPHAN_PAYMENTS"))) {
                        File f = new File(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                        Log.p("Payment file exists: " + f.exists());
                        Log.p("Payment file length: " + f.length());
                        if (!f.exists() || f.length() != 0 && !restoreObject(Map.class, archive + list[i]).isEmpty()) {
                            throw e;
                        } else {
                            Log.p("Empty payment file: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                            voidRefs.add(reference);
                        }
                    }
                }

                if (voidRefs.contains(reference)) {
                    refs.remove(reference);
                } else if (refs.contains(reference)) {
                    // An unadjusted "Authorize" with no void pending blocks the close. Since sale
                    // sets adjusted up front, this hits only plain authorizations.
                    if ((message.getValue("SvcType").equals("Authorize")) && !Boolean.parseBoolean((String) message.getValue("adjusted")) && !Boolean.parseBoolean((String) message.getValue("voidPending"))) {
                        throw new ProtocolException("Transaction " + ((String) message.getValue("OrderId")) + " for " + currency.format(amount / 100.0) + " has not been adjusted, adjust or void the transaction in order to settle");
                    }

                    // Pending reversals are resent now unless HOST_LYNK_IGNORE_REVERSALS is set. A
                    // successful resend is saved. A voided message whose resend failed again is
                    // marked voidPending, so closeBatch will not settle it.
                    if (isPending(message, true) && !Boolean.parseBoolean(config.get("HOST_LYNK_IGNORE_REVERSALS"))) {
                        if (handlePending(config, message)) {
                            saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), true);
                        } else if (isVoided(message)) {
                            message.setString("voidPending", "true");
                            saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), true);
                        }
                    }

                    // Voided messages are left out unless a void is still pending. Those with
                    // voidPending are added but then skipped by closeBatch; they only make
                    // transactions non-empty.
                    if (!isVoided(message) || Boolean.parseBoolean((String) message.getValue("voidPending"))) {
                        transactions.addElement(message);
                    }

                    refs.remove(reference);
                } else {
                    // Unexpected files either add to one combined "not accounted for" error that
                    // lists each amount and reference, or, when orphans are ignored, have their
                    // pending reversals resent and are saved again with the orphan flag that the
                    // previous-batch check below looks for.
                    if (!Boolean.parseBoolean(config.get("HOST_LYNK_IGNORE_ORPHAN_PAYMENTS"))) {
                        if (incomplete.length() == 0) {
                            incomplete.append("Following payments were not accounted for: ");
                        }

                        incomplete.append(currency.format(amount / 100.0) + " (Ref:" + reference + ") ");
                    } else {
                        if (isPending(message, true) && !Boolean.parseBoolean(config.get("HOST_LYNK_IGNORE_REVERSALS"))) {
                            if (handlePending(config, message)) {
                                saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), true);
                            } else if (isVoided(message)) {
                                message.setString("voidPending", "true");
                                saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), true);
                            }
                        }

                        try {
                            // Reloaded into a fresh message, so the orphan copy matches the file
                            // rather than the message changed above. A failure here only loses the
                            // orphan flag.
                            Message orphan = new Message();
                            load(orphan, archive + list[i]);
                            setOrphan(orphan, true);

                            saveMessage(hostName, batchId, merchant, orphan, Long.parseLong(reference), true);
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            }
        }
        
        // All unaccounted payments are reported together after the full scan, in the default
        // locale's currency format.
        if (incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");

            throw new ProtocolException(incomplete.toString());
        }

        if (!refs.isEmpty()) {
        
            // Each leftover terminal reference must be among the archived references for this
            // host, batch and merchant. Matches are moved to previousReferences; any other
            // reference aborts with its number.
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);

            for (String reference : refs) {
                if (archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }

            // Archived references the terminal did not list must each load from the previous
            // batch's file and be flagged orphan. With HOST_LYNK_IGNORE_ORPHAN_PAYMENTS, any
            // failure of this check, including a missing file, is ignored.
            if (!archiveRefs.isEmpty()) {
                for (String reference : archiveRefs) {
                    Message message = new Message();
                    String prevBatchId = prevBatchId(batchId);
                    try {
                        load(message, archive + "lynk_batch_" + merchant + "_" + prevBatchId + "_req_" + reference + ".phn");

                        if (!isOrphan(message)) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(archiveRefs.toArray()));
                        }
                    } catch (Exception ex) {
                        if (!Boolean.parseBoolean(config.get("HOST_LYNK_IGNORE_ORPHAN_PAYMENTS"))) {
                            throw ex;
                        }
                    }
                }
            }        
        }
        
        return voidRefs;
    }
    
    /**
     * With no open batch for the merchant it throws BatchNotFoundException. closeBatch handles
     * that case on its own; the other operations report it as code "1".
     */
    private String getBatchId(String merchant) throws PaymentHandlerAdapter.BatchNotFoundException {
        String batchId = null;
        
        if (batches.containsKey(merchant)) {
            batchId = (String) batches.get(merchant);
        } else {
            throw new PaymentHandlerAdapter.BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }

        return batchId;
    }
    
    /**
     * A batch id counts as closed once batches.contains no longer reports it.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId); 
    }
    
    /**
     * Hands out the next free negative reference for offline approvals. It counts down from the
     * merchant's last number in refNum and skips any number whose request file already exists.
     * Holding refNum's lock keeps two threads from taking the same number, and the settings are
     * saved before the number is returned.
     */
    protected int getReferenceNumber(String settings, String host, String batchId, String merchant) throws Exception {
         synchronized (refNum) {
            boolean found = false;
            int current = refNum.get(merchant) == null ? 0 : refNum.get(merchant).intValue();
            int r = current;
            
            while (!found) {
                // Values run from -1 down to -9999 and then wrap: from -9998 the next is -9999,
                // and from -9999 the reset to 0 makes the next -1. Reaching the stored starting
                // value again raises the limit exception.
                if (r == -9999) {
                    r = 0;
                }
                // refNum is updated on every step, so the stored counter already holds the number
                // that is returned.
                refNum.put(merchant, --r);
                if (r == current) {
                    throw new Exception("Reached maximum number of 9999 transactions supported by the host. " +
                                        "Please close store before processing any additional transactions.");
                }
                File file;
                String filename = archive + host + "_batch_" + merchant + "_" + batchId + "_req_" + r + ".phn";
                
                // On macOS the canonical file is checked, matching how the archive folder is
                // listed elsewhere.
                if (OS.isMacOS) {
                    file = new File(filename).getCanonicalFile();
                } else {
                    file = new File(filename);
                }
                
                if (!file.exists()) {
                    found = true;
                }                
            } 
            
            saveSettings(settings);
            return r;
        }
    }
    
    /**
     * Maps the first character of the host's CVV2 result to text. Any other character is reported
     * with the character itself.
     */
    private String getCVResponse(char data) {
        String response = "Card verification result unknown: " + data;

        switch (data) {
            case 'M':
                response = "Card verification match";
                break;
            case 'N':
                response = "No card verification match";
                break;
            case 'P':
                response = "Card verification not processed";
                break;
            case 'S':
                response = "Card verification data should be on card, but indication was not present";
                break;
            case 'U':
                response = "Issuer is not certified for card verification and/or not provided encryption keys";
                break;
        }			
		
	return response;
    }
    
    /**
     * Cuts each request file of this batch down to the fields ArchiveRequest declares, plus
     * ORPHAN, and saves it with the final saveMessage flag set to false. Files are handled one by
     * one; an error on one is logged and the rest still go ahead.
     */
    protected void archiveBatch(String host, String batchId, String merchant) throws IOException {
        String prefix = "lynk_batch_" + merchant + "_" + batchId + "_req_";
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String list[] = file.list(new PaymentHandler.RequestFilter(prefix));

        if(list != null){
            MetaData metaData = new ArchiveRequest();
           
            for (int i = 0; i < list.length; i++) {
                try {
                    Message message = new Message(metaData);
                    String reference = list[i].substring(prefix.length(), list[i].length() - (".phn").length());
                    
                    Vector metaDataFields = new Vector();
                    Vector messageFields = new Vector();
                
                    load(message, archive + list[i]);

                    Enumeration metaDataEnum = metaData.getFields();
                    while (metaDataEnum.hasMoreElements()) {
                        metaDataFields.addElement(metaDataEnum.nextElement());
                    }

                    Enumeration messageFieldEnum = message.getFields();
                    while (messageFieldEnum.hasMoreElements()) {
                        messageFields.addElement(messageFieldEnum.nextElement());
                    }

                    // The fields to drop are the message's fields minus those of ArchiveRequest.
                    // They are collected into vectors first and cleared afterwards, so the message
                    // is not changed while its field enumeration is still in use.
                    messageFields.removeAll(metaDataFields);
                    messageFields.remove("ORPHAN"); // The only field that should be maintained in the message 

                    Enumeration messageFieldsToClear = messageFields.elements();
                    while (messageFieldsToClear.hasMoreElements()) {
                        message.clear((String) messageFieldsToClear.nextElement());  
                    }
                    
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }    
 
    /**
     * Accepts only names that start with the prefix. Because the prefix ends in "_req_", batch "7"
     * does not pick up the files of batch "70".
     */
    protected class RequestFilter implements FilenameFilter {
       
        private final String filter;
        
        public RequestFilter(String filter) {
            this.filter = filter;
        }
        
        public boolean accept(File dir, String name) {
            return name.startsWith(filter);
        }
    };
    
    /**
     * Encrypts CardNumber and ExpirationDate only while the base class builds the map, then
     * restores the clear values. The caller's message is left as it was, while the map is built
     * from the encrypted values. readMessage reverses this on load.
     */
    public Map writeMessage(com.selnoto.host.Message message) throws Exception{
          String number = (String) message.getValue("CardNumber");
          String expDate = (String) message.getValue("ExpirationDate");

          if(number != null){
            message.setString("CardNumber", encryptData(number));
          }
          
          if(expDate != null){
               message.setString("ExpirationDate", encryptData(expDate));
          }
          
          Map map = super.writeMessage(message);
          
          if(number != null){
            message.setString("CardNumber", number);
          }
          if(expDate != null){
               message.setString("ExpirationDate", expDate);
          } 
          
          return map;
    }

    /**
     * Before saving, gives each merchant in batchNum a refNum entry of 0 if it has none. That loop
     * runs only when the two tables differ in size. getReferenceNumber calls this while holding
     * refNum's lock.
     */
    protected synchronized void saveSettings(String settings) throws Exception {
        if (batchNum.size() != refNum.size()) {
            Enumeration batchKeys = batchNum.keys();
            while (batchKeys.hasMoreElements()) {
                String mid = (String)batchKeys.nextElement();
                if (refNum.get(mid) == null) {
                    refNum.put(mid, 0);
                }
            }
        }
        super.saveSettings(settings);
    }

    /**
     * Resends a pending message as it stands and clears its pending flag when the status is "0",
     * then recurses into its child messages. It returns true if any message in the tree was resent
     * successfully. Send errors are logged and leave the flag set, so the next close tries again.
     */
    private boolean handlePending(Map<String, String> config, com.selnoto.host.Message message) {
        boolean handledPending = false;
        if (isPending(message)) {
            try {
                Response response = send(message, config);
                if (response.getString("TransactionStatus").equals("0")) {
                    setPending(message, false);
                    handledPending = true;
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        for (com.selnoto.host.Message m : message.getMessages()) {
            if (handlePending(config, m)) {
                handledPending = true;
            }
        }
        
        return handledPending;
    }

}
