/*
 * Posts point-of-sale charges, voids and folio lookups to a PMS host over a socket and keeps one
 * open batch per merchant id. Public operations validate the signature and the HOST_COMTROL_*
 * config, look up the merchant's batch in the shared batches map, and lock on that id. They then
 * build a header Message plus optional detail Messages and pass them to capture or PMS.send. PMS
 * frames each message with STX, ETX and an LRC, expects an ACK after each frame, then reads one
 * response and answers it with an ACK or a NAK. Accepted postings are archived, and closeBatch
 * reconciles the archived request files against the terminal's reference list before closing.
 */
package com.selnoto.host.comtrol;

import com.codename1.io.File;
import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.l10n.SimpleDateFormat;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PaymentHandler extends PaymentHandlerAdapter implements PMSHandler {
    
    /**
     * File-name prefix for archived batch requests. Files are named prefix + merchant + "_" +
     * batchId + "_req_" + reference + ".phn", the pattern that verifyTransactions and cancel both
     * rely on.
     */
    private static String BATCH_PREFIX = "comtrol_batch_";
    /**
     * Text placed in field 148 of every request built by load.
     */
    private static String DEFAULT_CHARGE = "Food and/or beverage";
    
    /**
     * The default constructor
     */
    public PaymentHandler() {
        setParams();
    }


    /**
     * The constructor
     */
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    /**
     * Sets the settings file, serial parameter and host name that the batch, reference-number and
     * archive calls in this class pass on. Both constructors call it after any parent
     * construction.
     */
    private void setParams() {
        settings = "COMTROLPaymentHandler.phn";
        serialParam = "HOST_COMTROL_DMM";
        hostName = "comtrol";
    }

    /**
     * @see PaymentHandler#ping()
     */
    public boolean ping() {
        // Reports the host as reachable without opening a connection, so connection problems only
        // surface when a transaction is sent.
        return true;
    }

    /**
     * @see PaymentHandler#openBatch(Signature, Map)
     */
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        String merchant = config.get("HOST_COMTROL_MID");
        if(debug){
            Log.p("Opening Comtrol batch");
        }

        // Reuses the merchant's batch id when batches already holds one. Otherwise a new id is
        // created from the settings file, persisted with saveBatch and registered in batches, so
        // later sale, cancel and closeBatch calls find it. A creation failure is logged and
        // rethrown as an IOException that carries only the message.
        try {
            batchId = getBatchId(merchant);
        } catch(BatchNotFoundException e) {
            try {
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch (Exception ex) {
                Log.e(ex);
                throw new IOException(ex.getMessage());
            }
        }  catch (Exception ex) {
            Log.e(ex);
        }

        if(debug){
            Log.p("Batch ID:" + batchId);
        }
        
        return batchId;
    }

    /**
     * @see PaymentHandler#closeBatch(Signature, Map, ArrayList) 
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_COMTROL_MID");
        if(debug){
            Log.p("Closing Comtrol batch");
        }
        try {
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // Locks on the id taken from the same batches entry that sale, cancel and folioInfo
            // use, so closing cannot interleave with a transaction on this batch.
            synchronized(batchId){
                if(isClosed(batchId)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                String nonCriticalErrorMsg= "";
                try {
                    Vector previousReferences = new Vector();
                    // verifyTransactions throws on any mismatch, which skips the close.
                    // previousReferences collects the references found only among earlier archived
                    // transactions, and closeBatch is told whether that list is empty.
                    verifyTransactions(config, batchId, merchant, references, previousReferences);
                    closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                } catch(NonCriticalException e){
                    nonCriticalErrorMsg = e.getMessage();
                }
                
                // Removing the merchant entry makes later getBatchId calls throw
                // BatchNotFoundException until openBatch runs again.
                batches.remove(merchant); 
                
                response.setProcessed(true);
                response.setCode("0"); 
                response.setMessage("Batch will auto settle on PMS"); 
                response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
            }

        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (BatchNotFoundException bnfe) {
            response.setProcessed(true);
            // There is no open batch for this merchant. The close still succeeds (code 0) only
            // when equalsArchiveReferences matches the references under this handler's host name,
            // so a repeated close of an already closed batch can report success.
            response.setCode(equalsArchiveReferences(hostName, merchant, references)  ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + e.getMessage() + ")");
        }        
        return response;
    }
    
    /**
     * Reconciles the terminal's reference list with the request files archived for this batch.
     * Each archived file whose reference is in the list removes one matching entry. Unmatched
     * files are either reported, unless their field 144 is "1", or, when
     * HOST_COMTROL_IGNORE_ORPHAN_PAYMENTS is true, flagged as orphans and saved. References left
     * over must appear in getArchiveReferences, or a ProtocolException stops the close.
     */
    private void verifyTransactions(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector previousReferences) throws Exception {
        String prefix = BATCH_PREFIX + merchant + "_" + batchId + "_req_";
        File file = new File(archive);
        String[] list = file.list(new RequestFilter(prefix));
        ArrayList<String> refs = new ArrayList<String>(references); 
        StringBuffer incomplete = new StringBuffer();
        if(list!=null){
            for (int i = 0; i < list.length; i++) {
                // Strips the prefix and the ".phn" suffix. With merchant M1 and batch 7,
                // "comtrol_batch_M1_7_req_15.phn" yields "15".
                String reference = list[i].substring(prefix.length(), list[i].length()-".phn".length());
                if (refs.contains(reference)) {
                    // ArrayList.remove(Object) drops only the first match, so a reference listed
                    // twice needs two archived files.
                    refs.remove(reference);
                } else {
                    // Boolean.parseBoolean returns false for a missing key, so orphans are
                    // reported unless the setting is "true", ignoring case.
                    if(!Boolean.parseBoolean(config.get("HOST_COMTROL_IGNORE_ORPHAN_PAYMENTS"))){
                        Message message = new Message(new POSPostRequest());
                        load(message, archive + list[i], true);
                        // Field 144 equal to "1" is the status cancel writes for a void, so such
                        // requests are not listed as unaccounted.
                        if(!"1".equals((String)message.getValue("144"))){
                            String amount = (String)message.getValue("149");
                            if(incomplete.length()==0){
                                incomplete.append("Following payments were not accounted for: ");
                            }
                            incomplete.append(amount + " (Ref:" + reference + ") ");
                        }
                    } else {
                        try {
                            Message orphan = new Message();
                            load(orphan, archive + list[i], true);
                            // The orphan is saved under the batch id looked up again from batches.
                            // A failure, including a non-numeric reference in Long.parseLong, is
                            // only logged, so one bad file does not stop the close.
                            setOrphan(orphan, true);
                            saveMessage(hostName, getBatchId(merchant), merchant, orphan, Long.parseLong(reference), useEncryption());
                        } catch(Exception e){
                            Log.e(e);
                        }
                    }
                }
            }
        }

        // All unaccounted payments are gathered first, so the single exception names every amount
        // and reference.
        if(incomplete.length() > 0){
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }

        if (refs.isEmpty() == false) {
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
            for (String reference: refs) {
                // A leftover reference that matches an earlier archived transaction is removed
                // from archiveRefs, so a duplicate cannot match the same entry twice. It is also
                // recorded in previousReferences for closeBatch.
                if (archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
        } 
    }    
    
    /**
     * @see PaymentHandler#refund(Signature, Map, PaymentCardData)
     */
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        // Refunds are always refused with code 1, without validation or any host contact.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1"); 
        response.setMessage("Transaction is not supported, request refund at front desk");
        return response;
    }    

    /**
     * @see PaymentHandler#cancel(Signature, Map, PaymentCardData)
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, config);
            String merchant = config.get("HOST_COMTROL_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId){
                if(isClosed(batchId)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
            
                // The reference selects the archived request file to void, and capture reuses it
                // as the transaction id, so it must be present.
                if((cardData.getRefNumber()==null || cardData.getRefNumber().isEmpty())){
                    throw new Exception("Reference number not specified");
                }

                String reference = cardData.getRefNumber();

                //Load the previous message
                Message message = new Message(new POSPostRequest());
                // Loads the archived sale request for this reference. A missing or unreadable file
                // ends in the generic void error response.
                load(message, archive + BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn", true);
                String genericStatus = (String) message.getValue("144");
                // A request that already carries status "1" is reported as voided without
                // contacting the host, so repeating a cancel does not post again.
                if(genericStatus.equals("1")){
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Transaction was previously voided");
                    response.setRefNumber(reference);
                } else {
                    // The prior status is kept under ORIGINAL_GENERIC_STATUS, and 144 is set to
                    // "1" so the resent header becomes the void. capture sends it with no details,
                    // so it goes out as a single frame with sequence 9999 and the original
                    // reference.
                    message.setString("ORIGINAL_GENERIC_STATUS", genericStatus);
                    message.setString("144", "1");

                    response = capture(config, cardData, message, null, batchId);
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
        }
        return response;
    }

    
    /**
     * Returns the POS post request 1 data
     */
    protected Message getPostDataAmount(Map<String, String> config, PaymentCardData cardData) throws ProtocolException, ParseException {
        int taxRate = Integer.parseInt(config.get("HOST_COMTROL_TAX"));
        long subTotal = cardData.getSubTotal();
        // The formula treats HOST_COMTROL_TAX as hundredths of a percent and backs tax out of the
        // tax-inclusive subtotal. For example, subTotal 1000 with rate 825 gives 1000*10000/10825
        // = 923 after integer division, so tax is 77. Truncation leaves the remainder in tax, so
        // net plus tax always equals subTotal.
        long tax = subTotal-(subTotal*10000)/(taxRate+10000);
                
        Message postData = new Message(new POSPostRequestData());
        postData.setString("H_DMM", config.get("HOST_COMTROL_DMM"));
        postData.setString("007", "3"); //Amount
        postData.setString("149", Formatter.formatAmount(subTotal-tax, false));
        return postData;        
    }

    /**
     * Returns the POS post request 2 data
     */
    protected Message getPostDataTax(Map<String, String> config, PaymentCardData cardData) throws ProtocolException, ParseException {
        int taxRate = Integer.parseInt(config.get("HOST_COMTROL_TAX"));
        long subTotal = cardData.getSubTotal();
        // Same calculation as getPostDataAmount, so the two detail amounts add back up to
        // subTotal. This detail carries only the tax.
        long tax = subTotal-(subTotal*10000)/(taxRate+10000);
                
        Message postData = new Message(new POSPostRequestData());
        postData.setString("H_DMM", config.get("HOST_COMTROL_DMM"));
        postData.setString("007", "12"); //Tax
        postData.setString("149", Formatter.formatAmount(tax, false));
        return postData;
    }

    /**
     * Returns the POS post request 3 data
     */
    protected Message getPostDataTip(Map<String, String> config, PaymentCardData cardData) throws ProtocolException, ParseException {
        // The tip detail carries cardData's tip unchanged. sale adds it only when the tip is
        // non-zero.
        long tip = cardData.getTip();
                
        Message postData = new Message(new POSPostRequestData());
        postData.setString("H_DMM", config.get("HOST_COMTROL_DMM"));
        postData.setString("007", "21"); //Tip
        postData.setString("149", Formatter.formatAmount(tip, false));
        return postData;
    }
    
    /**
     * @see PaymentHandler#sale(Signature, Map, PaymentCardData)
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_COMTROL_MID");
            // Throws BatchNotFoundException when openBatch has not run or the batch was closed.
            // That exception's message becomes the response message.
            String batchId = getBatchId(merchant);
            synchronized(batchId){
                if(isClosed(batchId)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                Message message = new Message(new POSPostRequest());
                Vector details = new Vector(3);
                String genericStatus = config.get("HOST_COMTROL_SALE_GENERIC_STATUS");
                message.setString("H_DMM", config.get("HOST_COMTROL_DMM"));
                // Status "2" is the header default unless HOST_COMTROL_SALE_GENERIC_STATUS
                // overrides it.
                message.setString("144", genericStatus == null ? "2" : genericStatus);
                // load fills the card and total fields. The header total in field 149 includes the
                // tip, while the details below split it: subTotal 1000, tip 150 and rate 825 give
                // a header of 1150 and details of 923, 77 and 150, before formatAmount formatting.
                load(message, config, cardData);

                details.addElement(getPostDataAmount(config, cardData)); 
                details.addElement(getPostDataTax(config, cardData)); 
                // With a zero tip only two details are sent, so the tax detail becomes the final
                // frame with sequence 9999.
                if(cardData.getTip() != 0){
                    details.addElement(getPostDataTip(config, cardData)); 
                }

                response = capture(config, cardData, message, details, batchId);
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
     * @see PaymentHandler#authorize(Signature, Map, PaymentCardData)
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Authorization posts immediately through the same path as a sale.
        return sale(signature, config, cardData);
    }    

    /**
     * @see PaymentHandler#adjust(Signature, Map, PaymentCardData)
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) {
        // Adjustments are always refused with code 1, without any host contact.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1"); 
        response.setMessage("Transaction is not adjustable, void and reenter");
        return response;
    }    
    
    /**
     * Sends a header and optional details to the host and turns the posting reply into a
     * PaymentCardDataResponse. Any exception, including a connection failure, comes back as an
     * unprocessed response with code 1 rather than being thrown.
     */
    private PaymentCardDataResponse capture(Map<String, String> config, PaymentCardData cardData, Message message, Vector details, String batchId) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_COMTROL_MID");
        try {
            // Send transaction
            int reference = -1;

            // The connection is fetched before a reference is requested, so an unreachable host
            // fails before getReferenceNumber runs.
            PMS pms = getConnection(config.get("HOST_COMTROL_DMM"), config.get("HOST_COMTROL_ADDRESS"), Integer.parseInt(config.get("HOST_COMTROL_PORT")));

            // A caller-supplied reference, as on the cancel path, is reused so the void carries
            // the original transaction id. Otherwise a new one comes from getReferenceNumber. A
            // non-numeric reference fails Integer.parseInt and ends in the error response.
            if(cardData.getRefNumber()!=null && cardData.getRefNumber().length() > 0){
                reference = Integer.parseInt(cardData.getRefNumber()); 
            } else {
                reference = getReferenceNumber(settings, hostName, batchId, merchant);
            } 
            // The header and every detail carry the same padded id. PMS.send also uses it to tag
            // the closing ACK or NAK.
            message.setString("H_TRANS_ID", Formatter.lpad(Integer.toString(reference), '0', 4));
            if(details!= null){
                Enumeration d = details.elements();
                while(d.hasMoreElements()){
                    Message currentDetail = (Message) d.nextElement();
                    currentDetail.setString("H_TRANS_ID", Formatter.lpad(Integer.toString(reference), '0', 4));
                }
            }

            Response resp = pms.send(message, details);
            
            // Field 144 of the reply holds the posting code that getResponseMessage describes.
            // Only code 1 counts as accepted.
            int postResponse = resp.getInt("144");
            String remarks = resp.getString("057");
            String fullName = resp.getString("008"); 

            // Processed is true whenever the host replied, even when it declined. The code field
            // tells the caller the outcome.
            response.setProcessed(true);
            if(postResponse == 1){
                // Only accepted postings are archived, together with the guest name, the remarks
                // and fields 145 and 192 from the reply. Declined postings leave nothing for
                // verifyTransactions to find.
                message.setString("008", fullName);
                message.setString("057", remarks);
                message.setInt("COMTROL_RESPONSE", postResponse);
                message.setString("145", resp.getString("145"));
                message.setString("192", resp.getString("192"));
                saveMessage(hostName, batchId, merchant, message, reference, useEncryption());
                response.setCode("0"); 
                response.setMessage(getResponseMessage(postResponse) + ", " + fullName + (remarks!=null && remarks.length() > 0 ? " (" + remarks + ")" : ""));
            } else {
                response.setCode("1"); 
                response.setMessage(getResponseMessage(postResponse) + (remarks!=null && remarks.length() > 0 ? " (" + remarks + ")" : ""));
            }
            response.setApproval(resp.getString("192"));
            response.setRefNumber(Integer.toString(reference));                         
            response.setCardConf(resp.getString("145"));
            response.setNonCriticalErrorMessage(remarks);
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + e.getMessage() + ")");
        }
        return response;
    }        

    /**
     * Maps posting codes 0 to 7 to text. Any other value is reported with its raw number.
     */
    private String getResponseMessage(int code) {
        String message = "";
        switch(code){        
            case 0:message = "Denied";break;
            case 1:message = "Accepted";break;
            case 2:message = "More Information Required";break;
            case 3:message = "Override Required";break;
            case 4:message = "Split Acknowledged";break;
            case 5:message = "Room / Guest Checked Out";break;
            case 6:message = "Invalid Room Number";break;
            case 7:message = "Invalid Acct Number";break;
            default:message = "Unknown posting response:" + code;break;
        }
        return message;
    }

    /**
     * @see PaymentHandlerAdapter#validate(Signature, Map) 
     */
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        // After the parent checks, all five HOST_COMTROL keys must be present. PORT and TAX are
        // later passed to Integer.parseInt, so they must also be integers, or the transaction
        // fails at that point.
        super.validate(signature, config);

        if((config.get("HOST_COMTROL_MID")==null)           
            || (config.get("HOST_COMTROL_DMM")==null)
            || (config.get("HOST_COMTROL_ADDRESS")==null)
            || (config.get("HOST_COMTROL_PORT")==null)
            || (config.get("HOST_COMTROL_TAX")==null)
        ){
            throw new Exception("Configuration for COMTROL missing params, contact support");
        }
    }    

    /**
     * Fills the card-dependent fields of a request. Track and number values arrive Base64 encoded
     * and are decrypted with the parent's client-data methods. Any failure other than a
     * ProtocolException is logged and rethrown as an IOException with the same message.
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {
        try {
            SimpleDateFormat tranTime = new SimpleDateFormat("HH:mm:ss");

            byte[] track1 = (cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()))); 
            byte[] track2 = (cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes())));
            String number = (cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes())));
            long amount = cardData.getSubTotal();
            long tip = cardData.getTip();
            
            message.setString("145", "8");
            message.setString("148", DEFAULT_CHARGE);
            // Field 197 carries the local time at which the request was built, formatted as
            // HH:mm:ss.
            message.setString("197", tranTime.format(new Date()));
            message.setString("149", Formatter.formatAmount(amount + tip, false));
            message.setString("295", Formatter.formatAmount(tip, false));

            // Field 175 takes the first non-empty source: track 1, then track 2, then the card
            // number, which may be null when none was supplied.
            if (track1 != null && track1.length != 0) {
                message.setBytes("175", track1);
            } else if (track2 != null && track2.length != 0) {
                message.setBytes("175", track2);
            } else {
                message.setString("175", number);
            }

        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }
        
    /**
     * Looks up the merchant's open batch in the shared batches map. A missing entry throws
     * BatchNotFoundException, which most callers turn into an error response and closeBatch
     * handles separately.
     */
    private String getBatchId(String merchant) throws BatchNotFoundException {
        String batchId = null;
        if(batches.containsKey(merchant)){
            batchId = (String) batches.get(merchant);
        } else {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return batchId;
    }
    
    /**
     * True when batches.contains reports the id as absent. Callers check it after taking the lock,
     * so a close that removed the entry while they waited is detected.
     */
    private boolean isClosed(String batchId) {
        return batches.contains(batchId) == false;
    }
    
    /**
     * Holds one PMS per DMM value, created and connected on first use by getConnection and reused
     * afterwards. A failed connect throws before the entry is stored, so the next call tries
     * again.
     */
    private HashMap<String, PMS> connections = new HashMap();
    protected synchronized PMS getConnection(String DMM, String address, int port) throws Exception {
        PMS pms = connections.get(DMM);
        if (pms == null) {
            pms = new PMS(DMM, address, port);
            pms.connect();
            connections.put(DMM, pms);
        }
        return pms;
    }
    
    /**
     * Holds one socket link to the host for a DMM value. send is synchronized, so concurrent
     * transactions on the same link cannot interleave their frames.
     */
    class PMS {
        
        protected String DMM = null;
        protected Socket socket = null;
        protected String address = null;
        protected int port = 0;
        protected int readTimeout = 5000;
        protected int connectTimeout = 2000;
        protected boolean timedOut = false;
        
        public PMS(String DMM, String address, int port){
            this.DMM = DMM;
            this.address = address;
            this.port = port;
        }
        
        /**
         * Opens a socket only when none is connected. Each failed attempt clears the socket and
         * increments retry, so with an address set at most eight attempts are made before "Cannot
         * connect" is thrown.
         */
        public Socket connect() throws Exception{
            int retry = 1;
            if(socket == null || !socket.isConnected()){
                address = address;
                port = port;
                while(socket==null && retry < 9){
                    try {
                        if(address!=null){
                            socket = new Socket(connectTimeout);
                            
                            // Wait until the connection callback notifies the socket
                            synchronized(socket){
                                // Holding the socket's monitor across connect and wait stops the
                                // synchronized callbacks from calling notify before wait releases
                                // the monitor, so the wake-up cannot be missed.
                                com.codename1.io.Socket.connect(address, port, socket);
                                socket.wait();
                            }
                            // connectionError also wakes the wait, so the connection state is
                            // checked again. A failure becomes an exception that the catch turns
                            // into another attempt.
                            if(!socket.isConnected()){
                                socket = null;
                                throw new Exception("Connection timeout to: " + address + ":" + port);
                            }
                        }
                    } catch (Exception e){
                        retry ++;
                        socket = null;
                        Log.e(e);
                    }
                }
            }

            if(socket == null || !socket.isConnected()){
                socket = null;
                throw new Exception("Cannot connect to Comtrol");
            } else {
                return socket;
            }
        }

        /**
         * Closes the socket, logging any close failure, and clears it so the next connect builds a
         * new one.
         */
        public void disconnect() throws IOException {
            if(socket!=null){
                try {
                    socket.close();
                } catch(Exception e){
                    Log.e(e);
                }
                socket = null;
            }
        }        
                
        /**
         * Any IOException, including a NAK or a missing STX, triggers one disconnect and
         * reconnect, followed by a full resend starting again at sequence 1. A second IOException
         * is thrown to the caller. Exceptions of other types are not retried.
         */
        public synchronized Response send(Message message, Vector details) throws Exception {
            Response response = null;
            int retry = 1;
            int sequence = 0;
            String reference = message.getValue("H_TRANS_ID").toString();
            do {
                try {
                    sequence = 0;
                    OutputStream out = socket.getOutputStream();
                    InputStream in = socket.getInputStream();

                    // Sequence 9999 marks the final frame. With no details the header alone gets
                    // 9999; with amount, tax and tip details the frames are numbered 1, 2, 3 and
                    // 9999.
                    if(details== null){
                        sendMessage(in, out, message, 9999);
                    } else {
                        sequence ++;
                        sendMessage(in, out, message, sequence);
                        Enumeration d = details.elements();
                        while(d.hasMoreElements()){
                            Message currentDetail = (Message) d.nextElement();
                            if(d.hasMoreElements()){
                                sequence ++;
                                sendMessage(in, out, currentDetail, sequence);
                            } else {
                                sendMessage(in, out, currentDetail, 9999);
                            }
                        }
                    }

                    // The response is read once, after every frame has been acknowledged.
                    response = receiveResponse(in, out, reference);
                    break;
                } catch(IOException e){
                    if(debug){
                        Log.p("Exception while sending or receiving ACK:" + e);
                    }
                    if(retry>0){
                        retry --;
                        disconnect();
                        connect();
                    } else {
                        throw e;
                    }
                }
            } while(true);

            if(debug){
                Log.p("Done sending!");
            }        
            return response;
        }

        /**
         * Stamps the sequence, sends the frame and reads one reply frame. Message type 46 is
         * treated as a NAK and raised as an IOException so that send retries; any other type
         * counts as an ACK.
         */
        private void sendMessage(InputStream in, OutputStream out, Message message, int sequence) throws Exception {
            if(debug){
                Log.p("Sending: " + message.getMetaData().getTransactionCode());
            }
            message.setInt("H_SEQ_NUM", sequence);
            send(out, message);

            if(debug){
                Log.p("Do we hear an ACK?");
            }
            Response response = receive(in);

            if(response.getString("H_MSG_TYPE").equals("46")){
                if(debug){
                    Log.p(" No ACK received");
                }
                throw new IOException("NAK Received");
            } else {
                if(debug){
                    Log.p(" ACK received");
                }
            }
        }

        /**
         * Frames a message as STX, body, ETX, LRC. The check value starts at 0 and is threaded
         * through message.write, then XORed with ETX, so STX is outside the check and ETX is
         * inside it.
         */
        private void send(OutputStream out, Message message) throws Exception {
            int lrc = 0;
            out.write(2); //STX
            lrc = message.write(out, lrc);
            out.write(3); //ETX
            lrc ^= 3;
            out.write(lrc); //LRC
            out.flush();
        }
        
        /**
         * On a read failure, a NAK frame with sequence 9999 is sent before the exception is
         * rethrown. On success, an ACK with the same DMM and transaction id is sent, so the host
         * always gets exactly one reply.
         */
        private Response receiveResponse(InputStream in, OutputStream out, String reference) throws Exception {
            Response response = null;
            try {
                if(debug){
                    Log.p("Reading response ...");
                }
                response = receive(in);
                if(debug){
                    Log.p("Received response");
                }
            } catch (Exception e) {
                if(debug){
                    Log.p("Exception while reading response:" + e);
                    Log.p("Sending NAK");
                }
                Message nak= new Message(new NAK());
                nak.setString("H_DMM", DMM);
                nak.setString("H_TRANS_ID", reference);
                nak.setInt("H_SEQ_NUM", 9999);
                send(out, nak);
                throw e;
            }

            if(debug){
                Log.p("Sending ACK");
            }
            Message ack= new Message(new ACK());
            ack.setString("H_DMM", DMM);
            ack.setString("H_TRANS_ID", reference);
            ack.setInt("H_SEQ_NUM", 9999);
            send(out, ack);
            return response;
        }

        /**
         * Skips bytes until it finds STX, allowing up to 11 reads (tryCount 0 through 10). Each
         * skipped byte is logged, and end of stream (-1) also counts as a skipped byte. After STX,
         * Response.read parses the rest of the frame. Without an STX the IOException lets send
         * retry.
         */
        private Response receive(InputStream in) throws Exception {
            int byteRead = 0;
            int tryCount = 0;
            Response response = new Response();

            do {
                byteRead = in.read();
                if (byteRead == 2) {
                    Log.p("Read STX!");
                    response.read(in);
                    break;
                } else {
                    Log.p("Unexpected data: " + byteRead);
                }
                tryCount++;
            } while (tryCount <= 10);

            if (byteRead == 2) {                
                return response;
            } else {
                throw new IOException("Unable to read STX from Comtrol");
            }
        }
    }
        
    /**
     * Adapts the callback-driven SocketConnection to blocking use. The callbacks store or clear
     * the streams and call notify to wake the thread waiting in PMS.connect.
     */
    class Socket extends SocketConnection {
        protected InputStream in = null;
        protected OutputStream out = null;
        
        public Socket(int connectTimeout){
            super(connectTimeout);
        }
        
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

        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            in = is;
            out = os;
            notify();
        }  
        
        /**
         * Only the input stream is closed, and only while connected. Both stream fields are
         * cleared afterwards.
         */
        public synchronized void close(){
            if(isConnected()){
                try {
                    in.close();
                } catch(IOException e){
                    Log.e(e);
                }
                in= null; out = null;
            }
        }
    }    
    
    /**
     * @see PaymentHandlerAdapter#folioInfo(Signature, Map, PaymentCardData)
     */
    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Asks the host for guest folio information using the same card fields as a sale, with
        // field 174 set to 1 and no details, so the single frame goes out with sequence 9999.
        // Unlike capture, a reference is requested before the connection is fetched. The reply is
        // not archived, and its name and account are folded into the message text.
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            
            String merchant = config.get("HOST_COMTROL_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId){
                if(isClosed(batchId)){
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                Message message = new Message(new RequestFolioInformation());
                message.setString("H_DMM", config.get("HOST_COMTROL_DMM"));
                message.setString("174", "1");
                load(message, config, cardData);

                int reference = getReferenceNumber(settings, hostName, batchId, merchant);

                // Send transaction
                PMS pms = getConnection(config.get("HOST_COMTROL_DMM"), config.get("HOST_COMTROL_ADDRESS"), Integer.parseInt(config.get("HOST_COMTROL_PORT")));    

                message.setString("H_TRANS_ID", Formatter.lpad(Integer.toString(reference), '0', 4));
                Response resp = pms.send(message, null);

                String fullName = resp.getString("008"); 
                String roomNumber = resp.getString("175"); 

                response.setProcessed(true);
                response.setCode("0");
                // The room shown is the field 175 value sent in the request, while the account
                // comes from field 175 of the reply.
                response.setMessage("Room: " + message.getValue("175") + ", Guest: " + fullName + (roomNumber!=null && roomNumber.length() > 0 ? ", Account: " + roomNumber : ""));
                response.setRefNumber(Integer.toString(reference));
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

    private boolean useEncryption() {
        // Encryption is on except on Android and iOS. The result is passed to saveMessage for
        // archived messages.
        return Configuration.isAndroid() || Configuration.isIOS() ? false : true;
    }
    
}
