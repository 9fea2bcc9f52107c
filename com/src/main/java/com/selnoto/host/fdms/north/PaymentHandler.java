/*
 * Sends card payments to a VXN host and keeps each payment as a per-batch archive file until the
 * batch is settled. Sale, authorize and refund build a request with load(Message, params, card)
 * and pass it to capture, which either stores it for the batch upload or sends it through send
 * with a prepared reversal. Cancel and adjust reload the stored request to send reversals or a new
 * authorization. closeBatch gathers the stored requests with getSettlementRecords and uploads them
 * in one session of header, detail pairs and trailer. The inherited batches map from merchant to
 * batch id is shared state, and each payment operation locks on the batch id and rejects a closed
 * batch.
 */
package com.selnoto.host.fdms.north;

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
import com.selnoto.touchscreen.Storage;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.datawire.vxn3.SessionContext;
import net.datawire.vxn3.VXN;
import net.datawire.vxn3.VXNException;
import net.datawire.vxn3.VXNReturnCodeException;
import net.datawire.vxn3.VXNStatusException;

/**
 * Handler for the FDMS North host. The settings, hostName, batches, archive and debug members used
 * throughout come from PaymentHandlerAdapter, and every archive file name built here starts with
 * the literal prefix fdms_north_batch_ followed by merchant, batch id, _req_ and the reference.
 */
public class PaymentHandler extends PaymentHandlerAdapter {
    /**
     * Amounts are in minor units, so 99999 is the 999.99 in the trailing note. load rejects a sent
     * tip above it and adjust rejects a new POS tip above it, both with TIP_LIMITATION_ERROR.
     */
    public final static int TIP_LIMIT = 99999; //999.99
    public final static String TIP_LIMITATION_ERROR = "FDMS North Processor Limitation: Combined Gratuity and Tip cannot be more than 999.99.";

    //
    // For reflection
    //
    public PaymentHandler() {
        // The reflective constructor has no collaborators for the adapter but still needs
        // setParams, since the settings name, serial parameter and host name are read by the batch
        // and reference calls below.
        setParams();
    }

    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        
        setParams();
    }        

    private void setParams() {
        // settings is the first argument to newBatchId and getReferenceNumber, and hostName the
        // first argument to saveBatch, saveMessage, closeBatch and the archive reference lookups.
        settings = "FDMSNorthPaymentHandler.phn";
        serialParam = "HOST_FDMS_NORTH_TID";
        hostName = "fdms_north";            
    }        
    
    @Override
    public boolean supportsIncrementalAuth() {
        // Returns true; adjust handles a higher total by authorizing the new amount and reversing
        // the original, and a lower one with a partial reversal.
        return true;
    }            
    
    @Override
    public boolean ping() {
        // Reports the host as reachable without contacting it; connection problems show up only
        // when send or a settlement session fails.
        return true;
    }
    
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> params) throws IOException {
        // Returns the merchant's open batch when there is one. Only when getBatchId throws
        // BatchNotFoundException is a new id created, saved and put into batches; the put comes
        // last, so a failed newBatchId or saveBatch leaves the merchant without a batch. Such a
        // failure is logged and rethrown as an IOException carrying only the message. The method
        // is synchronized so two concurrent calls on this handler cannot both create a batch.
        String batchId = null;
        String merchant = params.get("HOST_FDMS_NORTH_MID");

        try {
            batchId = getBatchId(merchant);
        } catch (BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, merchant);

                saveBatch(hostName, batchId, merchant, params);        

                batches.put(merchant, batchId);
            } catch (Exception ex) {
                Log.e(ex);

                throw new IOException(ex.getMessage());
            }
        }

        return batchId;
    }
    
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> params, ArrayList<String> refNumbers) throws PublicKeyMismatchException {
        // The reference comes from getReferenceNumber with false as its fifth argument, whereas
        // capture passes true; it forms the client reference for the whole settlement session. The
        // response takes one of four shapes: code 0 when the batch is closed locally and removed
        // from batches; code 1 with processed false and a result map under "void" listing
        // references whose files were empty; code 1 with the host's or an exception's text; or,
        // for a batch not in batches, processed true with code 0 only when equalsArchiveReferences
        // reports a match.
        int reference = 0;
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = params.get("HOST_FDMS_NORTH_MID");
        VXN host = null;
        SessionContext session = null;

        try {
            validate(signature, params);            
            
            String batchId = getBatchId(merchant);
            reference = getReferenceNumber(settings, hostName, batchId, merchant, false, 9900);
            
            // Locks on the same batch id string that sale, refund, cancel and adjust lock on, so
            // no payment file changes while records are gathered and uploaded. isClosed is checked
            // inside the lock because the batch may have been removed between getBatchId and here.
            synchronized(batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // Demo mode closes the batch locally with true as the last argument and sends
                // nothing; getSettlementRecords is not called, so unaccounted or empty payment
                // files are not checked.
                if (Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_DEMO_MODE"))) {
                    String nonCriticalErrorMsg = "";
                    
                    try {
                        closeBatch(hostName, batchId, merchant, true);
                    } catch (NonCriticalException e) {
                        // A NonCriticalException from closeBatch does not fail the settlement; its
                        // text is returned beside the success code.
                        nonCriticalErrorMsg = e.getMessage();
                    }
                    
                    batches.remove(merchant);
                    
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Demo Mode Approval");
                    response.setRefNumber(Integer.toString(reference));        
                    response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                } else {
                    Vector transactions = new Vector();                    
                    Vector previousReferences = new Vector();
                    // getSettlementRecords fills transactions with the detail messages to upload
                    // and previousReferences with caller references found only in the archive; it
                    // throws ProtocolException when a reference cannot be matched.
                    BatchSummary summary = getSettlementRecords(params, batchId, merchant, refNumbers, transactions, previousReferences);
                    
                    // Empty payment files must be voided by the caller first, so nothing is sent
                    // and the batch stays open; the map's "void" entry lists their references.
                    if (!summary.voidRefs.isEmpty()) {
                        Map map = new HashMap();

                        map.put("void", summary.voidRefs);

                        response.setProcessed(false);
                        response.setCode("1");            
                        response.setResult(map);
                    } else {
                        if (transactions.isEmpty()) {
                            String nonCriticalErrorMsg = "";
                            
                            try {
                                // With no records to upload the batch is closed without a host
                                // session. The last argument is true only when no caller reference
                                // had to be taken from the archive, the same rule used after a
                                // successful upload.
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch (NonCriticalException e) {
                                nonCriticalErrorMsg = e.getMessage();
                            }
                            
                            batches.remove(merchant);
                            
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Batch was empty, auto settled");
                            response.setRefNumber(Integer.toString(reference));
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                        } else {                        
                            String nonCriticalErrorMsg = "";
                            Response r0;
                            // An absent timeout leaves -1, meaning the VXN default is kept; a
                            // non-numeric value throws NumberFormatException and ends in the
                            // generic error response.
                            int timeout = params.get("HOST_FDMS_NORTH_CONNECT_TIMEOUT") == null
                                    ? -1
                                    : Integer.parseInt(params.get("HOST_FDMS_NORTH_CONNECT_TIMEOUT"));

                            // The VXN instance is built from the configured ids and the discovery
                            // list, and the same instance and session carry every settlement
                            // payload.
                            host = VXN.getInstance(getDiscoveryList(params), params.get("HOST_FDMS_NORTH_DID"), merchant, params.get("HOST_FDMS_NORTH_TID"), params.get("HOST_FDMS_NORTH_SVCID"), params.get("HOST_FDMS_NORTH_APPLICATION"));

                            if (timeout != -1) {
                                host.setTimeout(timeout);
                            }

                            //
                            // Settlement in VXN works as follows:
                            // Initiate Session
                            // Message 1 --> Batch Summary Request with Batch Total
                            //           <-- Acknowledgement of Batch Request
                            // Message 2 --> Settlement Detail Items 1 ... N
                            //           <-- Acknowledgement
                            // Message N --> Batch Summary Type B with Batch Total and count
                            //           <-- Acknowledgement: Batch has closed.
                            // Terminate Session
                            //

                            //
                            // Payload 1 --> Batch Header
                            //
                            session = host.initiateSession(getClientRef(reference));

                            // Each stage runs only when the previous reply's field 1 starts with
                            // OK, and r0 keeps the last reply, so the final check and the message
                            // report either the first stage that failed or the trailer's answer.
                            r0 = settle(host, session, params, summary, reference, true);

                            if (r0.getString("1").startsWith("OK")) {
                                //
                                // Payload 2-N --> Settlement Detail
                                //

                                r0 = settle(host, session, params, reference, transactions);

                                if (r0.getString("1").startsWith("OK")) {
                                    //
                                    // Payload N+1 --> Batch Trailer
                                    //

                                    r0 = settle(host, session, params, summary, reference, false);
                                }
                            } 

                            // Processed is true once the session ran, even when the host did not
                            // accept the batch and code 1 is returned.
                            response.setProcessed(true);

                            if (r0.getString("1").startsWith("OK")) {
                                try {
                                    // The batch is closed and dropped from batches only after the
                                    // last reply starts with OK; otherwise it stays open for
                                    // another try.
                                    closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                                } catch (NonCriticalException e) {
                                    nonCriticalErrorMsg = e.getMessage();
                                }
                                
                                batches.remove(merchant);
                                
                                response.setCode("0");                            
                            } else {
                                response.setCode("1");                            
                            }                        

                            response.setMessage(r0.getString("1"));                                    
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);                                    
                        }
                    }
                
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);

            throw pkme; // Special case
        } catch (BatchNotFoundException e) {
            // Silently return error
            response.setProcessed(true);
            // A batch missing from batches counts as success when the caller's references equal
            // those archived for the merchant; otherwise code 1 is returned with the closed-batch
            // text.
            response.setCode(equalsArchiveReferences(hostName, merchant, refNumbers) ? "0" : "1");            
            response.setMessage(e.getMessage());                    
        } catch (VXNStatusException ve) {
            Log.e(ve);

            response.setProcessed(false);
            response.setCode("1");            
            // Host status and return-code failures keep processed false to mark that nothing was
            // settled, and the codes are placed in the message.
            response.setMessage("Unable to process settlement (" + ve.getStatusCode() + ": " + ve.getStatusText() + ")");                    
        } catch (VXNReturnCodeException ve) {
            Log.e(ve);

            response.setProcessed(false);
            response.setCode("1");            
            response.setMessage("Unable to process settlement (" + ve.getReturnCode() + ")");                    
        } catch (VXNException ve) {
            // This branch does not log; the message uses the cause's text when there is one.
            Throwable t = ve.getCause();
            
            response.setProcessed(false);
            response.setCode("1");            
            response.setMessage("Unable to process settlement (" + (t == null ? ve.getMessage() : t.getMessage()) + ")");  
        } catch (Exception e) {
            Log.e(e);

            // An exception wrapping a VXNException reports the wrapped message; any other,
            // including ProtocolException from getSettlementRecords, reports its own.
            Throwable t = e.getCause();
            response.setProcessed(false);
            response.setCode("1");                
            response.setMessage("Unable to process settlement (" + ((t != null && t instanceof VXNException) ? t.getMessage() : e.getMessage()) + ")");
        } finally {
            // The session is terminated in every outcome once it was opened, with the same client
            // reference; a failure to terminate is logged and does not change the response.
            if (host != null && session != null) {
                try {
                    host.terminateSession(session, getClientRef(reference), toCharArray("".getBytes()));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }            
        
        return response;
    }    

    /**
     * Sends the batch header or trailer totals.
     * 
     * @param getHeader true for the batch header, false for the batch trailer
     */
    private Response settle(VXN host, SessionContext session, Map<String, String> params, BatchSummary summary, int reference, boolean getHeader) throws Exception {
        // Builds one message: the header starts with writeHeader's prefix, the trailer with "B."
        // plus its transaction code, and both carry the count in field 24 and the total in field
        // 27. Only exceptions are retried, up to HOST_FDMS_NORTH_RETRY_MAX attempts or 3 when it
        // is absent; the reply's content is not checked here, so closeBatch tests field 1 for OK.
        int tries = 0;
        
        int max = params.containsKey("HOST_FDMS_NORTH_RETRY_MAX")
                ? Integer.parseInt(params.get("HOST_FDMS_NORTH_RETRY_MAX"))
                : 3;
        
        Response response = new Response();
        Message message = new Message(getHeader ? new SettlementHeaderRequest() : new SettlementTrailerRequest());
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (getHeader) {
            writeHeader(out, params);
        } else {
            out.write(("B." + message.getMetaData().getTransactionCode()).getBytes());
        }            
        
        message.setString("00", message.getMetaData().getTransactionCode());
        message.setString("24", Long.toString(summary.count));
        // summary.total is net of refunds and can be negative; with 1500 in sales and 2000 in
        // refunds it is -500 and field 27 carries 500.
        message.setString("27", Long.toString(Math.abs(summary.total)));
        
        message.write(out, 0);
        
        if (debug) {
            Log.p(new String(out.toByteArray()));
        }

        // With max 3 a connection that keeps failing is tried three times and the third exception
        // is thrown; the same bytes are resent each time.
        for (;;) {
            try {
                byte [] message1 = toByteArray(host.sessionTransaction(session, getClientRef(reference), toCharArray(out.toByteArray())));

                if (debug) {
                    Log.p(new String(message1));
                }
                
                response.read(new ByteArrayInputStream(message1));
                break;
            } catch (Exception e) {
                tries++;

                if (tries == max) {
                    throw e;
                }
            }                
        }           
        
        return response;
    }
    
    private Response settle(VXN host, SessionContext session, Map<String, String> params, int reference, Vector transactions) throws Exception {
        // Sends the detail messages two per payload: the first of each pair is preceded by "B."
        // and its transaction code, and the payload goes out after the second. Five messages give
        // payloads {1,2}, {3,4} and {5}. A pair must be answered with OK or a ProtocolException
        // ends the upload; the odd last payload's reply is returned unchecked for closeBatch to
        // test. Each message is reshaped from the stored request before it is written.
        int count = 0;
        
        int max = params.containsKey("HOST_FDMS_NORTH_RETRY_MAX")
                ? Integer.parseInt(params.get("HOST_FDMS_NORTH_RETRY_MAX"))
                : 3;
        
        Response response = new Response();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String clientRef = getClientRef(reference);
        
        for (Enumeration e = transactions.elements(); e.hasMoreElements();) {
            Message message = (Message)e.nextElement();
            // Field 05 holds the card number that capture stored and A014 the table value from the
            // authorization reply; both are read before the table fields are cleared and rebuilt
            // below.
            String trackData = (String)message.getValue("05");
            String cavv = (String)message.getValue("A014");
            
            count++;
            
            //
            // Clear out anything which may be lingering
            //
            message.clearTableFields();
            
            //
            // Swiped cards are settled with the card number and expiration date as track data
            //
            if (message.getValue("29").toString().equals("90")) {
                // Entry mode 90 marks a swiped card. The stored expiration in field 06 is MMyy and
                // is reformatted as yyMM, so card number N with 0927 becomes N=2709 in field 04,
                // and fields 05 and 06 are cleared.
                SimpleDateFormat in = new SimpleDateFormat("MMyy");
                SimpleDateFormat out1 = new SimpleDateFormat("yyMM");
                String expiration = (String)message.getValue("06");                        
                Date date = in.parse(expiration);
                
                message.setString("04", trackData + "=" + out1.format(date));
                message.clear("05");
                message.clear("06");
            }

            // The brand is taken from the card number in field 05; the stored A014 value is
            // rebuilt under the S014 tag for settlement, where cancel and adjust use R014.
            if (CreditCard.isVisa(trackData)) {            
                String commCard = (String)message.getValue("A0VI");
                
                if (cavv != null) {
                    //
                    // Replace the amounts with the original and current authorized totals
                    //
                    cavv = cavv.substring(0, cavv.length() - 24);
                    // For Visa the last 24 characters are replaced with ORIGINAL_AUTHORIZED_TOTAL
                    // and AUTHORIZED_TOTAL, each passed to lPad with '0' and 12; a stored value of
                    // 40 characters keeps its first 16. A value shorter than 24 characters throws
                    // and ends the settlement.
                    cavv += lPad((String)message.getValue("ORIGINAL_AUTHORIZED_TOTAL"), '0', 12);
                    cavv += lPad((String)message.getValue("AUTHORIZED_TOTAL"), '0', 12);
                    message.addTableField("S014" + cavv);
                }
                
                if (commCard != null) {
                    message.addTableField("S0VI" + commCard); 
                }
            } else if (CreditCard.isMasterCard(trackData)) {
                if (cavv != null) {
                    // For MasterCard 25 characters are dropped and two lPad results of 13 and 12
                    // are appended, the second from AUTHORIZED_TOTAL; ORIGINAL_AUTHORIZED_TOTAL is
                    // not sent.
                    cavv = cavv.substring(0, cavv.length() - 25); // Start with data we want
                    cavv += lPad(" ", ' ', 13);
                    cavv += lPad((String)message.getValue("AUTHORIZED_TOTAL"), '0', 12);
                    
                    message.addTableField("S014" + cavv);
                }
            } else if (CreditCard.isAMEX(trackData)) {
                if (cavv != null) {
                    // For AMEX the table is built from two slices of the stored value, characters
                    // 1 to 15 and 22 to 33, joined by the 0x1D group separator; a stored value
                    // shorter than 34 characters throws StringIndexOutOfBoundsException and ends
                    // the settlement.
                    message.addTableField("S0AX03201" + cavv.substring(1, 16) + '\u001d' + "02" + cavv.substring(22, 34));
                }
            } 
            
            //
            // Default settlement code
            //
            message.setString("12", "999");
            
            // The transaction code prefix is written only before an odd-numbered message, so the
            // two messages of a pair share one prefix.
            if (count % 2 == 1) {
                out.write(("B." + message.getMetaData().getTransactionCode()).getBytes());
            }
            
            message.write(out, 0);

            //
            // Messages are sent two at a time
            //
            if (count % 2 == 0) {
                if (debug) {
                    Log.p(new String(out.toByteArray()));
                }
                
                // Only exceptions are retried, with the same bytes because out is reset only after
                // an OK reply; a non-OK reply is not retried.
                int tries = 0;
                
                for (;;) {
                    try {
                        byte [] payload = toByteArray(host.sessionTransaction(session, clientRef, toCharArray(out.toByteArray())));

                        if (debug) {
                            Log.p(new String(payload));
                        }

                        response.read(new ByteArrayInputStream(payload));
                    } catch (Exception ex) {
                        if (++tries == max) {
                            throw ex;
                        }

                        continue;
                    }

                    if (response.getString("1").startsWith("OK")) {
                        out.reset();

                        break;
                    } else {
                        throw new ProtocolException(response.getString("1"));
                    }            
                }                
            }
        }
        
        // An odd count leaves the last message buffered; it is sent alone and its reply becomes
        // the return value. With an even count the return value is the last pair's OK reply.
        if (count % 2 == 1) {
            if (debug) {
                Log.p(new String(out.toByteArray()));
            }
            
            int tries = 0;
                
            for (;;) {
                try {
                    byte [] payload = toByteArray(host.sessionTransaction(session, clientRef, toCharArray(out.toByteArray())));

                    if (debug) {
                        Log.p(new String(payload));
                    }

                    response.read(new ByteArrayInputStream(payload));
                    break;
                } catch (Exception ex) {
                    if (++tries == max) {
                        throw ex;
                    }
                }                
            }           
        }
        
        return response;            
    }
    
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        // Builds the request as sale does, then forces transaction code 16; outside demo mode
        // capture sees that code and stores the refund for the batch upload without contacting the
        // host, and getSettlementRecords subtracts it from the total. The card number and
        // expiration are decrypted here because capture writes them into fields 05 and 06.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, params);
            
            String merchant = params.get("HOST_FDMS_NORTH_MID");
            String batchNumber = getBatchId(merchant);
            
            synchronized(batchNumber) {
                if (isClosed(batchNumber)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                Message message = new Message(new AuthRequest());
                
                String accountNumber = paymentCardData.getNumber() == null
                        ? null
                        : decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()));
                String expDate = paymentCardData.getExpDate() == null
                        ? null
                        : decryptClientDataToString(Base64.decode(paymentCardData.getExpDate().getBytes()));
                
                load(message, params, paymentCardData);
                
                message.setString("00", "16");
                
                response = capture(signature, params, message, batchNumber, merchant, accountNumber, expDate);
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);

            throw pkme; // Special case
        } catch (Exception e) {
            Log.e(e);

            // Every failure other than a key mismatch becomes processed false with code 1;
            // prefixing "" turns a null message into the text null.
            response.setProcessed(false);
            response.setCode("1");                
            response.setMessage("" + e.getMessage());                    
        }
        
        return response;
    }
    
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        // Loads the stored request for the given reference into a ReversalRequest message and
        // delegates to the private cancel with save true. A reference that is not a number throws
        // before message is set, so it reaches the plain error response.
        int referenceNumber = 0;
        Message message = null;
        String merchant = params.get("HOST_FDMS_NORTH_MID");
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, params);
            
            String batchNumber = getBatchId(merchant);
            Response r = new Response();
            
            referenceNumber = Integer.parseInt(paymentCardData.getRefNumber());
            message = new Message(new ReversalRequest());
            
            synchronized(batchNumber) {
                if (isClosed(batchNumber)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                load(message, archive + "fdms_north_batch_" + merchant + "_" +  batchNumber + "_req_" + referenceNumber + ".phn");

                response = cancel(message, params, paymentCardData, true);
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);

            throw pkme; // Special case
        } catch (Exception e) {
            boolean handled = false;
            
            // A host communication failure is reported as a successful void: the record is marked
            // voided and pending and saved, so getSettlementRecords leaves it out of the upload
            // and offers it to handlePending. If that save fails the error response below is used
            // instead.
            if (message != null && (e instanceof VXNException || (e.getCause() instanceof VXNException))) {
                try {
                    setVoided(message, true);
                    setPending(message, true);
                    saveMessage(hostName, getBatchId(merchant), merchant, message, referenceNumber, true);

                    handled = true;

                    response.setProcessed(true);
                    response.setCode("0");                                     
                    response.setMessage("Cancelled");
                    response.setRefNumber(Integer.toString(referenceNumber));
                } catch (Exception e2) {
                
                }
            }    
            
            if (!handled) {
                Log.e(e);

                Throwable t = e.getCause();            
                response.setProcessed(false);
                response.setCode("1");                        
                response.setMessage("Unable to process void (" + ((t != null && t instanceof VXNException) ? t.getMessage() : e.getMessage()) + ")");     
            }                        
        }            
        
        return response;
    }        
    
    private PaymentCardDataResponse cancel(Message message, Map<String, String> params, PaymentCardData paymentCardData, boolean save) throws PublicKeyMismatchException {
        // Field 03 is set to AUTHORIZED_TOTAL so the reversal carries the amount currently held,
        // which adjust may have lowered. A message already voided returns success without
        // contacting the host, so a repeated cancel gives the same answer.
        int referenceNumber = Integer.parseInt(paymentCardData.getRefNumber());
        String merchant = params.get("HOST_FDMS_NORTH_MID");
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            String batchNumber = getBatchId(merchant);
            Response r = new Response();
            
            synchronized(batchNumber) {
                if (isClosed(batchNumber)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                //
                // Send the authorized amount
                //
                message.setString("03", (String)message.getValue("AUTHORIZED_TOTAL"));

                if (isVoided(message)) {
                    //
                    // Already voided, report success
                    //
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Cancelled");
                    response.setRefNumber(Integer.toString(referenceNumber));                    
                } else {
                    String accountNumber = (String)message.getValue("05");

                    // Demo mode approves without marking the message voided, so the save at the
                    // end is skipped.
                    if (Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_DEMO_MODE"))) {
                        response.setProcessed(true);
                        response.setCode("0");                                     
                        response.setMessage("Demo Mode Approval");
                        response.setApproval("111111");
                        response.setRefNumber(Integer.toString(referenceNumber));
                    } else if (message.getValue("00").toString().equals("16") || !supportsReversal(accountNumber) || Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_IGNORE_REVERSALS"))) {
                        //
                        // No reversal is sent; the payment is only marked voided in the batch
                        //
                        setVoided(message, true);
                        
                        response.setProcessed(true);
                        response.setCode("0");                                     
                        response.setMessage("Cancelled");
                        response.setRefNumber(Integer.toString(referenceNumber));
                    } else {
                        // A force sale, code 21 from sale when an approval code was given, is
                        // marked voided even when the host declines the reversal.
                        boolean forceFlag = message.getValue("00").toString().equals("21");
                        String commercialCard = (String)message.getValue("A014");
                   
                        // The stored code is replaced with the reversal request's own code and the
                        // table fields are cleared, so only the R014 and R053 tables built below
                        // go out.
                        message.setString("00", message.getMetaData().getTransactionCode());

                        message.clearTableFields();

                        if (CreditCard.isVisa(accountNumber)) {                                
                            if (commercialCard != null) {
                                //
                                // Replace the amounts with the original and current authorized totals
                                //
                                commercialCard = commercialCard.substring(0, commercialCard.length() - 24);
                                // Visa swaps the last 24 characters for both totals, MasterCard
                                // the last 25 for two lPad results ending with the current total,
                                // and Discover, Diners and JCB the last 12 for the current total;
                                // other brands send no R014.
                                commercialCard += lPad((String)message.getValue("ORIGINAL_AUTHORIZED_TOTAL"), '0', 12);
                                commercialCard += lPad((String)message.getValue("AUTHORIZED_TOTAL"), '0', 12);
                                message.addTableField("R014" + commercialCard);
                            }
                        } else if (CreditCard.isMasterCard(accountNumber)) {
                            if (commercialCard != null) {
                                //
                                // Replace the amount with the authorized total
                                //
                                commercialCard = commercialCard.substring(0, commercialCard.length() - 25);
                                commercialCard += lPad(" ", ' ', 13);
                                commercialCard += lPad((String)message.getValue("AUTHORIZED_TOTAL"), '0', 12);
                                message.addTableField("R014" + commercialCard);
                            }
                        } else if (CreditCard.isDiscover(accountNumber) || CreditCard.isDiners(accountNumber) || CreditCard.isJCB(accountNumber)) {
                            if (commercialCard != null) {
                                commercialCard = commercialCard.substring(0, commercialCard.length() - 12);
                                commercialCard += lPad((String)message.getValue("AUTHORIZED_TOTAL"), '0', 12);
                                message.addTableField("R014" + commercialCard);
                            }
                        }

                        // A partially approved payment also sends R053 with PARTIAL_AUTH_TOTAL,
                        // but only for the five brands listed.
                        if (isPartialAuth(message) && (CreditCard.isVisa(accountNumber) || CreditCard.isMasterCard(accountNumber) || CreditCard.isDiscover(accountNumber) || CreditCard.isDiners(accountNumber) || CreditCard.isJCB(accountNumber))) {
                            message.addTableField("R053" + lPad((String)message.getValue("PARTIAL_AUTH_TOTAL"), '0', 12));
                        }

                        r = send(params, message, referenceNumber);

                        response.setProcessed(true);

                        // The reversal counts as approved only when field 1 starts with AP; the
                        // approval returned is the original authorization's code from field 22.
                        if (r.getString("1").startsWith("AP") || forceFlag) {
                            setVoided(message, true);

                            response.setCode("0");                                     
                            response.setMessage("Cancelled");                                    
                        } else {
                            response.setCode("1");                            
                            response.setMessage(r.getString("1"));
                        }                                

                        response.setApproval((String)message.getValue("22"));
                        response.setRefNumber(Integer.toString(referenceNumber));                                
                    }
                
                    if (isVoided(message)) {
                        // Pending states are removed from a voided message before it is saved;
                        // with save false, as in adjust, the caller saves.
                        removeAllPendingStates(message);
                        
                        if (save) {
                            saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);                
                        }
                    }
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);

            throw pkme; // Special case
        } catch (Exception e) {
            boolean handled = false;
            
            // Same fallback as the public cancel, except that the record is saved only when save
            // is true; adjust passes false and saves after attaching the reversal.
            if (message != null && (e instanceof VXNException || (e.getCause() instanceof VXNException))) {
                try {
                    setVoided(message, true);
                    setPending(message, true);

                    if (save) {                    
                        saveMessage(hostName, getBatchId(merchant), merchant, message, referenceNumber, true);
                    }

                    handled = true;

                    response.setProcessed(true);
                    response.setCode("0");                                     
                    response.setMessage("Cancelled");
                    response.setRefNumber(Integer.toString(referenceNumber));
                } catch (Exception e2) {
                
                }
            }

            if (!handled) {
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
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {        
        // Locks the batch, builds the request from the card data and chooses the code: a non-empty
        // approval in field 22 makes it 21, which capture stores without sending; otherwise the
        // AuthRequest's own code is used and capture sends it.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, params);
            
            String merchant = params.get("HOST_FDMS_NORTH_MID");
            String batchNumber = getBatchId(merchant);
            
            synchronized(batchNumber) {
                if (isClosed(batchNumber)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                Message message = new Message(new AuthRequest());                
                String accountNumber = paymentCardData.getNumber() == null
                        ? null
                        : decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()));
                String expDate = paymentCardData.getExpDate() == null
                        ? null
                        : decryptClientDataToString(Base64.decode(paymentCardData.getExpDate().getBytes()));
                
                load(message, params, paymentCardData);
                                
                //
                // With an auth code the transaction is treated as offline voice
                //
                if (message.getValue("22") != null && message.getValue("22").toString().length() > 0) {
                    message.setString("00", "21");                    
                } else {
                    message.setString("00", message.getMetaData().getTransactionCode());
                }
                
                response = capture(signature, params, message, batchNumber, merchant, accountNumber, expDate);
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);

            throw pkme; // Special case
        } catch (Exception e) {
            Log.e(e);
            
            response.setProcessed(false);
            response.setCode("1");                
            response.setMessage("" + e.getMessage());
        }           
        
        return response;
    }    

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        // Authorization and sale are the same request here; adjust later changes the amount on the
        // stored record.
        return sale(signature, params, paymentCardData);
    }
    
    //
    // A lower total is handled with a partial reversal; a higher total gets a new authorization
    // followed by a void of the original.
    //
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> params, PaymentCardData paymentCardData) throws PublicKeyMismatchException {
        // Reloads the stored request, applies the POS subtotal and tip, then takes one of four
        // paths: tip-only change saved locally, lower total with a partial reversal, higher total
        // with a new authorization and a void of the original, or a local save.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, params);
            
            String merchant = params.get("HOST_FDMS_NORTH_MID");            
            String batchNumber = getBatchId(merchant);
            
            synchronized(batchNumber) {
                if (isClosed(batchNumber)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
            
                int referenceNumber = 0;
                Message message = new Message(new AuthRequest());

                if (paymentCardData.getRefNumber().length() <= 0) {
                    throw new Exception("Reference number not found");
                }

                referenceNumber = Integer.parseInt(paymentCardData.getRefNumber());                
                
                load(message, archive + "fdms_north_batch_" + merchant + "_" + batchNumber + "_req_" + referenceNumber + ".phn");
                
                // Example: a stored 03 of 1200 with tip 200 and a POS subtotal of 1000 with tip
                // 300 gives flag true and newTotal 1300, so the record is only saved locally.
                long newTip = paymentCardData.getTip(); // Use POS tip amount
                long newSubTotal = paymentCardData.getSubTotal();
                long newTotal = newSubTotal + newTip;
                long currentTotal = Long.parseLong((String)message.getValue("03"));
                long currentTip = message.contains("11") ? Long.parseLong((String)message.getValue("11")) : 0;
                long authorizedTotal = Long.parseLong((String)message.getValue("AUTHORIZED_TOTAL"));
                
                boolean flag = false;

                // The tip limit is checked before the voided and partial-approval checks, so an
                // over-limit tip reports the tip error first.
                if (newTip > TIP_LIMIT) {
                    throw new ProtocolException(TIP_LIMITATION_ERROR);
                }

                if (currentTotal - currentTip == newSubTotal) {
                    flag = true;
                } 

                if (isVoided(message)) {
                    throw new Exception("Transaction is already voided");
                }
                
                // A partially approved payment cannot be raised above its partially approved
                // amount; field 11 absent counts as a zero tip above.
                if (isPartialAuth(message) && newTotal > Long.parseLong((String)message.getValue("PARTIAL_AUTH_TOTAL"))) {
                    throw new Exception("Unable to adjust transaction above " + Formatter.formatAmount(Long.parseLong((String)message.getValue("PARTIAL_AUTH_TOTAL"))));
                }
                
                //
                // Use the current amounts from the POS
                //
                message.setString("03", Long.toString(newTotal));
                
                //
                // Remove tip amount completely if 0 so it doesn't get sent
                //
                if (newTip != 0) {
                    message.setString("11", Long.toString(newTip));
                } else {
                    message.clear("11");
                }

                // The card number comes from the stored request, not from paymentCardData.
                String accountNumber = (String)message.getValue("05"); // Use original account number

                if (!flag) {
                    //
                    // If amount is less than original amount then we want to do a partial reversal instead of a void &
                    // re-authorization
                    //
                    if (newTotal < authorizedTotal && !isPartiallyReversed(message) && supportsPartialReversal(accountNumber) && !Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_IGNORE_REVERSALS"))) {
                        // A lower total is sent as a partial reversal only once per payment, since
                        // isPartiallyReversed is set whatever the reply and later decreases fall
                        // to the local-save branch. Example: authorized 5000 and new total 4000
                        // sends field 03 as 4000 with field 29 set to 01, then AUTHORIZED_TOTAL
                        // becomes 4000.
                        Message reversal = new Message(new ReversalRequest());
                        
                        // The reversal is built from the stored file, so its totals are those held
                        // before this adjustment.
                        load(reversal, archive + "fdms_north_batch_" + merchant + "_" +  batchNumber + "_req_" + referenceNumber + ".phn");
                        
                        String commercialCard = (String)message.getValue("A014");

                        reversal.setString("29", "01");

                        reversal.setString("03", Long.toString(newTotal));
                        
                        reversal.clearTableFields();

                        if (CreditCard.isVisa(accountNumber)) {                                
                            if (commercialCard != null) {
                                //
                                // Replace the amounts with the original and current authorized totals
                                //
                                commercialCard = commercialCard.substring(0, commercialCard.length() - 24);
                                commercialCard += lPad((String)reversal.getValue("ORIGINAL_AUTHORIZED_TOTAL"), '0', 12);
                                commercialCard += lPad((String)reversal.getValue("AUTHORIZED_TOTAL"), '0', 12);
                                reversal.addTableField("R014" + commercialCard);
                            }
                        } else if (CreditCard.isMasterCard(accountNumber)) {
                            if (commercialCard != null) {
                                //
                                // Replace the amount with the authorized total
                                //
                                commercialCard = commercialCard.substring(0, commercialCard.length() - 25);
                                commercialCard += lPad(" ", ' ', 13);
                                commercialCard += lPad((String)reversal.getValue("AUTHORIZED_TOTAL"), '0', 12);
                                reversal.addTableField("R014" + commercialCard);
                            }
                        } else if (CreditCard.isDiscover(accountNumber) || CreditCard.isDiners(accountNumber) || CreditCard.isJCB(accountNumber)) {
                            if (commercialCard != null) {
                                commercialCard = commercialCard.substring(0, commercialCard.length() - 12);
                                commercialCard += lPad((String)reversal.getValue("AUTHORIZED_TOTAL"), '0', 12);
                                reversal.addTableField("R014" + commercialCard);
                            }
                        }

                        // Unlike cancel, R053 is added for any brand when the reversal is
                        // partially approved.
                        if (isPartialAuth(reversal)) {
                            reversal.addTableField("R053" + lPad((String)message.getValue("PARTIAL_AUTH_TOTAL"), '0', 12));
                        }
                        
                        Response r = send(params, reversal, referenceNumber);
                        
                        // A reply other than AP or AL keeps the reversal as a pending sub message
                        // for handlePending during settlement; the adjustment is still reported as
                        // done.
                        if (!r.getString("1").startsWith("AP") && !r.getString("1").startsWith("AL")) {
                            setPending(reversal, true); // Retried later if the partial reversal failed
                            
                            message.addMessage(reversal);
                        }

                        message.setString("AUTHORIZED_TOTAL", Long.toString(newTotal)); // Update authorized amount
                        
                        setPartiallyReversed(message, true);
                        
                        saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);
                        
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Adjusted");
                        response.setRefNumber(Integer.toString(referenceNumber));                                    
                    //
                    // If new amount is greater than original authorized amount - we need to authorize the new
                    // amount and void the original
                    //
                    } else if (newTotal > authorizedTotal) {
                        // The reversal of the original is loaded before anything is saved, and its
                        // sub messages are cleared so only the original request is reversed.
                        Message reversal = new Message(new ReversalRequest());
                        
                        load(reversal, archive + "fdms_north_batch_" + merchant + "_" +  batchNumber + "_req_" + referenceNumber + ".phn");
                        
                        reversal.clearMessages();
                        
                        //
                        // Send new authorization to host
                        //
                        response = capture(signature, params, message, batchNumber, merchant, accountNumber, (String)message.getValue("06"), referenceNumber, true);                        
                        
                        //
                        // If it was successful, then try to void the original payment
                        //
                        if (response.getCode().equals("0")) {
                            // capture with save true overwrites the record with the new approval
                            // under the same reference; only then is the original reversed through
                            // cancel with save false, and when that succeeds the reversal is
                            // attached and the record saved again. A declined new authorization
                            // returns its response and leaves the stored record unchanged.
                            PaymentCardDataResponse reversalResponse = cancel(reversal, params, paymentCardData, false);

                            if (reversalResponse.getCode().equals("0")) {
                                message.addMessage(reversal);  

                                saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);
                            }
                        }
                    } else {
                        // No host call is possible or needed; the new amounts are kept for the batch upload.
                        saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);

                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Adjusted");
                        response.setRefNumber(Integer.toString(referenceNumber));
                    }
                } else {
                    // Only the tip changed: the new amounts are saved for the batch upload, and no
                    // reference number is put in the response.
                    saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);  
                    
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Adjusted");
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);

            throw pkme; // Special case
        } catch (Exception e) {
            Log.e(e);

            response.setProcessed(false);
            response.setCode("1");                
            response.setMessage("" + e.getMessage());
        }

        return response;
    }
    
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> params, Message message, String batchNumber, String merchant, String accountNumber, String expDate) {
        // Allocates the payment's reference with getReferenceNumber and writes it to field 13; -1
        // stays only if that call fails, and then no reference is returned. Demo mode saves the
        // request unsent with the fixed approval 111111.
        int referenceNumber = -1;
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {           
            referenceNumber = getReferenceNumber(settings, hostName, batchNumber, merchant, true, 9900);
                
            message.setString("13", Integer.toString(referenceNumber));
            
            if (Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_DEMO_MODE"))) {
                response.setProcessed(true);
                response.setCode("0");                                     
                response.setMessage("Demo Mode Approval");
                response.setApproval("111111");
                response.setRefNumber(Integer.toString(referenceNumber));

                saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);                     
            } else {
                //
                // Offline approvals and refunds are stored and sent with the batch upload
                //
                if ((message.getValue("22") != null && !message.getValue("22").toString().isEmpty()) 
                        || message.getValue("00").toString().equals("16")) {                               
                    // Stored offline records keep the plain card number and expiration rather than
                    // track data, because settlement reads fields 05 and 06; AUTHORIZED_TOTAL is
                    // copied from 03 since no host reply supplies an amount.
                    message.clearTableFields();     
                    message.clear("04"); // Clear track data so we can set card number and expiration date for sending in batch
                    message.setString("05", accountNumber);
                    message.setString("06", expDate);

                    message.setString("AUTHORIZED_TOTAL", (String)message.getValue("03"));
                    
                    saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);

                    response.setProcessed(true);
                    response.setCode("0");                        
                    response.setMessage("Offline Approval");
                    response.setApproval(message.getValue("22") == null ? "" : message.getValue("22").toString());     
                    response.setRefNumber(Integer.toString(referenceNumber));
                } else {     
                    // An online request goes through the nine-argument capture with the same
                    // reference and save true.
                    response = capture(signature, params, message, batchNumber, merchant, accountNumber, expDate, referenceNumber, true);                    
                }
            }
        } catch (VXNStatusException ve) {
            Log.e(ve);

            response.setProcessed(false);
            response.setCode("1");              
            response.setMessage("Unable to process payment (" + ve.getStatusCode() + ": " + ve.getStatusText() + ")");
        } catch (VXNReturnCodeException ve) {
            Log.e(ve);

            response.setProcessed(false);
            response.setCode("1");              
            response.setMessage("Unable to process payment (" + ve.getReturnCode() + ")");                    
        } catch (VXNException ve) {
            Log.e(ve);

            Throwable t = ve.getCause();            
            response.setProcessed(false);
            response.setCode("1");                
            response.setMessage("Unable to process payment (" + (t == null ? ve.getMessage() : t.getMessage()) + ")");                 
        } catch (Exception e) {
            Log.e(e);

            Throwable t = e.getCause();
            response.setProcessed(false);
            response.setCode("1");                
            response.setMessage("Unable to process payment (" + ((t != null && t instanceof VXNException) ? t.getMessage() : e.getMessage()) + ")");                       
        }            
        
        return response;
    }
    
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> params, Message message, String batchNumber, String merchant, String accountNumber, String expDate, int referenceNumber, boolean save) throws Exception {
        // getReversal prepares the reversal before sending so send can fire it if the request
        // fails in transit. A reply whose field 1 starts with AP or AL is an approval and the
        // characters after those two are the approval code; any other reply returns code 1 with
        // the reply text also placed in the approval.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String approvalCode = null;
        Response r = null;
        String transactionTotal = null;
        String availableCredit = null;
                        
        r = send(params, message, referenceNumber, getReversal(message, accountNumber, expDate));
                                   
        response.setProcessed(true);
                        
        if (r.getString("1").startsWith("AP") || r.getString("1").startsWith("AL")) {                                                  
            // AL with an A053 value is a partial approval, and the shortfall comes out of the tip
            // first: a request of 5000 with tip 800 approved for 4500 leaves tip 300, while
            // approved for 4000 the shortfall of 1000 exceeds the tip so the tip becomes 0.
            if (r.getString("1").startsWith("AL") && r.getString("A053") != null && !r.wasNull()) {
                String a053 = r.getString("A053");
                long original = Long.parseLong((String)message.getValue("03"));
                long autho = Long.parseLong(a053);
                long diff = original - autho;
                    
                transactionTotal = Long.toString(autho);
                    
                message.setString("PARTIAL_AUTH_TOTAL", transactionTotal);
                
                if (message.contains("11")) {
                    long requestedTip = Long.parseLong((String)message.getValue("11"));
                    
                    if (diff > requestedTip) {
                        message.setString("11", "0"); // Change requested tip to 0 since it was unable to be captured
                    } else {
                        message.setString("11", Long.toString(requestedTip - diff)); // Change tip amount to captured tip amount
                    }
                }
            } else {
                transactionTotal = (String)message.getValue("03");
            }
                                
            // Table fields and track data from the request are dropped and the plain card number
            // and expiration are written into 05 and 06 when known, so the stored record can drive
            // reversals and settlement.
            message.clearTableFields();
            message.clear("04"); // Track data is not stored
                                
            if (accountNumber != null) {
                message.setString("05", accountNumber);
            }
                                
            if (expDate != null) {
                message.setString("06", expDate);
            }
                                
            message.setString("22", r.getString("1").substring(2));
                                                
            // Reply tables are copied only when present and not null, so a later cancel or
            // settlement finds A014 and A0VI under the same names.
            if (r.getString("A014") != null && !r.wasNull()) {
                message.setString("A014", r.getString("A014"));
            } 
                                
            if (r.getString("A048") != null && !r.wasNull()) {
                message.setString("A048", r.getString("A048"));
            } 
                                
            if (r.getString("A049") != null && !r.wasNull()) {
                message.setString("A049", r.getString("A049"));
            }                                
                                
            if (r.getString("A053") != null && !r.wasNull()) {
                message.setString("A053", r.getString("A053"));
            }                                
                                
            if (r.getString("A055") != null && !r.wasNull()) {
                message.setString("A055", r.getString("A055"));
            } 
            
            if (r.getString("A068") != null && !r.wasNull()) {
                String a068 = r.getString("A068");
                
                // The second character of A068 gives the number of 20-character balance entries
                // starting at index 2: account type 2, amount type 2, currency 3, sign 1 and
                // balance 12. Each entry whose amount type is not 57 overwrites availableCredit,
                // so the last one wins; sign D makes it negative, so balance 000000001234 with D
                // gives -1234.
                int occurs = Integer.parseInt("" + a068.charAt(1));
                
                for (int ix = 0; ix < occurs; ix++) {
                    int start = 2 + (ix * 20);
                    String accountType = a068.substring(start, start + 2);
                    String amountType = a068.substring(start + 2, start + 4);
                    String currencyCode = a068.substring(start + 4, start + 7);
                    char sign = a068.charAt(start + 7);
                    String balance = a068.substring(start + 8, start + 20);
                    
                    if (!amountType.equals("57")) {                        
                        availableCredit = ((sign == 'D' ? "-" : "")) + Long.parseLong(balance);
                    }
                }
                
                // Anything from the first A0 on is split into 4-character table names and their
                // data; a table ends where the next A0 appears at least five characters into the
                // remaining data. With merged A0XY12345A0ZZ9, A0XY gets 12345 and A0ZZ gets 9.
                // Each table except A0DS becomes a message field, and A068 keeps only the part
                // before the first A0.
                if (a068.contains("A0")) {
                    //
                    // Additional tables may follow the balance data; split them off and store each one
                    //
                    int index = a068.indexOf("A0");
                    String merged = a068.substring(index);
                    
                    a068 = a068.substring(0, index);
                    
                    if (merged.length() > 4) {
                        String data = merged.substring(4);
                        String segment = merged.substring(0, 4);
                        
                        index = data.indexOf("A0");
                        
                        while (index > 4) {
                            if (!segment.equals("A0DS")) {
                                message.setString(segment, data.substring(0, index));
                            }

                            segment = data.substring(index, Math.min(index + 4, data.length()));
                            data = data.substring(Math.min(index + 4, data.length()));                            
                            
                            index = data.indexOf("A0");
                        }
                        
                        if (!segment.equals("A0DS")) {
                            message.setString(segment, data);
                        }
                    } 
                }
                
                message.setString("A068", a068);
            }                                          
                                
            if (r.getString("A0VI") != null && !r.wasNull()) {
                message.setString("A0VI", r.getString("A0VI"));                
            } 
                                                                                                
            // Field 03 becomes the approved amount, which differs from the request only on a
            // partial approval; AUTHORIZED_TOTAL and ORIGINAL_AUTHORIZED_TOTAL start equal and are
            // what cancel, adjust and settlement read later.
            message.setString("03", transactionTotal);

            //
            // We need this in our archive for later processing
            //
            message.setString("AUTHORIZED_TOTAL", transactionTotal);
            message.setString("ORIGINAL_AUTHORIZED_TOTAL", transactionTotal);
            
            if (save) {
                saveMessage(hostName, batchNumber, merchant, message, referenceNumber, true);                        
            }
            
            response.setCode("0");
            response.setMessage(r.getString("1"));                                    
            response.setApproval(r.getString("1").substring(2));     
        } else {
            response.setCode("1");
            response.setMessage(r.getString("1"));                                                                    
            response.setApproval(r.getString("1")); // Show warnings and errors in approval tag so clerk can see it 
        }
        
        response.setRefNumber(Integer.toString(referenceNumber));           
        
        // The approved amount is set only on approval, and the balance only when A068 yielded one;
        // new Long throws NumberFormatException on a non-numeric value, which callers turn into an
        // error response.
        if (transactionTotal != null && !transactionTotal.isEmpty()) {
            response.setApprovedAmount(new Long(transactionTotal)); // In case partial approval and they want to handle it differently than adding a message on the receipt
        }
            
        if (availableCredit != null && !availableCredit.isEmpty()) {
            response.setBalance(new Long(availableCredit));
        }            
                                       
        return response;
    }    
    
    private void writeHeader(OutputStream out, Map<String, String> params) throws IOException {
        // Writes E., the merchant id and the terminal id back to back with no separator; a missing
        // MID or TID throws NullPointerException, which validate guards against.
        out.write("E.".getBytes());
        out.write(params.get("HOST_FDMS_NORTH_MID").getBytes());
        out.write(params.get("HOST_FDMS_NORTH_TID").getBytes());
    }

    @Override
    public void validate(Signature signature, Map<String, String> params) throws Exception {
        // Adds the six host settings to the adapter's checks; closeBatch, sale, refund, cancel and
        // adjust call it first, and the Exception it throws becomes their code 1 response.
        super.validate(signature, params);
        
        if (params.get("HOST_FDMS_NORTH_URL_PRIMARY") == null || 
            params.get("HOST_FDMS_NORTH_DID") == null || 
            params.get("HOST_FDMS_NORTH_MID") == null || 
            params.get("HOST_FDMS_NORTH_TID") == null || 
            params.get("HOST_FDMS_NORTH_SVCID") == null || 
            params.get("HOST_FDMS_NORTH_APPLICATION") == null) {
            throw new Exception("Configuration for FDMS missing params, contact support");
        }
    }    
    
    private void load(Message message, Map<String, String> params, PaymentCardData paymentCardData) throws Exception {
        try {            
            // Decrypts each Base64 card value the caller supplied, leaving absent values null. The
            // card number must pass CreditCard.isValid even for a swipe.
            byte [] track1 = paymentCardData.getTrack1() == null
                    ? null
                    : decryptClientDataToBytes(Base64.decode(paymentCardData.getTrack1().getBytes()));
            byte [] track2 = paymentCardData.getTrack2() == null
                    ? null
                    : decryptClientDataToBytes(Base64.decode(paymentCardData.getTrack2().getBytes()));
            String accountNumber = paymentCardData.getNumber() == null
                    ? null
                    : decryptClientDataToString(Base64.decode(paymentCardData.getNumber().getBytes()));
            String expDate = paymentCardData.getExpDate() == null
                    ? null
                    : decryptClientDataToString(Base64.decode(paymentCardData.getExpDate().getBytes()));            
            String cardSecurityCode = paymentCardData.getCardSecurityCode() == null
                    ? null
                    : decryptClientDataToString(Base64.decode(paymentCardData.getCardSecurityCode().getBytes()));
            boolean keyedIn = false;
            
            if (!CreditCard.isValid(accountNumber)) {
                throw new ProtocolException("Invalid card number");
            }
            
            SimpleDateFormat format = new SimpleDateFormat("MMdd");
            String date = format.format(new java.util.Date());
            
            // Field 07 is today's month and day in MMdd form.
            message.setString("07", date);

            if (paymentCardData.getApproval() != null && !paymentCardData.getApproval().isEmpty()) {
                String approvalCode = paymentCardData.getApproval();
                
                // Only the first six characters of a longer approval code are kept.
                if (approvalCode.length() > 6) {
                    message.setString("22", approvalCode.substring(0, 6));
                } else {
                    message.setString("22", approvalCode);                    
                }
            }            
            
            //
            // AVS Data
            //
            if (paymentCardData.getAvsData() != null && !paymentCardData.getAvsData().isEmpty()) {
                String zip = paymentCardData.getAvsData();
                
                // AVS text up to 29 characters is passed to rPad with ' ' and 29; longer text is
                // cut to its first 29 characters.
                if (zip.length() <= 29) {
                    message.setString("45", rPad(zip, ' ', 29));
                } else if (zip.length() > 9) {       
                    message.setString("45", zip.substring(0, 29));
                }
            }
            
            
            //
            // Determine card data entry type
            //
            if (track1 != null && track1.length != 0) {
                // Track 1 is preferred over track 2; either sets entry mode 90 and leaves fields
                // 05 and 06 unset, and capture fills them after approval.
                message.setBytes("04", track1);
                message.setString("29", "90");
            } else if (track2 != null && track2.length != 0) {
                message.setBytes("04", track2);
                message.setString("29", "90");
            } else {
                //
                // Without track data, consider this manual entry
                //
                SimpleDateFormat in = new SimpleDateFormat("MMyy");
                // Manual entry requires the expiry month not to have ended: MMyy is moved to the
                // first day of the following month and now must be before it. With expiration 0927
                // the card is accepted until the first of the following October.
                Date exp = in.parse(expDate);
                Calendar c = Calendar.getInstance();                
                
                c.setTime(exp);
                c.add(Calendar.MONTH, 1);
                c.set(Calendar.DAY_OF_MONTH, 1);
                
                keyedIn = true;
                
                if (Calendar.getInstance().getTime().before(c.getTime())) {              
                    message.setString("06", expDate);
                    message.setString("05", accountNumber);

                    message.setString("29", "01");
                } else {
                    throw new ProtocolException("Expired card");
                }
            }       
                        
            // Field 03 is subtotal plus tip, so 1000 with a 200 tip sends 1200. The tip goes in
            // field 11 only when non-zero and the industry is not RETAIL in any letter case, and
            // the tip limit is checked only on that path.
            long authorizedAmount = paymentCardData.getTip() + paymentCardData.getSubTotal();
            
            message.setString("03", Long.toString(authorizedAmount));                                    

            //
            // Tip amount is not sent for the RETAIL industry
            //
            if (paymentCardData.getTip() != 0 && (!params.containsKey("HOST_FDMS_NORTH_INDUSTRY") || !params.get("HOST_FDMS_NORTH_INDUSTRY").equalsIgnoreCase("RETAIL"))) {
                if (paymentCardData.getTip() > TIP_LIMIT) {
                    throw new ProtocolException(TIP_LIMITATION_ERROR);
                }
                
                message.setString("11", Long.toString(paymentCardData.getTip()));                        
            }
            
            // Each listed brand gets a fixed A014 placeholder and other brands get none; after
            // approval the reply's A014 is what the stored record keeps.
            if (CreditCard.isVisa(accountNumber)) {
                message.addTableField("A014Y                     000000000000000000000000");
            } else if (CreditCard.isAMEX(accountNumber)) {
                message.addTableField("A014X                                 000000000000");
            } else if (CreditCard.isMasterCard(accountNumber) || CreditCard.isDiscover(accountNumber) || CreditCard.isDiners(accountNumber) || CreditCard.isJCB(accountNumber)) {
                message.addTableField("A014                                  000000000000");
            }

            //
            // Security code, or for manual entry (except AMEX and MasterCard) its presence indicator
            //
            if (paymentCardData.getCardSecurityCodePresence() != null && "1".equals(paymentCardData.getCardSecurityCodePresence()) && cardSecurityCode != null) {                                                
                // With presence 1 and a code, A0491 is followed by the code passed to lPad with '
                // ' and 4. Otherwise a keyed-in card other than AMEX and MasterCard sends A049
                // with the presence value, or 0 when it is null, and four spaces.
                message.addTableField("A0491" + lPad(cardSecurityCode, ' ', 4));
            } else if (keyedIn && !CreditCard.isAMEX(accountNumber) && !CreditCard.isMasterCard(accountNumber)) {
                message.addTableField("A049" + (paymentCardData.getCardSecurityCodePresence() == null ? "0" : paymentCardData.getCardSecurityCodePresence()) + "    "); // Send this so we know data was not available
            }
            
            message.addTableField("A068211");
                           
            // The escape character is appended to A069 exactly for the brands that get a further
            // table below: Visa, MasterCard with TERMINAL_ID, Discover, Diners and JCB.
            message.addTableField("A0690110B     000000000000VOX002" + ((CreditCard.isVisa(accountNumber) || (CreditCard.isMasterCard(accountNumber) && params.containsKey("TERMINAL_ID")) || CreditCard.isDiscover(accountNumber) || CreditCard.isDiners(accountNumber) || CreditCard.isJCB(accountNumber)) ? "\033" : ""));

            if (CreditCard.isVisa(accountNumber)) {
                message.addTableField("A0VI000");
            } else if (CreditCard.isMasterCard(accountNumber) && params.containsKey("TERMINAL_ID")) {
                String terminalId = params.get("TERMINAL_ID");
                
                // A TERMINAL_ID longer than 8 characters keeps its last 8, so T1234567890 sends
                // 34567890; the result then goes through Formatter.lpad with '0' and 8.
                if (terminalId.length() > 8) {
                    terminalId = terminalId.substring(terminalId.length() - 8);
                }
                
                // Table LN with the last 8 characters of the terminal id
                message.addTableField("A0SD013LN008" + Formatter.lpad(terminalId, '0', 8));                                
            } else if (CreditCard.isDiscover(accountNumber) || CreditCard.isDiners(accountNumber) || CreditCard.isJCB(accountNumber)) {
                message.addTableField("A0DS000");
            }
            
            message.setString("30", "2");
            
            // Field 31 is 71 only for a keyed-in Visa whose presence indicator is set and not 0;
            // otherwise it is 00.
            if (keyedIn && CreditCard.isVisa(accountNumber) && paymentCardData.getCardSecurityCodePresence() != null && !"0".equals(paymentCardData.getCardSecurityCodePresence())) {
                message.setString("31", "71"); 
            } else {
                message.setString("31", "00");                 
            }
        } catch (ProtocolException ex) {
            // ProtocolException carries the card validation messages and is rethrown without
            // logging; other failures are logged first.
            throw ex;
        } catch (Exception e) {
            Log.e(e);
            
            throw e;
        }
    }
    
    private long load(Message message, String filename) throws Exception {
        // Reads the stored request through the adapter's three-argument load and returns field 03
        // as a number, or 0 when the record has no 03; a non-numeric 03 throws
        // NumberFormatException.
        long authorizedAmount = 0;
        
        load(message, filename, true);
        
        for (Enumeration e = message.getFields(); e.hasMoreElements();) {
            String type = (String)e.nextElement();
            
            if (type.equals("03")) {
                authorizedAmount = Long.parseLong((String)message.getValue(type));
            }
        }
              
        return authorizedAmount;
    }    
    
    /**
     * Accepts names that begin with the prefix; with fdms_north_batch_<merchant>_<batch>_req_ it
     * selects one batch's request files, and the reference is the rest of the name before .phn.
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
    };
            
    @Override
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        // Counterpart of writeMessage: after the adapter reads the record, fields 05 and 06 are
        // decrypted so callers see the plain card number and expiration.
        super.readMessage(map, message);
        
        String accountNumber = (String)message.getValue("05");
        String expDate = (String)message.getValue("06");
        
        if (accountNumber != null) {
            message.setString("05", decryptDataToString(accountNumber));
        }

        if (expDate != null) {
            message.setString("06", decryptDataToString(expDate));
        }        
    }       
    
    /**
     * count and total cover only queued detail messages, with refunds subtracted from total;
     * voidRefs lists references whose payment file was empty and must be voided before settling.
     */
    private class BatchSummary {        
        String id = null;
        
        long count = 0;
        long total = 0;
        
        ArrayList<String> voidRefs = new ArrayList<String>();
        
        BatchSummary(String id) {
            this.id = id;
        }        
    }
    
    /**
     * Collects the batch's settlement records and totals.
     */
    private BatchSummary getSettlementRecords(Map<String, String> params, String batchNumber, String merchant, ArrayList<String> refNumbers, Vector transactions, Vector previousReferences) throws Exception {
        // Walks the batch's request files and matches each reference against the caller's list. A
        // matched, non-voided payment with a non-zero amount is queued with field 23 set by
        // Formatter.lpad with '0' and 4, and counted; refunds with code 16 subtract. Sales of 2000
        // and 1500 plus a refund of 500 give count 3 and total 3000. Unlisted files stop
        // settlement unless orphans are ignored, in which case they are flagged orphan and saved.
        String filter = "fdms_north_batch_" + merchant + "_" +  batchNumber + "_req_";        
        // On macOS the archive path is resolved to its canonical form before listing.
        File dir = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());        
        String [] files = dir.list(new RequestFilter(filter));              
        ArrayList<String> refs = new ArrayList<String>(refNumbers);        
        BatchSummary summary = new BatchSummary(batchNumber);
        StringBuilder sb = new StringBuilder();
       
        if (files != null) {
            MetaData metaData = new SettlementDetailRequest();
        
            for (int idx = 0; idx < files.length; idx++) { 
                Message message = new Message(metaData);
                String reference =  files[idx].substring(filter.length(), files[idx].length() - ".phn".length());
                long authorizedAmount = 0;
        
                try {                    
                    if (debug) {
                        Log.p("load settlement record: " + archive + files[idx]);                    
                    }

                    authorizedAmount = load(message, archive + files[idx]);
                } catch (Exception e) {
                    Log.p("Load payment file failed: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + files[idx]);
                    Log.e(e);
                    
                    // A load failure is fatal for a listed reference, or for any file when orphans
                    // are not ignored, unless the file exists and is empty by length or restores
                    // to an empty map; such references are collected in voidRefs. A missing file
                    // rethrows.
                    if (refs.contains(reference) || !Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_IGNORE_ORPHAN_PAYMENTS"))) {
                        File f = new File(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + files[idx]);
                        
                        Log.p("Payment file exists: " + f.exists());                         
                        Log.p("Payment file length: " + f.length());
                        
                        if (!f.exists() || (f.length() != 0 && !restoreObject(Map.class, archive + files[idx]).isEmpty())) {
                            throw e;
                        }  else {
                            Log.p("Empty payment file: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + files[idx]);
                            summary.voidRefs.add(reference);                        
                        }
                    }
                }
                
                // References in voidRefs are removed from refs so they are not reported as missing
                // below.
                if (summary.voidRefs.contains(reference)) {
                    refs.remove(reference);
                } else if (refs.contains(reference)) {                    
                    if (!isVoided(message) && authorizedAmount != 0) {                        
                        message.setString("23", Formatter.lpad(reference, '0', 4));                        

                        if (message.getValue("00").toString().equals("16")) {
                            summary.total -= authorizedAmount;
                        } else {
                            summary.total += authorizedAmount;
                        }
                        
                        transactions.addElement(message);
                        
                        summary.count++;
                    }                

                    // Pending sub requests, such as a failed partial reversal, are resent here
                    // unless reversals are ignored, and the record is saved when any was accepted.
                    if (isPending(message, true) && !Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_IGNORE_REVERSALS")) && handlePending(params, message, Integer.parseInt(reference))) {
                        saveMessage(hostName, batchNumber, merchant, message, Integer.parseInt(reference), true);                         
                    }                       
                    
                    refs.remove(reference);
                } else if (!Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_IGNORE_ORPHAN_PAYMENTS"))) {
                    // Voided unlisted payments are ignored; the others are gathered into one error
                    // so the caller sees every unaccounted amount and reference at once.
                    if (!isVoided(message)) {
                        if (sb.length() == 0) {
                            sb.append("Following payments were not accounted for: ");                                    
                        }
                    
                        sb.append(Formatter.formatAmount(authorizedAmount) + " (Ref:" + reference + ") ");                                                        
                    }                    
                } else {
                    try {
                        // With orphans ignored the file is reloaded, flagged orphan and saved, so
                        // archiveBatch keeps the flag and a later settlement can accept it among
                        // archived references; failures here are only logged.
                        Message orphan = new Message();                        
                        
                        load(orphan, archive + files[idx]);
                        
                        setOrphan(orphan, true);
                        
                        saveMessage(hostName, batchNumber, merchant, orphan, Long.parseLong(reference), true);            
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }        
        
        if (sb.length() > 0) {
            sb.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            
            throw new ProtocolException(sb.toString());
        }
        
        //
        // References not found among the payments may be in the archive
        //
        if (!refs.isEmpty()) {
            // Listed references without a file in this batch must appear among the archived
            // references and go into previousReferences; a reference found in neither stops
            // settlement.
            ArrayList<String> existing = getArchiveReferences(hostName, batchNumber, merchant);
            
            for (String ref : refs) {
                if (existing.contains(ref)) {
                    existing.remove(ref);
                    
                    previousReferences.addElement(ref);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + ref);
                }
            }
            
            //
            // Remaining archived references must be orphans unless orphan payments are ignored
            //
            if (!existing.isEmpty()) {
                // Archived references not claimed by the caller are loaded from the previous
                // batch's file and must be flagged orphan. When orphans are ignored, the
                // ProtocolException thrown inside the try is caught by its own catch and dropped,
                // as is any load failure.
                for (String ref : existing) { 
                    Message message = new Message();
                    String previousBatchNumber = prevBatchId(batchNumber);
                    
                    try {
                        load(message, archive + "fdms_north_batch_" + merchant + "_" +  previousBatchNumber + "_req_" + ref + ".phn");
                        
                        if (!isOrphan(message)) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(existing.toArray()));
                        }
                    } catch (Exception e) {
                        if (!Boolean.parseBoolean(params.get("HOST_FDMS_NORTH_IGNORE_ORPHAN_PAYMENTS"))) {
                            throw e;
                        }
                    }
                }                                
            }
        }
        
        return summary;
    }
    
    private String getBatchId(String merchant) throws BatchNotFoundException{
        String batchId = null;
        
        // Looks up the open batch by merchant; a missing entry throws BatchNotFoundException with
        // the closed-batch text that closeBatch and the payment methods report.
        if (batches.containsKey(merchant)) {
            batchId = (String)batches.get(merchant);
        } else {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }                        
                
        return batchId;
    }
    
    private boolean isClosed(String batchNumber) {
        // Looks up the batch id itself rather than the merchant key; callers check it inside the
        // batch lock after getBatchId.
        return !batches.contains(batchNumber);
    }    
        
    private List getDiscoveryList(Map<String, String> params) {
        // Primary URL then secondary, each only when configured; validate requires the primary
        // before any host call.
        Vector list = new Vector(3);
        String key = "HOST_FDMS_NORTH_URL_PRIMARY";
        
        if (params.containsKey(key)) {
            list.addElement(params.get(key));
        }
        
        key = "HOST_FDMS_NORTH_URL_SECONDARY";
        
        if (params.containsKey(key)) {
            list.addElement(params.get(key));
        }
        
        return list;
    }
    
    private String getClientRef(int reference) {
        // The reference is passed to lPad with '0' and 7 and followed by a fixed suffix;
        // closeBatch uses one such value for every payload of its session, and send uses the
        // payment's value for both the request and its reversal.
        return lPad(Integer.toString(reference), '0', 7) + "V000306";
    }
 
    @Override
    protected void archiveBatch(String id, String batchNumber, String merchant) throws IOException {
        String filter = "fdms_north_batch_" + merchant + "_" +  batchNumber + "_req_";        
        File dir = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());        
        String [] files = dir.list(new RequestFilter(filter));              
        
        if (files != null) {
            MetaData metaData = new ArchiveRequest();
        
            for (int i = 0; i < files.length; i++) {                
                try {                    
                    Message message = new Message(metaData);
                    String reference =  files[i].substring(filter.length(), files[i].length() - ".phn".length());

                    Vector metaFields = new Vector();
                    Vector messageFields = new Vector();
                    
                    load(message, archive + files[i]);
                    
                    for (Enumeration e2 = metaData.getFields(); e2.hasMoreElements();) {
                        metaFields.addElement(e2.nextElement());
                    }
                    
                    for (Enumeration e2 = message.getFields(); e2.hasMoreElements();) {
                        messageFields.addElement(e2.nextElement());
                    }
                    
                    //
                    // Remove all metaDataFields so that we can clear the extra fields
                    //
                    messageFields.removeAll(metaFields);
                    messageFields.remove("ORPHAN");
                    
                    for (Enumeration e2 = messageFields.elements(); e2.hasMoreElements();) {
                        message.clear((String)e2.nextElement());
                    }                    
                    
                    //
                    // Strip out any existing sub messages such as pending voids
                    //
                    message.clearMessages();
                    
                    saveMessage(hostName, batchNumber, merchant, message, Long.parseLong(reference), false);                            
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }
    
    private Response send(Map<String, String> params, com.selnoto.host.Message paymentMessage, int reference) throws Exception {
        // Sends without a reversal; used by cancel, partial reversals and pending resends.
        return send(params, paymentMessage, reference, null);
    }    
    
    private Response send(Map<String, String> params, com.selnoto.host.Message paymentMessage, int reference, Message voidMessage) throws Exception {        
        // Each call obtains a VXN instance and sends one payload of writeHeader's prefix plus the
        // message. Only exceptions are retried, up to max attempts with 3 by default; the reply is
        // parsed but not judged here.
        Response response = new Response();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        int tries = 0;
        
        int max = params.containsKey("HOST_FDMS_NORTH_RETRY_MAX")
                ? Integer.parseInt(params.get("HOST_FDMS_NORTH_RETRY_MAX"))
                : 3;
        int timeout = params.get("HOST_FDMS_NORTH_CONNECT_TIMEOUT") == null
                ? -1
                : Integer.parseInt(params.get("HOST_FDMS_NORTH_CONNECT_TIMEOUT"));
        String merchant = params.get("HOST_FDMS_NORTH_MID");        
        VXN host = VXN.getInstance(getDiscoveryList(params), params.get("HOST_FDMS_NORTH_DID"), merchant, params.get("HOST_FDMS_NORTH_TID"), params.get("HOST_FDMS_NORTH_SVCID"), params.get("HOST_FDMS_NORTH_APPLICATION"));

        if (timeout != -1) {
            host.setTimeout(timeout);
        }
        
        writeHeader(out, params);                        
        
        paymentMessage.write(out, 0);
        
        if (debug) {
            Log.p("sending (" + reference + ")" + new String(out.toByteArray()));
        }
        
        for (;;) {
            //
            // Send to Host
            //
            try {
                char [] message = host.simpleTransaction(getClientRef(reference), toCharArray(out.toByteArray()));
                
                if (debug) {
                    Log.p("Received:" + new String(message));
                }

                in = new ByteArrayInputStream(toByteArray(message));

                response.read(in);
                break;
            } catch (Exception e) {
                // When a reversal was supplied, each failed attempt is followed by three sends of
                // the reversal with results ignored, unless the failure is a
                // VXNReturnCodeException with one of the listed return codes. With max 3 and a
                // connection that keeps failing, the request goes out three times and the reversal
                // up to nine times before the last exception is thrown.
                if (voidMessage != null) {
                    //
                    // Send the reversal unless the host returned one of these return codes
                    //
                    boolean handled = true;
                    
                    if (e instanceof VXNReturnCodeException) {
                        String returnCode = ((VXNReturnCodeException)e).getReturnCode();
                        
                        if (returnCode != null && (
                            returnCode.equals("001") || returnCode.equals("002") || returnCode.equals("006") || returnCode.equals("009") ||
                            returnCode.equals("012") || returnCode.equals("014") || returnCode.equals("035") || returnCode.equals("040") ||
                            returnCode.equals("041") || returnCode.equals("042") || returnCode.equals("043") || returnCode.equals("044") ||
                            returnCode.equals("045") || returnCode.equals("046") || returnCode.equals("047") || returnCode.equals("049") ||
                            returnCode.equals("200") || returnCode.equals("201") || returnCode.equals("202") || returnCode.equals("987") ||
                            returnCode.equals("989") || returnCode.equals("993") || returnCode.equals("999"))) {
                            handled = false;
                        }
                    }
                     
                    if (handled) {                    
                        try {
                            ByteArrayOutputStream vout = new ByteArrayOutputStream();

                            writeHeader(vout, params);

                            voidMessage.write(vout, 0);

                            for (int i = 0; i < 3; i++) {
                                if (debug) {
                                    Log.p("sending reversal: " + new String(vout.toByteArray()));
                                }

                                try {                            
                                    host.simpleTransaction(getClientRef(reference), toCharArray(vout.toByteArray()));
                                } catch (Exception e1) {
                                    //
                                    // Just ignore these failures
                                    //
                                }
                            }
                        } catch (Exception e1) {
                            //
                            // Just ignore these failures
                            //
                        }
                    }
                }
                
                tries++;
                
                //
                // Retry in case of connection issue
                //
                if (tries == max) {
                    throw e;
                }
            }                
        }           
        
        return response;
    }

    @Override
    public Map writeMessage(com.selnoto.host.Message message) throws Exception {
        String accountNumber = (String)message.getValue("05");
        String expDate = (String)message.getValue("06");
        
        if (accountNumber != null) {
            message.setString("05", encryptData(accountNumber));
        }

        if (expDate != null) {
            message.setString("06", encryptData(expDate));
        }                              
        
        Map m = super.writeMessage(message);
        
        if (accountNumber != null) {
            message.setString("05", accountNumber);
        }

        if (expDate != null) {
            message.setString("06", expDate);
        }       
        
        return m;
    }    
    
    @Override
    public byte [] getSynchronousKey() throws Exception { 
        // Opens the key store file in the app home directory with the key store manager's
        // passwords and alias and returns the key's encoded bytes.
        FileSystemStorage fss = FileSystemStorage.getInstance();
        
        return com.selnoto.host.Security.getInstance().getSynchronousKey(
                Storage.getNativePath(fss.getAppHomePath() + keyStoreManager.getKeyStoreFilename()),
                keyStoreManager.getKeyStorePassword(),
                keyStoreManager.getKeyAlias(),
                keyStoreManager.getKeyPassword()).getEncoded();        
    }          
    
    //
    // Builds the reversal sent when the authorization request fails
    //
    private Message getReversal(Message authMessage, String accountNumber, String expDate) {
        Message reversalMessage = null;
        
        try {
            // Starts from a clone of the authorization, switches it to ReversalOnCommErrorRequest
            // and its code, and writes the plain card number and expiration. A ProtocolException
            // is logged and null is returned, in which case send fires no reversal.
            reversalMessage = (Message)authMessage.clone();
            reversalMessage.setMetaData(new ReversalOnCommErrorRequest());
            
            reversalMessage.setString("00", reversalMessage.getMetaData().getTransactionCode());

            reversalMessage.setString("05", accountNumber);
            reversalMessage.setString("06", expDate);
        } catch (ProtocolException ex) {
            Log.e(ex);
        }
        
        return reversalMessage;
    }
    
    /**
     * Sends the pending message and its pending sub messages.
     * 
     * @return True if any was handled, false otherwise
     */
    private boolean handlePending(Map<String, String> params, com.selnoto.host.Message message, int referenceNumber) {
        // A pending message counts as handled only on a reply starting with "AP" or "AL".
        // Sub-messages are handled recursively. A send failure is logged and leaves the message
        // pending.
        boolean handled = false;
        
        // Returns true when this message or any sub message was accepted, which tells
        // getSettlementRecords to save the record; sub messages are checked even when the parent
        // is not pending.
        if (isPending(message)) {
            try {
                Response r = send(params, message, referenceNumber);

                if (r.getString("1").startsWith("AP") || r.getString("1").startsWith("AL")) {
                    setPending(message, false);

                    handled = true;
                }
            } catch (Exception ex) {
                Log.e(ex);            
            }        
        }
        
        for (com.selnoto.host.Message submessage : message.getMessages()) {
            if (handlePending(params, submessage, referenceNumber)) {
                handled = true;
            }
        }        
        
        return handled;
    }
    
}
