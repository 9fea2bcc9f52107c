/*
 * Connects the point-of-sale host layer to the MYSINGLELINK gateway. Each payment, gift or
 * settlement call first validates the configuration map. It then builds a Message from that map
 * and the encrypted card data, posts it as a form-encoded request through the inner
 * ConnectionRequest, and maps the parsed Response onto a PaymentCardDataResponse. Open batches are
 * kept per merchant in the inherited batches table: openBatch must run before any capture, and
 * closeBatch settles the batch and drops its entry. Approved requests are saved as archive files
 * keyed by merchant, batch and sequence number. cancel and adjust reload and rewrite these files,
 * and closeBatch reconciles them against the terminal's reference list.
 */
package com.selnoto.host.mysinglelink;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.Base64;
import com.selnoto.host.GiftHandler;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * MYSINGLELINK payment handler.
 *
 */
public class PaymentHandler extends PaymentHandlerAdapter implements GiftHandler {

    public PaymentHandler()  {
        super();
        // Both constructors end here so the inherited settings file name, serial parameter key and
        // host name are set before any batch or reference-number call uses them.
        setParams();
    }
    
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager)  {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
        
    /**
     * The three inherited fields set here tie this handler to its own settings file and archive
     * naming. settings names the file passed to newBatchId and getReferenceNumber, and hostName is
     * passed to every saveBatch, saveMessage and closeBatch call.
     */
    private void setParams() {
        settings = "MySingleLinkPaymentHandler.phn";
        serialParam = "HOST_MYSINGLELINK_TID";
        hostName = "mysinglelink";
    }
    
    @Override
    public boolean ping() {
        // No request reaches the gateway here, so the host is always reported reachable;
        // connection failures only surface when send runs.
        return true;
    }

    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> map) throws IOException {
        // The method is synchronized so two terminals opening the same merchant at once cannot
        // both miss the batches entry and create two batch ids.
        String batchId = null;

        String merchant = map.get("HOST_MYSINGLELINK_MID");
        
        try {
            // An open batch for the merchant is reused as is; only a BatchNotFoundException leads
            // to a new id.
            batchId = getBatchId(merchant);
        } catch (PaymentHandlerAdapter.BatchNotFoundException bnfe) {
            try {
                // The new id is saved and registered in batches before it is returned, so later
                // calls for this merchant find it. Any failure here is logged and rethrown as an
                // IOException that carries only the message.
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, map);
                batches.put(merchant, batchId);
            } catch (Exception e) {
                Log.e(e);
                throw new IOException(e.getMessage());
            }
        }        
        
        return batchId;
    } 
    
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> map, ArrayList<String> references) throws PublicKeyMismatchException {

        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        String merchant = map.get("HOST_MYSINGLELINK_MID");
        
        try {
            // Validation runs before the batch lookup, so a bad signature or missing configuration
            // is reported even when no batch is open.
            validate(signature, map);
            
            // If no batch is open, this throws BatchNotFoundException, which is handled further
            // down as an already-settled batch rather than as an error.
            String batchId = getBatchId(merchant);

            // Locks on the batch id string, so a settlement and a capture in the same batch do not
            // interleave, provided both got the same String instance from batches.
            synchronized(batchId) {
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } else {
                    Vector previousReferences = new Vector();
                    Vector transactions = new Vector();

                    // Fills transactions with the non-voided saved requests that match the
                    // terminal's references. References found only among archived references of
                    // this batch go to previousReferences. Unaccounted payments or unknown
                    // references throw a ProtocolException, which the generic catch below turns
                    // into code 1.
                    getSettlementRecords(map, batchId, merchant, references, transactions, previousReferences);

                    // The batch-close sequence number comes from the same counter as payments, but
                    // through the overload with a trailing false.
                    int refNum = getReferenceNumber(settings, hostName, batchId, merchant, false);
                    Message message = new Message(new BatchClose());

                    // Passing null card data loads only the merchant and terminal fields, so no
                    // amount or card number is set on the close request.
                    load(message, map, null);
                    message.setString("MSL_In_TransactionSeq", Integer.toString(refNum));
                    message.setString("MSL_In_BatchNumber", batchId);
                    // The close request uses merchant application S, while payment and gift
                    // requests use G.
                    message.setString("MSL_In_MerchantAppl", "S");    
                    
                    Response resp = send(map, message);
                    
                    // The gateway signals success with ResponseCode 1, which this handler reports
                    // to its caller as code 0.
                    if(resp.getString("ResponseCode").equals("1")) {
                        String nonCriticalErrorMsg = "";
                        
                        try {
                            // The last argument is true only when every reference was matched in
                            // this batch's saved request files. A NonCriticalException from the
                            // base close is not fatal: the batch still counts as settled, and the
                            // text is passed back so the user can be warned.
                            closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                        } catch(NonCriticalException nce) {
                            nonCriticalErrorMsg = nce.getMessage(); // Alert the user
                        }

                        // Removing the merchant entry is what makes isClosed report this batch as
                        // closed and getBatchId fail, until openBatch creates a new one.
                        batches.remove(merchant);

                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Transactions settled");
                        response.setRefNumber(Integer.toString(refNum));
                        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                    } else {
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setMessage("Unable to process settlement (" + resp.getString("ResponseMessage") + ")");
                    }
                }
            }
        } catch (com.selnoto.host.PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(PaymentHandlerAdapter.BatchNotFoundException bnfe) {
            response.setProcessed(true);
            // The batch was already closed, for example by another terminal. The call succeeds
            // with code 0 only if the terminal's references equal those archived for this host and
            // merchant; otherwise it gets code 1 with the not-found message.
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
    
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            // Every public operation repeats the validation, and capture validates again; a
            // PublicKeyMismatchException is the only error passed up to the caller, while all
            // others become a code 1 response.
            validate(signature, map);
            
            Message message = new Message(new PostSales());
            load(message, map, data);
            // A sale is sent as transaction type S with sub-type B under merchant application G.
            // The true flag to capture saves the approved request so it can later be cancelled,
            // adjusted or settled.
            message.setString("MSL_In_MerchantAppl", "G");
            message.setString("MSL_In_TransactionType", "S");
            message.setString("MSL_In_TransactionType_Sub", "B");  
            
            response = capture(message, signature, map, data, true);            
        } catch (com.selnoto.host.PublicKeyMismatchException pkme) {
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

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        // The gateway has no separate authorization step here, so an authorization is sent and
        // saved exactly like a sale.
        return sale(signature, map, data);
    }
 
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, map);
            
            // The card security code field carries the original approval number for a refund. It
            // is Base64-decoded and decrypted like the card number, and a missing or empty value
            // stops the refund before anything is sent.
            String cardConf = data.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(data.getCardSecurityCode().getBytes()));
            if(cardConf == null || cardConf.length() == 0) {
                throw new Exception("In order to process a refund you must specify the original authorization code from the receipt in the Security Code field");
            }
            
            Message message = new Message(new PostRefund());
            load(message, map, data);
            // The decrypted approval number goes into the auth-number field, and the refund is
            // sent as transaction type R and saved on approval.
            message.setString("MSL_IN_AuthNumber", cardConf);
            message.setString("MSL_In_MerchantAppl", "G");
            message.setString("MSL_In_TransactionType", "R");
            
            response = capture(message, signature, map, data, true);
        } catch (com.selnoto.host.PublicKeyMismatchException pkme) {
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

    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, map);
            String merchant = map.get("HOST_MYSINGLELINK_MID");
            String batchId = getBatchId(merchant);

            Message message = new Message();
            // Reloads the saved request of the referenced transaction from the current batch.
            // getRequestFile rejects a non-numeric reference, and a transaction from an
            // already-closed batch cannot be found because the path uses the open batch id.
            load(message, getRequestFile(merchant, batchId, data.getRefNumber()), false);

            // A transaction that was already voided is reported as a success with its stored
            // response, so repeating a cancel has no effect at the gateway.
            if(Boolean.parseBoolean((String)message.getValue("Voided"))) {
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Transaction was already voided: " + message.getValue("ResponseMessage"));
                response.setApproval((String)message.getValue("ResponseCode"));
                response.setRefNumber((String)message.getValue("MSL_In_TransactionSeq"));
            } else {
                // A void is sent as the opposite transaction on the stored request: a saved refund
                // (R) is reversed with a sale S/B, and anything else with a refund R. The stored
                // amount and card fields are kept.
                if(message.getValue("MSL_In_TransactionType").equals("R")) {
                    message.setMetaData(new PostSales());
                    message.setString("MSL_In_TransactionType", "S");
                    message.setString("MSL_In_TransactionType_Sub", "B");    
                } else {
                    message.setMetaData(new PostRefund());
                    message.setString("MSL_In_TransactionType", "R");
                }

                // The original sequence is read before it is replaced, because the reversal needs
                // a fresh number while the archive entry must stay under the original one.
                long origSeq = Long.parseLong((String)message.getValue("MSL_In_TransactionSeq"));
                message.setString("MSL_In_MerchantAppl", "G");
                message.setString("MSL_In_TransactionSeq", Integer.toString(getReferenceNumber(settings, hostName, batchId, merchant)));
                message.setString("MSL_In_BatchNumber", batchId);

                // The reversal is not saved as its own request (save is false), so it never
                // appears as a separate settlement record.
                response = capture(message, signature, map, data, false);  

                if(response.getCode().equals("0")) {
                    // After an approved reversal, the original sequence is restored and Voided is
                    // set, and the file is rewritten under that sequence. getSettlementRecords
                    // then skips it at close, and a later cancel or adjust sees it as voided.
                    message.setString("MSL_In_TransactionSeq", Long.toString(origSeq));
                    message.setString("Voided", "true");
                    saveMessage(hostName, batchId, merchant, message, origSeq, false);
                }
            }
        } catch (com.selnoto.host.PublicKeyMismatchException pkme) {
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
    
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, map);
            String merchant = map.get("HOST_MYSINGLELINK_MID");
            String batchId = getBatchId(merchant);

            Message message = new Message();
            load(message, getRequestFile(merchant, batchId, data.getRefNumber()), false);

            // A voided transaction cannot be adjusted; this is reported as processed with code 1,
            // and nothing is sent.
            if(Boolean.parseBoolean((String)message.getValue("Voided"))) {
                response.setProcessed(true);
                response.setCode("1");
                response.setMessage("Transaction was voided and cannot be adjusted");
            } else {
                // LastTotal holds the running total after the last approved change, so only the
                // difference is sent. For example, LastTotal 1000 and a new subtotal plus tip of
                // 1250 gives an extra 250, while a new total of 800 gives a reversal of 200.
                long newAmount = data.getSubTotal() + data.getTip();
                long lastAmount = Long.parseLong((String)message.getValue("LastTotal"));
                long origSeq = Long.parseLong((String)message.getValue("MSL_In_TransactionSeq"));
                // The original amount, approval number and type are kept aside because the
                // outgoing adjustment overwrites these fields on the same Message.
                String origAmount = (String)message.getValue("MSL_In_Amount");
                String origAuth = (String)message.getValue("MSL_IN_AuthNumber");
                String origType = (String)message.getValue("MSL_In_TransactionType");
                
                if(lastAmount == newAmount) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Total Amount is the same as before, no adjustment necessary");
                } else {
                    long amountToProcess;
                    // An increase is sent with the same type as the original (more refund for a
                    // refund, more sale for a sale). A decrease is sent as the opposite type, as
                    // in cancel.
                    if(newAmount > lastAmount) {
                        amountToProcess = newAmount - lastAmount;
                        
                        if(origType.equals("R")) {
                            message.setMetaData(new PostRefund());
                            message.setString("MSL_In_TransactionType", "R");
                        } else {
                            message.setMetaData(new PostSales());
                            message.setString("MSL_In_TransactionType", "S");
                            message.setString("MSL_In_TransactionType_Sub", "B");    
                        }
                    } else {
                       amountToProcess = lastAmount - newAmount;
                        
                        if(origType.equals("R")) {
                            message.setMetaData(new PostSales());
                            message.setString("MSL_In_TransactionType", "S");
                            message.setString("MSL_In_TransactionType_Sub", "B");    
                        } else {
                            message.setMetaData(new PostRefund());
                            message.setString("MSL_In_TransactionType", "R");
                        }
                    }
                    
                    // Only the difference is formatted into the request amount, with the same
                    // Formatter call that load uses for full totals.
                    message.setString("MSL_In_Amount", Formatter.formatAmount(amountToProcess, false)); // Change amount
                    message.setString("MSL_In_MerchantAppl", "G");
                    message.setString("MSL_In_TransactionSeq", Integer.toString(getReferenceNumber(settings, hostName, batchId, merchant)));
                    message.setString("MSL_In_BatchNumber", batchId);

                    response = capture(message, signature, map, data, false);  

                    if(response.getCode().equals("0")) {
                        // After approval the saved record keeps the original type, sequence and
                        // amount. LastTotal becomes the new total and LastIncrement the signed
                        // change, for example 250 or -200 in the example above.
                        message.setString("MSL_In_TransactionType", origType);
                        message.setString("MSL_In_TransactionSeq", Long.toString(origSeq));
                        message.setString("MSL_In_Amount", origAmount); // Very important to keep orig amount
                        message.setString("LastTotal", Long.toString(newAmount));
                        message.setString("LastIncrement", Long.toString(newAmount - lastAmount));

                        // capture copied the gateway's approval number for this adjustment into
                        // the message. It is kept as LastAuthNumber before the original approval
                        // number is put back.
                        if(message.getValue("MSL_IN_AuthNumber") != null) {
                            message.setString("LastAuthNumber", (String)message.getValue("MSL_IN_AuthNumber"));
                        } 

                        // Restore original values
                        if(origAuth != null) {
                            message.setString("MSL_IN_AuthNumber", origAuth);
                        }

                        // The record is rewritten under the original sequence, so the batch still
                        // holds one file per transaction however many adjustments were made.
                        saveMessage(hostName, batchId, merchant, message, origSeq, false);
                    }
                }
            }
        } catch (com.selnoto.host.PublicKeyMismatchException pkme) {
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
     * Builds a new message of the given gift request kind from the configuration and card data,
     * with the given transaction type and merchant application, and then runs the shared capture
     * path below.
     */
    private PaymentCardDataResponse capture(MetaData md, Signature signature, Map<String, String> map, PaymentCardData data, String transType, String merchantAppl, boolean save) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, map);
            Message message = new Message(md);
            
            load(message, map, data);
            message.setString("MSL_In_MerchantAppl", merchantAppl);
            message.setString("MSL_In_TransactionType", transType);
            
            response = capture(message, signature, map, data, save);
        } catch (com.selnoto.host.PublicKeyMismatchException pkme) {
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
     * Shared send path for every card transaction. It takes the next sequence number for the open
     * batch and stamps it and the batch id on the message, sends the message under the batch lock,
     * and turns the gateway reply into a response. Any sequence or batch set earlier by the caller
     * is replaced here.
     */
    private PaymentCardDataResponse capture(Message message, Signature signature, Map<String, String> map, PaymentCardData data, boolean save) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, map);
            
            String merchant = map.get("HOST_MYSINGLELINK_MID");
            String batchId = getBatchId(merchant);
            // The sequence number is taken before the closed check, so a request that is then
            // refused for a closed batch still uses up a number.
            int refNum = getReferenceNumber(settings, hostName, batchId, merchant);
            
            message.setString("MSL_In_TransactionSeq", Integer.toString(refNum));
            message.setString("MSL_In_BatchNumber", batchId);

            synchronized(batchId) {
                // The batch can be closed by closeBatch between getBatchId and this lock; the
                // check under the lock refuses the request in that case.
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                } else {
                    // The time is taken before the network call, so the saved date and time are
                    // those of the request, not of the reply.
                    Date now = new Date();

                    Response resp = send(map, message);
                    if(resp.getString("ResponseCode").equals("1")) {
                        SimpleDateFormat tranDate = new SimpleDateFormat("MMddyy");
                        SimpleDateFormat tranTime = new SimpleDateFormat("HHmmss");

                        message.setString("TransactionDate", tranDate.format(now)); 
                        message.setString("TransactionTime", tranTime.format(now));
                        message.setString("ResponseCode", resp.getString("ResponseCode"));
                        // A line separator is appended to the stored ResponseMessage, but not to
                        // the message returned to the caller.
                        message.setString("ResponseMessage", resp.getString("ResponseMessage") + System.getProperty("line.separator"));

                        if(resp.getString("MSL_IN_AuthNumber") != null) {
                            message.setString("MSL_IN_AuthNumber", resp.getString("MSL_IN_AuthNumber"));
                        }

                        response.setProcessed(true);
                        response.setCode("0");

                        // Receipt text from the gateway, when present, follows the response
                        // message on a new line so the caller can print both.
                        if(resp.getString("ReceiptMessage") != null) {
                            response.setMessage(resp.getString("ResponseMessage") + System.getProperty("line.separator") + resp.getString("ReceiptMessage"));
                        } else {
                            response.setMessage(resp.getString("ResponseMessage"));
                        }

                        response.setRefNumber((String)message.getValue("MSL_In_TransactionSeq")); 
                        
                        if(save) {
                            // Only saved messages are picked up by getSettlementRecords at batch
                            // close and can be cancelled or adjusted, because those calls load the
                            // file by this sequence number.
                            saveMessage(hostName, batchId, merchant, message, Long.parseLong((String)message.getValue("MSL_In_TransactionSeq")), false);
                        }
                    } else {
                        // A decline is still marked processed, and the caller gets the gateway's
                        // own response code and reference 0.
                        response.setProcessed(true);
                        response.setCode("1");
                        response.setMessage(resp.getString("ResponseMessage"));
                        response.setCode(resp.getString("ResponseCode"));
                        response.setRefNumber("0");
                    }
                }
            }
        } catch (com.selnoto.host.PublicKeyMismatchException pkme) {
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
    
    private Response send(Map<String, String> map, Message message) throws Exception {
        // Timeouts are optional config strings, and -1 means the connection keeps its default. A
        // non-numeric value throws NumberFormatException here, outside the try below, so it
        // reaches the caller without the connect-error wrapping.
        int connectTimeout = map.get("HOST_MYSINGLELINK_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(map.get("HOST_MYSINGLELINK_CONNECT_TIMEOUT"));
        int readTimeout = map.get("HOST_MYSINGLELINK_READ_TIMEOUT") == null ? -1 : Integer.parseInt(map.get("HOST_MYSINGLELINK_READ_TIMEOUT"));
        // The request to the configured URL carries the message, which the inner ConnectionRequest
        // writes as the request body.
        ConnectionRequest connection = new ConnectionRequest(map.get("HOST_MYSINGLELINK_URL"), true, message);
        Response response = null;

        try {
            if(connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }

            if(readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }

            connection.setContentType("application/x-www-form-urlencoded");
            connection.setPost(true);
            // A no-op exception listener is registered; failures are detected afterwards from the
            // response code, not through this listener.
            connection.addExceptionListener((evt)  -> {});        
            
            // Blocks until the request finishes. getResponseCode is overridden in the inner class
            // to return 200 only when a Response was parsed, so this check really tests for a
            // readable reply.
            NetworkManager.getInstance().addToQueueAndWait(connection);
            if(connection.getResponseCode() == 200) {
                response = connection.getResponse();
            } else {
                throw new Exception(connection.getResponseErrorMessage());
            }
        } catch (Exception e) {
            Log.e(e);
            // Every failure, including a non-200 result, leaves as one exception whose message
            // names the gateway and the cause; callers show it as the response message with code
            // 1.
            throw new Exception("Unable to connect to MYSINGLELINK (" + e.getMessage() + ")");
        }

        return response;
    }



    @Override
    public void validate(Signature signature, Map<String, String> map) throws Exception {
        // The base validation runs first; then all seven gateway keys must be present. Only
        // presence is checked, so an empty value passes.
        super.validate(signature, map);

        if(!map.containsKey("HOST_MYSINGLELINK_MID") ||
           !map.containsKey("HOST_MYSINGLELINK_NAME") ||
           !map.containsKey("HOST_MYSINGLELINK_TID") ||
           !map.containsKey("HOST_MYSINGLELINK_LOC") ||
           !map.containsKey("HOST_MYSINGLELINK_USER") ||    
           !map.containsKey("HOST_MYSINGLELINK_PWD") ||        
           !map.containsKey("HOST_MYSINGLELINK_URL")) {
            
            throw new Exception("Configuration for MYSINGLELINK missing params, contact support");
        }
    }

    /**
     * Settlement reconciliation for one batch. Saved request files are read from the archive
     * folder by their name prefix, and each is matched against the terminal's references. The
     * method returns the net total (sales minus refunds, voided excluded) and fills transactions
     * and previousReferences.
     */
    private long getSettlementRecords(Map<String, String> map, String batchId, String merchant, ArrayList<String> references, Vector transactions, Vector previousReferences) throws Exception {
        long total = 0;

        String prefix = "mysinglelink_batch_" + merchant + "_" + batchId + "_req_";
        File file = new File(archive);
        String[] list = file.list(new RequestFilter(prefix));
        
        // Works on a copy so the caller's reference list is not changed. A reference listed twice
        // is removed once per matching file, so an extra copy is left to be looked up in the
        // archive below.
        ArrayList<String> refs = new ArrayList(references);
        StringBuffer incomplete = new StringBuffer();
        
        if(list != null) {
            for (int i = 0; i < list.length; i++) {
                String amountSaved = null;
                long amount = 0;
                Message message = new Message();
                
                // The reference is the file name between the prefix and the .phn suffix. For
                // example, mysinglelink_batch_M1_7_req_15.phn under prefix
                // mysinglelink_batch_M1_7_req_ gives 15.
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());

                load(message, archive + list[i], false);

                amountSaved = (String)message.getValue("MSL_In_Amount");
                // Drops the third-from-last character, the decimal point in a value like 12.34,
                // giving 1234 for Long.parseLong. A stored amount shorter than three characters
                // makes substring throw.
                amountSaved = amountSaved.substring(0, amountSaved.length() - 3) + amountSaved.substring(amountSaved.length() - 2);                    
                amount = Long.parseLong(amountSaved);

                // A matched reference is counted unless voided, with refunds (type R) taken from
                // the total and all other types added.
                if(refs.contains(reference)) {
                    refs.remove(reference);
                    if(!Boolean.parseBoolean((String)message.getValue("Voided"))) {
                        transactions.addElement(message);
                        if(((String)message.getValue("MSL_In_TransactionType")).equals("R")) {
                            total -= amount;
                        } else {
                            total += amount;
                        }
                    }
                } else if(!Boolean.parseBoolean(map.get("HOST_MYSINGLELINK_IGNORE_ORPHAN_PAYMENTS"))) {
                    if(!Boolean.parseBoolean((String)message.getValue("Voided"))) {
                        if(incomplete.length() == 0) {
                            incomplete.append("Following payments were not accounted for: ");
                        }

                        // Every unaccounted payment is added to one message, so the user sees all
                        // of them when the exception is thrown after the loop.
                        incomplete.append(Formatter.formatAmount(amount) + " (Ref:" + reference + ")" + " ");
                    }
                } else {
                    // Orphan payments are ignored and marked as orphans
                    try {
                        // With orphans ignored, the file is loaded again, flagged as an orphan and
                        // saved back under its own reference number. A failure here is only
                        // logged, so it cannot stop the settlement.
                        Message orphan = new Message();
                        load(orphan, archive + list[i], false);

                        setOrphan(orphan, true); 
                        saveMessage(hostName, getBatchId(merchant), merchant, orphan, Long.parseLong(reference), false);
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
        
        // The orphan check comes after the whole loop, so every unaccounted payment is listed
        // before the close is refused.
        if(incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }
        
        if(!refs.isEmpty()) {
            // References not found among this batch's saved request files may still be among its
            // archived references. Each one found there goes into previousReferences and is
            // removed so it is not matched twice; any other reference stops the close.
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);

            for(String reference : refs) {
                if(archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
        }

        return total;
    }

    /**
     * Looks up the open batch id for a merchant; a merchant with no entry, including a null
     * merchant id, gets BatchNotFoundException with the re-open message.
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
        // A batch counts as closed once batches.contains no longer finds its id. closeBatch
        // removes the merchant entry, so a capture waiting on the lock then sees the batch as
        // closed.
        return !batches.contains(batchId);
    }
    
    private String getRequestFile(String merchant, String batchId, String refNumber) throws ProtocolException {
        try {
            // The reference must parse as a long before it becomes part of the file name, so only
            // numeric references form a path. For example, merchant M1, batch 7 and reference 15
            // give archive + mysinglelink_batch_M1_7_req_15.phn.
            Long.parseLong(refNumber);
        } catch (NumberFormatException nfe) {
            throw new ProtocolException("Invalid reference number " + refNumber);
        }
        
        return archive + "mysinglelink_batch_" + merchant + "_" + batchId + "_req_" + refNumber + ".phn";
    }
    
    /**
     * Fills the fields every request shares: merchant and terminal identity and credentials from
     * the map, fixed terminal type and vendor, and the transaction mode. With card data present it
     * also sets the card and amount fields.
     */
    private void load(Message message, Map<String, String> map, PaymentCardData data) throws java.io.IOException, ProtocolException {
        try {
            // Each card field arrives Base64-encoded and encrypted by the client; an absent field
            // stays null and is not decoded.
            byte[] track1 = data == null || data.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(data.getTrack1().getBytes()));
            byte[] track2 = data == null || data.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(data.getTrack2().getBytes()));
            String number = data == null || data.getNumber() == null ? null : decryptClientDataToString(Base64.decode(data.getNumber().getBytes()));

            message.setString("MSL_In_MerchantNbr", map.get("HOST_MYSINGLELINK_MID"));
            message.setString("MSL_In_MerchantName", map.get("HOST_MYSINGLELINK_NAME"));
            message.setString("MSL_In_TerminalId", map.get("HOST_MYSINGLELINK_TID"));
            message.setString("MSL_In_LocationID", map.get("HOST_MYSINGLELINK_LOC"));
            message.setString("MSL_In_UserId", map.get("HOST_MYSINGLELINK_USER"));
            message.setString("MSL_In_TerminalPassword", map.get("HOST_MYSINGLELINK_PWD"));
            
            message.setString("MSL_In_TerminalType", "Online");
            message.setString("MSL_In_TerminalVendor", "X");
            
            // The mode defaults to P when HOST_MYSINGLELINK_MODE is not configured.
            if(map.containsKey("HOST_MYSINGLELINK_MODE")) { 
                message.setString("MSL_In_TransactionMode", map.get("HOST_MYSINGLELINK_MODE"));
            } else {
                message.setString("MSL_In_TransactionMode", "P");
            }
                
            if (data != null) {
                // Track 1 is preferred over track 2, and either is sent as raw bytes; a manually
                // entered number is used only when both tracks are missing or empty.
                if (track1 != null && track1.length != 0) {
                    message.setBytes("MSL_In_CardHolder_CardNumber", track1);
                } else if (track2 != null && track2.length != 0) {
                     message.setBytes("MSL_In_CardHolder_CardNumber", track2);
                } else {
                    message.setString("MSL_In_CardHolder_CardNumber", number);
                }

                // The request amount is the formatted subtotal plus tip. LastTotal keeps the same
                // sum unformatted, as the base value adjust compares against.
                message.setString("MSL_In_Amount", Formatter.formatAmount(data.getSubTotal() + data.getTip(), false));
                message.setString("LastTotal", Long.toString(data.getSubTotal() + data.getTip()));
            }
        } catch (ProtocolException e) {
            // ProtocolException passes through as is; any other failure, such as a decryption
            // error, becomes an IOException carrying only the message.
            throw e;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }
    
    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        // No registration exists for this gateway, so the call is answered as unprocessed with
        // code 1 and nothing is sent.
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("MYSINGLELINK does not require register");
        
        return response;        
    }

    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        // Activation and adding balance send the same gift load request, type N under application
        // G. They are not saved, so they are not settled with the batch.
        return capture(new LoadGift(), signature, map, data, "N", "G", false);   
    }
 
    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        return capture(new LoadGift(), signature, map, data, "N", "G", false);   
    }
    
    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> map, PaymentCardData data) throws PublicKeyMismatchException {
        return capture(new InquireBalance(), signature, map, data, "I", "G", false);   
    }

    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> map, PaymentCardData dataTo, PaymentCardData dataFrom) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        // Balance transfer is refused locally with code 1, and neither card is sent.
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("MYSINGLELINK does not support transfer balance");
        
        return response;        
    }
    
    /**
     * Carries the Message to be posted and keeps the parsed Response. Success is read from whether
     * parsing worked, not from the HTTP status.
     */
    class ConnectionRequest extends com.codename1.io.ConnectionRequest {
        protected byte[] responseData = null;
        protected Response response = null;
        protected String errorMsg = null;
        protected Message message = null;

        public ConnectionRequest(String url, boolean post, Message message) {
            super(url, post);
            this.message = message;
        }

        @Override
        protected void readResponse(InputStream input) throws IOException {
            // The reply is parsed straight from the stream into a new Response. With the inherited
            // debug flag set, every field is logged as name=value.
            response = new Response();
            try {
                response.read(input);
                if (debug) {
                    Log.p("");
                    Log.p("Response:");
                    Enumeration fields = response.getFields();
                    
                    while(fields.hasMoreElements()) {
                        String field = (String)fields.nextElement();
                        String value = response.getString(field);
                        Log.p(field + "=" + value);
                    }
                    
                    Log.p("");
                }                
            } catch (Exception e) {
                // On a parse failure the response stays null, so getResponseCode reports 0 and
                // send raises an error with the cause.
                response = null;
                Log.e(e);
                errorMsg = e.toString();
            }
        }

        @Override
        public byte[] getResponseData() {
            return responseData;
        }

        public Response getResponse() {
            return response;
        }

        @Override
        public int getResponseCode() {
            // 200 stands for a parsed reply and 0 for none, which is what send tests after the
            // request finishes.
            return response == null ? 0 : 200;
        }

        @Override
        protected void buildRequestBody(OutputStream os) throws IOException {
            try {
                // In debug mode the message is first written to a buffer to log the request text,
                // so the message is written twice; the copy sent to the stream is the second
                // write.
                if (debug) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();

                    Log.p("Request:");
                    message.write(bout);
                    Log.p(bout.toString());
                    Log.p("");
                }

                // The message is written straight to the request stream, which is then flushed and
                // closed here. Any failure is rethrown as an IOException so the network layer
                // treats it as a failed request.
                message.write(os);

                os.flush();
                os.close();

                if (debug) {
                    Log.p("");
                    Log.p("Message written, waiting for Response");
                }
            } catch (Exception e) {
                throw new IOException(e);
            }

        }
    }
}
