/*
 * Connects gift card operations to the FACTOR4 host over HTTP. Every money or balance call follows
 * the same path: validate the configuration, find the terminal's open batch in the shared batches
 * map, lock on that batch id, build a Message from the Request field list and POST it through
 * send. The reply is then parsed into a Response, and an approved result is saved to the batch
 * archive under a reference number. openBatch must run before any operation, because getBatchId
 * fails when the terminal has no entry in batches. closeBatch checks the archived request files
 * against the references the terminal reports before it closes and removes the batch.
 */
package com.selnoto.host.factor4;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.util.Base64;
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
import com.selnoto.util.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class PaymentHandler extends GiftHandlerAdapter {
    /**
     * Request names: send appends each one to the configured base URL to pick the endpoint, and
     * the name is stored as transactionType on saved messages.
     */
    private static final String ISSUANCE = "giftissuance";
    private static final String REDEMPTION = "giftredemption";
    private static final String INQUIRY = "inquiry";
    private static final String TIP = "tip";
    private static final String VOID = "voidtransaction";

    /**
     * Currency sent as valueCode on every capture request.
     */
    private static final String USD = "USD";

    /**
     * Entry-type codes; capture and getBalance send only KEYED or MAGNETIC, chosen by whether
     * track 2 data is present.
     */
    private static final String BARCODE = "B";
    private static final String KEYED = "K";
    private static final String MAGNETIC = "M";
    private static final String PROXIMITY = "P";

    /**
     * Configuration keys that validate requires; the TID value also serves as the merchant key for
     * batches and for archive file names.
     */
    private static final String HOST_FACTOR4_SID = "HOST_FACTOR4_SID";
    private static final String HOST_FACTOR4_CID = "HOST_FACTOR4_CID";
    private static final String HOST_FACTOR4_LID = "HOST_FACTOR4_LID";
    private static final String HOST_FACTOR4_TID = "HOST_FACTOR4_TID";
    private static final String HOST_FACTOR4_URL = "HOST_FACTOR4_URL";

    /**
     * Both constructors end in setParams, so the adapter fields below are set before any operation
     * runs.
     */
    public PaymentHandler() {
        setParams();
    }

    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    private void setParams () {
        // settings is passed to newBatchId and getReferenceNumber, and hostName to the adapter's
        // save, close and archive calls.
        this.settings = "Factor4PaymentHandler.phn";
        this.serialParam = HOST_FACTOR4_TID;
        this.hostName = "factor4";
    }

    /**
     * Posts message to the base URL plus the request name and returns the raw response body. Any
     * failure inside the try, including an empty body, is logged and rethrown as an Exception
     * whose text starts with Unable to connect to FACTOR4.
     */
    private byte[] send(Map<String, String> config, String message, String request)throws Exception{
        // A missing timeout key leaves -1, which skips the matching setter below; a non-numeric
        // value throws NumberFormatException here, before the try, so it escapes without the
        // FACTOR4 wrapping.
        int connectTimeout = config.get("HOST_FACTOR4_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_FACTOR4_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_FACTOR4_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_FACTOR4_READ_TIMEOUT"));
        byte[] responseByte = null;
        // Basic authentication joins the integration user and password with a colon, encodes the
        // result as UTF-8, then Base64, e.g. user u and password p give the Base64 of u:p.
        String auth = Base64.encode((config.get("HOST_FACTOR4_INTEGRATION_AUTH") + ":" + config.get("HOST_FACTOR4_INTEGRATION_PASSWORD")).getBytes("UTF-8"));
        try {
            // The anonymous subclass keeps the body itself and records error codes in errorMsg;
            // the true argument makes it a POST request.
            ConnectionRequest connection = new ConnectionRequest(config.get("HOST_FACTOR4_URL") + request, true) {
                byte[] responseData = null;
                String errorMsg = null;

                @Override
                protected void readResponse(InputStream input) throws IOException {
                    // The body is read fully as UTF-8 text and kept as UTF-8 bytes for
                    // Response.read.
                    String result = Util.readToString(input, "UTF-8");
                    responseData = result.getBytes("UTF-8");
                }
                @Override
                protected void buildRequestBody(OutputStream os) throws IOException {
                    os.write(message.getBytes("UTF-8"));
                }

                @Override
                public byte[] getResponseData() {
                    return responseData;
                }

                @Override
                public int getResponseCode() {
                    // Success is judged only by the body: a non-empty body reports 200, and an
                    // empty or missing body reports 0, whatever HTTP status the server returned.
                    return responseData == null || responseData.length == 0 ? 0 : 200;
                }

                @Override
                protected  void handleErrorResponseCode(int code, String message){
                    // Becomes the exception text in the failure branch of send; it stays null when
                    // no error code was reported, e.g. when the body was only empty.
                    errorMsg = "Error: " + code + " " + message;
                }


                @Override
                public String getResponseErrorMessage(){
                    return errorMsg;
                }
            };

            if(connectTimeout != -1){
                connection.setTimeout(connectTimeout);
            }

            if(readTimeout != -1){
                connection.setReadTimeout(readTimeout);
            }

            connection.addRequestHeader("Authorization", "Basic " + auth );
            connection.setContentType("application/json");
            connection.setPost(true);
            // Blocks the calling thread until the request finishes, so the checks below see the
            // final response.
            NetworkManager.getInstance().addToQueueAndWait(connection);
            if(connection.getResponseCode() == 200){
                responseByte = connection.getResponseData();
            } else {
                throw new Exception(connection.getResponseErrorMessage());
            }
        }catch(Exception ex) {
            // The original exception is logged before wrapping, so its stack stays in the log
            // while callers get only its message.
            Log.e(ex);
            throw new Exception("Unable to connect to FACTOR4 (" + ex.getMessage() + ")");
        }
        return responseByte;
    }

    @Override
    public String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        String merchant = config.get(HOST_FACTOR4_TID);
        synchronized(batches) {
            try {
                batchId = getBatchId(merchant);
            } catch (PaymentHandlerAdapter.BatchNotFoundException ex) {
                try{
                    batchId = newBatchId(settings, merchant);
                    // saveBatch runs before put, so a failed save leaves no batch registered and
                    // the next call tries again.
                    saveBatch(hostName, batchId, merchant, config);
                    batches.put(merchant, batchId);
                } catch(Exception e) {
                    Log.e(e);
                    // Any creation failure surfaces as an IOException that carries only the
                    // original message.
                    throw new IOException(e.getMessage());
                }
            }
        }
        return batchId;
    }

    /**
     * Looks up the open batch by terminal id; a missing entry throws BatchNotFoundException, which
     * closeBatch handles separately and the other operations report as a failed response.
     */
    private String getBatchId(String merchant) throws PaymentHandlerAdapter.BatchNotFoundException {
        String batchId = null;
        if(batches.containsKey(merchant)) {
            batchId = (String)batches.get(merchant);
        } else {
            throw new PaymentHandlerAdapter.BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return batchId;
    }

    /**
     * Checked inside each operation's lock as a second test after getBatchId, because closeBatch
     * may remove the batch between the lookup and the lock.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }

    /**
     * Checks a batch's archived request files against the references the terminal reports. Matched
     * files are returned as messages. With the ignore flag off, unmatched files fail the close
     * with a list of their difference values; with it on, they are saved again marked as orphans.
     * References with no file must appear in the batch's archive references and are copied into
     * previousReferences; otherwise a ProtocolException is thrown.
     */
    private Vector getTransactions(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector previousReferences) throws Exception {
        String prefix = "factor4_batch_" + merchant + "_" + batchId + "_req_";
        File file = new File(archive);
        String[] list = file.list(new PaymentHandlerAdapter.RequestFilter(prefix));
        // The list is copied so matched references can be removed without touching the caller's
        // list; what is left after the loop are references that have no request file.
        ArrayList<String> refs = new ArrayList<String>(references);
        StringBuffer incomplete = new StringBuffer();
        Vector transactions = new Vector();
        if(list != null) {
            for(int i = 0; i < list.length; i++) {
                Message message = new Message(new Request());
                // Strips the prefix and the .phn suffix, e.g. prefix factor4_batch_T1_5_req_ and
                // file factor4_batch_T1_5_req_42.phn give reference 42.
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                try {
                    load(message, archive + list[i]);
                } catch (Exception ex) {
                    Log.e(ex);
                    // A file that fails to load is skipped only if it is not a reported reference
                    // and orphans are ignored; in every other case the load error aborts the
                    // close.
                    if(!refs.contains(reference) && Boolean.parseBoolean(config.get("HOST_FACTOR4_IGNORE_ORPHAN_PAYMENTS"))) {
                        // Ignore error if the transaction is not included and it is remote payment
                    } else {
                        throw ex;
                    }
                }
                if(refs.contains(reference)) {
                    transactions.addElement(message);
                    refs.remove(reference);
                } else {
                    // Without the ignore flag, every unmatched file is added to one message, e.g.
                    // 5.00 (Ref:42), so all of them are reported together after the loop.
                    if(!Boolean.parseBoolean(config.get("HOST_FACTOR4_IGNORE_ORPHAN_PAYMENTS"))) {
                        if(incomplete.length() == 0) {
                            incomplete.append("Following payments were not accounted for: ");
                        }
                        incomplete.append(message.getValue("difference") + " (Ref:" + reference + ") ");
                    } else {
                        // Insert as a remote payments
                        try {
                            // A second Message, built with the default constructor, is loaded for
                            // the orphan; failures while saving it are only logged so
                            // reconciliation continues.
                            Message orphan = new Message();
                            load(orphan, archive + list[i]);
                            setOrphan(orphan, true);
                            // The reference is parsed as a long here, so a file name whose middle
                            // part is not numeric fails this save, and that failure is only
                            // logged.
                            saveMessage(hostName, getBatchId(merchant), merchant, orphan, Long.parseLong(reference), false);
                        } catch(Exception ex) {
                            Log.e(ex);
                        }

                    }
                }
            }
            if(incomplete.length() > 0) {
                incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
                throw new ProtocolException(incomplete.toString());
            }
            if(!refs.isEmpty()) {
                // Each leftover reference must still be in the batch's archive references, and
                // each match consumes one entry, so a reference reported twice needs two archive
                // entries.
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
        }
        return transactions;
    }

    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config, false);
        if(!config.containsKey(HOST_FACTOR4_SID) ||
           !config.containsKey(HOST_FACTOR4_CID) ||
           !config.containsKey(HOST_FACTOR4_TID) ||
           !config.containsKey(HOST_FACTOR4_LID) ||
           !config.containsKey(HOST_FACTOR4_URL)) {
            throw new Exception("Configuration for FACTOR4 missing params, contact support");
        }
    }

    /*
    * Capture method for capturing gift card's redemption
    */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Redemption is the only request that capture sends without the activating flag.
        return capture(signature, config, cardData, REDEMPTION);
    }
    /*
    * Capture method for capturing gift card's issuance
    */
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, ISSUANCE);
    }

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /*
         * Return the funds by the client to the gift account
    */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Refunds are sent as an issuance, so they take the same path as authorize, activate and
        // addBalance.
        return capture(signature, config, cardData, ISSUANCE);
    }

    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Voids an earlier transaction of the open batch by its reference number. The original
        // request file supplies the host transactionId. An approved void is saved as
        // transactionType VOID, so a repeated cancel of the same reference is answered locally
        // without a host call.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get(HOST_FACTOR4_TID);
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if(!isClosed(batchId)) {
                    // When the reference number is empty, nothing is sent and the response is
                    // returned as constructed.
                    if (!cardData.getRefNumber().isEmpty()) {
                        // Integer.parseInt throws for a non-numeric reference, and the general
                        // catch turns that into an Unable to process void response.
                        int referenceNumber = Integer.parseInt(cardData.getRefNumber());
                        Message original = new Message(new Request());
                        Message message = new Message(new Request());
                        // Uses the same name pattern that getTransactions lists, e.g. merchant T1,
                        // batch 5 and reference 42 give factor4_batch_T1_5_req_42.phn.
                        load(original, archive + "factor4_batch_" + merchant + "_" + batchId + "_req_" + referenceNumber + ".phn");
                        if(original.getValue("transactionType") != null && original.getValue("transactionType").equals(VOID)) {
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Transaction was previously voided.");
                            response.setRefNumber(Integer.toString(referenceNumber));
                        } else {
                            message.setString("systemId", config.get(HOST_FACTOR4_SID));
                            message.setString("clientId", config.get(HOST_FACTOR4_CID));
                            message.setString("locationId", config.get(HOST_FACTOR4_LID));
                            message.setString("terminalId", config.get(HOST_FACTOR4_TID));
                            // This is the host transactionId that capture saves on approval; the
                            // void request carries only the four ids and this value.
                            message.setString("transactionId", original.getValue("transactionId").toString());
                            Response res = new Response();
                            byte[] responseBytes;
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            message.write(out);
                            responseBytes = send(config, out.toString(), VOID); // Make a void request
                            res.read(new ByteArrayInputStream(responseBytes));
                            response.setProcessed(true);

                            // Any status other than A is a refusal. The text prefers
                            // inDepthMessage, then briefMessage, then errorMessage. The throw
                            // sends it to the catch, which wraps it as a void failure and resets
                            // the reference to 0.
                            if(!res.getString("status").equals("A")){
                                response.setCode("1");
                                response.setRefNumber(Integer.toString(referenceNumber));
                                if(!res.getString("inDepthMessage").equals(""))
                                    response.setMessage(res.getString("inDepthMessage"));
                                else if(!res.getString("briefMessage").equals(""))
                                    response.setMessage(res.getString("briefMessage"));
                                else
                                    response.setMessage(res.getString("errorMessage"));
                                throw new Exception(response.getMessage());
                            }else{
                                // Save the void result in the batch archive
                                message.setString("status", res.getString("status"));
                                message.setString("transactionId", res.getString("transactionId"));
                                message.setString("approvalCode", res.getString("approvalCode"));
                                message.setString("valueCode", res.getString("valueCode"));
                                message.setString("amount", res.getString("amount")); //New difference
                                message.setString("difference", res.getString("difference")); // Prior difference
                                message.setString("transactionType", VOID); // Save the PHN with the void type
                                // Saved under the original reference number with transactionType
                                // VOID, which is the value the check before sending looks for.
                                saveMessage(hostName, batchId, merchant, message, referenceNumber, false);
                                response.setCode("0");
                                response.setMessage( res.getString("hostMessage"));
                                response.setRefNumber(Integer.toString(referenceNumber));
                                response.setApproval(res.getString("approvalCode"));
                                response.setApprovedAmount(Formatter.parseAmount(res.getString("difference")));
                                response.setBalance(Formatter.parseAmount(res.getString("amount")));
                                response.setCardConf(res.getString("transactionId"));
                            }
                        }
                    }
                } else {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + ex.getMessage() + ")");
            response.setRefNumber("0");
        }
        return response;
    }

    /**
     * Every load in this class goes through here, with false as the adapter's third argument.
     */
    protected void load(Message message, String fileName) throws Exception {
        load(message, fileName, false);
    }

    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get(HOST_FACTOR4_TID);
        try {
            validate(signature, config);
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if(!isClosed(batchId)) {
                    Vector previousReferences = new Vector();
                    getTransactions(config, batchId, merchant, references, previousReferences);
                    // Taken with a final false argument, unlike the capture calls, and used only
                    // as the response's reference.
                    int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant, false);
                    String nonCriticalErrorMsg = "";
                    try{
                        // The last argument is true only when every reported reference had a
                        // request file in this batch; a NonCriticalException still lets the close
                        // finish, and its text is returned alongside the success.
                        closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                    }catch(NonCriticalException ex) {
                        nonCriticalErrorMsg = ex.getMessage();
                    }
                    // Once the entry is removed, later getBatchId calls for this terminal throw
                    // BatchNotFoundException until openBatch runs again.
                    batches.remove(merchant);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Batch will auto settle");
                    response.setRefNumber(Integer.toString(referenceNumber));
                    response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                } else {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (PaymentHandlerAdapter.BatchNotFoundException ex) {
            // A close with no open batch, such as a repeated close, is still marked processed; the
            // code is 0 when the reported references equal the archived ones and 1 otherwise.
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(ex.getMessage());
        } catch (Exception ex) {
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ex.getMessage() + ")");
        }
        return response;

    }

    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> config, PaymentCardData cardData) throws IOException, PublicKeyMismatchException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /*
    * Capture for issuance
    */
    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, ISSUANCE);
    }

    /**
     * Shared path for every money request: it recovers the account id, takes a reference number,
     * sends one request and archives an approved result under that number.
     */
    public PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, String request) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try{
            validate(signature, config);
            String merchant = config.get(HOST_FACTOR4_TID);
            String batchId = getBatchId(merchant);
            // Locks on the id object held in batches, so operations on the same open batch run one
            // at a time while other terminals proceed.
            synchronized(batchId){
                if(!isClosed(batchId)){
                    // The card number is Base64 decoded and passed to decryptClientDataToString; a
                    // null number sends a null accountId.
                    String accountId = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                    // Taken before the host call, so the number is also reported when the host
                    // declines.
                    int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);
                    // The amount sent is subtotal plus tip, e.g. subtotal 1000 and tip 200 give
                    // 1200 for formatAmount.
                    long total = cardData.getSubTotal() + cardData.getTip();

                    byte[] responseBytes;
                    Message message = new Message(new Request());

                    message.setString("systemId", config.get(HOST_FACTOR4_SID));
                    message.setString("clientId", config.get(HOST_FACTOR4_CID));
                    message.setString("locationId", config.get(HOST_FACTOR4_LID));
                    message.setString("terminalId", config.get(HOST_FACTOR4_TID));
                    message.setString("entryType", cardData.getTrack2() == null ? KEYED : MAGNETIC);
                    message.setString("valueCode", USD);
                    message.setString("accountId", accountId);
                    message.setString("enteredAmount", Formatter.formatAmount(total, false));

                    // Every request except redemption sets activating to Y.
                    if(!request.equals(REDEMPTION)){
                        message.setString("activating", "Y");
                    }


                    Response res = new Response();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    message.write(out);
                    responseBytes = send(config, out.toString(), request);
                    res.read(new ByteArrayInputStream(responseBytes));

                    response.setProcessed(true);
                    // Only status A is archived; empty or missing difference and amount values
                    // become 0 in the response instead of being parsed.
                    if(res.getString("status").equals("A")){
                        message.setString("status", res.getString("status"));
                        message.setString("transactionId", res.getString("transactionId"));
                        message.setString("approvalCode", res.getString("approvalCode"));
                        message.setString("valueCode", res.getString("valueCode"));
                        message.setString("amount", res.getString("amount")); //New difference
                        message.setString("difference", res.getString("difference")); // Prior difference
                        message.setString("transactionType", request);

                        saveMessage(hostName, batchId, merchant, message, referenceNumber, false);

                        response.setCode("0");
                        response.setMessage(res.getString("hostMessage") == null || res.getString("hostMessage").isEmpty() ?
                                "SUCCESSED" : res.getString("hostMessage"));
                        response.setRefNumber(Integer.toString(referenceNumber));
                        response.setApproval(res.getString("approvalCode"));
                        response.setApprovedAmount(res.getString("difference") == null || res.getString("difference").isEmpty() ?
                                0 : Formatter.parseAmount(res.getString("difference")));
                        response.setBalance(res.getString("amount") == null ||  res.getString("amount").isEmpty() ?
                                0 : Formatter.parseAmount(res.getString("amount")));
                        response.setCardConf(res.getString("transactionId"));

                    }else if(res.getString("status").equals("D")){
                        // Status D ends with processed true and code 1 without throwing, so the
                        // message stays Duplicated transaction and nothing is archived.
                        response.setCode("1");
                        response.setMessage("Duplicated transaction");
                        response.setRefNumber(Integer.toString(referenceNumber));
                    }else{
                        response.setCode("1");
                        response.setRefNumber(Integer.toString(referenceNumber));
                        if(!res.getString("inDepthMessage").equals(""))
                            response.setMessage(res.getString("inDepthMessage"));
                        else if(!res.getString("briefMessage").equals(""))
                            response.setMessage(res.getString("briefMessage"));
                        else
                            response.setMessage(res.getString("errorMessage"));
                        // The catch below sets processed false, keeps the reference number set
                        // here and uses the host text as the message.
                        throw new Exception(response.getMessage());
                    }

                }else{
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
            }
        }catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        }catch(Exception ex){
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + ex.getMessage());
        }
        return response;
    }
    /*
    * Capture for loading gift cards
    */
    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, ISSUANCE);
    }
    /*
    * Get balance
    */
    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Balance inquiry on the capture pattern but with no amount, currency or activating
        // fields; an approved inquiry is also archived under a new reference number.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try{
            validate(signature, config);
            String merchant = config.get(HOST_FACTOR4_TID);
            String batchId = getBatchId(merchant);
            synchronized(batchId){
                if(!isClosed(batchId)){
                String accountId = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                    int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);

                    byte[] responseBytes;
                    Message message = new Message(new Request());
                    message.setString("systemId", config.get(HOST_FACTOR4_SID));
                    message.setString("clientId", config.get(HOST_FACTOR4_CID));
                    message.setString("locationId", config.get(HOST_FACTOR4_LID));
                    message.setString("terminalId", config.get(HOST_FACTOR4_TID));
                    message.setString("entryType", cardData.getTrack2() == null ? KEYED : MAGNETIC);
                    message.setString("accountId", accountId);

                    Response res = new Response();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    message.write(out);
                    responseBytes = send(config, out.toString(), INQUIRY);
                    res.read(new ByteArrayInputStream(responseBytes));

                    response.setProcessed(true);
                    if(res.getString("status").equals("A")){
                        message.setString("status", res.getString("status"));
                        message.setString("transactionId", res.getString("transactionId"));
                        message.setString("approvalCode", res.getString("approvalCode"));
                        message.setString("valueCode", res.getString("valueCode")); 
                        message.setString("difference", res.getString("difference"));
                        message.setString("amount", res.getString("amount"));
                        message.setString("transactionType", INQUIRY);

                        saveMessage(hostName, batchId, merchant, message, referenceNumber, false);

                        response.setCode("0");
                        // When the host sends no message, the text is the localized BALANCE label
                        // followed by the formatted amount.
                        response.setMessage(res.getString("hostMessage") == null || res.getString("hostMessage").isEmpty() ?
                                ResourceBundle.getInstance().getString("BALANCE") + ": " + Formatter.formatAmount(Formatter.parseAmount(res.getString("amount"))) : res.getString("hostMessage"));
                        response.setRefNumber(Integer.toString(referenceNumber));
                        response.setApproval(res.getString("approvalCode"));
                        response.setBalance(Formatter.parseAmount(res.getString("amount")));

                    }else if(res.getString("status").equals("D")){
                        response.setCode("1");
                        response.setMessage("Duplicated transaction");
                        response.setRefNumber(Integer.toString(referenceNumber));
                        // Unlike capture, a duplicate status throws here, so the response ends
                        // with processed false.
                        throw new Exception(response.getMessage());
                    }else{
                        response.setCode("1");
                        response.setRefNumber(Integer.toString(referenceNumber));
                        if(!res.getString("inDepthMessage").equals(""))
                            response.setMessage(res.getString("inDepthMessage"));
                        else if(!res.getString("briefMessage").equals(""))
                            response.setMessage(res.getString("briefMessage"));
                        else
                            response.setMessage(res.getString("errorMessage"));
                        throw new Exception(response.getMessage());
                    }
                }else{
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
            }
        }catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        }catch(Exception ex){
            Log.e(ex);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + ex.getMessage());
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> config, PaymentCardData cardData, PaymentCardData cardDataFrom) throws PublicKeyMismatchException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
