/*
 * Runs card sales, pre-authorizations, offline refunds, voids, tip adjustments and batch
 * settlement against one card host, and keeps each transaction as a request file in the archive
 * under a per-merchant batch id. Callers must call openBatch first: refund, cancel, adjust and
 * capture look up that id, lock on it and fail once closeBatch has removed it from batches. sale
 * and authorize fill a Message through load(), then capture() numbers it, sends it and saves it on
 * approval; cancel and adjust reload the saved file and may send a reversal, which is kept as
 * pending when it fails. closeBatch reads every saved file through getSettlementRecords and sends
 * a header, one detail record per transaction and a trailer over a session whose cookie the header
 * exchange stores in cookies. writeMessage encrypts the card number, expiry and token fields
 * whenever a message goes to storage, and readMessage decrypts them when it comes back.
 */
package com.selnoto.host.paymentech;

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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The fields batches, batchNum, archive, debug, settings, serialParam and hostName are not
 * declared here, so they come from PaymentHandlerAdapter. setParams fills the last three before
 * any other method runs, because the batch and file helpers take settings and hostName as
 * arguments.
 */
public class PaymentHandler extends PaymentHandlerAdapter {
    /**
     * VENDOR_ID and SOFTWARE_ID are only used by addPOSVARToken, which joins them right after the
     * "P1" prefix of the first POS token.
     */
    private static String VENDOR_ID = "00BA";
    private static String SOFTWARE_ID = "0106";    
    /**
     * Maps the merchant id joined to the terminal id (MID + TID, no separator) to the Set-Cookie
     * header value from the last header-record exchange. The stateful sends that follow for the
     * same pair carry it back. Hashtable methods are synchronized, so single get, put and remove
     * calls from concurrent batches do not corrupt the table.
     */
    private Hashtable cookies = new Hashtable();

    public PaymentHandler() {
        // The constructor fills the three names used for settings files and archive paths. Without
        // that call, getReferenceNumber and newBatchId would get a null settings name.
        setParams();
    }

    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        // The four collaborators go straight to the adapter. setParams must still run afterwards,
        // because the superclass constructor does not know this host's file names.
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    private void setParams() {
        // settings names the file that saveSettings writes after newBatchId changes a counter, and
        // that getReferenceNumber is also given.
        settings = "PaymentechPaymentHandler.phn";
        serialParam = "HOST_PAYMENTECH_TID";
        hostName = "paymentech";        
    }

    @Override
    public boolean supportsPartialReversal(String number) {
        return false;
    }

    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        String merchant = config.get("HOST_PAYMENTECH_MID");        
        try {
            batchId = getBatchId(merchant);
        } catch(BatchNotFoundException e) {
            try {
                // The steps run in order: newBatchId advances and persists the counter, saveBatch
                // records the batch, and only then does the id go into batches, which makes
                // isClosed false for it. Any failure is rethrown as an IOException that keeps only
                // the message text.
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);   
                batches.put(merchant, batchId);
            } catch(Exception ex) {
                throw new IOException(ex.getMessage());
            }
        }
        return batchId;
    }

    /**
     * Sent unchanged as the last record of a settlement that uploads detail records. Its reply
     * must be approved just like the header's.
     */
    private static final String TRAILER_RECORD = "000000F0000000055";
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse(); 
        String merchant = config.get("HOST_PAYMENTECH_MID");
        try {
            // Validation runs before the batch lookup, so a bad signature or missing configuration
            // is reported even when no batch is open.
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // refund, cancel, adjust and capture lock the same id value taken from batches.
            // Settlement therefore cannot read the archive while one of them is writing a request
            // file for this batch.
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");                    
                }
                Vector transactions = new Vector();
                Vector previousReferences = new Vector();
                ArrayList<String> voidRefs = new ArrayList<String>();
                // Fills transactions with the loaded detail messages and previousReferences with
                // expected references already archived. It fills voidRefs with references whose
                // files are empty, and returns the net amount in minor units, with refunds
                // subtracted. Example: saved sales of 10.00 and 5.00 and a refund of 3.00 give
                // 1200.
                long total = getSettlementRecords(batchId, merchant, config, references, transactions, previousReferences, voidRefs);                
                // Empty request files block settlement. Their references go back in a map under
                // "void" with code "1", and nothing is sent, so the caller can void them and
                // retry.
                if(voidRefs.isEmpty()) {
                    // No live transactions, for example when all were voided: the batch closes
                    // locally without contacting the host. The flag tells closeBatch whether any
                    // expected reference came only from the archive.
                    if(transactions.isEmpty()) {
                        String nonCriticalErrorMsg = "";
                        try {
                            closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                        } catch(NonCriticalException ex) {
                            nonCriticalErrorMsg = ex.getMessage();
                        }
                        batches.remove(merchant);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Batch was empty, auto settled");
                        response.setRefNumber("0");                         
                        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                    } else {
                        // Detail layout follows the industry setting. It is applied to each
                        // message just before it is written, because the files were loaded with
                        // the same choice made again in getSettlementRecords.
                        MetaData detail = isRetail(config) ? new RetailDepositDetail() : new RestaurantDepositDetail();
                        Message m = null;
                        m = new Message(new BatchDeposit());
                        Response resp = new Response();
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // Fields 1 to 10 repeat the fixed header values that load() puts on
                        // requests, with the merchant's own client number, MID and TID from
                        // config.
                        m.setString(1, "K.");
                        m.setString(2, "A02000");                            
                        m.setString(3, config.get("HOST_PAYMENTECH_CLIENT_NUM"));
                        m.setString(4, config.get("HOST_PAYMENTECH_MID"));
                        m.setString(5, config.get("HOST_PAYMENTECH_TID"));                                                                
                        m.setString(6, "1");
                        // The header uses up a reference number like a transaction does but passes
                        // false, unlike the true passed by capture, refund and reversals. It is
                        // padded to six digits with zeros, so 42 becomes 000042.
                        m.setString(8, Formatter.lpad(Integer.toString(getReferenceNumber(settings, hostName, batchId, merchant, false, 2400)), '0', 6));
                        m.setString(9, "F");
                        m.setString(10, "51");
                        // The batch id is zero-padded to six characters, so batch 7 is sent as
                        // 000007.
                        m.setString(80, Formatter.lpad(batchId, '0', 6));
                        m.setString(81, "000");
                        m.setString(82, "0");
                        // The record count and net total both come from getSettlementRecords. The
                        // count includes only transactions that are not voided.
                        m.setString(83, Formatter.lpad(Integer.toString(transactions.size()), '0', 6));      
                        m.setString(84, Formatter.formatAmount(total, false));          
                        m.setString(85, Formatter.lpad(config.get("HOST_PAYMENTECH_APP_NAME"), ' ', 23));                                                  
                        m.setString(24, "00000000");
                        if(debug) {
                            Log.p("");
                            Log.p("Settlement " + new java.util.Date());
                        }
                        os.reset();
                        m.write(os);
                        // header=true makes send drop any stored cookie and demand a new
                        // Set-Cookie from the host. The detail and trailer sends below depend on
                        // that cookie being stored under MID + TID.
                        resp.read(new ByteArrayInputStream(send(config, os.toString(), false, true)));
                        // Field 90 must be "A" for the exchange to count. Otherwise field 93
                        // carries the host's text, which becomes the settlement error.
                        if(!"A".equals(resp.getString(90))) {
                            throw new Exception(resp.getString(93));
                        }
                        if(debug) {
                            Log.p("Batch close auth code:" + resp.getString(30));
                        }
                        // When the header's field 30 starts with "000", the batch is closed
                        // locally right away and no detail record is sent. Any other code sends
                        // the header again with field 10 changed, then the details and the
                        // trailer.
                        if(resp.getString(30).startsWith("000")) {
                            String nonCriticalErrorMsg = "";
                            try {
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch(NonCriticalException ex) {
                                nonCriticalErrorMsg = ex.getMessage();
                            }
                            batches.remove(merchant);
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Verify Settlement with Paymentech  (" + resp.getString(93) + ")");   
                            response.setApproval(resp.getString(30));  
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);                             
                        } else {
                            // The same header object is reused with only field 10 changed. It goes
                            // out with header=false, so it carries the cookie from the first
                            // exchange, and its reply is ignored.
                            m.setString(10, "54");
                            os.reset();
                            m.write(os);
                            send(config, os.toString(), false, false); 
                            Enumeration t = transactions.elements();
                            while(t.hasMoreElements()) {
                                Message message = (Message)t.nextElement();
                                byte b[] = null;
                                // Field 31 is zeroed and the layout is switched to the deposit
                                // detail format on each message before writing. The request file
                                // on disk is not touched.
                                message.setString(31, "00000000");
                                message.setMetaData(detail);                                
                                // Field 98 normally holds the card type the host returned in
                                // capture(). Offline captures and refunds never got one, so it is
                                // derived from the card number in field 14 with getCardType.
                                if(message.getValue(98) == null || ((String)message.getValue(98)).isEmpty()) {
                                    message.setString(98, getCardType((String)message.getValue(14)));
                                }
                                os.reset();
                                message.write(os);
                                // Each detail record ends with an extra 0x1e byte inside the
                                // STX/ETX frame that send adds.
                                os.write(0x1e);
                                b = send(config, os.toString(), false, false);
                                // send returns a single 0x06 byte when the host only acknowledges,
                                // so replies of one byte or less are skipped. A longer reply is
                                // parsed, and a field 90 of "E" stops the upload with the host's
                                // message.
                                if(b != null && b.length > 1) {
                                    resp.read(new ByteArrayInputStream(b));
                                    if(resp.getString(90).equals("E")) {
                                        throw new Exception(resp.getString(93));                     
                                    }
                                }
                            }  
                            // The trailer reply must be both approved in field 90 and carry a
                            // field 30 starting with "000". Otherwise the batch stays open and the
                            // error text comes from field 93.
                            resp.read(new ByteArrayInputStream(send(config, TRAILER_RECORD, false, false))); 
                            if(!"A".equals(resp.getString(90)) || !resp.getString(30).startsWith("000")) {
                                throw new Exception(resp.getString(93));
                            }
                            String nonCriticalErrorMsg = "";
                            try {                            
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch(NonCriticalException ex) {
                                nonCriticalErrorMsg = ex.getMessage();
                            }                            
                            // Removing the merchant entry is what makes isClosed true for this
                            // batch id. Later calls on it fail until openBatch creates a new one.
                            batches.remove(merchant);
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Settlement completed (" + resp.getString(93) + ")");   
                            response.setApproval(resp.getString(30));  
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);                             
                        }
                    }
                } else {
                    // The raw Map holds a single "void" key whose value is the list of references
                    // with empty files.
                    Map map = new HashMap();
                    map.put("void", voidRefs);
                    response.setProcessed(false);
                    response.setCode("1");
                    response.setResult(map);
                }
            }
        } catch(PublicKeyMismatchException pkme) {
            // Logged and rethrown unwrapped so the caller can tell a key mismatch apart from an
            // ordinary failure.
            Log.e(pkme);
            throw pkme;
        } catch(BatchNotFoundException bnfe) {
            // No open batch, for example after an earlier settlement already succeeded. The reply
            // counts as processed, with code "0" only when the caller's references match what the
            // archive holds for this merchant.
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());               
        } catch(Exception e) {
            Log.e(e);
            // processed false with code "1" means settlement did not finish. The batch stays open
            // in batches unless closeBatch had already removed it.
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");               
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_PAYMENTECH_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");                    
                }
                SimpleDateFormat dF = new SimpleDateFormat("MMddyy");
                SimpleDateFormat tF = new SimpleDateFormat("HHmmss");      
                Date date = new Date();
                // Passing true uses up a new transaction reference. The same number goes into
                // fields 8, 62 and 70 and names the saved file.
                int refNumber = getReferenceNumber(settings, hostName, batchId, merchant, true, 2400);
                // Client fields arrive Base64-encoded and encrypted. They are decoded and then
                // decrypted to plain text. A null field stays null.
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));                                    
                Message message = new Message(new Request());                
                // load() fills the common header, entry and token fields and throws when the card
                // number is invalid or a keyed card has expired. A bad refund is therefore
                // rejected before any number is saved.
                load(message, config, cardData);                
                if(isRetail(config)) {
                    // Retail: the reference is zero-padded to six digits, then padded with zeros
                    // on the right to 26 characters.
                    message.setString(62, Formatter.rpad(Formatter.lpad(Integer.toString(refNumber), '0', 6), '0', 26));
                } else {
                    NumberFormat nF = NumberFormat.getNumberInstance();
                    nF.setMaximumFractionDigits(0);
                    nF.setMinimumIntegerDigits(3);
                    nF.setMaximumIntegerDigits(3);
                    // Restaurant: batch id and reference are each forced to exactly three digits
                    // and joined. Batch 7 and reference 42 give "007042". NumberFormat drops high
                    // digits beyond the maximum, so reference 1042 becomes "042".
                    message.setString(62, nF.format(Integer.parseInt(batchId)) + nF.format(refNumber));
                }
                // Field 70 holds the reference padded on the right with spaces to nine characters.
                message.setString(70, Formatter.rpad(Integer.toString(refNumber), ' ', 9));
                // getSettlementRecords reads this named field and subtracts the refund's amount
                // from the batch total instead of adding it.
                message.setString("refund", "true");
                message.setString(10, "06");
                message.setString(8, Formatter.lpad(Integer.toString(refNumber), '0', 6));        
                message.setString(14, number);      
                message.setString(15, expDate);      
                message.setString(30, "      ");
                // Field 20 gets the local date as MMddyy and field 21 the time as HHmmss, both
                // from the same Date so they agree.
                message.setString(20, dF.format(date));                       
                message.setString(21, tF.format(date));  
                message.setString(99, "00");    
                message.setString(100, "9");       
                // Track or keyed account data (13) and tokens (61) are dropped before saving. The
                // stored file keeps only fields 14 and 15, which writeMessage encrypts. Settlement
                // adds the POS tokens back.
                message.clear(13);
                message.clear(61);     
                saveMessage(hostName, batchId, merchant, message, refNumber, true);            
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Offline Approval");    
                response.setRefNumber(Integer.toString(refNumber));           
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

    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_PAYMENTECH_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {            
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");                    
                }
                MetaData metaData = new Request();
                Message message = new Message(metaData);                
                // The file name is archive + "paymentech_batch_" + MID + "_" + batch id + "_req_"
                // + reference + ".phn". A reference that was never saved makes load throw, which
                // gives "Unable to process void".
                load(message, archive + "paymentech_batch_" + merchant + "_" + batchId + "_req_" + cardData.getRefNumber() + ".phn");
                // A second void of the same reference is refused, so a reversal is never sent
                // twice for it.
                if(isVoided(message)) {
                    throw new Exception("Transaction has already been voided");
                }      
                String number = (String)message.getValue(14);                        
                // Refunds, whose field 10 is the "06" set by refund(), are voided offline. So are
                // cards for which supportsReversal is false, and all cards when
                // HOST_PAYMENTECH_IGNORE_REVERSALS is "true".
                if(!"06".equals(message.getValue(10)) && supportsReversal(number) && 
                    !Boolean.parseBoolean(config.get("HOST_PAYMENTECH_IGNORE_REVERSALS"))) {
                    metaData = new ReversalRequest();
                    Message reversal = new Message(metaData); 
                    int refNumber = getReferenceNumber(settings, hostName, batchId, merchant, true, 2400);
                    boolean isRetail = isRetail(config);
                    // The reversal amount is the original requested total, not AUTHORIZED_TOTAL,
                    // which adjust or a partial approval may have lowered.
                    long requestedTotal = Formatter.parseAmount((String)message.getValue("REQUESTED_TOTAL"));
                    // The reversal is a second copy of the same saved request read with the
                    // ReversalRequest layout, so it carries the original card and amount fields.
                    load(reversal, archive + "paymentech_batch_" + merchant + "_" + batchId + "_req_" + cardData.getRefNumber() + ".phn");
                    reversal.setString(10, "46");
                    reversal.setString(12, "02");
                    reversal.setString(8, Formatter.lpad(Integer.toString(refNumber), '0', 6));
                    reversal.setString(70, Formatter.rpad(Integer.toString(refNumber), ' ', 9));
                    reversal.setString(23, Formatter.formatAmount(requestedTotal, false));
                    addPOSVARToken(config, reversal);
                    // The RN token carries the original reference padded to 12 characters, and the
                    // TC token carries the original field 10 code. Together they tie the reversal
                    // to the transaction being voided.
                    addToken(reversal, "RN" + Formatter.rpad((String)message.getValue(8), ' ', 12));
                    addToken(reversal, "TC" + message.getValue(10));                    
                    addToken(reversal, "RR0");
                    addDeviceIdToken(config, reversal);
                    if(isRetail) {
                        reversal.setString(62, Formatter.rpad(Formatter.lpad(Integer.toString(refNumber), '0', 6), '0', 26));  
                    } else {
                        NumberFormat nF = NumberFormat.getNumberInstance();
                        nF.setMaximumFractionDigits(0);
                        nF.setMinimumIntegerDigits(3);
                        nF.setMaximumIntegerDigits(3);
                        reversal.setString(62, nF.format(Integer.parseInt(batchId)) + nF.format(refNumber));
                    }
                    Response resp = new Response();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();  
                    if(debug) {
                        Log.p("");
                    }        
                    // A reply other than "A", or any send failure, marks the reversal pending and
                    // attaches it to the original. handlePending resends it during settlement.
                    try {
                        reversal.write(os);
                        resp.read(new ByteArrayInputStream(send(config, os.toString(), true, false)));
                        if(!resp.getString(90).equals("A")) {
                            setPending(reversal, true);
                            message.addMessage(reversal);
                        }                    
                    } catch(Exception e) {
                        setPending(reversal, true);
                        message.addMessage(reversal);
                    }
                    // Zeroing both totals keeps the voided transaction from counting anywhere.
                    // getSettlementRecords also skips voided messages before it sums amounts.
                    setVoided(message, true);                    
                    message.setString("REQUESTED_TOTAL", "0");
                    message.setString("AUTHORIZED_TOTAL", "0");                    
                    // The file is saved again under the original reference from field 8, not under
                    // the reversal's new reference number.
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong((String)message.getValue(8)), true);                     
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Reversal Approval");    
                    response.setRefNumber(message.getValue(8).toString());        
                } else {
                    setVoided(message, true);                    
                    message.setString("REQUESTED_TOTAL", "0");
                    message.setString("AUTHORIZED_TOTAL", "0");                    
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong((String)message.getValue(8)), true);                     
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Offline Approval");  
                    response.setRefNumber(message.getValue(8).toString());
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
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            // sale and authorize differ only in the field 10 code written after load(), "01" here
            // and "02" in authorize. capture() does the rest.
            Message message = new Message(new Request());
            load(message, config, cardData);
            message.setString(10, "01");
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

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();        
        try {
            validate(signature, config);
            Message message = new Message(new Request());
            load(message, config, cardData);
            // The "02" code matters later. adjust allows a partial reversal only for it, and
            // settlement rewrites it to "03" before upload.
            message.setString(10, "02");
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

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();        
        try {
            validate(signature, config);
            String merchant = config.get("HOST_PAYMENTECH_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {    
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");                    
                }  
                // A null reference number would fail here with a NullPointerException. That is
                // reported as a failure response like any other exception.
                if(cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }
                MetaData metaData = new Request();                
                Message message = new Message(metaData);
                load(message, archive + "paymentech_batch_" + merchant + "_" + batchId + "_req_" + cardData.getRefNumber() + ".phn"); 
                long tip = cardData.getTip();          
                long subTotal = cardData.getSubTotal();          
                long total = tip + subTotal;
                // The previously authorized amount is read before field 23 is rewritten. The new
                // total is compared against this value.
                long authorizedTotal = Formatter.parseAmount((String)message.getValue("AUTHORIZED_TOTAL"));
                if(isVoided(message)) {
                    throw new Exception("Transaction is already voided and cannot be adjusted"); 
                } else if(isPartialAuth(message) && total > Formatter.parseAmount((String)message.getValue("PARTIAL_AUTH_TOTAL"))) {
                    throw new Exception("Unable to adjust transaction above " + (String)message.getValue("PARTIAL_AUTH_TOTAL")); 
                }
                // Tip format: exactly five integer digits and two decimals with no grouping. A tip
                // of 250 minor units becomes 2.5 and is written as 00002.50.
                NumberFormat nF = NumberFormat.getNumberInstance();
                nF.setGroupingUsed(false);
                nF.setMinimumIntegerDigits(5);
                nF.setMaximumIntegerDigits(5);
                nF.setMinimumFractionDigits(2);
                nF.setMaximumFractionDigits(2);
                // Field 22 changes from the "A" that load() wrote to "C", marking the saved
                // message as adjusted.
                message.setString(22, "C");
                message.setString(23, Formatter.formatAmount(total, false)); 
                message.setString(64, nF.format(tip/100.0f));
                String number = (String)message.getValue(14);
                if("02".equals(message.getValue(10)) && total < authorizedTotal && !isPartiallyReversed(message) && supportsPartialReversal(number) && 
                    !Boolean.parseBoolean(config.get("HOST_PAYMENTECH_IGNORE_REVERSALS"))) {
                    metaData = new PartialReversalRequest();
                    Message reversal = new Message(metaData);
                    int refNumber = getReferenceNumber(settings, hostName, batchId, merchant, true, 2400);
                    boolean isRetail = isRetail(config);                    
                    load(reversal, archive + "paymentech_batch_" + merchant + "_" + batchId + "_req_" + cardData.getRefNumber() + ".phn");
                    reversal.setString(10, "09");
                    reversal.setString(12, "02");
                    reversal.setString(8, Formatter.lpad(Integer.toString(refNumber), '0', 6));
                    reversal.setString(70, Formatter.rpad(Integer.toString(refNumber), ' ', 9));
                    // The partial reversal sends the new, lower total, not the difference.
                    reversal.setString(23, (String)message.getValue(23));                        
                    addPOSVARToken(config, reversal);                    
                    addDeviceIdToken(config, reversal);
                    // The tip field comes from the message just updated, so it matches the
                    // adjusted amount. If there is no tip it is sent as 00000.00.
                    if(message.getValue(64) != null) {
                        reversal.setString(64, (String)message.getValue(64));                        
                    } else {
                        reversal.setString(64, nF.format(0));
                    }
                    if(isRetail) {                  
                        reversal.setString(62, Formatter.rpad(Formatter.lpad(Integer.toString(refNumber), '0', 6), '0', 26));                    
                    } else {
                        NumberFormat nF2 = NumberFormat.getNumberInstance();
                        nF2.setMaximumFractionDigits(0);
                        nF2.setMinimumIntegerDigits(3);
                        nF2.setMaximumIntegerDigits(3);
                        reversal.setString(62, nF2.format(Integer.parseInt(batchId)) + nF2.format(refNumber));
                    }        
                    Response resp = new Response();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();  
                    if(debug) {
                        Log.p("");
                    }
                    reversal.write(os);
                    try {
                        resp.read(new ByteArrayInputStream(send(config, os.toString(), true, false)));
                        if(!resp.getString(90).equals("A")) {  
                            setPending(reversal, true);
                            message.addMessage(reversal);     
                        }
                    } catch (Exception e) {
                        setPending(reversal, true);
                        message.addMessage(reversal);                               
                    }    
                    // AUTHORIZED_TOTAL drops to the adjusted total, and the message is flagged as
                    // partially reversed. A later adjust cannot send a second partial reversal.
                    message.setString("AUTHORIZED_TOTAL", (String)message.getValue(23));
                    setPartiallyReversed(message, true);
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong((String)message.getValue(8)), true);          
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Reversal Approval");    
                    response.setRefNumber(message.getValue(8).toString()); 
                } else {
                    // Without a reversal the file is saved under the caller's reference number,
                    // which names the same file that was loaded.
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(cardData.getRefNumber()), true);                    
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Adjusted");
                }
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
     * Numbers the prepared message, then either saves it as an offline approval when load() copied
     * a caller approval code into field 30, or sends it to the host. The message is saved only
     * when approved. A ProtocolException during the exchange triggers an immediate reversal of the
     * same message before the error goes to the caller.
     */
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, Message message) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();        
        String merchant = config.get("HOST_PAYMENTECH_MID");
        String batchId = getBatchId(merchant);
        synchronized(batchId) {    
            if(isClosed(batchId)) {
                throw new Exception("Batch has been closed, please re-open to process transactions");                    
            }      
            SimpleDateFormat dF = new SimpleDateFormat("MMddyy");
            SimpleDateFormat tF = new SimpleDateFormat("HHmmss");                 
            Date date = new Date();
            // Every capture uses up a new reference, including one the host later declines. The
            // declined message is not saved, so its number leaves a gap.
            int refNumber = getReferenceNumber(settings, hostName, batchId, merchant, true, 2400);
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));                
            boolean isRetail = isRetail(config);
            message.setString(8, Formatter.lpad(Integer.toString(refNumber), '0', 6));    
            message.setString(70, Formatter.rpad(Integer.toString(refNumber), ' ', 9));
            // The RN token carries this transaction's own reference padded to 12 characters.
            addToken(message, "RN" + Formatter.rpad((String)message.getValue(8), ' ', 12));
            if(isRetail) {                  
                message.setString(62, Formatter.rpad(Formatter.lpad(Integer.toString(refNumber), '0', 6), '0', 26));                    
            } else {
                NumberFormat nF = NumberFormat.getNumberInstance();
                nF.setMaximumFractionDigits(0);
                nF.setMinimumIntegerDigits(3);
                nF.setMaximumIntegerDigits(3);
                message.setString(62, nF.format(Integer.parseInt(batchId)) + nF.format(refNumber));
            }   
            // REQUESTED_TOTAL keeps the amount as asked. cancel reverses that amount even if a
            // partial approval lowers field 23 further down.
            message.setString("REQUESTED_TOTAL", (String)message.getValue(23));               
            // A non-empty field 30 means the caller already holds an approval code. The
            // transaction is stored with field 10 "03" and never sent, and AUTHORIZED_TOTAL equals
            // the requested amount.
            if(message.getValue(30) != null && ((String)message.getValue(30)).length() > 0) {
                message.setString("offline", "true");                
                message.setString(14, number);
                message.setString(15, expDate);
                message.setString(20, dF.format(date));            
                message.setString(21, tF.format(date));            
                message.setString(99, "00");
                message.setString(100, "E"); // position 100
                message.setString(10, "03");                
                message.clear(13);
                message.clear(61);     
                message.setString("AUTHORIZED_TOTAL", (String)message.getValue(23));                                
                saveMessage(hostName, batchId, merchant, message, refNumber, true);
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Offline Approval");                
                response.setApproval(message.getValue(30).toString());
                response.setRefNumber(Integer.toString(refNumber));                
            } else {
                Response resp = new Response();
                ByteArrayOutputStream os = new ByteArrayOutputStream();  
                if(debug) {
                    Log.p(""); 
                }
                // The request is written before the try, so a failure while serializing propagates
                // without the reversal attempt in the ProtocolException handler.
                message.write(os);
                try {
                    resp.read(new ByteArrayInputStream(send(config, os.toString(), true, false)));
                    // processed true only means the host answered. The approval or decline is
                    // carried by the code set below.
                    response.setProcessed(true);
                    if(resp.getString(90).equals("A")) {
                        // On approval the raw track or account data (13) and the tokens (61) are
                        // dropped. Plain number and expiry go into 14 and 15, together with the
                        // host's fields 25, 30, 98 and 99.
                        message.clear(61);
                        message.clear(13);   
                        message.setString(14, number);
                        message.setString(15, expDate);
                        message.setString(20, dF.format(date));            
                        message.setString(21, tF.format(date));       
                        if(resp.contains(25)) {
                            message.setString(25, resp.getString(25));  
                        }
                        message.setString(98, resp.getString(98));
                        message.setString(30, resp.getString(30));
                        message.setString(99, resp.getString(99));
                        // Field 100 from the reply is kept only for Visa numbers. Other cards
                        // store a single space.
                        message.setString(100, CreditCard.isVisa(number) ? resp.getString(100) : " ");
                        response.setCode("0");
                        response.setMessage(resp.getString(93));
                        response.setApproval(resp.getString(30));
                        response.setRefNumber(Integer.toString(refNumber));
                        if(resp.contains(63)) {
                            response.setCardConf(getCVResponse(resp.getString(63)));
                        } else {
                            response.setCardConf("");
                        }
                        // Field 113 signals a partial approval. Its first character is skipped and
                        // the rest is the approved amount in minor units. With subtotal 5000 and
                        // tip 1000, an approval of 5500 keeps subtotal 5000 with tip 500, while
                        // 4000 becomes subtotal 4000 with tip 0. An approval equal to the subtotal
                        // also clears the tip.
                        if(resp.contains(113)) {
                            String approved = resp.getString(113);
                            long requestedSubTotal = cardData.getSubTotal();
                            long requestedTip = cardData.getTip();  
                            long newTip = requestedTip;          
                            long newSubTotal = requestedSubTotal;          
                            long approvedTotal = Long.parseLong(approved.substring(1));
                            NumberFormat nF = NumberFormat.getNumberInstance();
                            nF.setGroupingUsed(false);
                            nF.setMinimumIntegerDigits(5);
                            nF.setMaximumIntegerDigits(5);
                            nF.setMinimumFractionDigits(2);
                            nF.setMaximumFractionDigits(2);
                            if(debug) {
                                Log.p("Approved: " + Long.toString(approvedTotal));                               
                            }
                            response.setApprovedAmount(approvedTotal);
                            if (approvedTotal > requestedSubTotal) {
                                newTip = approvedTotal - requestedSubTotal;
                            } else {
                                newSubTotal = approvedTotal;
                                newTip = 0;
                            }
                            message.setString(23, Formatter.formatAmount(newSubTotal + newTip, false));
                            // PARTIAL_AUTH_TOTAL holds the approved amount as the cap that adjust
                            // enforces later.
                            message.setString("PARTIAL_AUTH_TOTAL", Formatter.formatAmount(newSubTotal + newTip, false));
                            if(newTip > 0) {
                                message.setString(64, nF.format(newTip/100.0f));    
                            } else {
                                message.setString(64, nF.format(0));    
                            }
                        } else {
                            response.setApprovedAmount(cardData.getTip() + cardData.getSubTotal());
                        }
                        // AUTHORIZED_TOTAL is copied after any partial-approval rewrite, so it
                        // always holds the amount actually approved.
                        message.setString("AUTHORIZED_TOTAL", (String)message.getValue(23));               
                        if(resp.contains(117)) {
                            String balance = resp.getString(117);
                            char sign = balance.charAt(0);
                            // Field 117 holds a signed balance. A leading '+' keeps the value
                            // positive and any other first character makes it negative, so
                            // "+001234" gives 1234 and "-000050" gives -50.
                            long balanceTotal = Long.parseLong(balance.substring(1)) * (sign == '+' ? 1 : -1);
                            if(debug) {
                                Log.p("Balance: " + Long.toString(balanceTotal));                               
                            }
                            response.setBalance(balanceTotal);                                    
                        }
                        if(isRetail) {
                            String commercialInfo = resp.getString(120);
                            if(debug) {
                                Log.p("Commercial card info returned:" + commercialInfo);
                            }                                     
                            // Only retail replies are checked. When the third character of field
                            // 120 is anything but 'N', a purchase record is stored in field 120. A
                            // missing or short value, or an 'N', clears the field instead.
                            if (commercialInfo != null && commercialInfo.length() >=3 && commercialInfo.charAt(2) != 'N') {
                                if(debug) {
                                    Log.p("Saving Commercial purchase info");
                                }                                            
                                NumberFormat nF = NumberFormat.getNumberInstance();
                                nF.setGroupingUsed(false);
                                nF.setMaximumIntegerDigits(6);                                                  
                                nF.setMinimumIntegerDigits(6);
                                nF.setMinimumFractionDigits(2);
                                nF.setMaximumFractionDigits(2);
                                if (Boolean.parseBoolean(config.get("HOST_PAYMENTECH_SEND_TAX"))) {                                                
                                    long taxTotal = cardData.getTax();
                                    // The record is 17 zeros, then indicator "1" with the tax or
                                    // "2" with zero, then blank fill, then the amount with six
                                    // integer digits and two decimals. A tax of 1234 is written as
                                    // 000012.34.
                                    message.setString(120, 
                                            Formatter.rpad("", '0', 17) + "1" + Formatter.rpad(" ", ' ', 8) + Formatter.rpad(" ", ' ', 9) + nF.format(taxTotal/100.0f));                                                        
                                } else {
                                    message.setString(120,
                                            Formatter.rpad("", '0', 17) + "2" + Formatter.rpad(" ", ' ', 8) + Formatter.rpad(" ", ' ', 9) + nF.format(0));                                                      
                                }
                            } else {
                                if(debug) {
                                    Log.p("Clearing Commercial purchase info");
                                }
                                message.clear(120);
                            }
                        }
                        saveMessage(hostName, batchId, merchant, message, refNumber, true);                            
                    } else {
                        // A decline saves nothing and reports reference "0", although the CV
                        // result is still passed back when field 63 is present.
                        response.setCode("1");
                        response.setMessage(resp.getString(93));
                        response.setApproval(resp.getString(30));
                        response.setRefNumber("0");                            
                        if(resp.contains(63)) {
                            response.setCardConf(getCVResponse(resp.getString(63)));
                        } else {
                            response.setCardConf("");
                        }                         
                    }
                } catch(ProtocolException e) {
                    // A ProtocolException means the request may have reached the host, so the same
                    // message is turned into a reversal and sent once. It gets a TC token with the
                    // original code, RR1, field 10 "46", field 12 "02" and the plain number and
                    // expiry. Its reply is ignored, and the original exception is rethrown unless
                    // this send throws first.
                    addToken(message, "TC" + message.getValue(10));                    
                    addToken(message,"RR1");
                    message.setString(10, "46");                    
                    message.setString(12, "02");
                    message.setString(14, number);
                    message.setString(15, expDate);
                    message.setMetaData(new ReversalRequest());
                    os.reset();
                    message.write(os);
                    send(config, os.toString(), true, false);
                    throw e;
                }
            }
        } 
        return response;
    }
    
    /**
     * Sends one STX/ETX-framed message and returns the unframed reply, or a single 0x06 byte for a
     * bare acknowledgement. It tries HOST_PAYMENTECH_URL_1 and moves on to URL_2 up to URL_5 only
     * while nothing has been written. Stateful calls with header=true renew the cookie for MID +
     * TID, and other stateful calls send the stored cookie back.
     */
    private byte[] send(Map<String, String> config, String message, boolean stateless, boolean header) 
        throws IOException, ProtocolException {
        int i = 1;
        int charRead = -1;
        // The cookie is read once before any attempt. A header send removes it from the table but
        // never sends it.
        String cookie = (String)cookies.get(config.get("HOST_PAYMENTECH_MID") + config.get("HOST_PAYMENTECH_TID"));
        URLConnection  connection = null;
        DataOutputStream out = null;
        ByteArrayOutputStream response = new ByteArrayOutputStream();    
        BufferedReader in = null;
        // Timeouts are milliseconds read from config. A missing key leaves the connection's
        // default timeout.
        int c = config.get("HOST_PAYMENTECH_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_PAYMENTECH_CONNECT_TIMEOUT"));
        int r = config.get("HOST_PAYMENTECH_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_PAYMENTECH_READ_TIMEOUT"));    

        while(true) {                 
            try {          
                // A missing URL key gives new URL(null). The resulting MalformedURLException is an
                // IOException and goes through the same failover path as a refused connection.
                connection = new URL(config.get("HOST_PAYMENTECH_URL_" + i)).openConnection();   
                if(c != -1) {
                    connection.setConnectTimeout(c);                        
                }
                if(r != -1) {
                    connection.setReadTimeout(r);                        
                }
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);                
                connection.setRequestProperty("Auth-MID", config.get("HOST_PAYMENTECH_MID"));
                connection.setRequestProperty("Auth-TID", config.get("HOST_PAYMENTECH_TID"));
                connection.setRequestProperty("Auth-User", config.get("HOST_PAYMENTECH_USER"));
                connection.setRequestProperty("Auth-Password", config.get("HOST_PAYMENTECH_PASSWORD"));
                if(debug) {
                    Log.p("Message:" + message.length() + " bytes");
                    Log.p("  -- MIME HEADERS SENT --");
                    Log.p("  - Auth-MID:[" + config.get("HOST_PAYMENTECH_MID") + "]");
                    Log.p("  - Auth-TID:[" + config.get("HOST_PAYMENTECH_TID") + "]");    
                    Log.p("  - Auth-User:[" + config.get("HOST_PAYMENTECH_USER") + "]");     
                    // The password value is never written to the log, only its header name.
                    Log.p("  - Auth-Password:[****]");    
                }
                if(stateless) {
                    connection.setRequestProperty("Stateless-Transaction", "true"); 
                    if(debug) {
                        Log.p("  - Stateless-Transaction:[true]");    
                    }                    
                } else {
                    connection.setRequestProperty("Stateless-Transaction", "false"); 
                    connection.setRequestProperty("Header-Record", header ? "true" : "false");
                    // A header record starts a new session, so the old cookie is dropped before
                    // the request. The cookie then stored comes from this reply.
                    if(header) {
                        cookies.remove(config.get("HOST_PAYMENTECH_MID") + config.get("HOST_PAYMENTECH_TID"));                        
                    } else if(cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);                        
                    }
                    if(debug) {
                        Log.p("  - Stateless-Transaction:[false]");    
                        Log.p("  - Header-Record:" + (header ? "[true]" : "[false]"));
                        if(!header && cookie != null) {
                            Log.p("  - Cookie:[" + cookie + "]");                            
                        }
                    }
                }
                connection.setRequestProperty("Content-Type", "UTF197/TCS");       
                if(debug) {
                    Log.p("  - Content-Type:[UTF197/TCS]");
                    Log.p("  ---------------------------");                       
                }  
                out = new DataOutputStream(connection.getOutputStream());               
                // Framing is a 0x02 byte, the message bytes in the platform default charset, then
                // 0x03.
                out.write(0x02);
                out.write(message.getBytes());
                out.write(0x03);                
                out.flush();
                out.close();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } catch(IOException e) {
                Log.e(e);
                // Once any byte has been written, the failure is a ProtocolException and no other
                // URL is tried, so a request that may have reached a host is never sent a second
                // time. capture() reacts to that exception with a reversal.
                if(out != null && out.size() != 0) {
                    throw new ProtocolException("Problem while sending request to Paymentech (" + e.getMessage() + ")"); 
                }
                if(out != null) {
                    out.close();
                    out = null;
                }                    
                i++;
                // Failover stops after URL_5 or at the first missing key. The last connection
                // error is then reported as an IOException.
                if(i <= 5 && config.containsKey("HOST_PAYMENTECH_URL_" + i)) {
                    continue;
                }
                throw new IOException("Unable to connect to Paymentech (" + e.getMessage() + ")");
            }
            try {                                        
                // The first reply byte decides the format. 0x06 alone is returned as a one-byte
                // result. 0x02 starts data that is collected up to 0x03 or end of stream, without
                // the frame bytes. Anything else is a ProtocolException.
                if((charRead = in.read()) != 0x06) {
                    if(charRead == 0x02) {
                        while((charRead = in.read()) != -1) {
                            if(charRead == 0x03) {
                                break;
                            }
                            response.write(charRead);
                        }
                    } else {
                        throw new ProtocolException("Problem reading response from Paymentech (missing STX/ACK)");                        
                    }
                } else {
                    response.write(charRead);
                }
                in.close();   
            } catch(IOException e) {
                Log.e(e);
                // When reading fails, the host's Error-Reason and Error-Code headers, if present,
                // replace the raw exception text.
                String code = connection.getHeaderField("Error-Code");
                String reason = connection.getHeaderField("Error-Reason");
                if(reason == null) {
                    throw new ProtocolException(e.getMessage()); 
                }
                throw new ProtocolException(reason + " (" + code + ")"); 
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch(IOException ex) {
                        Log.e(ex);
                    }
                }
                if(debug) {
                    if(charRead == 0x06) {
                        Log.p("Response: ACK");  
                    } else {
                        Log.p("Response:" + response.toString()); 
                    }
                    Map fields = connection.getHeaderFields();
                    Set keys = fields.keySet();
                    Log.p("  -- MIME HEADERS RECEIVED (" + fields.size() + ") --");
                    for(Iterator iter = keys.iterator(); iter.hasNext();) {
                        String key = (String)iter.next();
                        Log.p("  - " + (key == null ? "" : key + ":") + fields.get(key));                                    
                    }
                    Log.p("  ---------------------------");                        
                }                    
            } 
            // A single successful exchange ends the loop. Only the failover branch above goes
            // round again.
            break;
        }
        if(header) {
            // A header exchange without Set-Cookie fails, because the stateful sends that follow
            // would have no session to join.
            if(connection.getHeaderField("Set-Cookie") == null) {
                throw new ProtocolException("Problem communicating with Paymentech (Did not receive cookie)");        
            }
            cookies.put(config.get("HOST_PAYMENTECH_MID") + config.get("HOST_PAYMENTECH_TID"), connection.getHeaderField("Set-Cookie"));
        }
        return response.toByteArray();
    }    
    
    /**
     * Works like send, but tries HOST_PAYMENTECH_URL_1 and then HOST_PAYMENTECH_URL_2 once each.
     * Header setup goes through connect() and reply parsing through readResponse(). Any
     * IOException on the first URL, even after bytes were written, leads to the second, and a
     * second failure is wrapped as IOException.
     */
    private byte[] send2(Map<String, String> config, String message, boolean stateless, boolean header) 
        throws IOException, ProtocolException {
        
        URLConnection connection = null;
        byte[] bytesRead = null;
        if(debug) {
            Log.p("Message:" + message);
        }
        try {          
            connection = connect(config, config.get("HOST_PAYMENTECH_URL_1"), stateless, header);
        
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());               
            out.write(0x02);
            out.write(message.getBytes());
            out.write(0x03);                
            out.flush();
            out.close();
                 
            bytesRead = readResponse(connection);            
        } catch(IOException e) {            
            try {          
                connection = connect(config, config.get("HOST_PAYMENTECH_URL_2"), stateless, header);

                DataOutputStream out = new DataOutputStream(connection.getOutputStream());               
                out.write(0x02);
                out.write(message.getBytes());
                out.write(0x03);                
                out.flush();
                out.close();

                bytesRead = readResponse(connection);            
                
            } catch(Exception ex) {
                throw new IOException("Unable to connect to Paymentech (" + ex.getMessage() + ")");                
            }
        }
        if(header) {
            if(connection.getHeaderField("Set-Cookie") == null) {
                throw new ProtocolException("Problem communicating with Paymentech (Did not receive cookie)");        
            }
            cookies.put(config.get("HOST_PAYMENTECH_MID") + config.get("HOST_PAYMENTECH_TID"), connection.getHeaderField("Set-Cookie"));
        }
        return bytesRead;
    }

    /**
     * Opens a connection to url with the auth, content-type, stateless, header-record and cookie
     * headers set by the same rules as send(), but writes nothing. A header-record call removes
     * the stored cookie for MID + TID as a side effect.
     */
    protected URLConnection connect(Map<String, String> config, String url, boolean stateless, boolean header) throws MalformedURLException, IOException {
        int r = config.get("HOST_PAYMENTECH_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_PAYMENTECH_READ_TIMEOUT"));    
        int c = config.get("HOST_PAYMENTECH_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_PAYMENTECH_CONNECT_TIMEOUT"));    
        String cookie = (String)cookies.get(config.get("HOST_PAYMENTECH_MID") + config.get("HOST_PAYMENTECH_TID"));
        URLConnection connection = new URL(url).openConnection();   
        if(r != -1) {
            connection.setReadTimeout(r);
        }
        if(c != -1) {
            connection.setConnectTimeout(c);                        
        }
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);                
        connection.setRequestProperty("Auth-MID", config.get("HOST_PAYMENTECH_MID"));
        connection.setRequestProperty("Auth-TID", config.get("HOST_PAYMENTECH_TID"));
        connection.setRequestProperty("Auth-User", config.get("HOST_PAYMENTECH_USER"));
        connection.setRequestProperty("Auth-Password", config.get("HOST_PAYMENTECH_PASSWORD"));
        connection.setRequestProperty("Content-Type", "UTF197/TCS");  
        if(stateless) {
            connection.setRequestProperty("Stateless-Transaction", "true"); 
        } else {
            connection.setRequestProperty("Stateless-Transaction", "false"); 
            connection.setRequestProperty("Header-Record", header ? "true" : "false");
            if(header) {
                cookies.remove(config.get("HOST_PAYMENTECH_MID") + config.get("HOST_PAYMENTECH_TID"));                        
            } else if(cookie != null) {
                connection.setRequestProperty("Cookie", cookie);                        
            }
           
        }
        if(debug) {
            Log.p("  -- MIME HEADERS SENT --");
            Log.p("  - Auth-MID:[" + config.get("HOST_PAYMENTECH_MID") + "]");
            Log.p("  - Auth-TID:[" + config.get("HOST_PAYMENTECH_TID") + "]");    
            Log.p("  - Auth-User:[" + config.get("HOST_PAYMENTECH_USER") + "]");     
            Log.p("  - Auth-Password:[****]");    
            Log.p("  - Content-Type:[UTF197/TCS]");
            Log.p("  - Stateless-Transaction:[" + stateless + "]"); 
            Log.p("  - Header-Record:" + (header ? "[true]" : "[false]"));
            if(!header && cookie != null) {
                Log.p("  - Cookie:[" + cookie + "]");                            
            }                        
            Log.p("  ---------------------------");                       
        }          
        return connection;
    }
    
    /**
     * Parses a framed reply exactly as send() does. The difference is that read failures surface
     * as IOException, carrying the host's Error-Reason and Error-Code when present, instead of
     * ProtocolException.
     */
    protected byte[] readResponse(URLConnection connection) throws IOException, ProtocolException {
        int charRead = -1;        
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        ByteArrayOutputStream response = new ByteArrayOutputStream();    
        
        try {                                        
            if((charRead = in.read()) != 0x06) {
                if(charRead == 0x02) {
                    while((charRead = in.read()) != -1) {
                        if(charRead == 0x03) {
                            break;
                        }
                        response.write(charRead);
                    }
                } else {
                    throw new ProtocolException("Problem reading response from Paymentech (missing STX/ACK)");                        
                }
            } else {
                response.write(charRead);
            }
            in.close();   
        } catch(IOException e) {
            String code = connection.getHeaderField("Error-Code");
            String reason = connection.getHeaderField("Error-Reason");
            if(reason == null) {
                throw e;
            }
            throw new IOException(reason + " (" + code + ")"); 
        }
        if(debug) {
            if(charRead == 0x06) {
                Log.p("Response: ACK");  
            } else {
                Log.p("Response:" + response.toString()); 
            }
            Map fields = connection.getHeaderFields();
            Set keys = fields.keySet();
            Log.p("  -- MIME HEADERS RECEIVED (" + fields.size() + ") --");
            for(Iterator iter = keys.iterator(); iter.hasNext();) {
                String key = (String)iter.next();
                Log.p("  - " + (key == null ? "" : key + ":") + fields.get(key));                                    
            }
            Log.p("  ---------------------------");                        
        }                    
        return response.toByteArray();
    }
   
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if(config.get("HOST_PAYMENTECH_URL_1") == null || 
            config.get("HOST_PAYMENTECH_APP_NAME") == null ||
            config.get("HOST_PAYMENTECH_CLIENT_NUM") == null || 
            config.get("HOST_PAYMENTECH_MID") == null || 
            config.get("HOST_PAYMENTECH_TID") == null ||
            config.get("HOST_PAYMENTECH_USER") == null || 
            config.get("HOST_PAYMENTECH_PASSWORD") == null) {
            throw new Exception("Configuration for Paymentech missing params, contact support");
        }        
    }
    
    /**
     * Decrypts the client's card fields and fills the header, entry mode, account data, amount,
     * tip, POS, device and CV tokens and AVS field. The caller then only sets field 10 and the
     * reference fields. It throws a ProtocolException for an invalid number or an expired keyed
     * card, and wraps any other failure as IOException.
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {        
        try {
            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));      
            String cardConf = cardData.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(cardData.getCardSecurityCode().getBytes()));      
            String cardConfPresence = cardData.getCardSecurityCodePresence();              
            message.setString(1, "K.");                                
            message.setString(2, "A02000");                                                           
            message.setString(3, config.get("HOST_PAYMENTECH_CLIENT_NUM"));
            message.setString(4, config.get("HOST_PAYMENTECH_MID"));
            message.setString(5, config.get("HOST_PAYMENTECH_TID"));                                                                
            message.setString(6, "1");  
            message.setString(9, "F");
            message.setString(11, "2");                     
            message.setString(24, "00000000");
            message.setString(22, "A");                 
            // A caller-supplied reference is zero-padded into field 8. capture() and refund()
            // overwrite it with a fresh number.
            if(cardData.getRefNumber() != null && !cardData.getRefNumber().isEmpty()) { 
                message.setString(8, Formatter.lpad(cardData.getRefNumber(), '0', 6));
            }
            if(!CreditCard.isValid(number)) {
                throw new ProtocolException("Invalid card number");
            }
            // A caller approval code in field 30 is what makes capture() treat the transaction as
            // offline.
            if(cardData.getApproval() != null && !cardData.getApproval().isEmpty()) {
                message.setString(30, cardData.getApproval());
            }
            // Entry data is chosen in a fixed order: track 1 (field 12 "04"), else track 2 ("03"),
            // else keyed number and expiry ("02"). An empty track array counts as absent.
            if(track1 != null && track1.length != 0) {
                message.setString(12, "04");
                message.setBytes(13, track1);
            } else if(track2 != null && track2.length != 0) {
                message.setString(12, "03");
                message.setBytes(13, track2);
            } else {
                // A keyed MMyy expiry stays valid through the whole month. The limit is day 1 of
                // the following month, and the current time must be before it. A null or
                // unparseable expiry throws and is wrapped as IOException.
                SimpleDateFormat fIn = new SimpleDateFormat("MMyy");
                Date date = fIn.parse(expDate);
                Calendar exp = Calendar.getInstance();
                exp.setTime(date);
                exp.add(Calendar.MONTH, 1);
                exp.set(Calendar.DAY_OF_MONTH, 1);
                if(!Calendar.getInstance().getTime().before(exp.getTime())) {
                    throw new ProtocolException("Expired card");                   
                }
                SimpleDateFormat fOut = new SimpleDateFormat("MMyy");
                // Account data is the number, one 0x1c separator byte, then the expiry
                // re-formatted as MMyy. A 16-digit number gives 21 bytes.
                byte[] accountData = new byte[number.length() + fIn.toPattern().length() + 1];
                System.arraycopy(number.getBytes(), 0, accountData, 0, number.length());
                accountData[number.length()] = (byte)0x1c;    
                System.arraycopy(fOut.format(date).getBytes(), 0, accountData, number.length()+1, fOut.format(date).length());
                message.setString(12, "02");
                message.setBytes(13, accountData);                
            }
            addPOSVARToken(config, message);
            // Retail sets field 26 to "004" and asks for the PCRQY token on Visa and MasterCard.
            // Any other industry value, including none, gets the restaurant fields 26, 63 and 65.
            if(isRetail(config)) {
                message.setString(26, "004");
                if(CreditCard.isVisa(number) || CreditCard.isMasterCard(number)) {
                    addToken(message, "PCRQY");
                }                    
            } else {
                message.setString(26, "002");
                message.setString(63, "02");
                message.setString(65, "00000001");                            
            }
            addToken(message, "P811");
            addDeviceIdToken(config, message);
            long tip = cardData.getTip();            
            long subTotal = cardData.getSubTotal();            
            long total = tip + subTotal;       
            NumberFormat nF = NumberFormat.getNumberInstance();
            nF.setGroupingUsed(false);
            nF.setMinimumIntegerDigits(5);
            nF.setMaximumIntegerDigits(5);
            nF.setMinimumFractionDigits(2);
            nF.setMaximumFractionDigits(2);
            // With a tip, field 23 holds subtotal plus tip and field 64 holds the tip as five
            // digits and two decimals. Without one, field 23 is the subtotal. A zero tip field is
            // written only when no industry is set or it is RESTAURANT.
            if(tip > 0) {
                message.setString(23, Formatter.formatAmount(total, false)); 
                message.setString(64, nF.format(tip/100.0f));
            } else {
                message.setString(23, Formatter.formatAmount(subTotal, false)); 
                Log.p("Industry:" + config.get("HOST_PAYMENTECH_INDUSTRY"));                
                if(!config.containsKey("HOST_PAYMENTECH_INDUSTRY") || "RESTAURANT".equalsIgnoreCase(config.get("HOST_PAYMENTECH_INDUSTRY"))) {                    
                    message.setString(64, nF.format(0));
                }            
            }
            // For these five brands a CVPI token is always added. Presence "1" with a code gives
            // "CVPI1VF" plus the code length and the code, so code 123 gives CVPI1VF3123. Another
            // non-empty presence gives "CVPI" plus that value, and none gives "CVPI0".
            if((CreditCard.isVisa(number) || CreditCard.isMasterCard(number) || CreditCard.isAMEX(number) || CreditCard.isDiscover(number) || CreditCard.isDiners(number))) {
                if(      cardConfPresence != null &&
                		!cardConfPresence.equals("")) { 
                	if( cardConfPresence.equals("1") && cardConf != null ) { 
                    addToken(message, "CVPI1VF" + cardConf.length() + cardConf);
                    
                	} else {
                		addToken(message,"CVPI" + cardConfPresence);
                	}
                } else {
                	addToken(message,"CVPI0");
                }
            }
            if(cardData.getAvsData() != null && !cardData.getAvsData().isEmpty()) {
                message.setString(41, cardData.getAvsData()); 
                if(debug) {
                    Log.p("Setting Zip to: " + cardData.getAvsData());
                }
            }            
        } catch(ProtocolException e) {
            // ProtocolException passes through unchanged, so callers can tell card problems apart
            // from other load failures, which lose their type.
            throw e;
        } catch(Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Field 61 holds all tokens in one value, joined by a 0x1c byte. Adding "DP0042" to "P811"
     * gives P811, the separator and DP0042. With no tokens yet, the token becomes the whole field.
     */
    private void addToken(Message message, String token) throws ProtocolException {
        String existingTokens = (String)message.getValue(61);
        if(existingTokens != null && existingTokens.length() != 0) {
            byte[] newData = new byte[existingTokens.length() + token.length() + 1];
            System.arraycopy(existingTokens.getBytes(), 0, newData, 0, existingTokens.length());
            newData[existingTokens.length()] = (byte)0x1c; 
            System.arraycopy(token.getBytes(), 0, newData, existingTokens.length()+1, token.length());            
            message.setBytes(61, newData);
        } else {
            message.setBytes(61, token.getBytes());
        }        
    }
    
    /**
     * Loads a stored request by file name through the three-argument load with its flag set to
     * true. readMessage then decrypts the sensitive fields.
     */
    protected void load(Message message, String fileName) throws Exception {
        load(message, fileName, true);
    }

    @Override
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        super.readMessage(map, message);
        String number = (String)message.getValue(14);
        String expDate = (String)message.getValue(15);
        String tokenData = (String)message.getValue(61);
        String seqNumber = (String)message.getValue(8);
        
        if(number != null) {
            message.setString(14, decryptDataToString(number));
        }
        if(expDate != null) {
            message.setString(15, decryptDataToString(expDate));
        }
        if(tokenData != null) {
            message.setString(61, decryptDataToString(tokenData));
        }        
        if(seqNumber != null && seqNumber.length() != 6) {
            message.setString(8, Formatter.lpad(seqNumber, '0', 6));            
        }                
    }

    /**
     * Reads every request file of this merchant's batch. Expected, live ones become settlement
     * messages whose amounts go into the returned total. Empty files of expected references go to
     * voidRefs. Unknown files make it throw, or are marked orphan when
     * HOST_PAYMENTECH_IGNORE_ORPHAN_PAYMENTS is "true". Expected references without a file must
     * appear in the archive list.
     */
    private long getSettlementRecords(String batchId, String merchant, Map<String, String> config, ArrayList<String> references, Vector transactions, Vector previousReferences, ArrayList<String> voidRefs) throws Exception {
        long total = 0;
        String prefix = "paymentech_batch_" + merchant + "_" + batchId + "_req_";        
        // On macOS the canonical archive path is used for the listing. A missing directory makes
        // list null, and the loop is then skipped.
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());                
        String list[] = file.list(new RequestFilter(prefix));
        ArrayList<String> refs = new ArrayList<String>(references);
        StringBuffer incomplete = new StringBuffer();
        if(list != null) {
            MetaData metaData = isRetail(config) ? new RetailDepositDetail() : new RestaurantDepositDetail();
            for (int i = 0; i < list.length; i++) {
                String amountSaved = null;
                long amount = 0;
                Message message = new Message(metaData);
                // The reference is the text between the prefix and ".phn", so
                // paymentech_batch_M_7_req_42.phn gives "42".
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                try {
                    load(message, archive + list[i]);
                    amountSaved = (String)message.getValue(23);   
                    // The character three from the end, the decimal point, is removed, leaving
                    // minor units: 12.34 becomes 1234.
                    amountSaved = amountSaved.substring(0, amountSaved.length() - 3) + amountSaved.substring(amountSaved.length() - 2);                    
                    amount = Long.parseLong(amountSaved);
                } catch (Exception e) {
                    Log.p("Load payment file failed: " +getArchivePath()+FileSystemStorage.getInstance().getFileSystemSeparator()+list[i]);
                    Log.e(e);
                    // An unreadable file stops settlement when its reference is expected or
                    // orphans are not ignored. Only a zero-length file, or one whose stored map is
                    // empty, is reported back as a reference to void.
                    if(refs.contains(reference) || !Boolean.parseBoolean(config.get("HOST_PAYMENTECH_IGNORE_ORPHAN_PAYMENTS"))) {
                    	File f = new File(getArchivePath()+FileSystemStorage.getInstance().getFileSystemSeparator()+list[i]);
                    	Log.p("Payment file exists: "+f.exists());
                    	Log.p("Payment file length: "+f.length());
                    	if(f.exists() && (f.length() == 0 || restoreObject(Map.class,archive + list[i]).isEmpty())){
                    		Log.p("Empty payment file: " +getArchivePath()+FileSystemStorage.getInstance().getFileSystemSeparator()+list[i]);
                    		voidRefs.add(reference);
                    	}else
                    		throw e;
                    }
                }
                // References reported for voiding are taken off the expected list, so they do not
                // count as missing later.
                if (voidRefs.contains(reference)) {
                    refs.remove(reference);
                    continue;                    
                }else if(refs.contains(reference)) {
                    refs.remove(reference);                              
                    // Voided expected transactions are dropped without counting. Live ones get
                    // their POS tokens added back, because capture and refund clear field 61
                    // before saving.
                    if (!isVoided(message)) {
                        addPOSVARToken(config, message);
                        transactions.addElement(message);
                        // A pending reversal is resent first. When any reversal in the message's
                        // tree succeeds, the file is saved again so it no longer shows as pending.
                        if(isPending(message, true) && !Boolean.parseBoolean(config.get("HOST_PAYMENTECH_IGNORE_REVERSALS"))) {
                            if(handlePending(config, message, Integer.parseInt(reference))) {
                                saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), true);
                            }
                        }
                        // Pre-authorizations are uploaded with field 10 "03". The change happens
                        // after any save above, so the file keeps "02".
                        if("02".equals(message.getValue(10))) {
                            message.setString(10, "03");
                            if(!"C".equals(message.getValue(22))) {
                            }
                        }
                        // Refunds are recognized by the "refund" field that refund() sets, and are
                        // subtracted. All other transactions are added.
                        if(Boolean.parseBoolean((String)message.getValue("refund"))) {
                            total -= amount;                         
                        } else { 
                            total += amount;            
                        }
                    }
                } else if(!Boolean.parseBoolean(config.get("HOST_PAYMENTECH_IGNORE_ORPHAN_PAYMENTS"))) {
                    if(!isVoided(message)) {
                        // Every unexpected live transaction goes into one message. The
                        // ProtocolException is thrown after the loop, so no detail record is sent.
                        if(incomplete.length() == 0) {
                            incomplete.append("Following payments were not accounted for: ");
                        }
                        incomplete.append(Formatter.formatAmount(amount) + " (Ref:" + reference + ") ");
                    }                    
                } else {
                    try {
                        // With orphans ignored, the file is reloaded with no layout, flagged as
                        // orphan and saved again. Failures are only logged.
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
        if (incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());            
        }
        if (!refs.isEmpty()) {
            // References the caller expects but that have no request file must already be in this
            // batch's archive list. They go to previousReferences, and any other one stops
            // settlement.
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
            for (String reference : refs) {
                if (archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);                
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
            if(!archiveRefs.isEmpty()) {
                for(String reference: archiveRefs) {
                    Message message = new Message();
                    // Archive references the caller did not list are looked up in the previous
                    // batch's file. They are tolerated only when flagged orphan. With orphans
                    // ignored, every failure here, including the ProtocolException thrown inside,
                    // is swallowed.
                    String prevBatchId = prevBatchId(batchId);
                    try {
                        load(message, archive + "paymentech_batch_" + merchant + "_" + prevBatchId + "_req_" + reference + ".phn");
                        if (!isOrphan(message)) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(archiveRefs.toArray()));
                        }
                    } catch (Exception e) {
                        if(!Boolean.parseBoolean(config.get("HOST_PAYMENTECH_IGNORE_ORPHAN_PAYMENTS"))) {     
                            throw e;
                        }
                    }                    
                }
            }
        }
        return total;
    }

    /**
     * batches maps each merchant to its open batch id. No entry raises the same message that the
     * callers use for a closed batch.
     */
    private String getBatchId(String merchant) throws BatchNotFoundException {
        String batchId = null;
        if (batches.containsKey(merchant)) {
            batchId = (String) batches.get(merchant);
            return batchId;
        } 
        throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");        
    }

    private boolean isClosed(String batchId) {
        // A batch counts as closed once its id is no longer held in batches. closeBatch removes it
        // when the merchant is settled.
        return !batches.contains(batchId);
    }

    @Override
    protected String newBatchId(String settings, String merchant) throws Exception {
        synchronized(batchNum) {
            int b = batchNum.get(merchant) == null ? 0 : batchNum.get(merchant);
            if (b == 999) {
                b = 0;
            }
            batchNum.put(merchant, ++b);
            saveSettings(settings);
            return Long.toString(b);
        }
    }

    @Override
    protected String prevBatchId(String batchId) {
        int prevBatchId = Integer.parseInt(batchId);        
        if(--prevBatchId == 0) {
            prevBatchId = 999;
        }
        return Integer.toString(prevBatchId);
    }

    private void addPOSVARToken(Map<String, String> config, Message message) throws ProtocolException {
        // Without TERMINAL_ID, "0" is used. The terminal id is padded on the right with spaces to
        // 20 characters after VENDOR_ID and SOFTWARE_ID.
        String terminalId = config.containsKey("TERMINAL_ID") ? config.get("TERMINAL_ID") : "0";        
        addToken(message, "P1" + VENDOR_ID + SOFTWARE_ID + Formatter.rpad(terminalId, ' ', 20));
        // The second POS token is a fixed string whose last part is "02" for retail and "04" for
        // every other industry.
        addToken(message, "P262A0000000000000404010" + (isRetail(config) ? "02" : "04") + "60");
    }    

    /**
     * Adds a DP token only when TERMINAL_ID is configured. It keeps the id's last four characters
     * and zero-pads shorter ids, so TERM12345 gives DP2345 and 7 gives DP0007.
     */
    private void addDeviceIdToken(Map<String, String> config, Message message) throws ProtocolException {
        if(config.containsKey("TERMINAL_ID")) {
            String terminalId = config.get("TERMINAL_ID");
            if(terminalId.length() > 4) {
                terminalId = terminalId.substring(terminalId.length() - 4);                
            }
            addToken(message, "DP" + Formatter.lpad(terminalId, '0', 4));
        }        
    }    
    
    /**
     * Reads the third character of the reply's field 63. Strings of three characters or fewer, or
     * any unlisted character, leave the unknown text.
     */
    private String getCVResponse(String data) {
        String response = "Card verification unknown";
        if(data.length() > 2) {
            switch(data.charAt(2)) {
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
        }
        return response;
    }

    @Override
    protected void archiveBatch(String host, String batchId, String merchant) throws IOException {
        String prefix = "paymentech_batch_" + merchant + "_" + batchId + "_req_";
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());                
        String list[] = file.list(new RequestFilter(prefix));
        if (list != null) {
            MetaData metaData = new Archive();
            for (int i = 0; i < list.length; i++) {
                try {
                    Message message = new Message(metaData);
                    String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                    Vector metaDataFields = new Vector();
                    Vector messageFields = new Vector();
                    load(message, archive + list[i]);
                    for (Enumeration e = metaData.getFields(); e.hasMoreElements();) {
                        metaDataFields.addElement(e.nextElement());
                    }
                    for (Enumeration e = message.getFields(); e.hasMoreElements();) {
                        messageFields.addElement(e.nextElement());
                    }
                    // Fields are cleared by name: whatever the message holds beyond the Archive
                    // field list is removed, except ORPHAN.
                    messageFields.removeAll(metaDataFields);
                    messageFields.remove("ORPHAN");
                    for (Enumeration e = messageFields.elements(); e.hasMoreElements();) {
                        message.clear((String) e.nextElement());
                    }
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }
    
    /**
     * Accepts file names that start with the given prefix. The prefix ends in "_req_", so only
     * request files of one merchant and batch match.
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

    @Override
    public Map writeMessage(com.selnoto.host.Message msg) throws Exception {
        String number = (String)msg.getValue(14);
        String expDate = (String)msg.getValue(15);
        String tokenData = (String)msg.getValue(61);
        
        if(number != null) {
            msg.setString(14, encryptData(number));
        }
        if(expDate != null) {
            msg.setString(15, encryptData(expDate));
        }
        if(tokenData != null) {
            msg.setString(61, encryptData(tokenData));
        }
        Map map = super.writeMessage(msg);
        if(number != null) {
            msg.setString(14, number);
        }
        if(expDate != null) {
            msg.setString(15, expDate);
        }
        if(tokenData != null) {
            msg.setString(61, tokenData);
        }
        return map;
    }
    
    private boolean isRetail(Map<String, String> config) {
        // Only an explicit RETAIL, in any letter case, counts. A missing key or any other value
        // selects the restaurant layouts and fields.
        return config.containsKey("HOST_PAYMENTECH_INDUSTRY") && "RETAIL".equalsIgnoreCase(config.get("HOST_PAYMENTECH_INDUSTRY"));
    }    

    /**
     * Walks the message and every message attached to it, such as reversals added by cancel or
     * adjust. Each pending one is resent stateless, and its flag is cleared when the host replies
     * "A". Returns true when any message in the tree was cleared. Send errors are logged and leave
     * the flag set.
     */
    private boolean handlePending(Map<String, String> config, com.selnoto.host.Message message, int reference) {
        boolean handledPending = false;
        if(isPending(message)) {
            try {
                Response response = new Response();
                ByteArrayOutputStream os = new ByteArrayOutputStream();                            
                message.write(os);                            
                response.read(new ByteArrayInputStream(send(config, os.toString(), true, false)));                 
                if(response.getString(90).equals("A")) {
                    setPending(message, false);
                    handledPending = true;                    
                }
            } catch(Exception e) {
                Log.e(e);
            }      
        }
        for(com.selnoto.host.Message m : message.getMessages()) {
            if(handlePending(config, m, reference)) {
                handledPending = true;
            }
        }
        return handledPending;
    }    
    
    /**
     * Unlisted CreditCard types fall back to "PL"; DINERS and CARTE_BLANCHE both give "DC".
     */
    public static String getCardType(String number) {
        String cardType = "PL";
        // closeBatch calls this to fill field 98 of detail records that have no host-assigned card
        // type, such as offline captures and refunds.
        switch(CreditCard.getCardType(number)) {
            case CreditCard.AMEX:
                cardType = "AE";
                break;
            case CreditCard.VISA:
                cardType = "VI";                
                break;
            case CreditCard.MASTER_CARD:
                cardType = "MC";
                break;
            case CreditCard.DISCOVER:
                cardType = "DS";
                break;
            case CreditCard.DINERS:
            case CreditCard.CARTE_BLANCHE:
                cardType = "DC";
                break;
            case CreditCard.JCB:
                cardType = "JC";
                break;
        }            
        return cardType;
    }    
}
