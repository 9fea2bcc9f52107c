/*
 * Runs gift-card operations against a remote host over HTTP and keeps each approved request in an
 * on-disk archive grouped by merchant batch. Most operations follow one path: validate the
 * signature and config, look up the merchant's open batch id in the shared batches map that
 * openBatch fills, lock on that id, build a Message with loadMessage, send it through process and
 * send, and archive it with saveMessage when the reply is approved. Adjust and cancel reload an
 * archived request, send the difference or the opposite transaction, and attach the new request to
 * the original as a child. closeBatch totals the archived requests per card, compares them with a
 * host report for the same period, logs any differences and then closes the batch. On platforms
 * other than Android and iOS, card numbers are encrypted while messages are written to storage and
 * decrypted when they are read back.
 */
package com.selnoto.host.valutec;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.host.GiftHandler;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The fields settings, serialParam, hostName, batches, archive and debug are not declared here, so
 * they come from PaymentHandlerAdapter. This class fills some of them in setParams and reads the
 * rest.
 */
public class PaymentHandler extends PaymentHandlerAdapter implements GiftHandler {
    
    /**
     * This is one platform-native formatter for the whole handler. setParams fixes its pattern
     * once, and each report request in getTransactions resets its time zone before formatting, so
     * every report call changes this shared instance.
     */
    private final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);
    
    /**
     * Host TransactionType for debits. getTotal counts its Amount as positive.
     */
    private static String SALE = "Sale";
    /**
     * authorize sends the same host type as sale. The two differ only in the selnotoTransactionType
     * recorded in the archive.
     */
    private static String AUTHORIZE = "Sale";
    /**
     * ACTIVATE and ADD_BALANCE are credits, and getTotal counts their Amount as negative.
     */
    private static String ACTIVATE = "Activation";
    private static String ADD_BALANCE = "AddValue";
    /**
     * Balance inquiries go through capture but are never archived.
     */
    private static String GET_BALANCE = "Balance";
    /**
     * Used only by transferBalance. It sends the source card in the OldCard field.
     */
    private static String TRANSFER_BALANCE = "Replace";
    
    /**
     * Both constructors call setParams, so the host identity and the date pattern are set
     * whichever one is used.
     */
    public PaymentHandler() {
        super();
        setParams();
    }
    
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * settings names the file that newBatchId reads, and hostName is passed to the archive
     * helpers. The date pattern puts a literal %20, a URL-encoded space, between the date and the
     * time for report start and end dates.
     */
    private void setParams() {
        settings = "ValutecPaymentHandler.phn";
        serialParam = "HOST_VALUTEC_TID";
        hostName = "valutec";
        nativeFormatter.setPattern("MM/dd/yyyy'%20'HH:mm:ss.SSS");        
    }
        
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        String merchant = config.get("HOST_VALUTEC_MID");
        try {
            batchId = getBatchId(merchant);
        } catch (BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch (Exception ex) {
                Log.e(ex);
                throw new IOException(ex.getMessage());
            }
        }
        return batchId;
    }
    
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_VALUTEC_MID");
        try {
            // Validation runs before anything else. A PublicKeyMismatchException is logged and
            // rethrown to the caller, not turned into a response.
            validate(signature, config);
            
            String batchId = getBatchId(merchant);
            // Locks on the same String object that batches holds for the merchant. Every other
            // operation gets its id from getBatchId, so operations on one batch run one at a time.
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                Vector previousReferences = new Vector();
                int reference = getReferenceNumber(settings, hostName, batchId, merchant, false);
                
                String nonCriticalErrorMsg = "";
                TreeSet<Date> transactionDates = new TreeSet<Date>();
                // Scans the archive for this batch. It fills previousReferences and
                // transactionDates as side effects, and it throws ProtocolException when payments
                // are unaccounted for, which leaves the batch open.
                HashMap<String, Long> transactions = getTransactions(config, batchId, merchant, references, previousReferences, transactionDates);
                // Boolean.parseBoolean treats a missing key as false, so the host comparison is
                // skipped only for an empty batch or when HOST_VALUTEC_FORCE_CLOSE is "true" in
                // any case.
                if (!transactions.isEmpty() && !(Boolean.parseBoolean(config.get("HOST_VALUTEC_FORCE_CLOSE")))) {
                    // Every card entry added during the scan also adds a date, so a non-empty map
                    // guarantees that the earliest-date lookup in the report call has a date to
                    // use.
                    HashMap<String, Long> valutecTransactions = getTransactions(config, transactionDates);
                    HashMap<String, Long> settlementTransactions = getSettlementTransactions(transactions, valutecTransactions);
                    StringBuilder logFailedSettlements = new StringBuilder();
                    if (!settlementTransactions.isEmpty()) {
                        // Each card with a difference adds one log line, for example "Card Number:
                        // <card> Amount to settle: <formatted amount>". The differences are only
                        // logged. The batch is closed regardless.
                        for (String cardNumber : settlementTransactions.keySet()) {
                            Message settlementMessage = new Message(new Request());
                            Long amount = settlementTransactions.get(cardNumber);
                            logFailedSettlements.append("Card Number: ").append(cardNumber).append(" Amount to settle: ").append(Formatter.formatAmount(amount)).append("\n");
                        }
                        if (logFailedSettlements.length() > 0) {
                            Log.p("Failed to settle the following cards \n" + logFailedSettlements.toString());
                        }
                        try {
                            // A NonCriticalException from the base close does not fail the
                            // settlement. Its message is passed back in the response.
                            // previousReferences is non-empty when some reported references were
                            // found only in earlier archived batches.
                            closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                        } catch (NonCriticalException e) {
                            nonCriticalErrorMsg = e.getMessage();
                        }
                        // Removing the merchant's entry makes getBatchId throw for this merchant
                        // until openBatch is called again.
                        batches.remove(merchant);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Batch will auto settle");
                        response.setRefNumber(Integer.toString(reference));
                        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                    } else {
                        try {
                            closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                        } catch (NonCriticalException e) {
                            nonCriticalErrorMsg = e.getMessage();
                        }
                        batches.remove(merchant);
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Batch will auto settle");
                        response.setRefNumber(Integer.toString(reference));
                        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                    }
                } else {               
                    try {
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
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (BatchNotFoundException bnfe) {
            response.setProcessed(true);
            response.setCode((equalsArchiveReferences(hostName, merchant, references)) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch (Exception e) {
            // Any other failure, including the ProtocolException from the archive scan, leaves the
            // batch open and reports processed false.
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(SALE, signature, config, cardData, "sale");
    }
    
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(AUTHORIZE, signature, config, cardData, "authorize");
    }

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            
            String merchant = config.get("HOST_VALUTEC_MID");
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                // An empty reference number skips all processing, and a default response is
                // returned.
                if (!cardData.getRefNumber().isEmpty()) {
                    int referenceNumber = Integer.parseInt(cardData.getRefNumber());
                    Message original = new Message();
                    // Archive files are named archive +
                    // valutec_batch_<merchant>_<batchId>_req_<reference>.phn, the same prefix that
                    // the closeBatch scan filters on.
                    load(original, archive + "valutec_batch_" + merchant + "_" + batchId + "_req_" + referenceNumber + ".phn");
                    // A net total of zero means an earlier void has fully offset the original, for
                    // example a sale of +1000 with a child add-value of -1000.
                    if (getTotal(original) == 0) {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Transaction was previously voided.");
                        response.setRefNumber(Integer.toString(referenceNumber));
                    } else {
                        if (!original.getValue("TransactionType").equals(SALE) && !original.getValue("TransactionType").equals(ADD_BALANCE)) {
                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("Transaction cannot be adjusted");
                            response.setRefNumber(Integer.toString(referenceNumber));
                        }
                        else {
                            long tip = cardData.getTip();
                            long subTotal = cardData.getSubTotal();
                            // Example: an original sale of 20.00 gives an oldTotal of 2000. A new
                            // subtotal of 2000 plus a tip of 300 gives 2300, so diff is 300 and a
                            // SALE for that amount is sent.
                            long total = tip + subTotal;
                            long oldTotal = getTotal(original);
                            long diff = total - oldTotal;
                            // When diff is zero, no host call is made and the default response is
                            // returned.
                            if (diff !=0 ) {
                                Message message = new Message(new Request());
                                // For an original sale, a positive difference debits the card with
                                // SALE and a negative one credits it with ADD_BALANCE. For an
                                // original add-value, the mapping is reversed. Either way only the
                                // absolute difference is sent.
                                loadMessage(message, config, "adjust", (original.getValue("TransactionType").equals(SALE)?(diff > 0) ? SALE : ADD_BALANCE:(diff > 0) ? ADD_BALANCE : SALE), Formatter.formatAmount(Math.abs(diff), false), (String)original.getValue("CardNumber"));
                                // oldTotal is passed so that the approved amount reported back is
                                // the old total plus the amount the host actually used.
                                response = process(referenceNumber, config, message, oldTotal);
                                if (response.getCode().equals("0")) {
                                    // The adjustment is stored as a child of the original under
                                    // the same reference, so later getTotal calls on the original
                                    // include it.
                                    original.addMessage(message);
                                    saveMessage(hostName, batchId, merchant, original, referenceNumber, false);
                                }
                            }
                        }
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
            // A reference of "0" in the response marks a failed adjust.
            response.setRefNumber("0");
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(ADD_BALANCE, signature, config, cardData, "refund");
    }

    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
        
            String merchant = config.get("HOST_VALUTEC_MID");
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
        
                if (!cardData.getRefNumber().isEmpty()) {
                    int referenceNumber = Integer.parseInt(cardData.getRefNumber());
        
                    Message original = new Message(new Request());
                    load(original, archive + "valutec_batch_" + merchant + "_" + batchId + "_req_" + referenceNumber + ".phn");
                    // Unlike adjust, an already-voided transaction is reported here with code "1".
                    if (getTotal(original) == 0) {
                        response.setProcessed(true);
                        response.setCode("1");
                        response.setMessage("Transaction was previously voided.");
                        response.setRefNumber(Integer.toString(referenceNumber));
                    } else {
                        if (!original.getValue("TransactionType").equals(SALE) && !original.getValue("TransactionType").equals(ADD_BALANCE) && !original.getValue("TransactionType").equals(ACTIVATE)) {
                            response.setProcessed(true);
                            response.setCode("1");
                            response.setMessage("Transaction cannot be voided.");
                            response.setRefNumber(Integer.toString(referenceNumber));
                        } else {
                            Message message = new Message(new Request());
                            // A sale is voided by crediting the card with ADD_BALANCE. An
                            // add-value or activation is voided by debiting it back with SALE.
                            String transactionType = original.getValue("TransactionType").equals(SALE) ? ADD_BALANCE : SALE;
                            // If the original has child requests from adjustments, the absolute
                            // net total is used. Otherwise the stored Amount string is sent
                            // unchanged. Example: a sale of 2000 adjusted by +300 is voided for
                            // 2300.
                            String amount = original.getMessages().iterator().hasNext() ? Formatter.formatAmount(Math.abs(getTotal(original)), false) : (String) original.getValue("Amount");
                            if (transactionType.equals(SALE)) {
                                // The archived plain card number is encrypted with the public key
                                // and Base64-encoded, so that getBalance, through capture, can
                                // decode and decrypt it the same way it handles client input.
                                // capture locks the same batch id again, which works because Java
                                // monitors are reentrant.
                                cardData.setNumber(Base64.encode(
                                        Security.encrypt(Security.getInstance().getPublicKey(),
                                                ((String) original.getValue("CardNumber")).getBytes())));
                                Long currentBalance = getBalance(signature, config, cardData).getBalance();
                                // A debit void is refused when the balance is unknown or lower
                                // than the amount to take back.
                                if (currentBalance == null || currentBalance < Formatter.parseAmount(amount)) {
                                    throw new Exception("Not enough funds, Balance: " + (currentBalance == null ? "" : Formatter.formatAmount(currentBalance)));
                                }
                            }
                            loadMessage(message, config, "cancel", transactionType, amount, (String) original.getValue("CardNumber"));
                            
                            response = process(referenceNumber, config, message);
                            // Attaching the void to the original brings its net total to zero, and
                            // that zero is what later adjust and cancel calls check for
                            // "previously voided".
                            if (response.getCode().equals("0")) {
                                original.addMessage(message);
                                saveMessage(hostName, batchId, merchant, original, referenceNumber, false);
                            }
                        }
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
    
    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> config, PaymentCardData cardData) throws IOException, PublicKeyMismatchException {
        throw new IOException("Not supported yet.");
    }
    
    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(ACTIVATE, signature, config, cardData, "activate");
    }

    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(ADD_BALANCE, signature, config, cardData, "addBalance");
    }

    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(GET_BALANCE, signature, config, cardData, "getBalance");
    }
    
    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> config, PaymentCardData cardData, PaymentCardData cardDataFrom) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            
            String merchant = config.get("HOST_VALUTEC_MID");
            String batchId = getBatchId(merchant);
            
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                Message message = new Message(new Request());
                int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant, false);
                // A null card number in either card stays null and is passed through to the
                // request.
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String numberFrom = cardDataFrom.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardDataFrom.getNumber().getBytes()));
                loadMessage(message, config, "transferBalance", TRANSFER_BALANCE, "", number, numberFrom);
                
                response = process(referenceNumber, config, message);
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
     * batches is keyed by merchant id. A missing key throws BatchNotFoundException. closeBatch
     * handles it separately, and other callers turn it into a code "1" response.
     */
    private String getBatchId(String merchant) throws BatchNotFoundException {
        String batchId = null;
        if (batches.containsKey(merchant)) {
            batchId = (String) batches.get(merchant);
        } else {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return batchId;
    }
    
    /**
     * Shared path for single-card requests: validate, lock the batch, get a new reference, decrypt
     * the client card data, send the request, and archive it when approved.
     */
    private PaymentCardDataResponse capture(String transactionType, Signature signature, Map<String, String> config, PaymentCardData cardData, String selnotoTransactionType) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            
            String merchant = config.get("HOST_VALUTEC_MID");
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                Message message = new Message(new Request());
                int referenceNumber = getReferenceNumber(settings, hostName, batchId, merchant);
                // Tip is added to the subtotal, so a subtotal of 1500 and a tip of 200 send 1700
                // as the formatted amount.
                long amount = cardData.getSubTotal() + cardData.getTip();
                byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
                // Client card data arrives Base64-encoded and encrypted. It is decoded, then
                // decrypted to a plain number before it is placed in the request.
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                loadMessage(message, config, selnotoTransactionType, transactionType, Formatter.formatAmount(amount, false), number);
                
                response = process(referenceNumber, config, message);
                // Only approved replies with code "0" are archived. A partial use of zero, which
                // process marks with code "1", is therefore never archived.
                if (response.getCode().equals("0") && !transactionType.equals(GET_BALANCE)) {
                    saveMessage(hostName, batchId, merchant, message, referenceNumber, false);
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
     * Sends the message to the URL it builds from HOST_VALUTEC_URL, waits for the reply and
     * returns its XML root element. Every failure is logged and rethrown as one connection
     * Exception.
     */
    private Element send(Map<String, String> config, Message message) throws Exception {
        Element response = null;
        // An absent timeout key maps to -1, which leaves the library default in place.
        int connectTimeout = config.get("HOST_VALUTEC_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_VALUTEC_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_VALUTEC_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_VALUTEC_READ_TIMEOUT"));
        ConnectionRequest connection;
        byte[] bytesOut=null;
        try {
            // The subclass overrides response handling so that success depends only on whether a
            // non-empty body was read. getResponseCode reports 200 when data was captured and 0
            // otherwise, whatever the HTTP status was.
            connection = new ConnectionRequest(message.getURL(config.get("HOST_VALUTEC_URL")), false) {
                byte[] responseData=null;
                String errorMsg=null;
                @Override
                protected void readResponse(InputStream input) throws IOException {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int charRead = -1;
                    // Reads the body one byte at a time until end of stream. An empty body throws,
                    // and the reply is then treated as failed.
                    while ((charRead = input.read()) != -1) {
                        buffer.write(charRead);
                    }
                    String data = buffer.toString();
                    if (data == null || data.length() == 0) {
                        throw new java.io.IOException("No response data received");
                    } else {
                        if (PaymentHandler.this.debug) {
                            Log.p("Response:" + data);
                            Log.p("");
                        }
                        responseData = data.getBytes();
                    }
                }
                @Override
                public byte[] getResponseData() {
                    return this.responseData;
                }
                @Override
                public int getResponseCode() {
                    return responseData == null || responseData.length==0?0:200;
                }
                @Override
                public String getResponseErrorMessage(){
                    return this.errorMsg;
                } 
                @Override
                protected void handleException(Exception err) {
                    this.errorMsg = err.toString();
                }
            };
            if (connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            connection.addExceptionListener(evt -> {
                
            });
            // Blocks the calling thread, which still holds the batch lock, until the request has
            // completed.
            NetworkManager.getInstance().addToQueueAndWait(connection);
            if (connection.getResponseCode()==200) {
                bytesOut=connection.getResponseData();
            }
            else{
                throw new Exception(connection.getResponseErrorMessage());
            }
            XMLParser xmlParser = new XMLParser();
            // Element names are matched case-sensitively, so later lookups such as "Authorized"
            // and "TransactionRecord" must match the reply exactly.
            xmlParser.setCaseSensitive(true);
            response = xmlParser.parse(new StringReader(new String(bytesOut)));
        } catch (Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to Valutec (" + e.getMessage() + ")");
        }
        return response;
    }
    
    /**
     * Asks the host for a report of gift transactions from the earliest archived transaction date
     * up to now. It returns a per-card sum whose sign is the reverse of the host's TranAmount.
     */
    private HashMap<String, Long> getTransactions(Map<String, String> config, TreeSet<Date> transactionDates) throws Exception {
        HashMap<String, Long> valutecTransactions = new HashMap<String, Long>();
        Message message = new Message(new ReportingRequest());
        // transactionDates is a TreeSet, so the first element is the earliest date. The caller
        // must pass a non-empty set.
        Date batchDate = transactionDates.iterator().next();
        // The time zone is set before formatting, so both report dates use the configured zone.
        nativeFormatter.setTimeZone(config.get("HOST_VALUTEC_TIMEZONE"));
        message.setString("ClientKey", config.get("HOST_VALUTEC_CLIENT_KEY"));
        message.setString("TerminalID", config.get("HOST_VALUTEC_TID"));
        message.setString("StartDate", nativeFormatter.format(batchDate.getTime()));
        message.setString("EndDate", nativeFormatter.format(System.currentTimeMillis()));
        message.setString("CardProgram", "Gift");
        message.setString("TransactionType", "Any");
        Element response = send(config, message);
        Vector<Element> transactionNodes = XmlUtils.getChildElements(response, "TransactionRecord");
        for(Element transaction : transactionNodes) {
            String transactionType = XmlUtils.getChildValue(transaction, "TranType");
            // The match is by substring, so any TranType containing SALE, ADD VALUE or ACTIVATION
            // is counted and all others are ignored.
            if (transactionType.contains("SALE") || transactionType.contains("ADD VALUE") || transactionType.contains("ACTIVATION")) {
                String cardNumber = XmlUtils.getChildValue(transaction, "CardNumber");
                // Example: two records for one card that parse to 500 and 250 leave an entry of
                // -750.
                long amount = -Formatter.parseAmount(XmlUtils.getChildValue(transaction, "TranAmount"));
                Long existingAmount = valutecTransactions.get(cardNumber);
                valutecTransactions.put(cardNumber, (existingAmount == null) ? amount : (existingAmount + amount)); 
            }
        }
        return valutecTransactions;
    }
    
    /**
     * Returns archive total minus host total for each card where they differ. It removes matched
     * cards from valutecTransactions, which changes the caller's map.
     */
    private HashMap<String, Long> getSettlementTransactions(HashMap<String, Long> transactions, HashMap<String, Long> valutecTransactions) {
        HashMap<String, Long> settlementTransactions = new HashMap<String, Long>();
        for(String cardNumber : transactions.keySet()) {
            Long transactionTotal = transactions.get(cardNumber);
            Long valutecTransactionTotal = valutecTransactions.get(cardNumber);
            valutecTransactionTotal = valutecTransactionTotal == null ? 0 : valutecTransactionTotal;
            // Example: an archive total of 1000 and a host total of 600 give a settlement entry of
            // 400. Equal totals are left out.
            if (transactionTotal - valutecTransactionTotal != 0) {
                settlementTransactions.put(cardNumber, transactionTotal - valutecTransactionTotal);
            }
            valutecTransactions.remove(cardNumber);
        }
        if (!valutecTransactions.isEmpty()) {
            // Cards that appear only on the host are added with the sign reversed. A host-only
            // total of 300 becomes -300.
            for (String cardNumber : valutecTransactions.keySet()) {
                Long valutecTransactionTotal = valutecTransactions.get(cardNumber);
                if (valutecTransactionTotal != 0) {
                    settlementTransactions.put(cardNumber, -valutecTransactionTotal);
                }
            }
        }
        return settlementTransactions;
    }
    
    /**
     * Totals archived requests per card for the batch and collects their dates. Non-credit
     * requests are checked against the references the terminal reported. A reference that is not
     * found in the current batch is looked up in earlier archives.
     */
    private HashMap<String, Long> getTransactions(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector previousReferences, TreeSet<Date> transactionDates) throws Exception {
        String prefix = "valutec_batch_" + merchant + "_" + batchId + "_req_";
        File file = new File(archive);
        String[] list = file.list(new RequestFilter(prefix));
        // Works on a copy, so the caller's references list is not modified.
        ArrayList<String> refs = new ArrayList(references);
        StringBuffer incomplete = new StringBuffer();
        HashMap<String, Long> giftCardTransactions = new HashMap();
        SimpleDateFormat transactionFormat = new SimpleDateFormat("MMddyyHHmmss");
        if (list != null) {
            Message message;
            String reference;
            Long totalAmount;
            for (int i = 0; i < list.length; i++) {
                message = new Message(new Request());
                // The reference is the file name with the prefix and ".phn" removed. For example,
                // "<prefix>12.phn" gives "12".
                reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                load(message, archive + list[i]);
                // Add-value and activation requests are counted whether or not the terminal
                // reported them.
                if (message.getValue("selnotoTransactionType").equals("addBalance") || message.getValue("selnotoTransactionType").equals("activate")) {
                    totalAmount = giftCardTransactions.get((String)message.getValue("CardNumber"));
                    giftCardTransactions.put((String)message.getValue("CardNumber"), totalAmount == null ? (getTotal(message)) : (totalAmount + getTotal(message)));
                    // The pattern matches the dateTime format that loadMessage writes. A stored
                    // value in another format makes parse throw, and the close fails.
                    transactionDates.add(transactionFormat.parse((String) message.getValue("dateTime")));
                }
                else {
                    // Each reference is consumed once it matches, so whatever is left in refs
                    // afterwards was not found in this batch.
                    if (refs.contains(reference)) {
                        refs.remove(reference);
                        totalAmount = giftCardTransactions.get((String)message.getValue("CardNumber"));
                        giftCardTransactions.put((String)message.getValue("CardNumber"), totalAmount == null ? (getTotal(message)) : (totalAmount + getTotal(message)));
                        transactionDates.add(transactionFormat.parse((String) message.getValue("dateTime")));
                    } else {
                        // By default an unreported payment fails the close. The collected list
                        // names the card and reference of each one.
                        if (!Boolean.parseBoolean(config.get("HOST_VALUTEC_IGNORE_ORPHAN_PAYMENTS"))) {
                            if (incomplete.length() == 0) {
                                incomplete.append("Following payments were not accounted for: ");
                            }
                            incomplete.append((String) message.getValue("CardNumber") + " (Ref:" + reference + ") ");
                        } else {
                            try {
                                Message orphan = new Message();
                                load(orphan, archive + list[i]);
                                // With HOST_VALUTEC_IGNORE_ORPHAN_PAYMENTS set, the request is
                                // marked as an orphan and saved again under its reference, and it
                                // is left out of the totals. A failure here is only logged.
                                setOrphan(orphan, true);
                                saveMessage(hostName, getBatchId(merchant), merchant, orphan, Long.parseLong(reference), false);
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }                        
                    }
                }                    
            }    
        }
        if (incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        } else {
            // References not found in the current batch must exist in the archive.
            if (!refs.isEmpty()) { 
                ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
                for (String reference : refs) {
                    if (archiveRefs.contains(reference)) {
                        archiveRefs.remove(reference);
                        // References found in earlier archives go into previousReferences, and
                        // closeBatch uses that to choose how the batch is closed.
                        previousReferences.addElement(reference);
                    } else {
                        throw new ProtocolException("Could not find information for transaction " + reference);
                    }
                }
            }
        }
        return giftCardTransactions;
    }
    
    protected void load(Message message, String fileName) throws Exception {
        // The false flag is passed to the base loader unchanged.
        load(message, fileName, false);
    }
    
    private void loadMessage(Message message, Map<String, String> config, String selnotoTransactionType, String transactionType, String amount, String cardNumber) throws Exception {
        // Single-card requests send an empty OldCard.
        loadMessage(message, config, selnotoTransactionType, transactionType, amount, cardNumber, "");
    }
    
    /**
     * The host fields that are not used are sent as empty strings. The selnotoTransactionType and
     * dateTime entries are stored with the request for later use by the archive scan and
     * process().
     */
    private void loadMessage(Message message, Map<String, String> config, String selnotoTransactionType, String transactionType, String amount, String cardNumber, String oldCardNumber) throws Exception {
        // This format must stay the same as the one the archive scan in getTransactions parses.
        SimpleDateFormat transactionFormat = new SimpleDateFormat("MMddyyHHmmss");
        message.setString("selnotoTransactionType", selnotoTransactionType);
        message.setString("TransactionType", transactionType);
        message.setString("ClientKey", config.get("HOST_VALUTEC_CLIENT_KEY"));
        message.setString("TerminalID", config.get("HOST_VALUTEC_TID"));
        message.setString("ProgramType", "Gift");
        message.setString("CardNumber", cardNumber);
        message.setString("Amount", amount);
        message.setString("ServerID", "");
        message.setString("TipAmount", "");
        message.setString("RequestAuthCode", "");
        message.setString("OldCard", oldCardNumber);
        message.setString("Identifier", "");
        message.setString("CardProgram", "");
        // dateTime is the local time of building, not of the host reply. The archive scan uses it
        // as the start of the settlement report.
        message.setString("dateTime", transactionFormat.format(new Date()));
    }
    
    private PaymentCardDataResponse process(int referenceNumber, Map<String, String> config, Message message) throws Exception {
        // With an oldTotal of zero, the approved amount is just the amount the host used.
        return process(referenceNumber, config, message, 0);
    }
    
    /**
     * Turns the host reply into a response. On approval it copies the authorization code and
     * balance into the message so they are archived with it, and it may rewrite Amount to the
     * amount actually used.
     */
    private PaymentCardDataResponse process(int referenceNumber, Map<String, String> config, Message message, long oldTotal) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Element resp = send(config, message);
        // Only the exact string "true" counts as approved. Anything else is a decline.
        if (XmlUtils.getChildValue(resp, "Authorized").equals("true")) {
            String authCode = (XmlUtils.getChildValue(resp, "AuthorizationCode") == null) ? "" : XmlUtils.getChildValue(resp, "AuthorizationCode");
            String balance = (XmlUtils.getChildValue(resp, "Balance") == null) ? "" : XmlUtils.getChildValue(resp, "Balance");
            String cardAmountUsed = (XmlUtils.getChildValue(resp, "CardAmountUsed") == null) ? "" : XmlUtils.getChildValue(resp, "CardAmountUsed");
           
            // The balance is shown in the message when the host returns one. Otherwise the message
            // is "Approved".
            String responseMessage = balance.isEmpty() ? "Approved" : "Balance : " + balance;
            String responseCode = "0";
            message.setString("Authorized", XmlUtils.getChildValue(resp, "Authorized"));
            message.setString("AuthorizationCode", authCode);
            message.setString("Balance", balance);
            // A CardAmountUsed value changes the outcome. A void fails outright, so nothing is
            // archived. A closeBatch request gets code "1". Any other request records the used
            // amount instead of the requested one.
            if (!cardAmountUsed.isEmpty()) {
                if (message.getValue("selnotoTransactionType").equals("cancel")) {
                    throw new Exception("No funds left in card, Balance: " + balance);
                } else {
                    if (message.getValue("selnotoTransactionType").equals("closeBatch")) {
                        responseCode = "1";
                        responseMessage = "Not enough funds left on card to process settlement, Settled Amount: " + cardAmountUsed;
                    } else {
                        // Change the message to reflect only the amount that was used 
                        // not the requested amount.
                        message.setString("Amount", cardAmountUsed);
                        // A used amount of zero means nothing was taken. Code "1" then keeps
                        // capture and adjust from archiving the request.
                        if (Formatter.parseAmount(cardAmountUsed) == 0) {
                            responseCode = "1";
                            responseMessage = "No funds left in card";
                        }
                    }
                }
            }
            response.setProcessed(true);
            response.setCode(responseCode);
            response.setMessage(responseMessage);
            response.setApproval(authCode);
            response.setRefNumber(Integer.toString(referenceNumber));
            // Example: an adjust with an oldTotal of 2000 and a CardAmountUsed that parses to 300
            // reports 2300. Null is reported when the host gave no used amount.
            response.setApprovedAmount(cardAmountUsed.isEmpty() ? null : oldTotal + Formatter.parseAmount(cardAmountUsed));
            response.setBalance(balance.isEmpty() ? null : Formatter.parseAmount(balance));
            
        } else {
            response.setProcessed(false);
            response.setCode("1");
            // A declined reply returns the host's ErrorMsg text, with the reference still set.
            response.setMessage(XmlUtils.getChildValue(resp, "ErrorMsg"));
            response.setRefNumber(Integer.toString(referenceNumber));
        }
        return response;
    }
    
    /**
     * Net amount of a request and all of its children. A sale adds its Amount, add-value and
     * activation subtract theirs, and other types such as Balance or Replace add nothing. Example:
     * a sale of 2000 with a child sale of 300 and a child add-value of 2300 nets to 0.
     */
    private long getTotal(com.selnoto.host.Message message) {
        long total = 0L;
        if (message.getValue("TransactionType").equals(SALE)) {
            total += Formatter.parseAmount((String)message.getValue("Amount"));
        } else if (message.getValue("TransactionType").equals(ADD_BALANCE) || message.getValue("TransactionType").equals(ACTIVATE)) {
            total -= Formatter.parseAmount((String)message.getValue("Amount"));
        }
        
        for (com.selnoto.host.Message m : message.getMessages()) {
            total += getTotal(m);
        }
        return total;
    }
    
    /**
     * Encryption is used on every platform other than Android and iOS.
     */
    private boolean useEncryption() {
        return !Configuration.isAndroid() && !Configuration.isIOS();
    }

    @Override
    public Map writeMessage(com.selnoto.host.Message message) throws Exception {
        Map map;
        if (useEncryption()){
            String number = (String)message.getValue("CardNumber");
            if (number != null) {
                message.setString("CardNumber", encryptData(number));
            }
            map = super.writeMessage(message);
            if (number != null) {
                message.setString("CardNumber", number);
            }
        } else {
            map = super.writeMessage(message);
        }
        return map;
    }

    @Override
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        super.readMessage(map, message);
        if (useEncryption()) { 
            String number = (String)message.getValue("CardNumber");
            if (number != null) {
                message.setString("CardNumber", decryptDataToString(number));
            }
        }
    }
    
    /**
     * A batch counts as closed once the shared batches collection no longer contains its id, for
     * example after closeBatch has removed the merchant's entry.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }
    
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if (!config.containsKey("HOST_VALUTEC_MID") || !config.containsKey("HOST_VALUTEC_TID") || !config.containsKey("HOST_VALUTEC_URL") || !config.containsKey("HOST_VALUTEC_CLIENT_KEY")) {
            throw new Exception("Configuration for Secure Payment Systems missing params, contact support");
        }
    }
}
