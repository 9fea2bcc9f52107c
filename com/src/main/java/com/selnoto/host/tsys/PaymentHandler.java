/*
 * Handles card payments for one merchant host: sales, refunds, voids, tip adjustments and batch
 * settlement. Each transaction is kept as a request file in an archive directory, named by
 * merchant, batch and reference, with the card number and expiry encrypted on write. Sales without
 * an approval code are authorized online through send, which frames the record, encodes it to
 * 7-bit even parity and posts it to up to five configured URLs in turn; refunds and sales with a
 * supplied approval code are only stored. Every transaction method finds the merchant's batch
 * through the shared batches map, works under a lock on that batch id and refuses work once the
 * batch is closed. closeBatch reconciles the stored files with the caller's reference list in
 * getTransactions, then uploads the records built by getBatchBytes and reads the host's reply.
 */
package com.selnoto.host.tsys;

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
import com.selnoto.host.ValidationException;
import com.selnoto.net.Security;
import com.selnoto.util.ASCII;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;
import com.selnoto.util.OS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Host-specific handler on top of PaymentHandlerAdapter, from which it takes the batches and
 * batchNum maps, the archive location, the debug flag, the email manager and the save, load and
 * crypto helpers that the methods below combine with this host's record layouts.
 */
public class PaymentHandler extends PaymentHandlerAdapter {
    
    /**
     * setParams runs right after super, so the settings name, serial key and host name are set
     * before any batch or file method can use them.
     */
    public PaymentHandler() {
        super();
        setParams();
    }

    /**
     * Same as the default constructor, but hands the file replicator, trusted host names, key
     * store and email manager to the adapter; closeBatch uses the email manager to report
     * duplicate batches.
     */
    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * Sets the three host values the adapter calls receive. settings names the file that
     * saveSettings writes when newBatchId issues a number, serialParam holds the merchant-id
     * config key, and hostName is passed to saveBatch, saveMessage, closeBatch and the archive
     * reference lookups.
     */
    private void setParams() {
        settings = "TSYSPaymentHandler.phn";
        serialParam = "HOST_TSYS_MID";
        hostName = "tsys";        
    }
    
    /**
     * Returns the merchant's current batch id and creates one only when none is registered.
     * newBatchId advances and saves the counter, saveBatch records the new batch with its config,
     * and the id is put in batches so that later getBatchId calls find it. A second call while the
     * batch is open returns the same id. The method is synchronized on the handler, so two callers
     * cannot both create a batch; any failure while creating is rethrown as an IOException that
     * carries only the message.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        String merchant = config.get("HOST_TSYS_MID");
        try {
            batchId = getBatchId(merchant);
        } catch (BatchNotFoundException bnfe) {
            try {
                batchId = newBatchId(settings, merchant);    
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        } 
        return batchId;
     }
        
    /**
     * Closes a batch.
     *
     * @param signature
     * @param config
     * @param references
     * @return
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        // Results use code 0 for settled and 1 for failure; code 1 with processed false and a
        // "void" result map means the caller must void the listed references and settle again.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_TSYS_MID");
        try {
            if (debug) {
                Log.p("");
                Log.p("Settlement start " + new Date());
            }
            // Validation runs before the batch lookup, so a missing config key ends as code 1 even
            // when the merchant has no batch.
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // This is the same lock that sale, refund, cancel and adjust take, so while the
            // batch's files are read and uploaded no transaction can be added to the batch or
            // changed in it.
            synchronized (batchId) {                
                // If the batch is already closed, nothing inside this block runs and the response
                // is returned without any field being set.
                if (!isClosed(batchId)) {                    
                    Vector previousReferences = new Vector();
                    ArrayList<String> voidRefs = new ArrayList<String>();
                    // getTransactions fills previousReferences with caller references found only
                    // among the archived references and fills voidRefs with references whose files
                    // are empty. It throws on anything it cannot reconcile, and that ends as code
                    // 1.
                    Vector transactions = getTransactions(config, batchId, merchant, references, previousReferences, voidRefs);       
                    // Settlement is refused until no empty request file is left; the caller has to
                    // void those references first.
                    if (voidRefs.isEmpty()) {
                        // With no live transaction (none at all, or every one voided), nothing is
                        // uploaded: the batch is closed locally and reported as settled with
                        // reference 0.
                        if (isEmpty(transactions)) {                        
                            String nonCriticalErrorMsg = "";
                            try {
                                // The last argument is true only when every caller reference was
                                // found in this batch's files. A NonCriticalException does not
                                // stop the close; its text is passed back in the response.
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch (NonCriticalException nce) {
                                nonCriticalErrorMsg = nce.getMessage();
                            }
                            // Removing the merchant from batches is what makes isClosed true for
                            // this id, and it makes the next openBatch issue a new batch number.
                            batches.remove(merchant);
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Batch was empty, auto settled");
                            response.setRefNumber("0");
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                        } else {                                    
                            // The reply is parsed with the SettlementResponse layout, and the
                            // prefix of RESPONSE_CODE picks the branch: GB completes, QD is a
                            // duplicate, RB is a rejection, and any other code is an error.
                            RequestResponse resp = new SettlementResponse();
                            // Uploads pass false for useReadTimeout, so the configured read
                            // timeout applies only to authorizations and reversals.
                            byte[] received = send(config, "x-Visa-II/x-settle", getBatchBytes(config, batchId, transactions), false);
                            resp.read(new ByteArrayInputStream(received));
                            // An accepted upload closes the batch exactly as the empty-batch path
                            // does, and the host's code is returned as the approval.
                            if (resp.getString("RESPONSE_CODE").startsWith("GB")) {
                                String nonCriticalErrorMsg = "";
                                try {
                                    closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                                } catch (NonCriticalException nce) {
                                    nonCriticalErrorMsg = nce.getMessage();
                                }
                                batches.remove(merchant);
                                response.setProcessed(true);
                                response.setCode("0");
                                response.setMessage("Settlement completed (" + resp.getString("RESPONSE_TEXT") + ")");
                                response.setApproval(resp.getString("RESPONSE_CODE"));
                                response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                            } else if (resp.getString("RESPONSE_CODE").startsWith("QD")) {                            
                                int count = 0;
                                long refundTotal = 0l;
                                long saleTotal = 0l;
                                Enumeration e = transactions.elements();
                                while (e.hasMoreElements()) {
                                    Message transaction = (Message)e.nextElement();
                                    long amount = 0l;
                                    if (transaction.contains("SETTLEMENT_AMOUNT")) {
                                        amount = Long.parseLong((String)transaction.getValue("SETTLEMENT_AMOUNT"));
                                    } else {
                                        amount = Long.parseLong((String)transaction.getValue("TRANSACTION_AMOUNT"));
                                    }
                                    // Voided transactions are left out of both the totals and the
                                    // count, which matches the detail records that were actually
                                    // sent.
                                    if (!isVoided(transaction)) {                                    
                                        if (((String)transaction.getValue("TRANSACTION_CODE")).equalsIgnoreCase("CR")) {
                                            refundTotal += amount;
                                        } else {
                                            saleTotal += amount;                    
                                        }                                                                             
                                        count++; 
                                    }
                                }
                                Log.p("***** Duplicate Batch *****");
                                Log.p("Calculated total:  " + (saleTotal - refundTotal));
                                Log.p("Transaction count: " + count);
                                Log.p("Batch number:      " + batchId);
                                Log.p("TSYS total:        " + resp.getString("BATCH_NET_DEPOSIT"));
                                Log.p("Transaction count: " + resp.getString("BATCH_RECORD_COUNT"));
                                Log.p("Batch number:      " + resp.getString("BATCH_NUMBER"));
                                Log.p("***************************");   
                                emailManager.addEmail("support@vendor.example", 
                                        null, 
                                        null, 
                                        getClass().getName() + ": Duplicate Batch (" + emailManager.getName() + ")", 
                                        "Calculated total: " + (saleTotal - refundTotal) + "\nTransaction count: " + count +
                                        "\nBatch number: " + batchId + "\n\nTSYS total: " + resp.getString("BATCH_NET_DEPOSIT") + 
                                        "\nTransaction count: " + resp.getString("BATCH_RECORD_COUNT") + "\nBatch number: " + 
                                        resp.getString("BATCH_NUMBER"));
                                // A duplicate counts as settled only with the
                                // PROCESS_DUPLICATE_BATCH flag set. The host's net deposit must
                                // equal saleTotal minus refundTotal, its record count must equal
                                // count, and its batch number must equal batchId padded with '0'
                                // to three characters. Any mismatch, or the flag being off, fails
                                // with code 1 and leaves the batch open.
                                if (Boolean.parseBoolean(config.get("HOST_TSYS_PROCESS_DUPLICATE_BATCH"))) {
                                    if (Long.parseLong(resp.getString("BATCH_NET_DEPOSIT")) != (saleTotal - refundTotal) || 
                                            Integer.parseInt(resp.getString("BATCH_RECORD_COUNT")) != count ||                                                     
                                            !lPad(batchId, '0', 3).equals(resp.getString("BATCH_NUMBER"))) {
                                        throw new Exception("Duplicate batch! Totals do not match!");                                    
                                    } else {
                                        String nonCriticalErrorMsg = "";
                                        try {
                                            closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                                        } catch (NonCriticalException nce) {
                                            nonCriticalErrorMsg = nce.getMessage();
                                        }
                                        batches.remove(merchant);
                                        response.setProcessed(true);
                                        response.setCode("0");
                                        response.setMessage("Settlement completed (" + resp.getString("RESPONSE_TEXT") + ")");
                                        response.setApproval(resp.getString("RESPONSE_CODE"));
                                        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                                    }
                                } else {
                                    throw new Exception("Duplicate batch!");                                
                                }                            
                            } else if (resp.getString("RESPONSE_CODE").startsWith("RB")) {                            
                                throw new Exception("Rejected batch! " + 
                                        "Error:" + resp.getString("ERROR_TYPE") + ", " + 
                                        "record:" + resp.getString("ERROR_REC_TYPE") + ", " + 
                                        "sequence:" + resp.getString("ERROR_REC_SEQUENCE_NUM") + ", " + 
                                        "field:" + resp.getString("ERROR_DATA_FIELD_NUM") + ", " + 
                                        "data:" + resp.getString("ERROR_DATA") + ")");                            
                            } else {
                                throw new Exception("Unknown response:" + resp.getString("RESPONSE_CODE"));
                            }
                        }
                    } else {
                        // No upload has happened yet; the list of empty references is returned so
                        // the caller can void them before retrying.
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
        } catch (BatchNotFoundException bnfe) { 
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");
        } finally {
            if (debug) {
                Log.p("");
                Log.p("Settlement end " + new Date());
            }
        }
        return response;
    }
    
    /**
     * Sends an refund (return).
     *
     * @param signature
     * @param config
     * @param cardData
    */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Refunds are never sent online: the card data is turned into a CR settlement record and
        // stored in the batch, and the record is uploaded only at settlement.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_TSYS_MID");
            String batchId = getBatchId(merchant);
            synchronized (batchId) { 
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } else {
                    SimpleDateFormat tranDate = new SimpleDateFormat("MMdd");
                    SimpleDateFormat tranTime = new SimpleDateFormat("HHmmss");
                    Date now = new Date();
                    // The reference is drawn inside the batch lock. It becomes SEQUENCE_NUMBER,
                    // padded with '0' to four characters, and is the number passed to saveMessage.
                    int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);
                    Message message = new Message(new Request());
                    load(message, config, cardData);
                    // The amount moves to SETTLEMENT_AMOUNT and TRANSACTION_AMOUNT becomes 0, the
                    // same layout offline sales get in capture. getBatchBytes reads
                    // SETTLEMENT_AMOUNT first, so a refund of 2500 adds 2500 to refundTotal.
                    message.setString("SETTLEMENT_AMOUNT", (String)message.getValue("TRANSACTION_AMOUNT"));
                    message.setString("TRANSACTION_AMOUNT", "0");
                    message.setString("RECORD_FORMAT", "D");
                    message.setString("TRANSACTION_CODE", "CR");
                    message.setString("SEQUENCE_NUMBER", lPad(Integer.toString(referenceNumber), '0', 4));
                    // Fields that an online reply would fill are given this source code and blank
                    // placeholders instead.
                    message.setString("AUTH_SOURCE_CODE", "9");
                    message.setString("RETURNED_ACI", " ");
                    message.setString("RESPONSE_CODE", "  ");
                    message.setString("LOCAL_TRANS_DATE", tranDate.format(now));                                            
                    message.setString("LOCAL_TRANS_TIME", tranTime.format(now));                                            
                    message.setString("VERIFICATION_CODE_RESULT", "0");
                    message.setString("VALIDATION_CODE", "    ");
                    message.setString("CARD_LEVEL_RESULTS", "  ");                    
                    // The verification code and the track or keyed card field are removed before
                    // saving, so they do not go into the batch file.
                    message.clear("VERIFICATION_CODE");     
                    message.clear("CUSTOMER_DATA_FIELD");               
                    saveMessage(hostName, batchId, merchant, message, referenceNumber, true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Offline Approval");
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
            response.setMessage("Unable to process refund (" + e.getMessage() + ")");
            response.setRefNumber("0");
        } 
        return response;
    }

    /**
     * Sends an cancel (void).
     *
     * @param signature
     * @param config
     * @param cardData
    */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Voids the stored transaction named by the card data's reference. The request file is
        // reloaded, marked voided and saved with AUTHORIZED_TOTAL 0; where a reversal applies, a
        // full reversal is sent first.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_TSYS_MID");
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } else {
                   MetaData metaData = new Request();
                    Message message = new Message(metaData);
                    // getRequestFileName rejects a non-numeric reference with a ProtocolException,
                    // and that ends as code 1.
                    load(message, getRequestFileName(merchant, batchId, cardData.getRefNumber()));     
                    String number = (String)message.getValue("CARD_NUMBER");
                    // Refunds (CR), cards that supportsReversal turns down, and any card while the
                    // IGNORE_REVERSALS flag is set are voided locally only. The void flag keeps
                    // them out of the uploaded detail records.
                    if (((String)message.getValue("TRANSACTION_CODE")).equalsIgnoreCase("CR") || !supportsReversal(number) || Boolean.parseBoolean(config.get("HOST_TSYS_IGNORE_REVERSALS"))) {
                        setVoided(message, true);                    
                        message.setString("AUTHORIZED_TOTAL", "0");
                        saveMessage(hostName, batchId, merchant, message, Long.parseLong((String)message.getValue("SEQUENCE_NUMBER")), true);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Offline Approval");
                        response.setRefNumber(message.getValue("SEQUENCE_NUMBER").toString());
                    } else {        
                        // The keyed card field is rebuilt because load removed it before saving:
                        // the number's bytes, byte 28, the MMyy expiry and byte 28 again. A
                        // 16-digit number gives a 22-byte buffer with byte 28 at indexes 16 and
                        // 21.
                        String expDate = (String)message.getValue("EXP_DATE");
                        SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");                                            
                        SimpleDateFormat expDateOut = new SimpleDateFormat("MMyy");                                            
                        Date date = expDateIn.parse(expDate);
                        Calendar exp = Calendar.getInstance();
                        exp.setTime(date);
                        exp.add(Calendar.MONTH, 1);
                        exp.set(Calendar.DATE, 1);      
                        // The reversal starts from the stored request, so it carries the original
                        // amounts and merchant fields. It then gets transaction code 59 and a
                        // SETTLEMENT_AMOUNT of 0, whereas adjust sends the new, lower amount.
                        metaData = new ReversalRequest();
                        Message reversal = new Message(metaData);
                        byte[] buffer = new byte[number.length() + expDate.length() + 2];
                        load(reversal, getRequestFileName(merchant, batchId, cardData.getRefNumber()));
                        reversal.setString("TRANSACTION_CODE", "59"); 
                        System.arraycopy(number.getBytes(), 0, buffer, 0, number.length());
                        buffer[number.length()] = 28;
                        System.arraycopy(expDateOut.format(date).getBytes(), 0, buffer, number.length() + 1, expDateOut.format(date).length());
                        buffer[buffer.length - 1] = 28;                    
                        reversal.setBytes("CUSTOMER_DATA_FIELD", buffer);
                        reversal.setString("SETTLEMENT_AMOUNT", "0");                        
                        removeAllPendingStates(message);
                        try {                        
                            RequestResponse resp = new RequestResponse();
                            byte[] received = send(config, "x-Visa-II/x-auth", getMessageBytes(reversal), true);
                            resp.read(new ByteArrayInputStream(received));  
                            if (!resp.contains("RESPONSE_CODE") && resp.getString("RESPONSE_CODE").equals("00")) {
                                setPending(reversal, true);
                                reversal.clear("CUSTOMER_DATA_FIELD");       
                                message.addMessage(reversal);                
                            }                                            
                        } catch (Exception e) {
                            setPending(reversal, true);
                            reversal.clear("CUSTOMER_DATA_FIELD");       
                            message.addMessage(reversal);                
                        }
                        // The void is recorded whether or not the reversal reached the host, so
                        // once the save succeeds the caller sees Reversal Approval on this path.
                        setVoided(message, true);                    
                        message.setString("AUTHORIZED_TOTAL", "0");
                        saveMessage(hostName, batchId, merchant, message, Long.parseLong((String)message.getValue("SEQUENCE_NUMBER")), true);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Reversal Approval");
                        response.setRefNumber(message.getValue("SEQUENCE_NUMBER").toString());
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
     * Sends an sale.
     *
     * @param signature
     * @param config
     * @param cardData
    */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            Message message = new Message(new Request());
            // Only the card data and config are loaded here; capture decides between the offline
            // and online paths and assigns the reference.
            load(message, config, cardData);
            message.setString("RECORD_FORMAT", "D");
            // Transaction code 54 marks a sale record; in this handler refunds use CR and
            // reversals use 59.
            message.setString("TRANSACTION_CODE", "54");
            response = capture(config, message);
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
     * Sends an authorization only.
     *
     * @param signature
     * @param config
     * @param cardData
    */
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Authorization-only requests are handled exactly as sales, so they are also captured into
        // the batch under a reference.
        return sale(signature, config, cardData);
    }
    
    /**
     * Sends an adjustment.
     *
     * @param signature
     * @param config
     * @param cardData
    */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Changes the subtotal and tip of a stored transaction. The new SETTLEMENT_AMOUNT is what
        // settlement uploads, and a partial reversal is sent at most once, when the new total
        // falls below the authorized amount.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            String merchant = config.get("HOST_TSYS_MID");
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } else {
                    // An empty reference is refused before any file is looked up.
                    if (cardData.getRefNumber().isEmpty()) {
                        throw new Exception("Reference number not specified");
                    }        
                    MetaData metaData = new Request();
                    Message message = new Message(metaData);
                    NumberFormat amountFormat = NumberFormat.getNumberInstance();
                    amountFormat.setGroupingUsed(false);
                    amountFormat.setMaximumFractionDigits(0);
                    load(message, getRequestFileName(merchant, batchId, cardData.getRefNumber()));     
                    long tip = cardData.getTip();         
                    long subTotal = cardData.getSubTotal();
                    long total = tip + subTotal;
                    // capture sets AUTHORIZED_TOTAL to the approved amount, and a partial reversal
                    // below lowers it. It is the ceiling that the reversal check compares the new
                    // total against.
                    long authorizedTotal = Long.parseLong((String)message.getValue("AUTHORIZED_TOTAL"));
                    // A voided transaction cannot be adjusted. A partially approved one cannot go
                    // above PARTIAL_AUTH_TOTAL: with 4000 approved, a new total of 4000 is allowed
                    // and 4001 is refused.
                    if (isVoided(message)) {
                        throw new Exception("Transaction is already voided and cannot be adjusted");
                    } else if (isPartialAuth(message) && (total > Long.parseLong((String)message.getValue("PARTIAL_AUTH_TOTAL")))) {                        
                        throw new Exception("Unable to adjust transaction above " + Formatter.formatAmount(Long.parseLong((String)message.getValue("PARTIAL_AUTH_TOTAL"))));
                    }         
                    String number = (String)message.getValue("CARD_NUMBER");   
                    String expDate = (String)message.getValue("EXP_DATE");
                    SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");                                            
                    SimpleDateFormat expDateOut = new SimpleDateFormat("MMyy");                                            
                    Date date = expDateIn.parse(expDate);
                    Calendar exp = Calendar.getInstance();
                    exp.setTime(date);
                    exp.add(Calendar.MONTH, 1);
                    exp.set(Calendar.DATE, 1);      
                    // This is the same keyed card field as in cancel. The stored message no longer
                    // holds it, so a reversal needs it rebuilt.
                    byte[] buffer = new byte[number.length() + expDate.length() + 2];
                    System.arraycopy(number.getBytes(), 0, buffer, 0, number.length());
                    buffer[number.length()] = 28;
                    System.arraycopy(expDateOut.format(date).getBytes(), 0, buffer, number.length() + 1, expDateOut.format(date).length());
                    buffer[buffer.length - 1] = 28;                    
                    // With a tip, SETTLEMENT_AMOUNT is subtotal plus tip and TIP_AMOUNT is
                    // formatted to five digits: subtotal 4000 and tip 250 give 4250 and 00250.
                    // With no tip, TIP_AMOUNT is removed and only the subtotal is settled.
                    if (tip > 0) {
                        NumberFormat tipFormat = NumberFormat.getNumberInstance();
                        tipFormat.setGroupingUsed(false);
                        tipFormat.setMinimumIntegerDigits(5);
                        tipFormat.setMaximumIntegerDigits(5);
                        tipFormat.setMaximumFractionDigits(0);
                        message.setString("SETTLEMENT_AMOUNT", amountFormat.format(subTotal + tip));
                        message.setString("TIP_AMOUNT", tipFormat.format(tip));
                    } else {
                        message.setString("SETTLEMENT_AMOUNT", amountFormat.format(subTotal));
                        message.clear("TIP_AMOUNT");
                    }   
                    // A reversal is sent only when the new total is below AUTHORIZED_TOTAL, the
                    // transaction has not been partially reversed yet, supportsPartialReversal
                    // accepts the card and the IGNORE_REVERSALS flag is off. With 5000 authorized
                    // and a new total of 4250, the reversal carries 4250 and AUTHORIZED_TOTAL
                    // becomes 4250; a later cut to 4000 is then saved without a reversal.
                    if (total < authorizedTotal && !isPartiallyReversed(message) && supportsPartialReversal(number) && !Boolean.parseBoolean(config.get("HOST_TSYS_IGNORE_REVERSALS"))) {                    
                        metaData = new ReversalRequest();
                        Message reversal = new Message(metaData);                    
                        load(reversal, getRequestFileName(merchant, batchId, cardData.getRefNumber()));
                        reversal.setString("TRANSACTION_CODE", "59"); 
                        reversal.setBytes("CUSTOMER_DATA_FIELD", buffer);
                        reversal.setString("SETTLEMENT_AMOUNT", (String)message.getValue("SETTLEMENT_AMOUNT")); 
                        try {
                            RequestResponse resp = new RequestResponse();
                            byte[] received = send(config, "x-Visa-II/x-auth", getMessageBytes(reversal), true);
                            resp.read(new ByteArrayInputStream(received));  
                            if (!resp.contains("RESPONSE_CODE") && resp.getString("RESPONSE_CODE").equals("00")) {
                                setPending(reversal, true);
                                reversal.clear("CUSTOMER_DATA_FIELD");       
                                message.addMessage(reversal);                
                            }                                            
                        } catch (Exception e) {
                            setPending(reversal, true);
                            reversal.clear("CUSTOMER_DATA_FIELD");       
                            message.addMessage(reversal);                
                        }
                        message.setString("AUTHORIZED_TOTAL", (String)message.getValue("SETTLEMENT_AMOUNT"));             
                        setPartiallyReversed(message, true);
                        saveMessage(hostName, batchId, merchant, message, Long.parseLong((String)message.getValue("SEQUENCE_NUMBER")), true);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Reversal Approval");
                        response.setRefNumber(cardData.getRefNumber());             
                    } else {                
                        // Increases, unchanged totals and transactions that cannot be reversed are
                        // only saved with their new amounts.
                        saveMessage(hostName, batchId, merchant, message, Long.parseLong(cardData.getRefNumber()), true);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Adjusted");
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
        } 
        return response;
    }
     
    /**
     * Puts a sale into the open batch under a new reference. It is stored offline when the card
     * data brought an approval code, and otherwise after an online authorization. Approved online
     * sales and offline sales are saved. A decline returns code 1 with reference 0 and adds
     * nothing to the batch.
     */
    private PaymentCardDataResponse capture(Map<String, String> config, Message message) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_TSYS_MID");
        String batchId = getBatchId(merchant);
        synchronized (batchId) {
            if (isClosed(batchId)) {
                throw new Exception("Batch has been closed, please re-open to process transactions");
            } else {
                Date now = new Date();
                int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);
                message.setString("SEQUENCE_NUMBER", lPad(Integer.toString(referenceNumber), '0', 4));
                // Offline path: the six-character approval that load checked is kept, the amount
                // moves to SETTLEMENT_AMOUNT with TRANSACTION_AMOUNT 0, auth source E is set and
                // the reply fields get placeholders, as for refunds. AUTHORIZED_TOTAL equals the
                // settlement amount, so adjust treats the sale like an online one.
                if (message.getValue("APPROVAL_CODE") != null && ((String)message.getValue("APPROVAL_CODE")).length() > 0) {
                    SimpleDateFormat tranDate = new SimpleDateFormat("MMdd");
                    SimpleDateFormat tranTime = new SimpleDateFormat("HHmmss");
                    message.setString("offline", "true");                
                    message.setString("SETTLEMENT_AMOUNT", (String)message.getValue("TRANSACTION_AMOUNT"));
                    message.setString("TRANSACTION_AMOUNT", "0");
                    message.setString("SEQUENCE_NUMBER", lPad(Integer.toString(referenceNumber), '0', 4));
                    message.setString("AUTH_SOURCE_CODE", "E");
                    message.setString("RETURNED_ACI", " ");
                    message.setString("RESPONSE_CODE", "  ");
                    message.setString("LOCAL_TRANS_DATE", tranDate.format(now));                                            
                    message.setString("LOCAL_TRANS_TIME", tranTime.format(now));                                            
                    message.setString("VERIFICATION_CODE_RESULT", "0");
                    message.setString("VALIDATION_CODE", "    ");
                    message.setString("CARD_LEVEL_RESULTS", "  ");                    
                    message.clear("VERIFICATION_CODE");     
                    message.clear("CUSTOMER_DATA_FIELD");                    
                    message.setString("AUTHORIZED_TOTAL", (String)message.getValue("SETTLEMENT_AMOUNT"));
                    saveMessage(hostName, batchId, merchant, message, referenceNumber, true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Offline Approval");
                    response.setApproval(message.getValue("APPROVAL_CODE").toString());
                    response.setRefNumber(Integer.toString(referenceNumber));
                }  else {
                    RequestResponse resp = new RequestResponse();
                    // Online path: the framed request goes to the authorization content type, with
                    // the read timeout applied.
                    byte[] received = send(config, "x-Visa-II/x-auth", getMessageBytes(message), true);
                    resp.read(new ByteArrayInputStream(received));
                    response.setProcessed(true);
                    // Code 00 is a full approval and 10 a partial one. In both cases the host's
                    // approval, source, date, time, verification, transaction id, validation, card
                    // level and retrieval fields are copied into the stored message, because
                    // getDetailRecord later builds the settlement record from them.
                    if (resp.contains("RESPONSE_CODE") && (resp.getString("RESPONSE_CODE").equals("00") || resp.getString("RESPONSE_CODE").equals("10"))) {
                        // The verification code and card field are removed first, so the saved
                        // file keeps the host's results but not the data that was sent.
                        message.clear("VERIFICATION_CODE");
                        message.clear("CUSTOMER_DATA_FIELD");
                        message.setString("APPROVAL_CODE", resp.getString("APPROVAL_CODE"));
                        message.setString("RESPONSE_CODE", resp.getString("RESPONSE_CODE"));
                        message.setString("AUTH_SOURCE_CODE", resp.getString("AUTH_SOURCE_CODE"));
                        message.setString("LOCAL_TRANS_DATE", resp.getString("LOCAL_TRANS_DATE"));
                        message.setString("LOCAL_TRANS_TIME", resp.getString("LOCAL_TRANS_TIME"));
                        if (resp.contains("AVS_RESULT")) {
                            message.setString("AVS_RESULT", resp.getString("AVS_RESULT"));
                        }
                        message.setString("VERIFICATION_CODE_RESULT", resp.getString("VERIFICATION_CODE_RESULT"));
                        message.setString("TRANS_ID", resp.getString("TRANS_ID"));
                        message.setString("VALIDATION_CODE", resp.getString("VALIDATION_CODE"));
                        message.setString("CARD_LEVEL_RESULTS", resp.getString("CARD_LEVEL_RESULTS"));
                        message.setString("RETRIEVAL_REF_NUM", resp.getString("RETRIEVAL_REF_NUM"));
                        if (resp.contains("RETURNED_ACI")) {
                            message.setString("RETURNED_ACI", resp.getString("RETURNED_ACI"));
                        }
                        response.setCode("0");
                        response.setMessage(resp.getString("RESPONSE_TEXT"));
                        response.setApproval(resp.getString("APPROVAL_CODE"));
                        response.setRefNumber(Integer.toString(referenceNumber));
                        // The card confirmation text comes from the first character of
                        // VERIFICATION_CODE_RESULT through getCVResponse; it is empty when the
                        // field is missing or empty.
                        if (resp.contains("VERIFICATION_CODE_RESULT")) {
                            String verificationCodeResult = resp.getString("VERIFICATION_CODE_RESULT");
                            if (verificationCodeResult.length() > 0) {
                                response.setCardConf(getCVResponse(verificationCodeResult.charAt(0)));
                            } else {
                                response.setCardConf("");
                            }
                        } else {
                            response.setCardConf("");
                        }
                        // For a partial approval, the approved amount is taken as an absolute
                        // value and the shortfall comes off the tip. With 5000 requested and a tip
                        // of 800, an approval of 4500 leaves a tip of 300, while an approval of
                        // 4000 (shortfall 1000) removes the tip. TRANSACTION_AMOUNT and
                        // PARTIAL_AUTH_TOTAL both become the approved amount.
                        if (resp.getString("RESPONSE_CODE").equals("10")) {
                            String approvedAmount = resp.getString("GROUP_3_VER_22_AMOUNT_1");
                            long originalAmount = Long.parseLong((String)message.getValue("TRANSACTION_AMOUNT"));
                            long amount = Math.abs(Long.parseLong(approvedAmount));
                            NumberFormat amountFormat = NumberFormat.getNumberInstance();
                            long diff = originalAmount - amount;
                            amountFormat.setGroupingUsed(false);
                            amountFormat.setMaximumFractionDigits(0);
                            if (message.contains("TIP_AMOUNT")) {
                                long tipAmount = Long.parseLong((String)message.getValue("TIP_AMOUNT"));
                                if (diff > tipAmount) {
                                    message.clear("TIP_AMOUNT");
                                } else {
                                    message.setString("TIP_AMOUNT", amountFormat.format(tipAmount - diff));
                                }
                            }
                            message.setString("TRANSACTION_AMOUNT", amountFormat.format(amount));
                            message.setString("PARTIAL_AUTH_TOTAL", amountFormat.format(amount));              
                            response.setApprovedAmount(amount);
                        }
                        // AUTHORIZED_TOTAL records what was actually approved, the reduced amount
                        // after a partial approval, and adjust uses it as its reversal ceiling.
                        message.setString("AUTHORIZED_TOTAL", (String)message.getValue("TRANSACTION_AMOUNT"));                        
                        saveMessage(hostName, batchId, merchant, message, referenceNumber, true);
                    } else {
                        // For a decline, the host's response code is returned as the approval
                        // text, the reference is 0 and the message is not saved.
                        response.setCode("1");
                        response.setMessage(resp.getString("RESPONSE_TEXT"));
                        response.setApproval(resp.getString("RESPONSE_CODE"));
                        response.setRefNumber("0");
                        if (resp.contains("VERIFICATION_CODE_RESULT")) {
                            String verificationCodeResult = resp.getString("VERIFICATION_CODE_RESULT");
                            if (verificationCodeResult.length() > 0) {
                                response.setCardConf(getCVResponse(verificationCodeResult.charAt(0)));
                            } else {
                                response.setCardConf("");
                            }
                        } else {
                            response.setCardConf("");
                        }
                    }
                }
            } 
        }
        return response;
    }
    
    /**
     * Builds the archive path of a stored request: merchant M1, batch 7 and reference 12 give a
     * name ending in M1_7_req_12.phn. The reference must parse as a long, so values containing
     * letters or separators are refused with a ProtocolException before any path is formed.
     */
    private String getRequestFileName(String merchant, String batchId, String refNumber) throws ProtocolException {
        try {
            Long.parseLong(refNumber);
        } catch (NumberFormatException nfe) {
            throw new ProtocolException("Invalid reference number: " + refNumber);
        }
        return archive + "tsys_batch_" + merchant + "_" + batchId + "_req_" + refNumber + ".phn";
    }
    
    /**
     * Returns true when no transaction is live; an empty vector and a vector whose messages are
     * all voided both count as empty.
     */
    private boolean isEmpty(Vector transactions) {
        boolean empty = true;
        Enumeration e = transactions.elements();
        while (e.hasMoreElements()) {                    
            Message transaction = (Message)e.nextElement();
            if (!isVoided(transaction)) {
                empty = false;
                break;
            }
        }
        return empty;
    }
    
    /**
     * Builds the settlement upload: a header record, a parameter record, one detail record for
     * each non-voided transaction, and a trailer. Every record is framed with STX and an LRC. All
     * records but the trailer end with ETB, and the trailer ends with ETX, the byte at which
     * readResponse stops.
     */
    private byte[] getBatchBytes(Map<String, String> config, String batchId, Vector transactions) throws IOException, ProtocolException, ValidationException {
        SimpleDateFormat tranDate = new SimpleDateFormat("MMdd");
        Date now = new Date();
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        // When the BATCH_ID key is configured, it replaces the local batch number in both header
        // and trailer; either value is padded with '0' to three characters.
        String tmpBatchId = config.get("HOST_TSYS_BATCH_ID");
        Message header = new Message(new SettleHeaderRecord());
        header.setString("RECORD_FORMAT", "K");
        header.setString("APPLICATION_TYPE", "1");
        header.setString("MESSAGE_DELIMITER", ".");
        header.setString("X25_ROUTING_ID","Z"); 
        header.setString("RECORD_TYPE","H@@@@");
        header.setString("ACQUIRER_BIN", config.get("HOST_TSYS_ACQUIRER_BIN"));
        header.setString("AGENT_BANK_NUMBER", config.get("HOST_TSYS_AGENT_BANK"));
        header.setString("AGENT_CHAIN_NUMBER", config.get("HOST_TSYS_AGENT_CHAIN"));
        header.setString("MERCHANT_NUMBER", config.get("HOST_TSYS_MID"));
        header.setString("STORE_NUMBER", config.get("HOST_TSYS_STORE_NUMBER"));
        header.setString("TERMINAL_NUMBER", config.get("HOST_TSYS_TERMINAL_NUMBER"));
        header.setString("DEVICE_CODE", config.get("HOST_TSYS_DEV_CODE"));
        header.setString("INDUSTRY_CODE", config.get("HOST_TSYS_IND_CODE"));
        header.setString("CURRENCY_CODE",config.get("HOST_TSYS_CURRENCY_CODE") == null ? "840" : config.get("HOST_TSYS_CURRENCY_CODE"));
        header.setString("LANGUAGE_INDICATOR","00");
        header.setString("TIME_ZONE_DIFF",config.get("HOST_TSYS_TIME_ZONE"));
        header.setString("BATCH_TRANS_DATE",tranDate.format(now));
        header.setString("BATCH_NUMBER",lPad(tmpBatchId == null ? batchId : tmpBatchId, '0', 3));
        header.setString("BLOCKING_INDICATOR","0");
        // Each record is framed as STX, data, ETB and an LRC that includes the ETB byte
        buff.write(2);
        int lrc = header.write(buff);
        buff.write(23);
        lrc = lrc ^ 23;
        buff.write(lrc);
        Message param = new Message(new SettleParamRecord());
        param.setString("RECORD_FORMAT", "K");
        param.setString("APPLICATION_TYPE", "1");
        param.setString("MESSAGE_DELIMITER", ".");
        param.setString("X25_ROUTING_ID","Z"); 
        param.setString("RECORD_TYPE","P@@@@");
        param.setString("COUNTRY_CODE", config.get("HOST_TSYS_COUNTRY_CODE") == null ? "840" : config.get("HOST_TSYS_COUNTRY_CODE"));
        param.setString("CITY_CODE", rPad(config.get("HOST_TSYS_ZIP"), ' ', 9));
        param.setString("MERCHANT_CAT_CODE", config.get("HOST_TSYS_CAT_CODE"));
        param.setString("MERCHANT_NAME", rPad(config.get("HOST_TSYS_MERCH_NAME"), ' ', 25));
        // The merchant location is cut to 13 characters when longer and padded with spaces through
        // rPad otherwise; load applies the same rule.
        if (config.get("HOST_TSYS_MERCH_LOC").length() > 13) {
            param.setString("MERCHANT_LOCATION", config.get("HOST_TSYS_MERCH_LOC").substring(0, 13));
        } else {
            param.setString("MERCHANT_LOCATION", rPad(config.get("HOST_TSYS_MERCH_LOC"), ' ', 13));
        }
        param.setString("MERCHANT_STATE",config.get("HOST_TSYS_MERCH_STATE"));
        // The location number falls back to 00001 when the key is absent from config.
        if (config.containsKey("HOST_TSYS_MERCH_LOC_NUM")) {
            param.setString("MERCHANT_LOCATION_NUM",config.get("HOST_TSYS_MERCH_LOC_NUM"));
        } else {
            param.setString("MERCHANT_LOCATION_NUM","00001");
        }
        // The terminal id is padded with spaces to eight characters through lPad.
        param.setString("TERMINAL_NUMBER", lPad(config.get("HOST_TSYS_TERMINAL_ID"), ' ', 8));
        buff.write(2);
        lrc = param.write(buff);
        buff.write(23);
        lrc = lrc ^ 23;
        buff.write(lrc);
        int count = 0;
        long refundTotal = 0l;
        long voidTotal = 0l;
        long saleTotal = 0l;
        Enumeration e = transactions.elements();
        while (e.hasMoreElements()) {                    
            Message transaction = (Message)e.nextElement();
            // The amount comes from SETTLEMENT_AMOUNT when present, which covers offline sales,
            // refunds and adjusted sales, and from TRANSACTION_AMOUNT otherwise.
            long amount = 0l;
            if (transaction.contains("SETTLEMENT_AMOUNT")) {
                amount = Long.parseLong((String)transaction.getValue("SETTLEMENT_AMOUNT"));
            } else {
                amount = Long.parseLong((String)transaction.getValue("TRANSACTION_AMOUNT"));
            }
            // Voided transactions are only added to a total for the debug log; they produce no
            // detail record and are not counted.
            if (isVoided(transaction)) { 
                voidTotal += amount;
            } else {
                Message detail = getDetailRecord(config, transaction);
                if (((String)transaction.getValue("TRANSACTION_CODE")).equalsIgnoreCase("CR")) {
                    refundTotal += amount;
                } else {
                    saleTotal += amount;                    
                }        
                buff.write(2);
                lrc = detail.write(buff);
                buff.write(23);
                lrc = lrc ^ 23;
                buff.write(lrc);
                count++;                    
            }
        }
        Message trailer = new Message(new SettleTrailerRecord());
        trailer.setString("RECORD_FORMAT", "K");
        trailer.setString("APPLICATION_TYPE", "1");
        trailer.setString("MESSAGE_DELIMITER", ".");
        trailer.setString("X25_ROUTING_ID","Z"); 
        trailer.setString("RECORD_TYPE","T@@@@");
        trailer.setString("BATCH_TRANS_DATE",tranDate.format(now));
        trailer.setString("BATCH_NUMBER",lPad(tmpBatchId == null ? batchId : tmpBatchId, '0', 3));
        // The record count includes the header, parameter and trailer records, so 5 detail records
        // give 8, padded with '0' to nine characters. The hashing total adds sales and refunds,
        // while the net deposit subtracts refunds: sales of 1500 and a refund of 200 give 1700 and
        // 1300.
        trailer.setString("BATCH_RECORD_COUNT", lPad(Long.toString(count + 3), '0', 9));
        trailer.setString("BATCH_HASHING_TOTAL", lPad(Long.toString(saleTotal + refundTotal), '0', 16));
        trailer.setString("CASH_BACK_TOTAL", lPad("", '0', 16));
        trailer.setString("BATCH_NET_DEPOSIT", lPad(Long.toString(saleTotal - refundTotal), '0', 16));
        buff.write(2);
        lrc = trailer.write(buff);
        // Only the trailer ends with ETX, so its LRC is XORed with 3 instead of 23.
        buff.write(3);
        lrc = lrc ^ 3;
        buff.write(lrc);
        if (debug) {
            Log.p("BATCH:" + (tmpBatchId == null ? batchId : tmpBatchId));
            Log.p(" Transactions:" + transactions.size());
            Log.p(" Sent:" + count);
            Log.p(" Total Voids:" + voidTotal);                
            Log.p(" Total Refunds:" + refundTotal);
            Log.p(" Total Sales:" + saleTotal);
            Log.p(" Settlement size:" + buff.size());
            Log.p(" Settlement request:" + buff.toString());
        }
        return buff.toByteArray();             
    }
     /**
      * Frames one authorization record as STX, the record, ETX and a single LRC byte, which is the
      * value returned by write XORed with ETX. send then converts the whole frame to 7-bit even
      * parity.
      */
     private byte[] getMessageBytes(com.selnoto.host.Message message) throws IOException, ProtocolException, ValidationException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        if (debug) {
            Log.p("REQUEST:");
            Log.p("2");
            // With debug on, the record is also written to standard output; the LRC from that
            // write is used only for the log line.
            int lrc = message.write(System.out); 
            Log.p("3");
            Log.p("" + lrc);
            Log.p("");                                         
            Log.p("Length:" + message.getLength());
        }        
        buff.write(2);
        int lrc = message.write(buff);
        buff.write(3);
        lrc = lrc ^ 3;
        buff.write(lrc); 
        return buff.toByteArray();
    }
    
    /**
     * Reads one framed reply. The first byte is read and only logged; bytes are collected up to
     * ETX (3) or the end of the stream; the byte after ETX is read as the LRC and not used. The
     * collected body is returned after conversion back from 7-bit even parity, and it is empty
     * when the stream ends at once.
     */
    private byte[] readResponse(InputStream in) throws IOException, ProtocolException {
        int charRead = -1;
        ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
        charRead = in.read();
        if (debug) {
            Log.p("STX/SUB? 0x" + ASCII.toHex(ASCII.decodeFrom7BitEvenParity((byte)charRead)));
        }
        while ((charRead = in.read()) != -1 && charRead != 3) {
            bytesRead.write(charRead);
        } 
        if (debug) {
            Log.p("ETX? 0x" + ASCII.toHex(ASCII.decodeFrom7BitEvenParity((byte)charRead)));
        }
        charRead = in.read(); // Read LRC byte
        if (debug) {
            Log.p("<<" + new String(ASCII.decodeFrom7BitEvenParity(bytesRead.toByteArray())) + ">>");
        }
        return ASCII.decodeFrom7BitEvenParity(bytesRead.toByteArray());
    }
    
    /**
     * Posts a framed record to the first reachable URL among the numbered URL keys 1 to 5 and
     * returns the decoded reply body. A timeout left out of config is -1, which keeps the
     * connection's own default; the read timeout is applied only when useReadTimeout is true.
     */
    private byte[] send(Map<String, String> config, String contentType, byte[] bytesIn, boolean useReadTimeout)
            throws IOException, ProtocolException {
        int i = 1;
        int charRead = -1;
        int connectTimeout = config.get("HOST_TSYS_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_TSYS_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_TSYS_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_TSYS_READ_TIMEOUT"));
        URLConnection connection = null;
        OutputStream out = null;
        byte[] bytesOut = null;
        InputStream in = null;
        // The loop makes one attempt per URL. A successful write and input stream reach the break.
        // An IOException moves to the next index only if that URL key exists, so with URL_1 and
        // URL_3 set but no URL_2, a failure on URL_1 ends the attempts.
        do {
            try {
                if (debug) {
                    Log.p("Connecting to: " + config.get("HOST_TSYS_URL_" + i));
                }
                connection = new URL(config.get("HOST_TSYS_URL_" + i)).openConnection();
                if (connectTimeout != -1) {
                    connection.setConnectTimeout(connectTimeout);
                }
                if (useReadTimeout && readTimeout != -1) {
                    connection.setReadTimeout(readTimeout);
                }
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);

                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("Content-Length", Integer.toString(bytesIn.length - 2));

                // The body is written before the input stream is opened. A failure while opening
                // the stream therefore comes after the request was posted, and the same request is
                // then posted to the next URL as well.
                out = connection.getOutputStream();
                out.write(ASCII.encodeTo7BitEvenParity(bytesIn));
                in = connection.getInputStream();
                if (debug) {
                    Map fields = connection.getHeaderFields();
                    java.util.Set keys = fields.keySet();
                    Log.p("MIME HEADERS RECEIVED (" + fields.size() +") --");
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        String key = (String)it.next();
                        Log.p("  - "+(key==null ? "" : key+":")+fields.get(key));
                    }
                }
            } catch (IOException e) {
                // On failure try the next configured url if there is one
                if (++i <= 5 && config.containsKey("HOST_TSYS_URL_" + i)) {
                    continue;
                } else {
                    Log.e(e);
                    throw new IOException("Unable to connect to TSYS (" + e.getMessage() + ")");
                }
            } 
            break;
        } while (true);
        // getHeaderFields maps each name to a list, so toString of the Content-Type entry is
        // bracketed, which is why it is compared with [x-data/xact-error]. The body of such a
        // reply, read up to ETX, becomes the IOException message.
        Object type = connection.getHeaderFields().get("Content-Type");
        if (type != null && type.toString().equalsIgnoreCase("[x-data/xact-error]")) {
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            while ((charRead = in.read()) != -1 && charRead != 3) {
                buff.write(charRead);
            } 
            throw new IOException(new String(ASCII.decodeFrom7BitEvenParity(buff.toByteArray())));
        } else {
            // Normal replies are unframed by readResponse.
            bytesOut = readResponse(in);
            in.close();
            return bytesOut;
        }
    }
        
    private byte[] sendEnhanced(Map<String, String> config, byte[] bytesIn) throws IOException, ProtocolException {
        int i = 1;
        int readTimeout = config.get("HOST_TSYS_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_TSYS_READ_TIMEOUT"));
        byte[] bytesOut = null;
        SocketFactory factory = SSLSocketFactory.getDefault();   
        do {
            try {
                if (config.containsKey("HOST_TSYS_URL_" + i) && config.containsKey("HOST_TSYS_PORT_" + i)) {
                    String address = config.get("HOST_TSYS_URL_" + i);
                    int port = Integer.parseInt(config.get("HOST_TSYS_PORT_" + i));
                    if (debug) {
                        Log.p("Connecting to: " + address + ":" + port);
                    }    
                    Socket socket = factory.createSocket(address, port);
                    socket.setSoTimeout(readTimeout);
                    InputStream in = socket.getInputStream();
                    Log.p("ENQ? " + ASCII.toHex((byte)in.read()));
                    OutputStream out = socket.getOutputStream();
                    out.write(ASCII.encodeTo7BitEvenParity(bytesIn));
                    out.flush();
                    bytesOut = readResponse(in);
                    if (debug) {
                        Log.p("Done with request");
                        for (int x = 0; x < bytesOut.length; x++) {
                            if (x > 0) {
                                Log.p(",");
                            }
                            Log.p("0x" + ASCII.toHex(bytesOut[x]));
                        }   
                        Log.p("");                 
                    }
                }
            } catch (Exception e) {
                Log.p("Exception:" + e.getMessage());
                Log.e(e);
            } finally {
                // Give up after five attempts without a response
                if (++i > 5 && bytesOut == null) {
                    throw new IOException("Unable to connect to TSYS");
                }                
            }
            if (bytesOut != null) {
                break;
            }
        } while (true);
        return bytesOut;
    }
    
    /**
     * Maps a stored transaction onto a settlement detail record by copying its codes and host
     * results. Absent fields get defaults: APPROVAL_CODE is six spaces, AVS_RESULT is 0, TRANS_ID
     * is fifteen zeros, VOID_INDICATOR is a space and TIP_AMOUNT is twelve zeros.
     */
    private Message getDetailRecord(Map<String, String> config, Message message) throws ProtocolException {
        Message detail = new Message(new SettleDetailRecord());
        detail.setString("RECORD_FORMAT", "K");
        detail.setString("APPLICATION_TYPE", "1");
        detail.setString("MESSAGE_DELIMITER", ".");
        detail.setString("X25_ROUTING_ID","Z");
        detail.setString("RECORD_TYPE","DP@@B");
        detail.setString("MAP_EXTENSION","@B@@");
        detail.setString("TRANSACTION_CODE", (String)message.getValue("TRANSACTION_CODE"));
        detail.setString("CARDHOLDER_ID_CODE", (String)message.getValue("CARDHOLDER_ID_CODE"));
        detail.setString("ACCOUNT_DATA_SOURCE", (String)message.getValue("ACCOUNT_DATA_SOURCE"));
        // The card number is padded with spaces to 22 characters.
        detail.setString("CARD_NUMBER", rPad((String)message.getValue("CARD_NUMBER"), ' ', 22));
        detail.setString("REQUESTED_ACI", (String)message.getValue("REQUESTED_ACI"));
        detail.setString("RETURNED_ACI", (String)message.getValue("RETURNED_ACI"));
        detail.setString("AUTH_SOURCE_CODE", (String)message.getValue("AUTH_SOURCE_CODE"));
        detail.setString("SEQUENCE_NUMBER", (String)message.getValue("SEQUENCE_NUMBER"));
        detail.setString("RESPONSE_CODE", (String)message.getValue("RESPONSE_CODE"));                    
        if (message.contains("APPROVAL_CODE")) {
            detail.setString("APPROVAL_CODE", (String)message.getValue("APPROVAL_CODE"));                    
        } else {
            detail.setString("APPROVAL_CODE", rPad("", ' ', 6));
        }
        // Only the first four characters of LOCAL_TRANS_DATE are kept, which is the whole MMdd
        // value that refund and offline capture write.
        detail.setString("LOCAL_TRANS_DATE", ((String)message.getValue("LOCAL_TRANS_DATE")).substring(0, 4));                    
        detail.setString("LOCAL_TRANS_TIME", (String)message.getValue("LOCAL_TRANS_TIME"));
        if (message.contains("AVS_RESULT")) {
            detail.setString("AVS_RESULT", (String)message.getValue("AVS_RESULT"));
        } else {
            detail.setString("AVS_RESULT", "0");
        }
        if (message.contains("TRANS_ID")) {
            detail.setString("TRANS_ID", rPad((String)message.getValue("TRANS_ID"), ' ', 15));
        } else {
            detail.setString("TRANS_ID", rPad("", '0', 15));
        }
        detail.setString("VALIDATION_CODE", rPad((String)message.getValue("VALIDATION_CODE"), ' ', 4));
        if (message.contains("VOID_INDICATOR")) {
            detail.setString("VOID_INDICATOR", (String)message.getValue("VOID_INDICATOR"));
        } else {
            detail.setString("VOID_INDICATOR", " ");
        }
        detail.setString("TRANS_STATUS_CODE", "00");
        detail.setString("REIMBURSE_ATTRIB", "0");                
        // SETTLEMENT_AMOUNT falls back to TRANSACTION_AMOUNT, and both are padded with '0' to
        // twelve digits, so 1500 becomes 000000001500. For offline sales and refunds
        // TRANSACTION_AMOUNT is 0, and only the settlement field carries the amount.
        if (message.contains("SETTLEMENT_AMOUNT")) {
            detail.setString("SETTLEMENT_AMOUNT", lPad((String)message.getValue("SETTLEMENT_AMOUNT"), '0', 12));
        } else {
            detail.setString("SETTLEMENT_AMOUNT", lPad((String)message.getValue("TRANSACTION_AMOUNT"), '0', 12));
        }
        detail.setString("TRANSACTION_AMOUNT", lPad((String)message.getValue("TRANSACTION_AMOUNT"), '0', 12));                               
        if (message.contains("TIP_AMOUNT")) {
            detail.setString("TIP_AMOUNT", lPad((String)message.getValue("TIP_AMOUNT"), '0', 12));                    
        } else {
            detail.setString("TIP_AMOUNT", lPad("", '0', 12));                    
        }
        detail.setString("GROUP_3_VER_38","001");
        detail.setString("CARD_LEVEL_RESULTS", lPad((String)message.getValue("CARD_LEVEL_RESULTS"), ' ', 2));
        return detail;
    }
    
    /**
     * Validate required configuration params.
     * 
     * @param signature
     * @param config
     */    
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        // The adapter's check runs first. Then every listed key must be non-null, or a plain
        // Exception is thrown, which the calling methods turn into code 1. Currency, country and
        // location number are not in the list because the record builders supply defaults for
        // them.
        super.validate(signature, config);
        if (config.get("HOST_TSYS_URL_1") == null || config.get("HOST_TSYS_ACQUIRER_BIN") == null ||
                config.get("HOST_TSYS_MID") == null || config.get("HOST_TSYS_TERMINAL_NUMBER") == null || config.get("HOST_TSYS_TERMINAL_ID") == null ||
                config.get("HOST_TSYS_ACQUIRER_BIN") == null || config.get("HOST_TSYS_DEV_CODE") == null || config.get("HOST_TSYS_IND_CODE") == null ||
                config.get("HOST_TSYS_ZIP") == null || config.get("HOST_TSYS_TIME_ZONE") == null || config.get("HOST_TSYS_CAT_CODE") == null ||
                config.get("HOST_TSYS_ACI") == null || config.get("HOST_TSYS_AGENT_BANK") == null || config.get("HOST_TSYS_AGENT_CHAIN") == null ||
                config.get("HOST_TSYS_MERCH_NAME") == null || config.get("HOST_TSYS_MERCH_LOC") == null || config.get("HOST_TSYS_MERCH_STATE") == null ||
                config.get("HOST_TSYS_DEVELOPER_ID") == null || config.get("HOST_TSYS_VERSION_ID") == null || config.get("HOST_TSYS_STORE_NUMBER") == null) {
            throw new Exception("Configuration for TSYS missing params, contact support");            
        }
    }
    
    /**
     * Turns client card data into an authorization request. The Base64 card fields are decrypted,
     * the merchant fields are copied from config, an entry mode is chosen from what the card data
     * carries, and the amounts are formatted. ProtocolExceptions pass through unchanged; any other
     * failure becomes an IOException that carries only the message.
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {
        try {
            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
            String cardConf = cardData.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(cardData.getCardSecurityCode().getBytes()));
            message.setString("RECORD_FORMAT", "D");
            message.setString("APPLICATION_TYPE", "4");
            message.setString("MESSAGE_DELIMITER", ".");                   
            message.setString("ACQUIRER_BIN",config.get("HOST_TSYS_ACQUIRER_BIN"));
            message.setString("MERCHANT_NUMBER",config.get("HOST_TSYS_MID"));
            message.setString("STORE_NUMBER",config.get("HOST_TSYS_STORE_NUMBER"));
            message.setString("TERMINAL_NUMBER",config.get("HOST_TSYS_TERMINAL_NUMBER"));
            message.setString("DEVICE_CODE",config.get("HOST_TSYS_DEV_CODE"));
            message.setString("INDUSTRY_CODE",config.get("HOST_TSYS_IND_CODE"));
            message.setString("CURRENCY_CODE",config.get("HOST_TSYS_CURRENCY_CODE") == null ? "840" : config.get("HOST_TSYS_CURRENCY_CODE"));
            message.setString("COUNTRY_CODE",config.get("HOST_TSYS_COUNTRY_CODE") == null ? "840" : config.get("HOST_TSYS_COUNTRY_CODE"));
            message.setString("CITY_CODE", rPad(config.get("HOST_TSYS_ZIP"), ' ', 9));
            message.setString("LANGUAGE_INDICATOR","00");
            message.setString("TIME_ZONE_DIFF",config.get("HOST_TSYS_TIME_ZONE"));
            message.setString("MERCHANT_CAT_CODE",config.get("HOST_TSYS_CAT_CODE"));
            message.setString("REQUESTED_ACI",config.containsKey("HOST_TSYS_ACI") ? config.get("HOST_TSYS_ACI") : "N");
            // AVS data is set only when it is non-empty.
            if (cardData.getAvsData() != null && !cardData.getAvsData().isEmpty()) {
                message.setString("AVS_DATA",cardData.getAvsData());
            }
            message.setString("MERCHANT_NAME",rPad(config.get("HOST_TSYS_MERCH_NAME"), ' ', 25));
            if (config.get("HOST_TSYS_MERCH_LOC").length() > 13) {
                message.setString("MERCHANT_LOCATION",config.get("HOST_TSYS_MERCH_LOC").substring(0, 13));
            } else {
                message.setString("MERCHANT_LOCATION",rPad(config.get("HOST_TSYS_MERCH_LOC"), ' ', 13));
            }
            message.setString("MERCHANT_STATE",config.get("HOST_TSYS_MERCH_STATE"));
            message.setByte("GROUP_SEPARATOR",(byte)29);
            message.setString("GROUP_3_VER_20","020");
            message.setString("DEVELOPER_ID",config.get("HOST_TSYS_DEVELOPER_ID"));
            message.setString("VERSION_ID",config.get("HOST_TSYS_VERSION_ID"));
            message.setString("GROUP_3_VER_22","022");
            message.setString("GROUP_3_VER_26","026");
            message.setString("PROD_PARTICIPATION_GROUP","A");
            message.setString("GROUP_3_VER_34","034");     
            // The lane group is added only when a TERMINAL_ID key exists, with its value padded
            // with '0' to eight characters.
            if (config.containsKey("TERMINAL_ID")) {
                message.setString("GROUP_3_VER_69", "069");
                message.setString("LANE_ID", Formatter.lpad(config.get("TERMINAL_ID"), '0', 8));
            }
            // A reference supplied by the caller becomes the sequence number, padded to four
            // characters; refund and capture both overwrite it with a new reference.
            if (cardData.getRefNumber() != null && !cardData.getRefNumber().isEmpty()) {
                message.setString("SEQUENCE_NUMBER", lPad(cardData.getRefNumber(), '0', 4));
            }           
            message.setString("CARD_NUMBER",number);
            message.setString("EXP_DATE",expDate);
            if (!CreditCard.isValid(number)) {
                throw new ProtocolException("Invalid card number");
            } else {
                String approval = cardData.getApproval();
                // A supplied approval code must be exactly six characters long; when one is
                // present, capture stores the sale offline.
                if (approval != null && approval.length() > 0) {
                    if (approval.length() == 6) {
                        message.setString("APPROVAL_CODE", approval);
                    } else {
                        throw new ProtocolException("Approval code provided is not the correct length, it should be 6 characters and/or numbers");
                    }
                }
                // The entry mode is chosen in order: track 1 (source H), then track 2 (source D),
                // and only when neither has bytes the keyed path (source X). Swiped cards skip the
                // expiry check below.
                if (track1 != null && track1.length != 0) {
                    message.setString("ACCOUNT_DATA_SOURCE","H");
                    message.setBytes("CUSTOMER_DATA_FIELD",track1);                
                    message.setString("CARDHOLDER_ID_CODE","@");
                } else if (track2 != null && track2.length != 0) {
                    message.setString("ACCOUNT_DATA_SOURCE","D");
                    message.setBytes("CUSTOMER_DATA_FIELD",track2);                
                    message.setString("CARDHOLDER_ID_CODE","@");
                } else {
                    SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");                                            
                    Date date = expDateIn.parse(expDate);
                    Calendar exp = Calendar.getInstance();
                    exp.setTime(date);
                    exp.add(Calendar.MONTH, 1);
                    exp.set(Calendar.DATE, 1);
                    // A keyed card is accepted until the end of its expiry month. An expiry in
                    // July parses to July 1; adding a month and setting day 1 gives August 1, and
                    // only the current time before that passes.
                    if (Calendar.getInstance().getTime().before(exp.getTime())) {
                        // The buffer holds the number, byte 28, the four-character MMyy expiry
                        // (the pattern length) and byte 28, so a 16-digit number needs 22 bytes.
                        byte[] buffer = new byte[number.length() + expDateIn.toPattern().length() + 2];
                        SimpleDateFormat expDateOut = new SimpleDateFormat("MMyy");                                            
                        System.arraycopy(number.getBytes(), 0, buffer, 0, number.length());
                        buffer[number.length()] = 28;
                        System.arraycopy(expDateOut.format(date).getBytes(), 0, buffer, number.length() + 1, expDateOut.format(date).length());
                        buffer[buffer.length - 1] = 28;
                        message.setString("ACCOUNT_DATA_SOURCE","X");
                        message.setBytes("CUSTOMER_DATA_FIELD",buffer);                
                        String presence = cardData.getCardSecurityCodePresence();
                        message.setString("CARDHOLDER_ID_CODE","M");
                        // The security code is sent only when presence is "1" and a code was
                        // decrypted: code 123 gives VERIFICATION_CODE 11 followed by 123 padded
                        // with spaces to four characters. Otherwise the first character of
                        // presence, or 9 when presence is missing, is followed by 0 and four
                        // spaces.
                        if (presence != null && "1".equals(presence) && cardConf != null) {
                            message.setByte("GROUP_SEPARATOR_MANUAL",(byte)29);
                            message.setString("GROUP_3_VER_7","007");
                            message.setString("VERIFICATION_CODE","11" + lPad(cardConf, ' ', 4));
                        } else {
                            message.setByte("GROUP_SEPARATOR_MANUAL",(byte)29);
                            message.setString("GROUP_3_VER_7","007");
                            message.setString("VERIFICATION_CODE", (presence == null || presence.length() == 0 ? '9' : presence.charAt(0)) + "0" + lPad("", ' ', 4));
                        }
                    } else {
                        throw new ProtocolException("Expired card");
                    }
                }         
                NumberFormat amountFormat = NumberFormat.getNumberInstance();
                amountFormat.setGroupingUsed(false);
                amountFormat.setMaximumFractionDigits(0);
                long tip = cardData.getTip();            
                long subTotal = cardData.getSubTotal();
                long total = tip + subTotal;
                // Amounts are whole hundredths with no grouping: subtotal 4000 and tip 250 give
                // TRANSACTION_AMOUNT 4250 and TIP_AMOUNT 00250. A tip of zero or less leaves
                // TRANSACTION_AMOUNT at the subtotal and TIP_AMOUNT at 0.
                if (tip > 0) {
                    NumberFormat tipFormat = NumberFormat.getNumberInstance();
                    tipFormat.setGroupingUsed(false);
                    tipFormat.setMinimumIntegerDigits(5);
                    tipFormat.setMaximumIntegerDigits(5);
                    tipFormat.setMaximumFractionDigits(0);
                    message.setString("TRANSACTION_AMOUNT", amountFormat.format(total));
                    message.setString("TIP_AMOUNT", tipFormat.format(tip));
                } else {
                    message.setString("TRANSACTION_AMOUNT", amountFormat.format(subTotal));
                    message.setString("TIP_AMOUNT", "0");
                }
            }
        } catch (ProtocolException pe) {
            throw pe;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }        
    }
    
    /**
     * Reconciles this batch's request files with the caller's reference list and returns the
     * messages to settle. Each file is matched with a reference, and unmatched files abort the
     * settlement unless orphans are ignored. Caller references left over must appear among the
     * archived references, and archived references that no caller reference claimed must be
     * orphans.
     */
    private Vector getTransactions(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector previousReferences,
                ArrayList<String> voidRefs) throws Exception {
        long total = 0l;
        String prefix = "tsys_batch_"  + merchant + "_" + batchId + "_req_";
        // On macOS the archive path is made canonical before the directory is listed.
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String[] list = file.list(new RequestFilter(prefix));
        // refs is a working copy; every reference found in a file is removed from it, so what
        // remains afterwards are references with no file in this batch.
        ArrayList<String> refs = new ArrayList<String>(references);
        Vector transactions = new Vector();
        StringBuffer incomplete = new StringBuffer(); 
        if (list != null) {
            MetaData metaData = new Request();
            for (int i = 0; i < list.length; i++) {
                Message message = new Message(metaData);
                // The reference is the text between the prefix and .phn, so a name ending in
                // M1_7_req_12.phn gives 12.
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                if (debug) {
                    Log.p("Loading:" + list[i]);
                }
                try {
                    load(message, archive + list[i]);
                } catch (Exception e) {
                    Log.p("Load payment file failed: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                    Log.e(e);
                    if (refs.contains(reference) || !Boolean.parseBoolean(config.get("HOST_TSYS_IGNORE_ORPHAN_PAYMENTS"))) {
                        File f = new File(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                        Log.p("Payment file exists: " + f.exists());
                        Log.p("Payment file length: " + f.length());
                        // A file that exists but has zero length or restores to an empty map is
                        // reported back as a reference to void. Any other load failure for an
                        // expected reference, or any load failure while orphans are not ignored,
                        // aborts settlement.
                        if (f.exists() && (f.length() == 0 || restoreObject(Map.class, archive + list[i]).isEmpty())) {
                            Log.p("Empty payment file: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                            voidRefs.add(reference); 
                        } else {
                            throw e;
                        }
                    }
                }
                // A reference in voidRefs is only taken off the list; its empty message is not
                // settled.
                if (voidRefs.contains(reference)) {
                    refs.remove(reference);
                } else if (refs.contains(reference)) {
                    refs.remove(reference);
                    transactions.addElement(message);
                    // Expected references are settled. If one carries pending reversals and the
                    // IGNORE_REVERSALS flag is off, handlePending sends them again, and the file
                    // is saved again when any was accepted.
                    if (isPending(message, true) && !Boolean.parseBoolean(config.get("HOST_TSYS_IGNORE_REVERSALS"))) {
                        if (handlePending(config, message, Long.parseLong(reference))) {
                            saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), true);
                        }
                    }
                } else if (!Boolean.parseBoolean(config.get("HOST_TSYS_IGNORE_ORPHAN_PAYMENTS"))) {  
                    long amount = Long.parseLong((String)message.getValue("TRANSACTION_AMOUNT"));
                    NumberFormat formatter = NumberFormat.getInstance();
                    formatter.setMinimumFractionDigits(2);
                    if (incomplete.length() == 0) {
                        incomplete.append("Following payments were not accounted for: ");
                    }
                    incomplete.append(formatter.format(amount / 100.0) + " (Ref:" + reference + ") ");
                } else {
                    // With orphans ignored, the file is reloaded into a Message without metadata,
                    // flagged as orphan and saved back into the merchant's current batch; failures
                    // here are only logged.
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
        if (incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }
        // Every leftover caller reference must be among the archived references and is moved to
        // previousReferences. A reference found nowhere aborts settlement.
        if (!refs.isEmpty()) {
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
            Iterator i = refs.iterator();
            while (i.hasNext()) {
                String reference = (String)i.next();
                if (archiveRefs.contains(reference)) {                
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);                
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
            // Archived references that the caller did not send are looked up in the previous
            // batch's files (batch 1's previous is 999), and each must be flagged orphan. With
            // orphans ignored, a non-orphan or a file that fails to load is tolerated; otherwise
            // either one aborts settlement.
            if (!archiveRefs.isEmpty()) {
                i = archiveRefs.iterator();
                while (i.hasNext()) {
                    String reference = (String)i.next();
                    Message message = new Message();
                    String prevBatchId = prevBatchId(batchId);
                    try {
                        load(message, archive + "tsys_batch_" + merchant + "_" + prevBatchId + "_req_" + reference + ".phn");
                        if (!isOrphan(message)) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(archiveRefs.toArray()));
                        }
                    } catch (Exception ex) {
                        if (!Boolean.parseBoolean(config.get("HOST_TSYS_IGNORE_ORPHAN_PAYMENTS"))) {
                            throw ex;
                        }   
                    }
                }
            }
        }
        return transactions;
    }
    
    /**
     * Looks up the merchant's batch id in batches. A merchant with no entry throws
     * BatchNotFoundException, which openBatch uses to create a batch, closeBatch reports as
     * processed, and the other methods turn into code 1.
     */
    private String getBatchId(String merchant) throws BatchNotFoundException {
        String batchId = null;
        if (batches.containsKey(merchant)) {
            batchId = (String)batches.get(merchant);
        } else {
            throw new BatchNotFoundException("No batch found for merchant");
        }
        return batchId;
    }
    
    /**
     * A batch counts as closed once batches.contains no longer finds its id; the
     * batches.remove(merchant) in closeBatch is what brings that about.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }
    
    /**
     * Issues the merchant's next batch number under a lock on batchNum and saves the settings
     * before returning. Numbers run from 1 to 999 and wrap: no earlier number gives 1, 41 gives
     * 42, and 999 gives 1 again.
     */
    @Override
    protected String newBatchId(String settings, String merchant) throws Exception {
        synchronized (batchNum) {
            int b = batchNum.get(merchant) == null ? 0 : batchNum.get(merchant).intValue();  
            if (b == 999) {
                b = 0;
            }
            batchNum.put(merchant, ++b);
            saveSettings(settings);
            return Long.toString(b);
        }
    }
    
    /**
     * Reverses the wrap in newBatchId: 42 gives 41 and 1 gives 999. The id must be numeric, or
     * parseInt throws.
     */
    @Override
    protected String prevBatchId(String batchId) {
        int prevBatchId = Integer.parseInt(batchId);
        prevBatchId -= 1;
        if (prevBatchId == 0) {
            prevBatchId = 999;
        }
        return Integer.toString(prevBatchId);
    }
    
    /**
     * Maps the first character of the verification result to text; any character not listed gives
     * the unknown text followed by that character.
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
     * Cuts each request file of the batch down to the fields the Archive metadata declares, plus
     * ORPHAN, and saves it with the last flag false. The field names to drop are copied into a
     * Vector before any is cleared, so the message is not changed while it is being enumerated. A
     * file that fails is logged and skipped, and the rest are still processed.
     */
    @Override
    protected void archiveBatch(String host, String batchId, String merchant) throws IOException {
        String prefix = "tsys_batch_"  + merchant + "_" + batchId + "_req_";
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String[] list = file.list(new RequestFilter(prefix));
        if (list != null) {
            MetaData metaData = new Archive();          
            for (int i = 0; i < list.length; i++) {
                try {
                    Message message = new Message(metaData);
                    String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                    Vector metaDataFields = new Vector();
                    Vector messageFields = new Vector();
                    load(message, archive + list[i]);
                    Enumeration e = metaData.getFields();
                    while (e.hasMoreElements()) {
                        metaDataFields.addElement(e.nextElement());
                    }
                    e = message.getFields();
                    while (e.hasMoreElements()) {
                        messageFields.addElement(e.nextElement());
                    }
                    messageFields.removeAll(metaDataFields);
                    messageFields.remove("ORPHAN");                    
                    e = messageFields.elements();
                    while (e.hasMoreElements()) {
                        message.clear((String)e.nextElement());
                    }                    
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }            
        }
    }
    
    /**
     * Loads a stored request, always passing true as the third argument of the adapter's load.
     */
    protected void load(Message message, String fileName) throws Exception {
        load(message, fileName, true);
    }

    /**
     * After the adapter has read the map, the card number is always decrypted. The expiry is
     * decrypted only when it is longer than four characters, so a plain MMyy value is left as it
     * is.
     */
    @Override
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        super.readMessage(map, message);
        String number = (String)message.getValue("CARD_NUMBER");
        String expDate = (String)message.getValue("EXP_DATE");
        
        if (number != null) {
            message.setString("CARD_NUMBER", decryptDataToString(number));
        } 
        if (expDate != null && expDate.length() > 4) {
            message.setString("EXP_DATE", decryptDataToString(expDate));
        } 
    }

    /**
     * The card number and expiry are encrypted only for the adapter's write and are then put back
     * in plain form. This matters because getTransactions keeps using the saved messages, and
     * getBatchBytes reads CARD_NUMBER from them. If the adapter's write throws, the encrypted
     * values stay in the message.
     */
    @Override
    public Map writeMessage(com.selnoto.host.Message message) throws Exception {
        String number = (String)message.getValue("CARD_NUMBER");
        String expDate = (String)message.getValue("EXP_DATE");
        
        if (number != null) {
            message.setString("CARD_NUMBER", encryptData(number));
        } 
        if (expDate != null) {
            message.setString("EXP_DATE", encryptData(expDate));
        }
        Map map = super.writeMessage(message);
        if (number != null) {
            message.setString("CARD_NUMBER", number);
        } 
        if (expDate != null) {
            message.setString("EXP_DATE", expDate);
        }
        return map;
    }
    
    /**
     * Walks the message and, recursively, every message returned by getMessages. Each one that is
     * pending is sent again with its card field rebuilt. The result is true if any of them, at any
     * depth, was accepted.
     */
    private boolean handlePending(Map<String, String> config, com.selnoto.host.Message message, long reference) {
        boolean handledPending = false;
        if (isPending(message)) {
            try {
                String number = (String)message.getValue("CARD_NUMBER");
                String expDate = (String)message.getValue("EXP_DATE");
                // This rebuilds the same keyed card field as cancel and adjust, because it is
                // stripped before messages are saved.
                byte[] buffer = new byte[number.length() + expDate.length() + 2];
                RequestResponse response = new RequestResponse();
                SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");                                            
                SimpleDateFormat expDateOut = new SimpleDateFormat("MMyy");                                            
                Date date = expDateIn.parse(expDate);
                Calendar exp = Calendar.getInstance();
                exp.setTime(date);
                exp.add(Calendar.MONTH, 1);
                exp.set(Calendar.DATE, 1);
                System.arraycopy(number.getBytes(), 0, buffer, 0, number.length());
                buffer[number.length()] = 28;
                System.arraycopy(expDateOut.format(date).getBytes(), 0, buffer, number.length() + 1, expDateOut.format(date).length());
                buffer[buffer.length - 1] = 28;
                message.setBytes("CUSTOMER_DATA_FIELD", buffer);                
                byte[] received = send(config, "x-Visa-II/x-auth", getMessageBytes(message), true);
                response.read(new ByteArrayInputStream(received));
                // Only code 00 clears the pending flag; any other reply or exception leaves it
                // pending for the next settlement attempt.
                if (response.contains("RESPONSE_CODE") && response.getString("RESPONSE_CODE").equals("00")) {
                    setPending(message, false);
                    handledPending = true;
                }
            } catch (Exception e) {
                Log.e(e);
            }
            // The rebuilt card field is removed again whatever the outcome, before getTransactions
            // saves the message.
            message.clear("CUSTOMER_DATA_FIELD");
        }
        for (com.selnoto.host.Message m : message.getMessages()) {
            if (handlePending(config, m, reference)) {
                handledPending = true;
            }
        }
        return handledPending;
    }

    /**
     * Accepts file names that start with the given prefix. The prefixes end in _req_, so the
     * prefix for batch 1, ending _M1_1_req_, does not match files of batch 11, which contain
     * _M1_11_req_.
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
}
