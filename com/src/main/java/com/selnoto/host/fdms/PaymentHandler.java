/*
 * Handles card payments for one payment host over the VXN transport: it authorizes sales, records
 * refunds, voids and adjusts saved transactions, and settles a merchant's batch. Sale and
 * authorize turn encrypted client card data into an AuthRequest message with load(), then
 * capture() either approves it locally (demo mode or a supplied offline approval) or sends it
 * through send(), and saves the approved request as one archive file per reference. Cancel and
 * adjust reload that file and may send a full or partial reversal; if a reversal cannot be
 * completed it is flagged pending and retried during settlement. closeBatch gathers every saved
 * request through getSettlementRecords, sends a settlement header, uploads the records in chunks,
 * sends a trailer, and closes the batch locally only on a 0ZC reply. The inherited batches table
 * maps each merchant to its open batch id, and every transaction path locks on that id string, so
 * settlement and transactions on one batch do not interleave.
 */
package com.selnoto.host.fdms;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import net.datawire.vxn3.SessionContext;
import net.datawire.vxn3.VXN;
import net.datawire.vxn3.VXNException;
import net.datawire.vxn3.VXNReturnCodeException;
import net.datawire.vxn3.VXNStatusException;

/**
 * Every saved request's account number (field 08) and expiry (field 09) pass through writeMessage
 * and readMessage, so they are encrypted on disk and plain in memory.
 */
public class PaymentHandler extends PaymentHandlerAdapter {
    /**
     * Fixed prefix that writeHeader puts in front of the merchant id and serial number at the
     * start of every request sent to the host.
     */
    private static final String msgId = "NB.";
    private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();    
    
    /**
     * Sets the same settings file, serial key and host name as the other constructor, so the two
     * differ only in the collaborators handed to the base class.
     */
    public PaymentHandler() {
        setParams();
    }
    
    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }    
    
    /**
     * Fills inherited fields: the settings file used when allocating batch ids and reference
     * numbers, the config key that holds the serial number, and the host name that appears in
     * every saveMessage, closeBatch and archive lookup.
     */
    private void setParams() {
        settings = "FDMSPaymentHandler.phn";
        serialParam = "HOST_FDMS_SN";
        hostName = "fdms";
    }

    
    @Override
    public boolean ping() {
        // Always reports success without opening a connection, so a true result says nothing about
        // whether the host can be reached.
        return true;
    }    


    // Request message fields
    // 08	Account Number	
    // 09	Expiration Date	
    // 10	Track II Data	        track2
    // 11	Track I Data	        track1
    // 12	SIC Code	            HOST_FDMS_SIC_CODE
    // 14	Transaction Amount	    subtotal,tip
    // 15	Transaction Ticket Number
    // 16	POS Data Code	        track1/track2/manual
    // 17	Local Transaction Date
    // 18	Local Transaction Time
    // 27	SE Number	
    // 34	Zip Code	
    // B3	Card Security Code	    cvv number
    // K6	Operator ID	            TERMINAL_ID
    // K9	POS System ID	        "VOX003"
    
    
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        // Reuses the merchant's open batch if batches has one; otherwise getBatchId throws and a
        // new id is made from the settings file, saved, and only then put into batches. Because
        // the method is synchronized, two concurrent callers on this handler cannot both create a
        // batch for one merchant.
        String batchId = null;
        
        String merchant = config.get("HOST_FDMS_MID");
        try {
            batchId = getBatchId(merchant);
        } catch (BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch(Exception ex) {
                Log.e(ex);
                // Any failure while creating or saving the batch reaches the caller as an
                // IOException that carries only the message; batches is left unchanged if the
                // failure happens before the put.
                throw new IOException(ex.getMessage());
            }
        }
        return batchId;
    }
    
    /**
     * Settles the merchant's open batch. It locks the batch id, then chooses between demo close,
     * local close of an empty batch, refusal when unreadable files must be voided first, and a
     * live header/upload/trailer exchange over one VXN session. The session is always terminated
     * in the finally block, and every path except a public key mismatch returns a response instead
     * of throwing.
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        int                 reference = 0;
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        String              merchant = config.get("HOST_FDMS_MID");
        VXN                 host = null;
        SessionContext      session = null;
            
        try {
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // The reference taken here appears in the response and, through getClientRef, serves
            // as the client reference for every step of the settlement session.
            reference = getReferenceNumber(settings, hostName, batchId, merchant, false);
            
            // sale, refund, cancel and adjust lock the same string object taken from batches, so
            // no transaction can be written to this batch while its records are being gathered and
            // sent.
            synchronized(batchId) {
                // isClosed asks batches whether it still holds this id; it can be gone if another
                // close finished after getBatchId returned.
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // Demo mode never contacts the host: the batch is closed locally with the last
                // argument true and reported approved with the reference number.
                if(Boolean.parseBoolean(config.get("HOST_FDMS_DEMO_MODE"))) {
                    String nonCriticalErrorMsg = "";
                    try {
                        // A NonCriticalException from the local close does not fail settlement;
                        // its text goes back in the non-critical message while the response stays
                        // approved.
                        closeBatch(hostName, batchId, merchant, true);
                    } catch(NonCriticalException e) {
                        nonCriticalErrorMsg = e.getMessage();
                    }
                    // Removing the merchant means later sale, refund, cancel or adjust calls fail
                    // in getBatchId until openBatch creates a new batch.
                    batches.remove(merchant);

                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Demo Mode Approval");
                    response.setRefNumber(Integer.toString(reference));
                    response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                } else {
                    Vector         transactions = new Vector();
                    Vector         previousReferences = new Vector();
                    // Fills transactions with the request messages to upload and
                    // previousReferences with client references that exist only in the archive; it
                    // throws if any client reference or stored payment cannot be accounted for.
                    BatchSummary   summary = getSettlementRecords(config, batchId, merchant, references, transactions, previousReferences);
                    Response       resp;

                    // When some saved request files are empty, nothing is sent; their references
                    // go back under the key "void" with processed false, so the caller can void
                    // them and settle again.
                    if(summary.voidRefs.isEmpty()) {
                        // With no records to upload the batch is closed locally; the last
                        // closeBatch argument is true only when no client reference had to be
                        // matched against the archive.
                        if(transactions.isEmpty()) {
                            String nonCriticalErrorMsg = "";
                            try {
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch(NonCriticalException e) {
                                nonCriticalErrorMsg = e.getMessage();
                            }
                            batches.remove(merchant);

                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Batch was empty, auto settled");
                            response.setRefNumber(Integer.toString(reference));
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                        } else {
                            Date now = new Date();
                            // The connect timeout is optional; -1 marks it as unset so the VXN
                            // default stays, and a non-numeric value throws NumberFormatException,
                            // which the generic catch reports.
                            int connectTimeout = (config.get("HOST_FDMS_CONNECT_TIMEOUT") == null) ? -1 : Integer.parseInt(config.get("HOST_FDMS_CONNECT_TIMEOUT"));

                            host = VXN.getInstance(
                                    getDiscoveryList(config), 
                                    config.get("HOST_FDMS_DID"), 
                                    merchant,
                                    config.get("HOST_FDMS_SN"),
                                    config.get("HOST_FDMS_SVCID"), 
                                    config.get("HOST_FDMS_APPLICATION"));
                            
                            if (connectTimeout != -1) {
                                host.setTimeout(connectTimeout);
                            }

                            // One session carries the header, every upload chunk and the trailer;
                            // the finally block terminates it with the same client reference.
                            session = host.initiateSession(getClientRef(reference));

                            // The header (true) goes first and carries the counts and totals from
                            // the summary.
                            resp = settle(host, session, config, summary, reference, now, true);
                            // An error code on the header ends settlement with code 1 and the
                            // batch still open, so the caller can simply retry the close.
                            if ("0ER".equalsIgnoreCase(resp.getString("42"))
                                    || "6ER".equalsIgnoreCase(resp.getString("42"))) {
                                response.setProcessed(true);
                                response.setCode("1");
                                response.setMessage(getResponseMessage(resp));
                            } else {
                                String nonCriticalErrorMsg = "";
                                // At most three rounds run while the latest reply is 0ZX: upload
                                // every record, and if the upload also ends with 0ZX, send the
                                // trailer. For example header 0ZX, upload 0ZX, trailer 0ZC leaves
                                // the loop after one round with 0ZC; a trailer that keeps
                                // answering 0ZX stops the loop after the third round with code 1.
                                int tryCount = 3;

                                while ("0ZX".equalsIgnoreCase(resp.getString("42")) && tryCount > 0) {
                                    tryCount--;
                                    resp = settle(host, session, config, reference, now, transactions);
                                    if ("0ZX".equalsIgnoreCase(resp.getString("42"))) {
                                        resp = settle(host, session, config, summary, reference, now, false);
                                    }
                                }

                                response.setProcessed(true);
                                // Only 0ZC closes the batch locally and removes the merchant; any
                                // other final code returns code 1 with the host's message and the
                                // batch stays open.
                                if ("0ZC".equalsIgnoreCase(resp.getString("42"))) {
                                    try {
                                        closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                                    } catch(NonCriticalException e) {
                                        nonCriticalErrorMsg = e.getMessage();
                                    }
                                    batches.remove(merchant);

                                    response.setCode("0");
                                } else {
                                    response.setCode("1");
                                }

                                
                                response.setMessage(getResponseMessage(resp));
                                response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                            }
                        }
                    } else {
                        // summary.voidRefs holds the references whose saved file was empty; the
                        // caller finds them under "void" in the result map.
                        Map map = new HashMap();
                        map.put("void", summary.voidRefs);
                        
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
        } catch(VXNStatusException ve) {
            Log.e(ve);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ve.getStatusCode() + ": " + ve.getStatusText() + ")");
        } catch(VXNReturnCodeException ve) {
            Log.e(ve);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ve.getReturnCode() + ")");
        } catch(VXNException ve) {
            // The message from the VXN exception's cause is preferred over its own, and the status
            // and return code subtypes above are caught first so they keep their codes in the
            // text.
            Throwable t = ve.getCause(); 

            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ((t == null) ? ve.getMessage() : t.getMessage()) + ")");
        } catch(Exception e) {
            Log.e(e);
            // When a VXNException is wrapped as the cause, its message is shown instead of the
            // wrapper's.
            Throwable t = e.getCause(); 
            
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ((t != null && t instanceof VXNException) ? t.getMessage() : e.getMessage()) + ")");
        } finally {
            // Runs on every outcome, including the rethrown key mismatch, but only once a session
            // has been opened; a failure here is logged and does not replace the response.
            if(host != null && session != null) {
                try {
                    host.terminateSession(session, getClientRef(reference), toCharArray("".getBytes()));
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        }
        
        return response;
    }


    // Sends the settlement header (70) or trailer (72) request within the session
    private Response settle(VXN host, SessionContext session, Map<String, String> config, BatchSummary summary, int reference, Date now, boolean header) throws Exception {
        // HOST_FDMS_RETRY_MAX sets the total number of send attempts, 3 when absent.
        int    retryMax = config.containsKey("HOST_FDMS_RETRY_MAX") ? Integer.parseInt(config.get("HOST_FDMS_RETRY_MAX")) : 3;
        Response response = new Response();

        Message message = new Message(new SettlementRequest());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Fields 17 and 18 carry the same moment (now) that closeBatch passes to every settlement
        // step.
        message.setString("00", "33321000");
        message.setString("17", dateOut.format(now));
        message.setString("18", timeOut.format(now));

        if(header) {
            message.setString("02", "70");
            message.setString("95", "SELNOTO 3.1    ");
            // Field 90 is a 4-digit sales count, a 10-digit sales total, a 4-digit refund count
            // and a 10-digit refund total, with the qualification code appended only on the
            // header. For 3 sales totalling 12345 and 1 refund of 500 it begins
            // "0003000001234500010000000500".
            message.setString("90", lPad(Long.toString(summary.salesCount), '0', 4) + lPad(Long.toString(summary.salesTotal), '0', 10) + lPad(Long.toString(summary.refundCount), '0', 4) + lPad(Long.toString(summary.refundTotal), '0', 10) + config.get("HOST_FDMS_QUAL_CODE"));
        } else {
            message.setString("02", "72");
            message.setString("90", lPad(Long.toString(summary.salesCount), '0', 4) + lPad(Long.toString(summary.salesTotal), '0', 10) + lPad(Long.toString(summary.refundCount), '0', 4) + lPad(Long.toString(summary.refundTotal), '0', 10));
        }

        // The request is the writeHeader prefix followed directly by the encoded message fields;
        // the whole buffer is built once and resent unchanged on each retry.
        writeHeader(out, config);
        message.write(out, 0);

        if(debug) {
            Log.p(new String(out.toByteArray()));
        }

        // tries counts failures; with retryMax 3 the first two failures loop again and the third
        // rethrows. Parse errors in response.read are retried the same way because they sit inside
        // the try.
        for(int tries=0;;) {
            try {
                byte[] in;

                in = toByteArray(host.sessionTransaction(session, getClientRef(reference), toCharArray(out.toByteArray())));
                if(debug) {
                    Log.p(new String(in));
                }
                
                response.read(new ByteArrayInputStream(in));
                break;
            } catch(Exception e) {
                if(++tries == retryMax) {
                    throw e;
                }
            }
        }
        
        return response;
    }

    // Uploads the transaction records, split into requests of at most 1200 bytes
    private Response settle(VXN host, SessionContext session, Map<String, String> config, int reference, Date now, Vector transactions) throws Exception {
        // Each request is the header, a 28 (ASCII FS) and the processing flags, another 28 and the
        // message type, a 28, then the records joined by 28 followed by 31 (ASCII US). When the
        // next record would push the buffer past 1200 bytes, the buffer is sent, must be answered
        // with 0ZX, and a fresh request with the same header begins.
        int     retryMax = config.containsKey("HOST_FDMS_RETRY_MAX") ? Integer.parseInt(config.get("HOST_FDMS_RETRY_MAX")) : 3;
        // header is true while the current request has no record yet, so its first record gets no
        // 28/31 separator.
        boolean header = true;
        String  msgType = "010320";
        String  procFlags = "0033321000";
        
        Response    response = new Response();

        ByteArrayOutputStream   out = new ByteArrayOutputStream();

        String              clientRef;
        Message             message;
        ByteArrayOutputStream   temp;
        byte[]              in;
        Enumeration         elements = transactions.elements();

        clientRef = getClientRef(reference);
        writeHeader(out, config);
        
        out.write(28);
        out.write(procFlags.getBytes());

        out.write(28);
        out.write(msgType.getBytes());
        out.write(28);

        while(elements.hasMoreElements()) {
            temp = new ByteArrayOutputStream();
            message = (Message)elements.nextElement();

            // Field 02 is written first as "02" plus its code, cleared so message.write does not
            // emit it a second time, then restored; the restore matters because closeBatch may
            // upload the same message objects up to three times.
            String code = (String)message.getValue("02");
            temp.write("02".getBytes());
            temp.write(code.getBytes());
            message.clear("02");
            message.write(temp, 0);
            message.setString("02", code);

            // Example: a 1100-byte buffer and a 150-byte record make 1250, so the buffer goes out
            // before the record is added. The two separator bytes are not counted in this check.
            if(out.toByteArray().length + temp.toByteArray().length > 1200) {
                if(debug) {
                    Log.p(new String(out.toByteArray()));
                }

                for(int tries=0;;) {
                    try {
                        in = toByteArray(host.sessionTransaction(session, clientRef, toCharArray(out.toByteArray())));
                        if(debug) {
                            Log.p(new String(in));
                        }
                        response.read(new ByteArrayInputStream(in));
                        break;
                    } catch(Exception e) {
                        if(++tries == retryMax) {
                            throw e;
                        }
                    }
                }

                // Every chunk before the last must be acknowledged with 0ZX; any other reply ends
                // the upload with a ProtocolException carrying the host's message, which
                // closeBatch reports as a failed settlement.
                if(!"0ZX".equalsIgnoreCase(response.getString("42"))) {
                    throw new ProtocolException(getResponseMessage(response));
                }

                // The buffer is cleared and rebuilt with the same header and flags, and the record
                // that did not fit becomes the first record of the new request.
                out.reset();
                writeHeader(out, config);
                header = true;

                out.write(28);
                out.write(procFlags.getBytes());

                out.write(28);
                out.write(msgType.getBytes());
                out.write(28);
            }

            if(header) {
                header = false;
            } else {
                out.write(28);
                out.write(31);
            }

            out.write(temp.toByteArray());
            temp.reset();
        }

        if(debug) {
            Log.p(new String(out.toByteArray()));
        }

        // The last chunk's reply is returned unchecked; closeBatch decides from its code whether
        // to send the trailer.
        for(int tries=0;;) {
            try {
                in = toByteArray(host.sessionTransaction(session, clientRef, toCharArray(out.toByteArray())));
                if(debug) {
                    Log.p(new String(in));
                }
                response.read(new ByteArrayInputStream(in));
                break;
            } catch(Exception e) {
                if(++tries == retryMax) {
                    throw e;
                }
            }
        }
        
        return response;        
    }
    
    
    /**
     * Refunds never reach the host here: the request is built and saved with type 20 and approved
     * at once, then counted as a refund and uploaded with the batch at settlement.
     */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            
            String merchant = config.get("HOST_FDMS_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // Each refund takes a new reference; it becomes the archive file name and, padded,
                // the ticket number in field 15.
                int reference = getReferenceNumber(settings, hostName, batchId, merchant);

                Message message = new Message(new AuthRequest());

                String accountNumber, expDate;
                
                // The client sends the card number and expiry Base64 encoded and encrypted; they
                // are decoded and then decrypted into plain strings.
                accountNumber = (cardData.getNumber() == null) ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                expDate = (cardData.getExpDate() == null) ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));

                // Expiry comes in as MMyy and is stored as yyMM, so "0927" becomes "2709"; a
                // missing or malformed expiry makes parse throw and the refund fails with code 1.
                SimpleDateFormat  expDateIn = new SimpleDateFormat("MMyy");
                SimpleDateFormat  expDateOut = new SimpleDateFormat("yyMM");
                
                // load also checks the card number and fails on a non-numeric amount, so invalid
                // card data is rejected before anything is saved.
                load(message, config, cardData);
                
                // field 02 is set to refund transaction (20)
                message.setString("02", "20");
                message.setString("00", "33302000");
                // Field 15 is the reference padded to six digits, so 42 becomes "000042".
                message.setString("15", lPad(Integer.toString(reference), '0', 6));
                message.setString("08", accountNumber);
                message.setString("09", expDateOut.format(expDateIn.parse(expDate)));
                // Parsing and reprinting field 14 drops its leading zeros, so "00001250" becomes
                // "1250" in AUTHORIZED_TOTAL, the amount a later cancel reverses.
                message.setString("AUTHORIZED_TOTAL", Long.toString(Long.parseLong((String)message.getValue("14"))));

                // Track data and the card security code are removed before saving; the record
                // keeps only the account number and expiry, which writeMessage encrypts.
                message.clear("11");
                message.clear("10");
                message.clear("B3");
                
                saveMessage(hostName, batchId, merchant, message, reference, true);             
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Approved");
                response.setRefNumber(Integer.toString(reference));
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) {
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
        }
        
        return response;
    }
    
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Voids a saved transaction by reference. A reversal goes to the host only for approved
        // non-refund transactions whose brand supports it and whose approval carried K3; all other
        // cases are voided locally, and the voided flag keeps the record out of settlement totals.
        int                 retryMax = config.containsKey("HOST_FDMS_RETRY_MAX") ? Integer.parseInt(config.get("HOST_FDMS_RETRY_MAX")) : 3;
        int                 reference = 0;
        
        Message             message = null;
        String              merchant = config.get("HOST_FDMS_MID");

        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            // A reference that is not an integer fails here, before message is created, so the
            // catch below cannot mark anything pending.
            reference = Integer.parseInt(cardData.getRefNumber());
            
            String batchId = getBatchId(merchant);
            Response resp = new Response();

            message = new Message(new ReversalRequest());
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // Saved requests are named archive + "fdms_batch_" + merchant + "_" + batch +
                // "_req_" + reference + ".phn", the same pattern getSettlementRecords and
                // archiveBatch list by prefix.
                load(message, archive + "fdms_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn");
                // The reversal amount is the whole authorized total padded to eight digits, so
                // "1250" becomes "00001250"; after a partial reversal by adjust this is the
                // reduced total.
                message.setString("14", lPad((String)message.getValue("AUTHORIZED_TOTAL"), '0', 8));

                // A transaction that is already voided is answered "Cancelled" again without
                // touching the host, so repeating a cancel has no further effect.
                if (!isVoided(message)) {
                    String accountNumber = (String)message.getValue("08");

                    // Field 13 gets one value for the six listed brands and another for every
                    // other card.
                    if(CreditCard.isVisa(accountNumber)
                            || CreditCard.isAMEX(accountNumber)
                            || CreditCard.isMasterCard(accountNumber)
                            || CreditCard.isDiscover(accountNumber)
                            || CreditCard.isDiners(accountNumber)
                            || CreditCard.isJCB(accountNumber)
                    ) {
                        message.setString("13", "RNNNR");
                    } else {
                        message.setString("13", "RNNNN");
                    }

                    if (Boolean.parseBoolean(config.get("HOST_FDMS_DEMO_MODE"))) {
                        setVoided(message, true);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Demo Mode Approval");
                        response.setApproval("111111");
                        response.setRefNumber(Integer.toString(reference));
                    } else {
                        // A refund (02 = 20), a brand without reversal support, an approval that
                        // never got K3 back, or HOST_FDMS_IGNORE_REVERSALS set all lead to a local
                        // void only, with no host call.
                        if (!message.getValue("02").equals("20") && supportsReversal(accountNumber) && message.getValue("K3") != null && !Boolean.parseBoolean(config.get("HOST_FDMS_IGNORE_REVERSALS"))) {
                            resp = send(config, message, reference);

                            response.setProcessed(true);
                            // Only 0AA marks the record voided; any other code returns code 1 with
                            // the host's message, and the record is still saved below with its
                            // pending flags removed.
                            if (resp.getString("42").equals("0AA")) {
                                setVoided(message, true);

                                response.setCode("0");
                                response.setMessage("Cancelled");
                            } else {
                                response.setCode("1");
                                response.setMessage(getResponseMessage(resp));
                            }

                            response.setApproval(resp.getString("41"));

                            response.setRefNumber(Integer.toString(reference));
                            response.setCardConf(resp.getString("B4"));
                        } else {
                            setVoided(message, true);

                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Cancelled");
                            response.setRefNumber(Integer.toString(reference));
                        }
                    }

                    // Clearing pending states stops settlement from retrying older reversals
                    // attached to this record, since it has now been handled here.
                    removeAllPendingStates(message);
                    saveMessage(hostName, batchId, merchant, message, reference, true);
                } else {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Cancelled");
                    response.setRefNumber(Integer.toString(reference));
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) {
            // markPending tells the error response below whether the local void was saved.
            boolean markPending = false;
            
            // on a communication failure, void locally and mark the reversal pending so it is retried later
            if (message != null && (e instanceof VXNException || e.getCause() instanceof VXNException)) {
                try {
                    setVoided(message, true);
                    setPending(message, true);
                
                    // The batch id is looked up again; if the batch was closed in the meantime the
                    // save fails, the exception is swallowed, and the plain error response
                    // follows.
                    saveMessage(hostName, getBatchId(merchant), merchant, message, reference, true);
                    markPending = true;
                    
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Cancelled");
                    response.setRefNumber(Integer.toString(reference));
                } catch(Exception ex) {
                    // fall through to the error response below
                }
            }
            
            if (!markPending) {
                Log.e(e);
                Throwable t = e.getCause(); 

                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process void (" + ((t != null && t instanceof VXNException) ? t.getMessage() : e.getMessage()) + ")");
            }
        }
        
        return response;
    }    

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);

            String merchant = config.get("HOST_FDMS_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                Message message = new Message(new AuthRequest());

                // The number and expiry are decrypted again because capture writes them into
                // fields 08 and 09 only after approval; swiped cards leave those fields empty in
                // load.
                String accountNumber = (cardData.getNumber() == null) ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String expDate = (cardData.getExpDate() == null) ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));

                load(message, config, cardData);
                message.setString("02", "00"); //sale
                message.setString("00", "33302000"); //sale
                // capture turns its own failures into responses, so the catch below only sees
                // errors from validation, batch lookup and load.
                response = capture(signature, config, message, batchId, merchant, accountNumber, expDate);
            }
        } catch (PublicKeyMismatchException pkme) {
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
        // Authorization is the same request as a sale: fields 02 and 00 are set identically and
        // the result is saved to the batch the same way.
        return sale(signature, config, cardData);
    }    

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            
            String merchant = config.get("HOST_FDMS_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                int           reference = 0;
                Message       message = new Message(new AuthRequest());

                // check if a reference number is present in the request
                if (cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not found");
                }
                
                reference = Integer.parseInt(cardData.getRefNumber());
                load(message, archive + "fdms_batch_" + merchant + "_" + batchId + "_req_" + cardData.getRefNumber() + ".phn");
                long tip = cardData.getTip();
                long subTotal = cardData.getSubTotal();
                long total = tip + subTotal;
                // Every approved record gets AUTHORIZED_TOTAL when saved by refund or capture, so
                // this parse fails only for a record saved without one.
                long authorizedTotal = Long.parseLong((String)message.getValue("AUTHORIZED_TOTAL"));

                // check if transaction has already been voided
                if (isVoided(message)) {
                    throw new Exception("Transaction is already voided");
                }
                
                // After a partial approval the new total may not exceed the approved amount: with
                // PARTIAL_AUTH_TOTAL 1500, an adjustment to 1600 is refused while 1500 or less is
                // allowed.
                if (isPartialAuth(message) && total > Long.parseLong((String)message.getValue("PARTIAL_AUTH_TOTAL"))) {
                    throw new Exception("Unable to adjust transaction above " + Formatter.formatAmount(Long.parseLong((String)message.getValue("PARTIAL_AUTH_TOTAL"))));
                }
                
                // Outside the RETAIL industry these brands get marker 62 = R with the subtotal in
                // 79 and the tip in 80, as load does for AMEX at sale time.
                if (CreditCard.isAMEX((String)message.getValue("08")) || CreditCard.isDiscover((String)message.getValue("08")) || CreditCard.isDiners((String)message.getValue("08")) || CreditCard.isJCB((String)message.getValue("08"))) {
                    if (!config.containsKey("HOST_FDMS_INDUSTRY") || !config.get("HOST_FDMS_INDUSTRY").equalsIgnoreCase("RETAIL")) {
                        message.setString("62", "R");

                        message.setString("79", Long.toString(cardData.getSubTotal()));
                        message.setString("80", Long.toString(tip));
                    }
                }

                // Field 14 takes the new total padded to eight digits, for example 1450 becomes
                // "00001450"; this is the amount settlement uploads.
                message.setString("14", lPad(Long.toString(total), '0', 8));
                String accountNumber = (String) message.getValue("08");

                // Example: authorized 2000, new total 1500 gives a reversal of 500.
                // isPartiallyReversed allows this only once per transaction, and a raised total
                // never sends anything.
                if (total < authorizedTotal && !isPartiallyReversed(message) && supportsPartialReversal(accountNumber) && !Boolean.parseBoolean(config.get("HOST_FDMS_IGNORE_REVERSALS"))) {
                    Message reversal = new Message(new ReversalRequest());
                    // The reversal is built from the same saved file, so it carries the original
                    // card and approval fields; only 13 and 14 are changed.
                    load(reversal, archive + "fdms_batch_" + merchant + "_" + batchId + "_req_" + cardData.getRefNumber() + ".phn");

                    if (CreditCard.isVisa(accountNumber)
                            || CreditCard.isAMEX(accountNumber)
                            || CreditCard.isMasterCard(accountNumber)
                            || CreditCard.isDiscover(accountNumber)
                            || CreditCard.isDiners(accountNumber)
                            || CreditCard.isJCB(accountNumber)) {
                        reversal.setString("13", "RNNNR");
                    } else {
                        reversal.setString("13", "RNNNN");
                    }

                    reversal.setString("14", lPad(Long.toString(authorizedTotal - total), '0', 8));

                    Response resp = send(config, reversal, reference);
                    // A declined reversal is not fatal: it is marked pending and attached to the
                    // transaction, and handlePending resends it at settlement. A reversal that
                    // throws fails the whole adjustment, and nothing is saved.
                    if (!resp.getString("42").equals("0AA")) {
                        setPending(reversal, true);
                        message.addMessage(reversal);
                    }

                    // AUTHORIZED_TOTAL drops to the new total so a later cancel reverses only what
                    // remains, and the partial flag blocks a second reversal.
                    message.setString("AUTHORIZED_TOTAL", lPad(Long.toString(total), '0', 8));
                    setPartiallyReversed(message, true);

                    saveMessage(hostName, batchId, merchant, message, reference, true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Adjusted");
                    response.setApproval(resp.getString("41"));
                    response.setRefNumber(Integer.toString(reference));
                    response.setCardConf(resp.getString("B4"));
                } else {
                    // Raised totals, or cases with no reversal, are only saved; the response then
                    // carries no approval, reference or card confirmation.
                    saveMessage(hostName, batchId, merchant, message, reference, true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Adjusted");
                }
            }
        } catch (PublicKeyMismatchException pkme) {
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

    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, Message message, String batchId, String merchant, String accountNumber, String expDate) {
        int                 retryMax = config.containsKey("HOST_FDMS_RETRY_MAX") ? Integer.parseInt(config.get("HOST_FDMS_RETRY_MAX")) : 3;
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            // The reference is allocated before any path is chosen, so demo, offline and online
            // approvals all number the saved file and field 15 the same way.
            int reference = getReferenceNumber(settings, hostName, batchId, merchant);
            SimpleDateFormat  expDateIn = new SimpleDateFormat("MMyy");
            SimpleDateFormat  expDateOut = new SimpleDateFormat("yyMM");
            
            message.setString("15", lPad(Integer.toString(reference), '0', 6));
            // Demo mode saves the request with no host contact and answers with the fixed approval
            // 111111.
            if(Boolean.parseBoolean(config.get("HOST_FDMS_DEMO_MODE"))) {
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Demo Mode Approval");
                response.setApproval("111111");
                response.setRefNumber(Integer.toString(reference));
                
                saveMessage(hostName, batchId, merchant, message, reference, true);             
            } else if ((message.getValue("41") != null) && (!message.getValue("41").toString().isEmpty())) {
                message.clear("11");
                message.clear("10");
                message.clear("B3");
                
                message.setString("08", accountNumber);
                message.setString("09", expDateOut.format(expDateIn.parse(expDate)));
                message.setString("AUTHORIZED_TOTAL", (String)message.getValue("14"));
                
                saveMessage(hostName, batchId, merchant, message, reference, true);             
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Offline Approval");
                response.setApproval(message.getValue("41").toString());
                response.setRefNumber(Integer.toString(reference));
            } else {
                // Online path: the request is sent and saved only if the host approves it (save is
                // true).
                response = capture(signature, config, message, batchId, merchant, accountNumber, expDate, reference, true);
            }
        } catch(VXNStatusException ve) {
            // Status failures show the VXN status code and text, return-code failures show the
            // return code, and the remaining VXN and general errors show a message taken from the
            // cause when there is one.
            Log.e(ve);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + ve.getStatusCode() + ": " + ve.getStatusText() + ")");
        } catch(VXNReturnCodeException ve) {
            Log.e(ve);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + ve.getReturnCode() + ")");
        } catch(VXNException ve) {
            Log.e(ve);
            Throwable t = ve.getCause(); 
            
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + ((t == null) ? ve.getMessage() : t.getMessage()) + ")");
        } catch(Exception e) {
            Log.e(e);
            Throwable t = e.getCause(); 
            
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + ((t != null && t instanceof VXNException) ? t.getMessage() : e.getMessage()) + ")");
        }
        
        return response;
    }
    
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, Message message, String batchId, String merchant, int reference, boolean save) throws Exception {
        return capture(signature, config, message, batchId, merchant, null, null, reference, save);
    }
    
    /**
     * Sends the request and folds the reply back into it: partial approvals, balances, the
     * approval code and K3. When approved and save is true it stores the record; a non-0AA reply
     * returns code 1 and nothing is saved.
     */
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, Message message, String batchId, String merchant, String accountNumber, String expDate, int reference, boolean save) throws Exception {
        int             retryMax = config.containsKey("HOST_FDMS_RETRY_MAX") ? Integer.parseInt(config.get("HOST_FDMS_RETRY_MAX")) : 3;
        PaymentCardDataResponse  response = new PaymentCardDataResponse();
        String          marketInd = null;
        Response        resp = null;
        String          approvedAmount = null;
        String          balance = null;
        
        // Field 62 is taken out of the authorization request and put back after the reply, so the
        // stored record keeps it for settlement.
        if(message.contains("62")) {
            marketInd = (String)message.getValue("62");
            message.clear("62");
        }
        
        resp = send(config, message, reference);
        
        if(marketInd != null) {
            message.setString("62", marketInd);
        }

        // getString followed by wasNull shows whether the reply had field 40 at all; when absent,
        // amounts and the tip stay as sent.
        resp.getString("40");
        if(!resp.wasNull()) {
            // Field 40 holds a sign at position 0, an 11-digit amount at positions 2 to 12, and a
            // type letter at 13. Type A or B gives a balance, negative when the sign is D; type O
            // is a partial approval whose amount is the host's field 14.
            char    sign = resp.getString("40").charAt(0);
            long    originalAmount = Long.parseLong((String)message.getValue("14"));
            long    amount = Long.parseLong(resp.getString("14"));
            long    addAmount = Long.parseLong(resp.getString("40").substring(2, 13));
            // diff is the requested amount minus the host amount. Requested 2000 and approved 1500
            // give diff 500: a tip of 300 in field 80 becomes 0, a tip of 800 becomes 300. When
            // the host approves the full amount, diff is 0 and the tip is unchanged.
            long    diff = originalAmount - amount;
            char    type = resp.getString("40").charAt(13);
            
            if(type == 'A' || type == 'B') {
                balance = Long.toString(sign == 'D' ? -addAmount : addAmount);
            } else if(type == 'O') {
                approvedAmount = Long.toString(amount);
                // After a partial approval, fields 14 and PARTIAL_AUTH_TOTAL hold the approved
                // amount; adjust later uses PARTIAL_AUTH_TOTAL as its upper limit.
                message.setString("14", resp.getString("14"));
                message.setString("PARTIAL_AUTH_TOTAL", resp.getString("14"));
            }

            message.setString("40", resp.getString("40"));
            if(message.contains("80")) {
                long tipAmount = Long.parseLong((String)message.getValue("80"));
                if(diff > tipAmount) {
                    message.setString("80", "0");
                } else {
                    message.setString("80", Long.toString(tipAmount - diff));
                }
            }
        }

        response.setProcessed(true);
        // Only 0AA stores the result: the approved amount is reread from field 14 (reduced if
        // partial), track data and CVV are removed, and the plain number and expiry replace them
        // when given.
        if (resp.getString("42").equals("0AA")) {
            SimpleDateFormat  expDateIn = new SimpleDateFormat("MMyy");
            SimpleDateFormat  expDateOut = new SimpleDateFormat("yyMM");
            
            approvedAmount = (String)message.getValue("14");
            message.clear("11");
            message.clear("10");
            message.clear("B3");
            
            if(accountNumber != null) {
                message.setString("08", accountNumber);
            }
            if(expDate != null) {
                message.setString("09", expDateOut.format(expDateIn.parse(expDate)));
            }
            
            message.setString("41", resp.getString("41"));
                        
            // K3 is copied only when the host returned it; cancel sends a reversal only for
            // records that have it.
            resp.getString("K3");
            if(!resp.wasNull()) {
                message.setString("K3", resp.getString("K3"));
            }
            // AUTHORIZED_TOTAL records what the host approved and is the base for later adjustment
            // and cancellation.
            message.setString("AUTHORIZED_TOTAL", (String)message.getValue("14"));
            
            if(save) {
                saveMessage(hostName, batchId, merchant, message, reference, true);             
            }
            response.setCode("0");
        } else {
            response.setCode("1");
        }

        // The message, approval, reference and card confirmation are filled for declines too, so
        // the caller sees the host's reply either way.
        response.setMessage(getResponseMessage(resp));
        response.setApproval(resp.getString("41"));
        response.setRefNumber(Integer.toString(reference));
        response.setCardConf(resp.getString("B4"));
        
        // The padded string is parsed to a number, so "00001500" becomes 1500 in the response.
        if(approvedAmount != null && !approvedAmount.isEmpty()) {
            response.setApprovedAmount(new Long(approvedAmount));
        }
        
        if(balance != null && !balance.isEmpty()) {
            response.setBalance(new Long(balance));
        }
        
        return response;
    }
    
    /**
     * Returns the host's text from field 43 when present; otherwise it maps known codes in field
     * 42 to fixed text. For any other code without field 43, the value read from 43 is returned as
     * is.
     */
    private String getResponseMessage(Response response) {
        String message = response.getString("43");
        
        if(response.wasNull()) {
            if (response.getString("42").equals("0AA")) {
                message = "Approved!";
            } else if (response.getString("42").equals("0ZC")) {
                message = "Batch settled and closed!";
            } else if (response.getString("42").equals("4NR")) {
                message = "Referral, call for authorization";
            }  else if (response.getString("42").equals("5NC")) {
                message = "Declined, card should be held";
            }  else if (response.getString("42").equals("0ER") || response.getString("42").equals("6ER")) {
                message = "Error, retry";
            }  else if (response.getString("42").equals("7ND")) {
                message = "Declined, do not accept";
            }  else if (response.getString("42").equals("7NE")) {
                message = "Card expired, do not accept";
            } else if (response.getString("42").equals("7N7")) {
                message = "Declined based on CVV2, CVC2, or CID";
            }
        }
        
        return message;
    }
    
    /**
     * Writes the fixed prefix, merchant id and serial number back to back with no separators;
     * validate makes sure both config values exist before any send.
     */
    private void writeHeader(OutputStream out, Map<String, String> config) throws IOException {
        out.write(msgId.getBytes());
        out.write(config.get("HOST_FDMS_MID").getBytes());
        out.write(config.get("HOST_FDMS_SN").getBytes());
    }
    
    /**
     * Runs the base checks, then requires eight config keys. Only presence is checked, not format,
     * and one missing key fails every transaction and settlement with the same message.
     */
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        
        if(
            config.get("HOST_FDMS_URL_PRIMARY") == null       ||
            config.get("HOST_FDMS_DID") == null               ||
            config.get("HOST_FDMS_MID") == null               ||
            config.get("HOST_FDMS_SN") == null                ||
            config.get("HOST_FDMS_SVCID") == null             ||
            config.get("HOST_FDMS_APPLICATION") == null       ||
            config.get("HOST_FDMS_QUAL_CODE") == null         ||
            config.get("HOST_FDMS_SIC_CODE") == null
            ) {
            throw new Exception("Configuration for FDMS missing params, contact support");
        }
    }

    /**
     * Fills an authorization request from encrypted client card data and config: brand markers,
     * merchant SE number per brand, track or keyed entry, amount, SIC code, CVV and terminal id.
     * ProtocolException passes through unchanged; every other failure becomes an IOException.
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {
        try {
            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String accountNumber = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
            String cvv = cardData.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(cardData.getCardSecurityCode().getBytes()));

            // Checked on the decrypted number before any field is set.
            if (!CreditCard.isValid(accountNumber)) {
                throw new ProtocolException("Invalid card number");
            }

            // Field 13 starts with a default that the brand checks below replace, except for Carte
            // Blanche and brands that match none of them.
            message.setString("13", "NNNNNNNN");
            message.setString("17", dateOut.format(new Date()));
            message.setString("18", timeOut.format(new Date()));
            // A client approval code is cut to its first six characters, so "ABC1234" becomes
            // "ABC123"; its presence makes capture record the sale offline.
            if ((cardData.getApproval() != null) && (!cardData.getApproval().isEmpty())) {
                if (cardData.getApproval().length() > 6) {
                    message.setString("41", cardData.getApproval().substring(0, 6));
                } else {
                    message.setString("41", cardData.getApproval());
                }
            }
            
            // The postal code in field 34 is cut to nine characters, or padded with spaces to five
            // through lPad when shorter than five; five to nine characters are kept as given.
            if ((cardData.getAvsData() != null) && (!cardData.getAvsData().isEmpty())) {
                String zipCode = cardData.getAvsData();
                if (zipCode.length() > 9) {
                    message.setString("34", zipCode.substring(0, 9));
                } else if (zipCode.length() < 5) {
                    message.setString("34", lPad(zipCode, ' ', 5));
                } else {
                    message.setString("34", zipCode);
                }
            }

            // The first matching brand wins. Each brand other than Visa and MasterCard needs its
            // own SE number key in config, and a missing key fails the request.
            if(CreditCard.isDiscover(accountNumber)) {
                message.setString("13", "PNNNRNNN");
                
                if (!config.containsKey("HOST_FDMS_SE_DISCOVER")) {
                    throw new Exception("Configuration for FDMS missing Discover SE Number, contact support");
                }
                
                message.setString("27", config.get("HOST_FDMS_SE_DISCOVER"));
            } else if(CreditCard.isJCB(accountNumber)) {
                message.setString("13", "PNNNRNNN");
                
                if (!config.containsKey("HOST_FDMS_SE_JCB")) {
                    throw new Exception("Configuration for FDMS missing JCB SE Number, contact support");
                }
                
                message.setString("27", config.get("HOST_FDMS_SE_JCB"));
            } else if(CreditCard.isDiners(accountNumber)) {
                message.setString("13", "PNNNRNNN");
                
                if (!config.containsKey("HOST_FDMS_SE_DINERS")) {
                    throw new Exception("Configuration for FDMS missing Diners SE Number, contact support");
                }
                
                message.setString("27", config.get("HOST_FDMS_SE_DINERS"));
            } else if(CreditCard.isCarteBlanche(accountNumber)) {
                if (!config.containsKey("HOST_FDMS_SE_CARTE_BLANCHE")) {
                    throw new Exception("Configuration for FDMS missing Cart Blanche SE Number, contact support");
                }
                
                message.setString("27", config.get("HOST_FDMS_SE_CARTE_BLANCHE"));
            } else if(CreditCard.isAMEX(accountNumber)) {
                message.setString("13", "ANNNRNNN");
                
                if (!config.containsKey("HOST_FDMS_SE_AMEX")) {
                    throw new Exception("Configuration for FDMS missing AMEX SE Number, contact support");
                }
                message.setString("27", config.get("HOST_FDMS_SE_AMEX"));

                // Outside RETAIL, AMEX requests carry marker 62 = R with the subtotal and tip
                // apart in 79 and 80; capture later lowers 80 after a partial approval.
                if (!config.containsKey("HOST_FDMS_INDUSTRY") || !config.get("HOST_FDMS_INDUSTRY").equalsIgnoreCase("RETAIL")) {
                    message.setString("62", "R");
                    message.setString("79", Long.toString(cardData.getSubTotal()));
                    message.setString("80", Long.toString(cardData.getTip()));
                }
            } else if(CreditCard.isVisa(accountNumber) || CreditCard.isMasterCard(accountNumber)) {
                message.setString("13", "PBNNRNNN");
            }


            // Track 1 takes precedence over track 2, and both give entry code 2002. Only keyed
            // entry (1002) checks the expiry and puts the account number and expiry into fields 08
            // and 09.
            if(track1 != null && track1.length != 0) {
                message.setBytes("11", track1);
                message.setString("16", "2002");
            } else if(track2 != null && track2.length != 0) {
                message.setBytes("10", track2);
                message.setString("16", "2002");
            } else {
                SimpleDateFormat  expDateIn = new SimpleDateFormat("MMyy");
                SimpleDateFormat  expDateOut = new SimpleDateFormat("yyMM");

                // For an expiry of month M, the date is day 1 of M, moved to day 1 of M+1. The
                // card counts as expired once the current time reaches that instant, so it is
                // accepted through the last day of M.
                Date  date = expDateIn.parse(expDate);
                Calendar exp = Calendar.getInstance();

                exp.setTime(date);
                exp.add(Calendar.MONTH, 1);
                exp.set(Calendar.DATE, 1);
                if(!Calendar.getInstance().getTime().before(exp.getTime())) {
                    throw new ProtocolException("Expired card");
                }

                message.setString("09", expDateOut.format(date));
                message.setString("08", accountNumber);
                message.setString("16", "1002");
            }

            // The amount is subtotal plus tip, padded to eight digits: 1250 plus 200 gives
            // "00001450".
            long total = cardData.getSubTotal() + cardData.getTip();
            
            message.setString("14", lPad(Long.toString(total), '0', 8));
            
            // validate only checks that the SIC code exists; it is sent only when it is exactly
            // four characters long.
            if (config.containsKey("HOST_FDMS_SIC_CODE") && config.get("HOST_FDMS_SIC_CODE").length() == 4) {
                message.setString("12", config.get("HOST_FDMS_SIC_CODE"));
            }
            
            // With card confirmation on, a present CVV is sent as "1" plus the code padded to four
            // characters. Otherwise Visa, Discover, Diners and JCB send the presence indicator
            // ("0" when missing) followed by four spaces, and other brands send no field B3.
            if(Boolean.parseBoolean(config.get("HOST_FDMS_CARD_CONF"))) {
                if(cardData.getCardSecurityCodePresence() != null && "1".equals(cardData.getCardSecurityCodePresence()) && cvv != null) {
                    message.setString("B3", "1" + lPad(cvv, ' ', 4));
                } else if(CreditCard.isVisa(accountNumber) || CreditCard.isDiscover(accountNumber) || CreditCard.isDiners(accountNumber) || CreditCard.isJCB(accountNumber)) {
                    message.setString("B3", ((cardData.getCardSecurityCodePresence() == null) ? "0" : cardData.getCardSecurityCodePresence()) + "    ");
                }
            }

            // Longer terminal ids keep their last eight characters, so "ABCDEFGHIJ" becomes
            // "CDEFGHIJ"; shorter ones are right-padded with spaces to eight.
            if (config.containsKey("TERMINAL_ID")) {
                String terminalId = config.get("TERMINAL_ID");
                if (terminalId.length() > 8) {
                    terminalId = terminalId.substring(terminalId.length() - 8);
                }
                message.setString("K6", Formatter.rpad(terminalId, ' ', 8));
            }
            
            message.setString("K9", "VOX003");
        } catch(ProtocolException e) {
            throw e;
        } catch(Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Loads a saved request file into message and returns its field 14 as a number, or 0 when the
     * file has no field 14; cancel and getSettlementRecords use the returned total.
     */
    private long load(Message message, String filename) throws Exception {
        long total = 0;
        
        load(message, filename, true);
        for(Enumeration fields = message.getFields();fields.hasMoreElements();) {
            String type = (String)fields.nextElement();

            if (type.equals("14")) {
                total = Long.parseLong((String)message.getValue(type));
            }
        }
        
        return total;
    }
    
    /**
     * Counterpart of writeMessage: after the base read, the stored account number and expiry are
     * decrypted back into plain form.
     */
    @Override
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        super.readMessage(map, message);
        
        String accountNumber = (String)message.getValue("08");
        String expDate = (String)message.getValue("09");
        
        if(accountNumber != null) {
            message.setString("08", decryptDataToString(accountNumber));
        }
        
        if(expDate != null) {
            message.setString("09", decryptDataToString(expDate));
        }
    }
    
    /**
     * Built by getSettlementRecords. The counts and totals feed field 90 of the settlement header
     * and trailer, and voidRefs lists references whose saved file was empty.
     */
    private class BatchSummary {
        String      id = null;
        long        salesCount = 0, salesTotal = 0;
        long        refundCount = 0, refundTotal = 0;
        ArrayList<String>  voidRefs = new ArrayList<String>();
        
        BatchSummary(String id) {
            this.id = id;
        }
    }
    
    /**
     * Walks every saved request file of the batch and checks it against the client's reference
     * list. It retries pending reversals, sums sales and refunds, and queues the records to
     * upload. Unknown files, missing references and unclaimed archive entries raise
     * ProtocolException unless HOST_FDMS_IGNORE_ORPHAN_PAYMENTS allows them.
     */
    private BatchSummary getSettlementRecords(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector transactions, Vector previousReferences) throws Exception {
        String prefix = "fdms_batch_" + merchant + "_" + batchId + "_req_";

        File dir = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        // A missing directory gives null, so nothing is counted and every client reference is then
        // checked against the archive.
        String[] list = dir.list(new RequestFilter(prefix));
        // A working copy of the client's references; each one found is removed, and whatever
        // remains has no file in this batch.
        ArrayList<String> refs = new ArrayList<String>(references);
        BatchSummary summary = new BatchSummary(batchId);
        StringBuffer incomplete = new StringBuffer();
        
        if(list != null) {
            Message message;
            long total = 0;
            String reference, number;
            MetaData metaData = new SettlementUploadRequest();
        
            for(int i=0;i<list.length;i++) {
                message = new Message(metaData);
                
                // The reference is the text between the prefix and ".phn", so prefix + "17.phn"
                // gives "17".
                reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());

                total = 0;
                try {
                    // When loading fails, a file that is missing, or non-empty with a non-empty
                    // stored map, aborts settlement. An empty file, or one that restores to an
                    // empty map, is listed in voidRefs instead. If the reference is not expected
                    // and orphans are ignored, the failure is only logged.
                    total = load(message, archive + list[i]);
                } catch(Exception e) {
                    Log.p("Load payment file failed: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                    Log.e(e);
                    
                    if (refs.contains(reference) || !Boolean.parseBoolean(config.get("HOST_FDMS_IGNORE_ORPHAN_PAYMENTS"))) {
                        // Check broken file
                        File f = new File(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                        Log.p("Payment file exists: " + f.exists());
                        Log.p("Payment file length: " + f.length());
                        if (!f.exists() || (f.length() != 0 && !restoreObject(Map.class, archive + list[i]).isEmpty())) {
                            throw e;
                        } else {
                            Log.p("Empty payment file: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                            // Empty file, add to voids instead of throwing an exception
                            summary.voidRefs.add(reference);
                        }
                    }
                }

                // Voided references are removed from refs so they are not reported as missing
                // later.
                if (summary.voidRefs.contains(reference)) {
                    // Bad file, void it
                    refs.remove(reference);
                } else if(refs.contains(reference)) {
                    // Pending reversals are retried before totals are taken; the record is saved
                    // again only when at least one reversal was approved.
                    if(isPending(message, true) && !Boolean.parseBoolean(config.get("HOST_FDMS_IGNORE_REVERSALS"))) {
                        if(handlePending(config, message, Integer.parseInt(reference))) {
                            saveMessage(hostName, batchId, merchant, message, Integer.parseInt(reference), true);
                        }
                    }

                    // Voided records and zero totals are left out of the upload and the counts but
                    // still count as accounted for below.
                    if(!isVoided(message) && total != 0) {
                        number = (String)message.getValue("08");
                        // Type 20 counts as a refund; every other type counts as a sale.
                        if(message.getValue("02").equals("20")) {
                            ++summary.refundCount;
                            summary.refundTotal += total;
                        } else {
                            ++summary.salesCount;
                            summary.salesTotal += total;
                        }
                        
                        // Fields 62, 79 and 80 stay only on AMEX records; for every other brand
                        // they are removed before upload, including those that adjust set.
                        if(!CreditCard.isAMEX(number)) {
                            message.clear("62");
                            message.clear("79");
                            message.clear("80");                            
                        }
                        
                        // Fields 00 and 01 are removed from each record; the upload request
                        // carries its processing flags once at its start.
                        message.clear("00");
                        message.clear("01");
                        transactions.addElement(message);
                    }
                    refs.remove(reference);
                } else {
                    // A file the client did not list either aborts settlement or, when orphans are
                    // ignored, is marked orphan and saved again. For a total of 1450, the error
                    // text reads like "14.50 (Ref:17) "; the number format follows the default
                    // locale.
                    if(!Boolean.parseBoolean(config.get("HOST_FDMS_IGNORE_ORPHAN_PAYMENTS"))) {
                        if(!isVoided(message)) {
                            NumberFormat f = NumberFormat.getInstance();
                            f.setMinimumFractionDigits(2);

                            if(incomplete.length() == 0) {
                                incomplete.append("Following payments were not accounted for: "); // followed by: amount (ref), ...
                            }

                            incomplete.append(f.format(total / 100.00) + " (Ref:" + reference + ") ");
                        }
                    } else {
                        try {
                            Message orphan = new Message();
                            load(orphan, archive + list[i]);
                            setOrphan(orphan, true);
                            saveMessage(hostName, batchId, merchant, orphan, Long.parseLong(reference), true);
                        } catch(Exception e) {
                            Log.e(e);
                        }                        
                    }
                }
            }
        }
        
        // Every unlisted payment is collected before one exception is thrown, so the message names
        // all of them at once.
        if(incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }
        
        // Listed references with no file here must appear in the archive references; they go to
        // previousReferences, which makes closeBatch pass false when it closes the batch.
        if(!refs.isEmpty()) {
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
            for(String reference : refs) { //refs are refs that do not have a payment message file
                if(archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
            // Each archived reference the client did not list must load from the previous batch
            // and carry the orphan flag. The ProtocolException thrown inside the try meets the
            // same catch, so it escapes only when orphans are not ignored.
            if(!archiveRefs.isEmpty()) {
                for(String reference : archiveRefs) {
                    Message message = new Message();
                    String prevBatchId = prevBatchId(batchId);
                    
                    try {
                        load(message, archive + "fdms_batch_" + merchant + "_" + prevBatchId + "_req_" + reference + ".phn");
                        if(!isOrphan(message)) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(archiveRefs.toArray()));
                        }
                    } catch(Exception ex) {
                        if(!Boolean.parseBoolean(config.get("HOST_FDMS_IGNORE_ORPHAN_PAYMENTS"))) {
                            throw ex;
                        }
                    }
                }
            }
        }
        
        return summary;
    }
    
    /**
     * Matches file names by prefix. Because the prefix ends in "_req_", batch "1" does not match
     * files of batch "12".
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
     * Looks the merchant up in batches; a missing entry gives the same text as a closed batch, and
     * closeBatch handles BatchNotFoundException on its own.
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

    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }

    /**
     * Primary first, then secondary when configured; validate ensures the primary URL exists, so
     * the list never starts empty.
     */
    private List getDiscoveryList(Map<String, String> config) {
        Vector urls = new Vector(3);
        
        String key = "HOST_FDMS_URL_PRIMARY";
        if (config.containsKey(key)) {
            urls.addElement(config.get(key));
        }
        
        key = "HOST_FDMS_URL_SECONDARY";
        if (config.containsKey(key)) {
            urls.addElement(config.get(key));
        }
        
        return urls;
    }
    
    private String getClientRef(int reference) {
        // The reference is padded to seven digits before the fixed suffix is added, so 42 becomes
        // "0000042V000306".
        return lPad(Integer.toString(reference), '0', 7) + "V000306";
    }

    /**
     * Rewrites each request file of the batch so it keeps only fields declared in the
     * ArchiveRequest metadata plus ORPHAN, and saves it with the last argument false. A failure on
     * one file is logged and the loop moves on to the next.
     */
    @Override
    protected void archiveBatch(String host, String batchId, String merchant) throws IOException {
        String prefix = "fdms_batch_" + merchant + "_" + batchId + "_req_";

        File dir = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String[] list = dir.list(new RequestFilter(prefix));

        if(list != null) {
            Message message;
            String reference;
            Vector metaDataFields, messageFields;
            Enumeration e, e2;
            MetaData metaData = new ArchiveRequest();
            
            for(int i=0;i<list.length;i++) {
                try {
                    message = new Message(metaData);
                    
                    reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());

                    metaDataFields = new Vector();
                    messageFields = new Vector();
                    
                    // Remove fields not declared in the ArchiveRequest MetaData
                    load(message, archive + list[i]);
                    for(e = metaData.getFields();e.hasMoreElements();) {
                        metaDataFields.addElement(e.nextElement());
                    }

                    for(e = message.getFields();e.hasMoreElements();) {
                        messageFields.addElement(e.nextElement());
                    }
                    
                    // Whatever remains after removing the declared fields is cleared from the
                    // message; ORPHAN is taken off this list so getSettlementRecords can still see
                    // the flag later.
                    messageFields.removeAll(metaDataFields);

                    // Keep the orphan flag
                    messageFields.remove("ORPHAN");
                    for(e2 = messageFields.elements();e2.hasMoreElements();) {
                        message.clear((String)e2.nextElement());
                    }

                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), false);
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }    
    
    /**
     * Sends one message outside any session with simpleTransaction, building a new VXN instance
     * per call. It retries like settle and returns the parsed reply without checking its code.
     * capture, cancel, adjust and handlePending use it.
     */
    private Response send(Map<String, String> config, com.selnoto.host.Message message, int reference) throws IOException, ProtocolException, VXNException, Exception {
        Response            response = new Response();
        ByteArrayOutputStream  out = new ByteArrayOutputStream();
        ByteArrayInputStream   in = null;

        int    retryMax = config.containsKey("HOST_FDMS_RETRY_MAX") ? Integer.parseInt(config.get("HOST_FDMS_RETRY_MAX")) : 3;
        int    connectTimeout = (config.get("HOST_FDMS_CONNECT_TIMEOUT") == null) ? -1 : Integer.parseInt(config.get("HOST_FDMS_CONNECT_TIMEOUT"));

        String          merchant = config.get("HOST_FDMS_MID");
        VXN             host = VXN.getInstance(
            getDiscoveryList(config), 
            config.get("HOST_FDMS_DID"), 
            merchant,
            config.get("HOST_FDMS_SN"),
            config.get("HOST_FDMS_SVCID"), 
            config.get("HOST_FDMS_APPLICATION")
        );
        
        if (connectTimeout != -1) {
            host.setTimeout(connectTimeout);
        }
        
        writeHeader(out, config);
        message.write(out, 0);

        if(debug) {
            Log.p("sending (" + reference + ")" + new String(out.toByteArray()));
        }
        
        for(int tries=0;;) {
            try {
                char[] inToUs;

                // The client reference comes from the transaction's reference, so retries of the
                // same request carry the same reference.
                inToUs = host.simpleTransaction(getClientRef(reference), toCharArray(out.toByteArray()));

                if(debug) {
                    Log.p("Received:" + new String(inToUs));
                }
                
                in = new ByteArrayInputStream(toByteArray(inToUs));
                response.read(in);
                break;
            } catch(Exception e) {
                if(++tries == retryMax) {
                    throw e;
                }
            }
        }

        return response;
    }
    
    /**
     * The account number and expiry are encrypted in place only for the base serialization, then
     * restored, so callers keep working with the plain values after saveMessage.
     */
    @Override
    public Map writeMessage(com.selnoto.host.Message message) throws Exception {
        String accountNumber = (String)message.getValue("08");
        String expDate = (String)message.getValue("09");
        
        if(accountNumber != null) {
            message.setString("08", encryptData(accountNumber));
        }
        
        if(expDate != null) {
            message.setString("09", encryptData(expDate));
        }
        
        Map map = super.writeMessage(message);
        
        if(accountNumber != null) {
            message.setString("08", accountNumber);
        }
        
        if(expDate != null) {
            message.setString("09", expDate);
        }
        
        return map;
    }      

    /**
     * Resends this message if it is pending and then walks its nested messages the same way, so a
     * reversal that adjust attached to a transaction is retried too. Returns true when any send
     * was approved; failures are logged and the pending flag stays for the next settlement.
     */
    private boolean handlePending(Map<String, String> config, com.selnoto.host.Message message, int reference) {
        boolean                 handledPending = false;
        
        if(isPending(message)) {
            try {
                Response resp = send(config, message, reference);
                if(resp.getString("42").equals("0AA")) {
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
}
