/*
 * Posts room charges to an EPI property-management host over a raw socket and keeps one open batch
 * per station number from the config. The public operations `sale`, `authorize`, `cancel` and
 * `folioInfo` follow one path: `validate`, look up the batch in the inherited `batches` table,
 * lock on that batch ID, then build Post and Inquiry `Message`s. `capture` and `PMS.send` frame
 * those messages and read the replies, and `capture` saves each accepted posting to the archive.
 * `closeBatch` reads those archived postings back to check that the terminal's references account
 * for every unvoided charge. Connections are cached per address and port and shared by every
 * caller.
 */
package com.selnoto.host.epi;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.util.Base64;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Refund and adjust are refused outright, `authorize` behaves exactly like `sale`, and `ping`
 * reports success without contacting the host.
 */
public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {
    
    /**
     * Start of every archived request name read here, which takes the form prefix + merchant + "_"
     * + batchId + "_req_" + reference + ".phn".
     */
    private static String BATCH_PREFIX = "epi_batch_";
    
    /**
     * Both constructors end in `setParams` so that `settings`, `serialParam` and `hostName` are
     * set before any batch or archive helper of the adapter reads them.
     */
    public PaymentHandler(){
        setParams();
    }

    /**
     * Creates a new instance of PaymentHandler
     * @param fileReplicator
     * @param trustedHostNames
     * @param keyStoreManager
     * @param emailManager
     */
    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    
    /**
     * EPI params
     */
    public void setParams() {
        // `settings` names the file handed to `newBatchId` and `getReferenceNumber`, and
        // `hostName` is the key passed to the archive helpers, so changing either moves where
        // batches and postings are stored.
        settings = "EPIPaymentHandler.phn";
        serialParam = "HOST_EPI_REVENUE_CENTER";
        hostName = "epi";
    }
    
    /**
     * EPI Ping
     * 
     * @return  A flag indicating if the host responds to ping.
     */
    @Override
    public boolean ping() {
        return true;
    }
    
    /**
     * EPI batches are performed on the PMS, no action required.
     * 
     * @param signature
     * @return The assigned batch ID
     * @throws IOException
     */
    @Override
    synchronized public String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        // Batches are keyed by station number, so every terminal configured with the same station
        // shares one batch.
        String merchant = config.get("HOST_EPI_STATION_NUM");
        if (debug) {
            Log.p("Opening EPI batch");
        }

        try {
            // An open batch for this station is reused as is. Only a `BatchNotFoundException`
            // leads to creating a new one.
            batchId = getBatchId(merchant);
          // Current batch found, continuing.
        } catch (BatchNotFoundException e) {
          try {
            // The new ID is created, persisted and only then published in `batches`. A failure at
            // any of these steps leaves no entry in the table and surfaces as an `IOException`.
            batchId = newBatchId(settings, merchant);
            saveBatch(hostName, batchId, merchant, config);
            batches.put(merchant, batchId);
          } catch (Exception e1) {
            Log.e(e1);
            throw new IOException(e1.getMessage());
          }
        } catch (Exception e1) {
        	// Any other failure is only logged, so the caller can get a null batch ID rather than
        	// an exception.
        	Log.e(e1);
        }
        
        if (debug) {
          Log.p("Batch ID:" + batchId);
        }
        return batchId;
    }
    
    /**
     * Closing batch is not necessary. The batch will auto-close.
     * 
     * @param signature
     * @return
     * @throws PublicKeyMismatchException 
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        // `closeBatch` has three outcomes. A normal close returns processed with code "0". A batch
        // that is already gone returns processed with a code taken from the archive comparison.
        // Any other failure returns not processed with code "1", and a key mismatch is rethrown.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_EPI_STATION_NUM");
        if (debug) {
            Log.p("Closing EPI batch");
        }
        try {
            validate(signature, config);
            String batchId = getBatchId(merchant);

            // The lock is the batch ID string taken from `batches`, so `sale`, `cancel` and
            // `folioInfo` on the same batch wait for the close to finish.
            synchronized(batchId) {
                // Has the batch been closed?
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                String nonCriticalErrorMsg = "";
                try{
                	Vector previousReferences = new Vector();
                    // A `ProtocolException` from verification skips the removal below, which
                    // leaves the batch open so the terminals can refresh and try again.
                    verifyTransactions(batchId, merchant, references, previousReferences);
                    // The last argument is true only when every reference was found among the
                    // current batch's requests and none had to be looked up in the archive.
                    closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                }
                catch(NonCriticalException e){
                	// A non-critical failure still closes the batch. Its text is returned
                	// alongside the success code.
                	nonCriticalErrorMsg = e.getMessage();
                }
                // After this removal `getBatchId` throws for the station, so later operations fail
                // until `openBatch` creates a new batch.
                batches.remove(merchant);
                
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Batch will auto settle on PMS");
                response.setRefNumber("");
                response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
            }
        }
        catch(PublicKeyMismatchException pkme){
            Log.e(pkme);
            throw pkme;
        }
        catch(BatchNotFoundException bnfe) {
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
            
        }
        catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + e.getMessage() + ")");
            
        }
        return response;
    }
    
    /**
     * Method called on close batch to verify that all the payments are accounted for. If
     * a request was saved but is not among the given references and was not voided, a
     * ProtocolException is thrown. References not found in the current batch are looked
     * up in the archive and collected in previousReferences.
     * 
     * @param batchId
     * @param merchant
     * @param references
     * @param previousReferences
     * @throws Exception 
     */
    private void verifyTransactions(String batchId, String merchant,
        ArrayList<String> references, Vector previousReferences) throws Exception {

        // Example: merchant "12" and batch "5" give the prefix "epi_batch_12_5_req_", matching
        // saved files such as "epi_batch_12_5_req_42.phn".
        String prefix = BATCH_PREFIX + merchant + "_" + batchId + "_req_";
        File file = new File(archive);
        // A null listing is treated the same as an empty one, so every given reference then goes
        // to the archive lookup below.
        String[] list = file.list(new RequestFilter(prefix));
        ArrayList<String> refs = new ArrayList<String>(references);
        StringBuffer incomplete = new StringBuffer();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                // Strips the prefix and the ".phn" suffix, so "epi_batch_12_5_req_42.phn" yields
                // the reference "42".
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());

                // Each matched reference is removed from the working copy, so a reference listed
                // twice matches only one file. The copy also leaves the caller's list untouched.
                if (refs.contains(reference)) {
                    refs.remove(reference);
                    continue;
                }

                Message message = new Message(new Post());
                load(message, archive + list[i], true);
                // A file that was voided through `cancel` carries SELNOTO_VOIDED "true" and may be
                // missing from the terminal's references without complaint.
                boolean voided = Boolean.valueOf((String) message.getValue("SELNOTO_VOIDED"));

                if (!voided) {
                   String amount = (String) message.getValue("TOTAL_AMOUNT");
                   if (incomplete.length() == 0) {
                       incomplete.append("Following payments were not accounted for: ");
                   }
                   incomplete.append(amount + " (Ref:" + reference + ") ");
                }
            }
        }
        // All unaccounted payments are gathered first and reported together in a single
        // `ProtocolException`, with each entry shown as amount and reference.
        if (incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }
        
        // References left over were not found among the current batch's requests. Each one must
        // match an entry in the archive references, or the close fails.
        if (!refs.isEmpty()) {
        	// Each match is removed from the archive list, so two identical leftover references
        	// need two archive entries.
        	ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
        	for (String reference: refs) {
        		if (archiveRefs.contains(reference)) {
        			archiveRefs.remove(reference);
        			previousReferences.addElement(reference);
        		}
        		else {
        			throw new ProtocolException("Could not find information for transaction " + reference);
        		}
        	}
        }
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        // Refunds must be made on the EPI side. The response is returned without validating the
        // signature or the config.
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not supported, request refund at epi");
        return response;
    }
    
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            String merchant = config.get("HOST_EPI_STATION_NUM");
            String batchId = getBatchId(merchant);
            
            synchronized(batchId) {
                // Has the batch been closed?
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // When voiding a transaction we read retrieve the same exact information
                // of the payment but change the amounts to negative and mark the SELNOTO_VOIDED
                // flag so we know it was voided already.
                if (cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }
                
                // Voiding reloads the archived posting for this reference and sends it again with
                // negated amounts, reusing the same reference number.
                String reference = cardData.getRefNumber();
                Message message = new Message(new Post());
                // The file name must follow the pattern `verifyTransactions` lists, or the
                // reference is not found.
                load(message, archive + BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn", true);
                // A posting already marked voided is reported as success without contacting the
                // host, so repeating a void is harmless.
                boolean voided = Boolean.valueOf((String) message.getValue("SELNOTO_VOIDED"));
                if (voided) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Transaction was previously voided.");
                    response.setRefNumber(reference);
                }
                else {
                    // The inquiry is filled from the same archived file, so it repeats the room
                    // lookup of the original sale.
                    Message inquiry = new Message(new Inquiry());
                    String amount = (String) message.getValue("TOTAL_AMOUNT");
                    String tip = (String) message.getValue("TIP");
                    String tax1 = (String) message.getValue("TAX_1");
                    load(inquiry, archive + BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn", true);
                    // Now that we retrieved the sale, create a negative posting.
                    message.setString("TOTAL_AMOUNT", "-" + amount);
                    // Negation is done by prefixing the text: an amount string A becomes "-A".
                    // Fields missing from the archive are left unset rather than turned into
                    // "-null".
                    if (tip != null) {
                        message.setString("TIP", "-" + tip);
                    }
                    if (tax1 != null) {
                        message.setString("TAX_1", "-" + tax1);
                    }
                    
                    // The flag is stored with the reversal, so `verifyTransactions` accepts its
                    // absence from the references.
                    message.setString("SELNOTO_VOIDED", "true");
                    // `cardData` still holds the original reference, so `capture` reuses that
                    // number instead of drawing a new one.
                    response = capture(config, cardData, message, inquiry, batchId);
                }
            }
        }
        catch(PublicKeyMismatchException pkme){
            Log.e(pkme);
            throw pkme;
        }
        catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + e.getMessage() + ")");
            response.setRefNumber("0");
            
        }
        return response;
        
    }

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            String merchant = config.get("HOST_EPI_STATION_NUM");
            String batchId = getBatchId(merchant);

            // Holding the batch lock across the socket exchange makes sales for one batch run one
            // at a time and keeps a close from slipping in between.
            synchronized(batchId) {
                // Has the batch been closed?
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                Message message = new Message(new Post());
                Message inquiry = new Message(new Inquiry());

                // The Post and the Inquiry are filled from identical data. The Inquiry is sent
                // first by `PMS.send` to find the room's folio.
                load(message, config, cardData);
                load(inquiry, config, cardData);
                
                // The message type value, leading space included, is written as is into both
                // messages.
                message.setString("MESSAGE_TYPE", " 2");
                inquiry.setString("MESSAGE_TYPE", " 2");

                response = capture(config, cardData, message, inquiry, batchId);
            }
        }
        catch(PublicKeyMismatchException pkme){
            Log.e(pkme);
            throw pkme;
        }
        catch (Exception e) {
            Log.e(e);
            
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
            
        }
        return response;
    }
    
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Authorization reuses the sale path in full, so an authorization posts a charge and is
        // archived like a sale.
        return this.sale(signature, config, cardData);
    }
   
    /**
     * Can't adjust, need to void and re-enter
     * 
     * @param signature
     * @param cardData
     * @return
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage("Transaction is not adjustable, void and reenter");
        return response;
    }
    
    @Override
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            String merchant = config.get("HOST_EPI_STATION_NUM");
            String batchId = getBatchId(merchant);

            synchronized(batchId) {
                // Has the batch been closed?
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // Only an Inquiry is built here. Passing null as the posting to `send` makes it
                // stop after the room lookup, so nothing is charged or archived.
                Message inquiry = new Message(new Inquiry());
                load(inquiry, config, cardData);
                inquiry.setString("MESSAGE_TYPE", " 2");
                // The reference number is taken even though no posting is made. It is returned
                // only in the failure branch, because the success branch overwrites it below.
                int reference = getReferenceNumber(settings, hostName, batchId, merchant);
                PMS pms = getConnection(config);
                Response resp = pms.send(null, inquiry);
                String postResponse = resp.getString("RETRANSMIT_FLAG");
                String answer = resp.getString("ANSWER");

                response.setProcessed(true);
                if (!postResponse.equalsIgnoreCase("/")) {
                    resp.getString("ROOM_NUMBER");
                    String folioInfo = "Folios:";
                    // Folios 1 to 8 are collected into one line. For example, FOLIO_1 "A" and
                    // FOLIO_2 "B" give "Folios:A, B". The comma depends on the index, not on
                    // whether an earlier folio was added.
                    for (int i = 1; i < 9; i++) {
                        String current = resp.getString("FOLIO_" + i);
                        if (current != null) {
                            if (i > 1) {
                                folioInfo += ", ";
                            }
                            folioInfo += current;
                        }
                    }
                    response.setCode("0");
                    response.setMessage(answer);
                    response.setApproval("FOUND");
                    response.setRefNumber(Integer.toString(reference));
                    // This second call replaces the number set just above, so on success the
                    // reference field carries the folio list.
                    response.setRefNumber(folioInfo);

                }
                else {
                    response.setCode("1");
                    response.setMessage(answer);
                    response.setRefNumber(Integer.toString(reference));
                }
            }
        }
        catch(PublicKeyMismatchException pkme){
            Log.e(pkme);
            throw pkme;
        }
        catch (Exception e) {
            Log.e(e);
            
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("" + e.getMessage());
            
        }
        return response;
    }

    /**
     * Send data to EPI
     * @param config
     * @param cardData
     * @param message
     * @param inquiry
     * @param batchId
     * @return 
     */
    private PaymentCardDataResponse capture(Map<String, String> config, PaymentCardData cardData, Message message, Message inquiry, String batchId) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_EPI_STATION_NUM");

        try {
            // A reference supplied by the caller, which is the void path, is reused. Otherwise a
            // new number is drawn for this batch and merchant.
            int reference = -1;
            PMS pms = getConnection(config);
            if (cardData.getRefNumber() != null && !cardData.getRefNumber().isEmpty()) {
                // A supplied reference that is not a decimal integer throws here and comes back as
                // an unprocessed response.
                reference = Integer.parseInt(cardData.getRefNumber());
            }
            else {
                reference = getReferenceNumber(settings, hostName, batchId, merchant);
            }
            
            // The same number fills both the check and the transaction field, passed to `lpad`
            // with '0' and width 4.
            message.setString("CHECK_NUMBER", Formatter.lpad(Integer.toString(reference), '0', 4));
            message.setString("TRANS_NUMBER", Formatter.lpad(Integer.toString(reference), '0', 4));
            
            // Either `send` returns the reply to the Post, or it throws when the room lookup is
            // refused.
            Response resp = pms.send(message, inquiry);

            String postResponse = resp.getString("RETRANSMIT_FLAG");
            String answer = resp.getString("ANSWER");

            response.setProcessed(true);
            // A RETRANSMIT_FLAG of "/" means the host refused. Only accepted postings are saved,
            // together with the host's answer and flag, so that `verifyTransactions` and `cancel`
            // can find them later.
            if (!postResponse.equalsIgnoreCase("/")) {
                message.setString("ANSWER", answer);
                message.setString("RETRANSMIT_FLAG", postResponse);
                // Whether the saved file is encrypted depends on the platform, as decided by
                // `useEncryption`.
                saveMessage(hostName, batchId, merchant, message, reference, useEncryption());

                response.setCode("0");
                response.setMessage(answer);
                response.setApproval("0");
            }
            else {
                response.setCode("1");
                response.setMessage(answer);
                response.setApproval("0");
            }
            response.setRefNumber(Integer.toString(reference));
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + e.getMessage() + ")");
            
        }
        
        return response;
    }
    
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        // Six keys are required. `load`, `getConnection` and `sendOut` read them without further
        // null checks, so a missing key is rejected here with one message for all of them.
        if (    config.get("HOST_EPI_REVENUE_CENTER") == null || 
                config.get("HOST_EPI_STATION_NUM") == null ||
                config.get("HOST_EPI_STORE_NAME") == null ||
                config.get("HOST_EPI_ADDRESS") == null ||
                config.get("HOST_EPI_PORT") == null ||
                config.get("HOST_EPI_TAX") == null) {
            throw new Exception("Configuration for EPI missing params, contact support");
        }
    }

    /**
     * Load Message (phn)
     * 
     * @param message
     * @param config 
     * @param cardData
     * @throws IOException
     * @throws ProtocolException 
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {
        try {
            // Builds a fresh format per call, because `SimpleDateFormat` instances are not
            // thread-safe and sales for different batches can run at once.
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            // The card number carries the room number, Base64-encoded and encrypted by the client.
            // A null card number leaves ROOM_NUMBER null.
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            message.setString("ROOM_NUMBER", number);
            // Only the first three characters are used. A shorter value throws and comes back to
            // the caller as an `IOException`.
            message.setString("REVENUE_CENTER", config.get("HOST_EPI_REVENUE_CENTER").substring(0, 3));
            message.setString("SELNOTO_TIME", time.format(new Date()));
            long subTotal = cardData.getSubTotal();
            long tip = cardData.getTip();
            int taxRate = Integer.parseInt(config.get("HOST_EPI_TAX"));

            // The subtotal already includes tax and the rate is scaled so that 10000 equals 100%.
            // For example, a subtotal of 10800 at rate 800 gives 10800 − 108000000/10800 = 10800 −
            // 10000 = 800. Integer division rounds the net down, so a subtotal of 1000 gives a tax
            // of 1000 − 925 = 75.
            long taxTotal = subTotal - (subTotal * 10000) / (taxRate + 10000);
            // The total sent is subtotal plus tip. Tax is reported separately, but it is part of
            // the subtotal and is not added again.
            message.setString("TOTAL_AMOUNT", Formatter.formatAmount(subTotal + tip, false));
            message.setString("TIP", Formatter.formatAmount(tip, false));
            message.setString("TAX_1", Formatter.formatAmount(taxTotal, false));
        } catch (ProtocolException pe) {
            throw pe;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }


    /**
     * Current or Open Batch ID
     * @return String
     * @throws com.selnoto.host.PaymentHandlerAdapter.BatchNotFoundException
     */
    private String getBatchId(String merchant) throws BatchNotFoundException{
        String batchId = null;

        // The table maps each station number to its open batch ID, and a missing entry is the only
        // way this reports a closed batch.
        if (batches.containsKey(merchant)) {
          batchId = (String) batches.get(merchant);
        } else {
           throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        
        return batchId;
    }
    
    /**
     * Check if the batch had been closed
     * 
     * @param batchId
     * @return 
     */
    private boolean isClosed(String batchId) {
        // `Hashtable.contains` searches values, not keys. The batch counts as open while any
        // station still maps to this ID, which turns false once `closeBatch` removes the entry
        // while another thread waits on the lock.
        return !batches.contains(batchId);
    }
    
    /**
     * Cache of `PMS` connections keyed by "address:port", shared by every operation and station of
     * this handler.
     */
    private Hashtable connections = new Hashtable();

    /**
     * Returns the cached connection to EPI for the configured address and port,
     * connecting first if none exists yet.
     *
     * @return the PMS connection
     */
    protected PMS getConnection(Map<String, String> config) throws Exception {
        String address = config.get("HOST_EPI_ADDRESS");
        int port = Integer.parseInt(config.get("HOST_EPI_PORT"));
        
        // The key holds only the address and port. A connection keeps the config it was created
        // with, so station number, store name and default folio come from the first config that
        // opened it.
        String identifier = address + ":" + Integer.toString(port);
        synchronized (connections) {
            PMS pms = (PMS) connections.get(identifier);
            if (pms == null) {
                // The connection is opened while the cache lock is held, so callers for any host
                // wait until this attempt succeeds or throws. A failed attempt is not cached.
                pms = new PMS(address, port, config);
                pms.connect();
                connections.put(identifier, pms);
            }
            return pms;
        }
    }
    
    /**
     * One socket session with an EPI host. `send` is synchronized, so exchanges over one
     * connection never interleave.
     */
    class PMS {
        protected Socket socket = null;
        protected String address = null;
        protected int port = 0;
        protected int readTimeout = 5000;
        /**
         * Milliseconds handed to each new `Socket`, which passes it to Codename One's
         * `SocketConnection`.
         */
        protected int connectTimeout = 2000;
        protected Map<String, String> config = null;
        
        public PMS(String address, int port, Map<String, String> config) {
            this.config = config;
            this.address = address;
            this.port = port;
        }
        
        public boolean isConnected() {
            boolean connected = false;
            if (socket != null && socket.isConnected()) {
                connected = true;
            }
            return connected;
        }
        
        public Socket connect() throws Exception {
            // A new connection is tried only while `socket` is null, at most eight times.
            // `disconnect` clears the field before `send` reconnects.
            int retry = 1;
            if (socket == null || !socket.isConnected()) {
                address = address;
                port = port;
                while (socket == null && retry < 9) {
                    try {
                        if (address != null) {
                            // Codename One connects asynchronously. The thread waits on the socket
                            // until `connectionEstablished` or `connectionError` calls `notify`.
                            socket = new Socket(connectTimeout);
                            synchronized(socket) {
                                com.codename1.io.Socket.connect(address, port, socket);
                                socket.wait();
                            }
                            // A wake-up without a live connection counts as a failed attempt and
                            // leads to the next try.
                            if (!socket.isConnected()) {
                                socket = null;
                                throw new Exception("Connection timeout to: " + address + ":" + port);
                            }
                        }
                    }
                    catch (Exception ex) {
                        retry++;
                        socket = null;
                        Log.e(ex);
                    }
                }
            }
            // After the attempts are exhausted, or when a stale non-null socket was left, the
            // field is cleared and the caller gets one generic failure.
            if (socket == null || !socket.isConnected()) {
                socket = null;
                throw new Exception("Cannot connect to EPI");
            }
            return socket;
        }
        
        /**
         * Close errors are only logged and the field is cleared in any case, so a following
         * `connect` always starts a fresh socket.
         */
        public void disconnect() throws IOException {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (Exception ex) {
                    Log.e(ex);
                }
                socket = null;
            }
        }
        
        /**
         * Send message to EPI server.
         * 
         * @param message
         * @return
         * @throws Exception 
         */
        public synchronized Response send(Message message, Message inquiry) throws Exception {
            Response response = null;
            // A single retry: one `IOException` causes a reconnect and a complete resend starting
            // from ENQ, and a second one is thrown to the caller.
            int retry = 1;
            
            if (!isConnected()) {
                connect();
                if (!isConnected()) {
                    throw new Exception("Unable to connect to EPI, verify roomMaster is running");
                }
            }
            
            while (true) {
                try {
                    OutputStream out = socket.getOutputStream();
                    InputStream in = socket.getInputStream();

                    // Send ENQ
                    out.write(5);
                    out.flush();
                    
                    int byteRead = in.read();
                    if (byteRead != 6) {
                        throw new IOException("EPI not responding (missing ACK)"); 
                    }
                    else {
                        if (debug) {
                            Log.p("Received ACK!");
                        }
                    }

                    // Send inquiry
                    if (debug) {
                        Log.p("Sending inquiry");
                    }
                    // The inquiry always goes first. Its reply decides whether the posting is sent
                    // at all and supplies the sub-folio for it.
                    response = sendMessage(in, out, inquiry);
                    String retransmit = response.getString("RETRANSMIT_FLAG");

                    // A "/" flag means the host refused the room. The exception carries the host's
                    // answer, or an empty string when there is none.
                    if (retransmit.equalsIgnoreCase("/")) {
                        String answer = response.getString("ANSWER");
                        throw new ProtocolException(answer == null ? "" : answer);
                    }
                    else {
                        if (message != null) {
                            String folio = null;
                            // The configured folio defaults to 1. A value outside 1 to 4 matches
                            // no case and leaves the folio null.
                            int defaultFolio = config.get("HOST_EPI_DEFAULT_FOLIO") == null ? 1 : Integer.parseInt(config.get("HOST_EPI_DEFAULT_FOLIO"));
                            switch (defaultFolio) {
                                case 1: folio = response.getString("FOLIO_1");
                                        break;
                                case 2: folio = response.getString("FOLIO_2");
                                        break;
                                case 3: folio = response.getString("FOLIO_3");
                                        break;
                                case 4: folio = response.getString("FOLIO_4");
                                        break;
                            }
                            // If the chosen folio is empty, FOLIO_1 is tried instead. For a
                            // configured 6, the posting then uses FOLIO_1 while POSTING_ENTRY
                            // still says "6".
                            if (folio == null && defaultFolio != 1) {
                                folio = response.getString("FOLIO_1");
                            }
                            
                            // A room with no usable folio ends the exchange before anything is
                            // posted.
                            if (folio == null || folio.length() == 0) {
                                throw new ProtocolException("Unable to find folio for room specified");
                            }
                            
                            message.setString("POSTING_ENTRY", Integer.toString(defaultFolio));
                            message.setString("POSTING_SUB_FOLIO", folio);
                            
                            // The reply to the posting replaces the inquiry reply, so `capture`
                            // checks the posting's own flag and answer.
                            response = sendMessage(in, out, message);
                        }
                    }
                    
                } catch (IOException ioe) {
                    if (debug) {
                        Log.p("Exception while sending or receiving:" + ioe);
                    }
                    if (retry > 0) {
                        retry--;
                        disconnect();
                        connect();
                        continue;
                    }
                    else {
                        throw ioe;
                    }
                }
                break;
            }
            if (debug) {
                Log.p("Done sending!");
            }
            return response;
        }

        /**
         * Sends a message to EPI and reads the response.
         *
         * @param in
         * @param out
         * @param message
         */
        private Response sendMessage(InputStream in, OutputStream out, Message message) throws Exception {
            Response response = null;
            if (debug) {
                Log.p("Sending: " + message.getMetaData().getName());
            }

            // Each frame is sent whole, and then one byte is read to decide what comes next.
            sendOut(out, message);
            
            if (debug) {
                Log.p("Do we hear an ACK?");
            }

            // Cases: end of stream or NAK (21) throws an `IOException`, which makes `send` retry.
            // ACK (6) is followed by a response frame. Byte 69 ("E") has two more bytes skipped
            // before the response frame.
            int byteRead = in.read();
            switch (byteRead) {
                case -1:
                    throw new IOException("No data to read");
                case 6: {
                    if (debug) {
                        Log.p("Received ACK!");
                    }
                    response = receiveResponse(in, out);

                }
                break;

                case 21:
                    throw new IOException("Received NAK!");
                case 69:
                    if (debug) {
                        Log.p("Received E!");
                    }
                    // The two skipped bytes are discarded unread, and parsing resumes at the
                    // response frame.
                    in.skip(2);
                    response = receiveResponse(in, out);
                    break;
                // Unexpected bytes are logged one at a time until an ACK arrives, which reads the
                // response and ends the loop, or until the stream ends, which fails if no response
                // was read.
                default:
                    Log.p("Unexpected data: ");
                    int errorByte = byteRead;
                    while (true) {
                        Log.p("" + (char)errorByte);
                        errorByte = in.read();
                        // Setting -1 after reading the response reuses the end-of-stream exit
                        // below, now with a non-null response.
                        if (errorByte == 6) {
                            errorByte = -1;
                            if (debug) {
                                Log.p("Received ACK!");
                            }
                            response = receiveResponse(in, out);
                        }
                        if (errorByte == -1) {
                            if (response == null) {
                                Log.p("");
                                throw new IOException("Received unexpected data (" + Integer.toString(byteRead) + ")");
                            }
                            else {
                                break;
                            }
                        }
                    }
            }
            return response;
            
        }

        private void sendOut(OutputStream out, Message message) throws Exception {
            int lrc = 0;
            String stationNumber = config.get("HOST_EPI_STATION_NUM");
            String storeName = config.get("HOST_EPI_STORE_NAME");

            // The header fields have fixed widths. The station number is cut to 4 and passed to
            // `lpad` with '0', and the store name is cut to 14 and passed to `rpad` with spaces.
            if (stationNumber.length() > 4) {
                stationNumber = stationNumber.substring(0, 4);
            }
            stationNumber = Formatter.lpad(stationNumber, '0', 4);
            if (storeName.length() > 14) {
                storeName = storeName.substring(0, 14);
            }
            storeName = Formatter.rpad(storeName, ' ', 14);

            if (debug) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                Log.p("Header: station: " + stationNumber + ", store: " + storeName);
                Log.p("Data: ");
                message.write(bout, 0);
                Log.p(bout.toString());
            }
            // Send SOH
            out.write(1);

            // The LRC is the running XOR of the header bytes, carried into `message.write`, which
            // returns the value after the body.
            lrc = writeBytes(out, stationNumber.getBytes(), lrc);
            lrc = writeBytes(out, storeName.getBytes(), lrc);
            lrc = message.write(out, lrc);
            
            // Send LRC and EOT
            out.write(lrc);
            out.write(4);
            out.flush();
        }

        private int writeBytes(OutputStream out, byte[] bytes, int lrc) throws IOException {
            for (int i = 0; i < bytes.length; i++) {
                // The checksum is folded over the whole array before the array is written in one
                // call.
                lrc ^= bytes[i];
            }
            out.write(bytes);
            return lrc;
        }
        
        private Response receiveResponse(InputStream in, OutputStream out) throws Exception {
            Response response = null;
            // Read data
            try {
                if (debug) {
                    Log.p("Reading response ...");
                }
                // A parse failure is answered with NAK (21) and rethrown. The original exception
                // reaches `send`, which retries only if it is an `IOException`.
                response = receive(in);
                if (debug) {
                    Log.p("Received response");
                    Log.p(response.toString());
                }
            } catch (Exception e) {
                if (debug) {
                    Log.p("Exception while reading response:" + e);    
                    Log.p("Sending NAK");
                }
                out.write(21);
                out.flush();
                throw e;
                
            }

            if (debug) {
                Log.p("Sending ACK");
            }
            // ACK (6) confirms a good frame. It is sent before any leftover bytes are dropped.
            out.write(6);
            out.flush();
            
            // Bytes still buffered after the frame are discarded, so a later read does not start
            // in the middle of stale data.
            if (in.available() > 0) {
                if (debug) {
                    Log.p("Skipping lingering data from input string (" + in.available() + ")");
                }
                int skipped = (int)in.skip(in.available());
                if (debug) {
                    Log.p("Skipped " + skipped);
                }
            }
            
            return response;
        }

        private Response receive(InputStream in) throws Exception {
            int byteRead = 0;
            int tryCount = 0;

            Response response = new Response();
            // Waits for SOH (1) for up to eleven reads, logging any other byte. End-of-stream
            // values also use up tries.
            do {
                byteRead = in.read();

                // After SOH, `Response.read` consumes the rest of the frame from the stream.
                if (byteRead == 1) {
                    Log.p("Read SOH!");
                    
                    response.read(in);
                    break;
                }
                else {
                    // Continue listening
                    Log.p("Unexpected data: " + byteRead);
                }
            } while (++tryCount <= 10);

            // `tryCount` goes past 10 only when every read missed SOH, because the `break` leaves
            // it at 10 or less.
            if (tryCount > 10) {
                throw new IOException("Unable to read SOH from EPI");
            }
            return response;
        }
    }
    
    /**
     * Archive files are encrypted except on Android and iOS devices.
     * 
     * @return 
     */
    private boolean useEncryption() {
        // The result is passed to `saveMessage` in `capture`, so postings saved on other platforms
        // use encryption.
        return !Configuration.isAndroid() && !Configuration.isIOS();
    }
    
    /**
     * Bridges Codename One's callback-based `SocketConnection` to the blocking streams `PMS` reads
     * and writes, and wakes the thread that waits in `PMS.connect`.
     */
    class Socket extends SocketConnection {
        protected InputStream in = null;
        protected OutputStream out = null;

        public Socket(int connectTimeout) {
            super(connectTimeout);
        }
        
        /**
         * A connect failure clears the streams and wakes the waiter, which then sees `isConnected`
         * as false and counts a failed attempt.
         */
        @Override
        public synchronized void connectionError(int errorCode, String message) {
            in = null;
            out = null;
            notify();
        }
        
        public InputStream getInputStream() {
            return in;
        }
        
        public OutputStream getOutputStream() {
            return out;
        }
        
        /**
         * Stores the streams before `notify`, so the woken thread can read them right away through
         * the getters.
         */
        @Override
        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            in = is;
            out = os;
            notify();
        }
        
        /**
         * Only the input stream is closed explicitly. Both references are cleared, so the getters
         * return null once the socket is closed.
         */
        public synchronized void close(){
            if (isConnected()) {
                try{
                    in.close();
                } 
                catch (IOException ex) {
                    Log.e(ex);
                }
                in = null;
                out = null;
            }
        }
                
    }
}
