/*
 * Runs gift and payment card transactions against the STS host and keeps a file archive of
 * approved requests, grouped by merchant and batch. Each transaction method validates the
 * signature and config, looks up the merchant's open batch and locks on its id. It then builds or
 * reloads an XML request Element and hands it to process, which calls send and turns the reply
 * into a PaymentCardDataResponse. Approved requests are written to the archive by save. Voids and
 * tip adjustments reread an archived request, edit it and resend it. closeBatch checks the archive
 * against the terminal's references before removing the batch, and openBatch must run first or
 * every other call fails with a batch-closed message.
 */
package com.selnoto.host.sts;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.File;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.host.GiftHandlerAdapter;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Uses inherited state that the methods share: batches maps a merchant id to its open batch id,
 * archive is the directory prefix for saved request files, replicator (if not null) is told about
 * each file written, and debug turns on request/response logging.
 */
public class PaymentHandler extends GiftHandlerAdapter {
    
    /**
     * Both constructors end by calling setParams, so the STS settings file, serial parameter key
     * and host name are set whichever one is used.
     */
    public PaymentHandler() {
        setParams();
    }

    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * hostName "sts" also forms the start of every archive file name ("sts_batch_..."), so the
     * literal prefixes in cancel, adjust and getTransactions only match files written by save
     * while it keeps this value.
     */
    private void setParams() {
        settings = "STSPaymentHandler.phn";
        serialParam = "HOST_STS_TID";
        hostName = "sts";
    }        

    /**
     * Reports the host as reachable without any network traffic.
     */
    @Override
    public boolean ping() {
        return true;
    }
    
    @Override
    public synchronized String openBatch(Signature signature, Map<String,String> config) throws IOException {
        
        String batchId = null;
        String merchant = config.get("HOST_STS_MID");
        
        try {

            batchId = getBatchId(merchant);
            
        } catch (BatchNotFoundException e) {
        
            try {
            
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
                
            } catch(Exception ex) {
                Log.e(ex);
                throw new IOException(ex.getMessage());
            }            

        }
        
        return batchId;        
    }
    
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_STS_MID");
        
        try {

            validate(signature, config);
            String batchId = getBatchId(merchant);
            
            // The lock is the String instance stored in batches, so every method that fetches the
            // same entry locks the same object and transactions on one batch run one at a time.
            synchronized(batchId) {
                
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                Vector previousReferences = new Vector();
                // Throws ProtocolException when an archived payment is missing from references or
                // a reference cannot be found; either one ends up in the generic catch as a failed
                // settlement, so the batch stays open. References found only in earlier archives
                // are collected into previousReferences.
                getTransactions(config, batchId, merchant, references, previousReferences);

                // The reference is read before closing so it can be returned as refNumber in the
                // success response.
                int reference = getReferenceNumber(settings, hostName, batchId, merchant, false);
                String nonCriticalErrorMsg = "";
                try {
                    // The flag tells the inherited close whether every reference matched a file in
                    // this batch. A NonCriticalException does not stop the close; its text is
                    // passed back through setNonCriticalErrorMessage.
                    closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                } catch (NonCriticalException e) {
                    nonCriticalErrorMsg = e.getMessage();
                }

                // Removing the merchant entry makes later getBatchId calls throw
                // BatchNotFoundException and makes isClosed true for this batch id, so
                // transactions are refused until openBatch is called again.
                batches.remove(merchant);

                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Batch will auto settle at 4:00 am EST");
                response.setRefNumber(Integer.toString(reference));
                response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                
            }
                        
        } catch (PublicKeyMismatchException pkme) {
            
            Log.e(pkme);
            throw pkme;
                    
        } catch (BatchNotFoundException bnfe) {
            
            // This is ok, means batch has already been closed
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
            
        } catch (Exception e) {
            
            Log.e(e);
            
            // Any other failure, including reconciliation errors, is reported as unprocessed with
            // code "1" and the cause in the message.
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + e.getMessage() + ")");
            
        }        
        
        return response;
    }    
    
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Sale and authorize send the same action code, so an authorization is captured exactly
        // like a sale.
        return capture("01", signature, config, cardData);
    }

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture("01", signature, config, cardData);
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Refunds use action "08", which getTransactions counts as a payment type when it finds
        // orphans at close.
        return capture("08", signature, config, cardData);
    }
    
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
    
            validate(signature, config);
            String merchant = config.get("HOST_STS_MID");
            String batchId = getBatchId(merchant);
            
            synchronized(batchId) {
                
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            
                // The reference must be numeric; otherwise parseInt throws and the catch reports
                // "Unable to process void".
                int reference = Integer.parseInt(cardData.getRefNumber());

                // Builds the same name that save writes for this reference, so the file read here
                // is the one archived when the transaction was approved.
                String filename = archive + "sts_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn";

                XMLParser xmlParser = new XMLParser();
                xmlParser.setCaseSensitive(true);
                Element message;

                try (InputStream inputStream = fileSystemStorage.openInputStream(getFullPath(filename))) {
                    message = xmlParser.parse(new InputStreamReader(inputStream));
                }

                // A request already marked D2A_Voided is refused before anything is sent, so the
                // same void cannot go to the host twice.
                if(Boolean.parseBoolean(XmlUtils.getValue(message, "D2A_Voided"))) {
                    throw new Exception("Transaction already voided");
                }
                
                // The reply fields stored from the earlier approval are dropped so they are not
                // resent; process appends a fresh Response_Text when the void is approved.
                XmlUtils.removeChild(message, "Action_Code");
                XmlUtils.removeChild(message, "Response_Text");
                XmlUtils.removeChild(message, "Amount_Balance");
                XmlUtils.removeChild(message, "Misc_Message");
                
                Element field = new Element("Action_Code");
                field.addChild(new Element("11", true));
                message.addChild(field);     

                // The host needs the original Auth_Reference to match the void. A request archived
                // without it is refused before sending.
                if(message.getFirstChildByTagName("Auth_Reference") == null) {
                    throw new Exception("Unable to Void transaction, original auth reference missing");                
                }

                response = process(batchId, reference, config, message);

                // On approval the edited request, still holding action "11", replaces the archive
                // file. Because getTransactions counts only "01", "08" and "10" as orphan
                // payments, a voided transaction is no longer reported as unaccounted for at
                // close.
                if(response.getCode().equals("0")) {

                    field = new Element("D2A_Voided");
                    field.addChild(new Element("true", true));
                    message.addChild(field);                    

                    save(hostName, batchId, merchant, reference, message);

                } else {
                    throw new Exception(response.getMessage());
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

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
    
            validate(signature, config);
            String merchant = config.get("HOST_STS_MID");
            String batchId = getBatchId(merchant);

            synchronized(batchId) {
            
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

                int reference = Integer.parseInt(cardData.getRefNumber());

                String filename = archive + "sts_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn";

                XMLParser xmlParser = new XMLParser();
                xmlParser.setCaseSensitive(true);
                Element message;

                try (InputStream inputStream = fileSystemStorage.openInputStream(getFullPath(filename))) {
                    message = xmlParser.parse(new InputStreamReader(inputStream));
                }

                if(Boolean.parseBoolean(XmlUtils.getValue(message, "D2A_Voided"))) {
                    throw new Exception("Transaction already voided");
                }

                // The stored code is parsed as an int, so "01" and "10" both pass while refunds
                // ("08") and voids ("11") are refused.
                int action = Integer.parseInt(XmlUtils.getValue(message, "Action_Code"));

                if(!(action == 1 || action == 10)) {
                    throw new Exception("Transaction is not adjustable");
                }

                long newSub = cardData.getSubTotal();
                long newTip = cardData.getTip();
                
                // Turns the stored decimal amount into minor units by removing the point, for
                // example "10.00" becomes "1000".
                String oldTotal = getLongString(XmlUtils.getValue(message, "Transaction_Amount"));

                // Only increases are allowed. With an old total of 1000, a new subtotal of 1000
                // and a tip of 150 pass (1150), while a subtotal of 900 and a tip of 50 (950) are
                // rejected.
                if(newSub + newTip < Long.parseLong(oldTotal)) {
                    throw new Exception("Total amount cannot be decremented, void and re-enter");
                }                
                
                // Transaction_Amount and Tip_Amount are removed along with the old reply fields,
                // so the request sent carries only the increment as its amount.
                XmlUtils.removeChild(message, "Action_Code");
                XmlUtils.removeChild(message, "Transaction_Amount");
                XmlUtils.removeChild(message, "Tip_Amount");
                XmlUtils.removeChild(message, "Response_Text");
                XmlUtils.removeChild(message, "Amount_Balance");
                XmlUtils.removeChild(message, "Misc_Message");

                Element field = new Element("Action_Code");
                field.addChild(new Element("10", true));
                message.addChild(field);

                // Sends the difference, not the full tip: old total 1000, new subtotal 1000 and
                // new tip 300 send an increment of 300.
                field = new Element("Tip_Amount");
                field.addChild(new Element(Formatter.formatAmount(newSub + newTip - Long.parseLong(oldTotal), false), true));
                message.addChild(field);                  

                response = process(batchId, reference, config, message);

                if(response.getCode().equals("0")) {
                    
                    // After approval the archive keeps the full tip (300) and new total (1300), so
                    // the next adjust compares against 1300.
                    XmlUtils.removeChild(message, "Tip_Amount");                    

                    field = new Element("Tip_Amount");
                    field.addChild(new Element(Formatter.formatAmount(newTip, false), true));
                    message.addChild(field);

                    field = new Element("Transaction_Amount");
                    field.addChild(new Element(Formatter.formatAmount(newSub + newTip, false), true));
                    message.addChild(field);                    

                    save(hostName, batchId, merchant, reference, message);

                } else {
                    throw new Exception(response.getMessage());    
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
     * Common path for every new transaction: it gets a fresh reference for the batch, builds a
     * Request with Ticket and Action_Code, fills in merchant, card and amount fields through load,
     * then sends it and archives it on approval.
     */
    private PaymentCardDataResponse capture(String service, Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
    
            validate(signature, config);
            String merchant = config.get("HOST_STS_MID");
            String batchId = getBatchId(merchant);
            
            synchronized(batchId) {
            
                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                // The new reference becomes the Ticket and the archive file suffix, so it ties the
                // host's record to the saved request that cancel and adjust look up later.
                int reference = getReferenceNumber(settings, hostName, batchId, merchant);

                Element message = new Element("Request");

                Element field = null;

                field = new Element("Ticket");
                field.addChild(new Element(Integer.toString(reference), true));
                message.addChild(field);          
                
                field = new Element("Action_Code");
                field.addChild(new Element(service, true));
                message.addChild(field);

                // load expects Action_Code to be present already, because it reads it to decide
                // whether the tip goes into Transaction_Amount.
                load(message, config, cardData);

                response = process(batchId, reference, config, message);

                // Only approved requests are archived. A decline such as host code "05" comes back
                // from process with code "05" and a "Declined: ..." message; throwing here makes
                // the caller see code "1" with that same message.
                if(response.getCode().equals("0")) {
                    save(hostName, batchId, merchant, reference, message);
                } else {
                    throw new Exception(response.getMessage());    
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
     * Sends the request and maps the reply. Host code "00" becomes an approved response with code
     * "0"; any other host code is passed through as a processed decline. On approval the reply's
     * Auth_Reference and Response_Text are appended to message, so the archived copy keeps them.
     */
    private PaymentCardDataResponse process(String batchId, int reference, Map<String, String> config, Element message) throws Exception {
        
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Element resp = send(config, message);
        String respCode = XmlUtils.getValue(resp, "Response_Code");
        Vector text = XmlUtils.getChildElements(resp, "Response_Text");
        Vector balance = XmlUtils.getChildElements(resp, "Amount_Balance");
        Vector misc = XmlUtils.getChildElements(resp, "Misc_Message");
        StringBuffer respMsg = new StringBuffer();
        String amountBalance = null;
        
        // The user message joins Response_Text, then "Misc: ..." and then "Balance: ...",
        // separated by ", " only when text has already been added.
        if (text != null && !text.isEmpty()) {
            respMsg.append(XmlUtils.getValue(resp, "Response_Text"));
        }
        if (misc != null && !misc.isEmpty()) {
            if (respMsg.length() > 0) {
                respMsg.append(", ");
            }
            respMsg.append("Misc: " + XmlUtils.getValue(resp, "Misc_Message"));
        }
        if (balance != null && !balance.isEmpty()) {
            if (respMsg.length() > 0) {
                respMsg.append(", ");
            }
            amountBalance = XmlUtils.getValue(resp, "Amount_Balance");
            // A balance without a point is taken as minor units and formatted for display. A
            // balance such as "12.50" is shown as sent and then stripped to "1250", so setBalance
            // always receives minor units.
            if (amountBalance.indexOf(".") == -1) {
                respMsg.append("Balance: " + Formatter.formatAmount(Long.parseLong(amountBalance), false));
            } else {
                respMsg.append("Balance: " + amountBalance);
                amountBalance = StringUtils.replace(amountBalance, ".", "");
            }            
        }
        
        // Only "00" counts as approval; the synthetic "01" that send builds for a reply without a
        // <Response> root falls into the decline branch.
        if(respCode.equals("00")) {
            
            Element field = resp.getFirstChildByTagName("Auth_Reference");
            
            field = new Element("Auth_Reference");
            field.addChild(new Element(XmlUtils.getValue(resp, "Auth_Reference"), true));
            message.addChild(field);          

            field = new Element("Response_Text");
            field.addChild(new Element(XmlUtils.getValue(resp, "Response_Text"), true));
            message.addChild(field);                         
            
            response.setProcessed(true);
            response.setCode("0");
            // The host text wins over the plain "Approved" whenever any text, misc or balance part
            // was found.
            response.setMessage(respMsg.length() == 0 ? "Approved" : respMsg.toString());
            response.setApproval(XmlUtils.getValue(resp, "Auth_Reference"));
            response.setRefNumber(Integer.toString(reference));
            
            // The approved amount is the request's own Transaction_Amount converted to minor
            // units, not a value from the reply; the balance is set only together with it.
            if(XmlUtils.getValue(message, "Transaction_Amount") != null) {
                response.setApprovedAmount(Long.parseLong(getLongString(XmlUtils.getValue(message, "Transaction_Amount"))));
                if (amountBalance != null) {
                    response.setBalance(Long.parseLong(amountBalance));
                }
            }
            
        } else {
            
            // A decline is still processed=true, because the host answered; the caller chooses how
            // to treat the code.
            response.setProcessed(true);
            response.setCode(respCode);
            response.setMessage("Declined: " + respMsg.toString());
            response.setRefNumber(Integer.toString(reference));
            
        }
        
        return response;
    }

    /**
     * Posts the request to HOST_STS_URL and returns the parsed reply root. Any failure, whether
     * timeout, empty payload or parse error, is logged and rethrown as "Unable to connect to STS
     * (...)".
     */
    private Element send(Map<String, String> config, Element message) throws Exception {
        
        Element response = null;
        // A missing timeout key gives -1, which later leaves the ConnectionRequest's own default
        // in place; a non-numeric value throws before any connection is made.
        int connectTimeout = config.get("HOST_STS_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_STS_CONNECT_TIMEOUT"));
        int readTimeout = config.get("HOST_STS_READ_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_STS_READ_TIMEOUT"));
        ConnectionRequest connection = null;
        byte[] bytesOut = null;
                
        try {
            
            connection = new ConnectionRequest(config.get("HOST_STS_URL"), true) {

                // Hold the framed payload and any stray text, and are read back through the
                // overridden getters once the request has finished.
                byte[] responseData = null;
                String errorMsg = null;

                @Override
                protected void readResponse(InputStream input) throws IOException {

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    ByteArrayOutputStream error = new ByteArrayOutputStream();
                    int charRead = -1;

                    boolean write = false;
                    while((charRead = input.read()) != -1) {
                        if(charRead == 2) {
                            // Start write
                            write = true;
                            continue;
                        }
                        if(charRead == 3) {
                            // End write
                            break;
                        }
                        if(write) {
                            buffer.write(charRead);
                        } else {
                            // Error
                            error.write(charRead);
                        }
                    }

                    // Text outside the frame is logged and kept in errorMsg, which send uses as
                    // the failure message if no payload was stored.
                    if(error.size() > 0) {
                        errorMsg = new String(error.toByteArray());
                        Log.p(errorMsg);
                    }

                    String data = buffer.toString();
                    if(data == null || data.length() == 0) {
                        throw new IOException("No response data received");
                    }
                    
                    if(PaymentHandler.this.debug) {
                        Log.p("Response:" + data);
                        Log.p("");
                    }

                    // A payload that is not a <Response> document is escaped and wrapped in a
                    // synthetic reply with code "01", so process reports the host's raw text as a
                    // decline instead of failing to parse it.
                    if(data != null && !data.startsWith("<Response>")) {
                        String escaped = StringUtils.replace(StringUtils.replace(StringUtils.replace(data, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
                        data = "<Response><Response_Code>01</Response_Code><Response_Text>" + escaped + "</Response_Text></Response>";
                    }
                    
                    responseData = data.getBytes();

                }

                @Override
                public byte[] getResponseData() {
                    return responseData;
                }

                // Reports 200 only when a payload was stored, so send treats an empty or failed
                // read as an error whatever the HTTP status was.
                @Override
                public int getResponseCode() {
                    return responseData == null || responseData.length == 0 ? 0 : 200;
                }

                @Override
                public String getResponseErrorMessage() {
                    return errorMsg;
                }

                // Only the first error is kept, so text captured from outside the frame is not
                // overwritten by a later exception.
                @Override
                protected void handleException(Exception err) {
                    if (errorMsg == null) {
                        errorMsg = err.toString();
                    }
                }
                
                @Override
                protected void buildRequestBody(OutputStream os) throws IOException {
                
                    XMLWriter xmlWriter = new XMLWriter(false);
                    String xml = xmlWriter.toXML(message);
                    
                    // get rid of new lines
                    StringBuilder sb = new StringBuilder();
                    // Each line of the writer's output is trimmed and the lines are joined, so the
                    // XML goes out on one line; whitespace at the start or end of a line is lost
                    // with it.
                    StringTokenizer st = new StringTokenizer(xml, "\n");
                    while(st.hasMoreTokens()) {
                        String token = st.nextToken();
                        sb.append(token.trim());
                    }
                    
                    if(PaymentHandler.this.debug) {
                        
                        Log.p("Request:");
                        Log.p(sb.toString());
                        Log.p("");
                        Log.p("");
                        
                    }
                    
                    os.write("Auth_Request=".getBytes());
                    os.write(2);
                    os.write(sb.toString().getBytes());
                    os.write(3);
                    os.flush();
                    os.close();            
                }
            };
           
            // Applied only when configured; the connect value goes to setTimeout and the read
            // value to setReadTimeout.
            if (connectTimeout != -1) {
                connection.setTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            connection.setContentType("application/x-www-form-urlencoded");
            connection.setPost(true);
            connection.addExceptionListener(evt -> {
            });

            // Blocks the calling thread until the request has completed or failed, so the
            // overridden fields are filled by the time the next line reads them.
            NetworkManager.getInstance().addToQueueAndWait(connection);

            if (connection.getResponseCode() != 200) {
                throw new Exception(connection.getResponseErrorMessage());
            }
            
            bytesOut = connection.getResponseData();
                        
            XMLParser xmlParser = new XMLParser();
            xmlParser.setCaseSensitive(true);
            // Parsed case-sensitively, like the archived requests, so tag lookups such as
            // "Response_Code" must match exactly.
            response = xmlParser.parse(new StringReader(new String(bytesOut)));            
            
        } catch (Exception e) {
            Log.e(e);
            throw new Exception("Unable to connect to STS (" + e.getMessage() + ")");
        }
        
        return response;
    }
    
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        
        super.validate(signature, config);
        
        if(
            config.containsKey("HOST_STS_MID") &&
            config.containsKey("HOST_STS_TID") &&
            config.containsKey("HOST_STS_URL") &&
            config.containsKey("HOST_STS_TYPE")
        ) {
        } else {
            throw new Exception("Configuration for STS missing params, contact support");
        }        
    }
           
    /**
     * Writes the request as XML to archive + host_batch_merchant_batchId_req_reference.phn,
     * replacing any earlier file for that reference; this is how cancel, adjust and orphan
     * flagging update an existing record.
     */
    protected void save(String host, String batchId, String merchant, long reference, Element message) throws Exception {
        
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String filename = host + "_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn";
        
        try (OutputStream outputStream = fileSystemStorage.openOutputStream(getFullPath(archive + filename))) {
            XMLWriter xmlWriter = new XMLWriter(false);
            outputStream.write(xmlWriter.toXML(message).getBytes());
            outputStream.flush();
        }

        // The replicator receives the archive-relative name, not the full path passed to the file
        // system.
        if(replicator != null) {
            replicator.fireEvent(archive + filename);
        }
    }
    
    /**
     * Reconciles this batch's archive files with the terminal's references. Matching files are
     * collected. Files with no matching reference are either reported as unaccounted payments or,
     * when HOST_STS_IGNORE_ORPHAN_PAYMENTS is true, flagged as ORPHAN. Leftover references must
     * exist in the archive references or the close is halted.
     */
    private Vector getTransactions(Map<String,String> config, String batchId, String merchant, ArrayList<String> references, Vector previousReferences) throws Exception {
        
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

        String prefix = "sts_batch_" + merchant + "_" + batchId + "_req_";
        File f = new File(archive);
        String[] list = f.list(new RequestFilter(prefix));
        // A copy, so matched references can be removed one by one without touching the caller's
        // list; whatever remains afterwards was not found among this batch's files.
        ArrayList<String> refs = new ArrayList(references);
        StringBuffer incomplete = new StringBuffer();
        Vector transactions = new Vector();
        
        if(list != null) {

            XMLParser xmlParser = new XMLParser();
            xmlParser.setCaseSensitive(true);

            for(int i = 0; i < list.length; i++) {

                Element message = null;
                // Cuts the reference out of the file name: with prefix "sts_batch_M1_B7_req_", the
                // file "sts_batch_M1_B7_req_42.phn" gives "42".
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                String type = null;
                
                try (InputStream inputStream = fileSystemStorage.openInputStream(getFullPath(archive + list[i]))) {
                    message = xmlParser.parse(new InputStreamReader(inputStream));
                } catch(Exception e) {
                    // Unreadable request
                    Log.e(e);
                    // An unreadable file stops reconciliation when it is one of the terminal's
                    // references or when orphans are not ignored; otherwise it is only logged.
                    if(refs.contains(reference) || !Boolean.parseBoolean(config.get("HOST_STS_IGNORE_ORPHAN_PAYMENTS"))) {
                        throw e;
                    }                    
                }

                type = XmlUtils.getValue(message, "Action_Code");
                
                // Each matched reference is removed once, so a duplicate in references stays in
                // refs and must then be found in the archive references.
                if(refs.contains(reference)) {

                    transactions.addElement(message);

                    // Remove ref so we know any unused refs
                    refs.remove(reference);

                } else if(!Boolean.parseBoolean(config.get("HOST_STS_IGNORE_ORPHAN_PAYMENTS"))) {

                    // This would be an orphan during the batch            
                    if(type.equals("01") || type.equals("08") || type.equals("10")) {

                        String amount = XmlUtils.getValue(message, "Transaction_Amount");
                        if(incomplete.length() == 0) {
                            incomplete.append("Following payments were not accounted for: ");
                        } 
                        incomplete.append(amount + " (Ref:" + reference + ") ");
                    }

                } else {

                    // Ignored orphan: mark its archived request with a flag
                    try (InputStream inputStream = fileSystemStorage.openInputStream(getFullPath(archive + list[i]))) {
                        Element orphan = xmlParser.parse(new InputStreamReader(inputStream));

                        if(orphan.getFirstChildByTagName("ORPHAN") == null) {
                            // Flag it if it is not already flagged
                            Element field = new Element("ORPHAN");
                            field.addChild(new Element("true", true));
                            orphan.addChild(field);                                       

                            // Saved under the merchant's current batch id, which is the batchId
                            // being closed because the caller holds that batch's lock and the
                            // entry is still registered.
                            save(hostName, getBatchId(merchant), merchant, Long.parseLong(reference), orphan);
                        }
                        
                    } catch(Exception e) {
                        // Flagging is best effort
                        Log.e(e);
                    }

                }
            }
        }
        
        // Every missing payment is listed in one ProtocolException, so the batch is not closed and
        // the administrator sees all of them at once.
        if(incomplete.length() > 0) {

            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");

            // Halt processing, let administrator know
            throw new ProtocolException(incomplete.toString());
        }        
        
        // References not found in this batch must appear in the archive references; each match is
        // removed from archiveRefs, so a duplicate reference needs its own archive entry or the
        // close fails.
        if(!refs.isEmpty()) {

            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);

            for (String reference : refs) {
                if (archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);

                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }                        
            }
        }        
        
        return transactions;
    }    
    
    /**
     * Looks up by merchant id; a missing entry throws BatchNotFoundException with the same
     * batch-closed text the transaction methods use.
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
    
    /**
     * Checks by batch id, not by merchant key, so a batch counts as open only while
     * batches.contains still finds this id.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }   
        
    /**
     * Adds to the request the merchant number, terminal id and business type from config, the card
     * data, and the amounts. Card fields arrive Base64-encoded and encrypted and are decoded
     * through the inherited decrypt helpers. Any failure, including an expired card, is rethrown
     * as an IOException with the original message.
     */
    private void load(Element message, Map<String, String> config, PaymentCardData cardData) throws Exception {
        
        try {
            
            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));

            Element field = null;

            String code = XmlUtils.getValue(message, "Action_Code");

            field = new Element("Merchant_Number");
            field.addChild(new Element(config.get("HOST_STS_MID"), true));
            message.addChild(field);

            field = new Element("Terminal_ID");
            field.addChild(new Element(config.get("HOST_STS_TID"), true));
            message.addChild(field);   

            field = new Element("Business_Type");
            field.addChild(new Element(config.get("HOST_STS_TYPE"), true));
            message.addChild(field);  

            // Entry mode priority: non-empty track 1 data, then track 2 (both sent as swiped "S"),
            // then a keyed card number ("M"). With none of them, no card fields are added at all.
            if(track1 != null && track1.length != 0) {
                
                field = new Element("POS_Entry_Mode");
                field.addChild(new Element("S", true));
                message.addChild(field);
                
                field = new Element("Track_Data1");
                field.addChild(new Element(new String(track1), true));
                message.addChild(field);          
                
            } else if(track2 != null && track2.length != 0) {

                field = new Element("POS_Entry_Mode");
                field.addChild(new Element("S", true));
                message.addChild(field);
                
                field = new Element("Track_Data2");
                field.addChild(new Element(new String(track2), true));
                message.addChild(field);         
                
            } else {
                
                if (number != null && number.toString().length() > 0) {
                    
                    if (expDate != null && expDate.length() > 0) {
                        
                        // The MMyy expiry is moved to the first day of the following month, so a
                        // card stays usable through the last day of its printed month and is
                        // refused from the first day of the next.
                        SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");
                        Date date = expDateIn.parse(expDate);
                        
                        Calendar exp = Calendar.getInstance();
                        exp.setTime(date);
                        exp.add(Calendar.MONTH, 1);
                        exp.set(Calendar.DATE, 1);
                        
                        if (Calendar.getInstance().getTime().getTime() >= exp.getTime().getTime()) {
                            throw new ProtocolException("Expired card");
                        }
                        
                        // Sent in the same MMyy form it was parsed from; when no expiry is given,
                        // the keyed number is sent without one.
                        field = new Element("Expiration_Date");
                        field.addChild(new Element(expDateIn.format(date), true));
                        message.addChild(field);         
                        
                    }
                
                    field = new Element("POS_Entry_Mode");
                    field.addChild(new Element("M", true));
                    message.addChild(field);
                    
                    field = new Element("Card_Number");
                    field.addChild(new Element(number, true));
                    message.addChild(field);                
                    
                }
            }

            // The tip is sent separately and, except for action "10", also added to the total: a
            // subtotal of 1000 with a tip of 200 sends Tip_Amount 200 and Transaction_Amount 1200.
            // A tip of zero or less sends no Tip_Amount.
            long total = cardData.getSubTotal();
            if (cardData.getTip() > 0) {
                field = new Element("Tip_Amount");
                field.addChild(new Element(Formatter.formatAmount(cardData.getTip(), false), true));
                message.addChild(field);                  
                
                if (!code.equals("10")) {
                    total += cardData.getTip();
                }
            }

            field = new Element("Transaction_Amount");
            field.addChild(new Element(Formatter.formatAmount(total, false), true));
            message.addChild(field);                        

         
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }        
    }

    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> config, PaymentCardData cardData) throws IOException, PublicKeyMismatchException {
        throw new IOException("STS does not support register");
    }
    
    /**
     * Converts a decimal amount string to minor units by dropping its last point: "12.50" gives
     * "1250", "12." gives "12", ".5" gives "5" and "." gives an empty string. A string without a
     * point, or null, gives null, and Long.parseLong then throws in the callers.
     */
    private String getLongString(String floatString) {
        
        String longString = null;
        
        if(floatString != null) {
            int position = floatString.lastIndexOf('.');
            if(position == 0) {
                if(floatString.length() > 1) {
                    longString = floatString.substring(1);
                } else {
                    longString = "";
                }
            } else if(position > 0) {
                longString = floatString.substring(0, position) + (position == floatString.length() - 1 ? "" : floatString.substring(position + 1));
            }
        }
        
        return longString;
    } 
    
    /**
     * Returns the text of the first child element with the given tag, or null when that element is
     * missing, empty, or starts with a non-text node.
     */
    private String getText(Element root, String name) {
        
        String text = null;
        Vector<Element> list = root.getChildrenByTagName(name);
        if(list != null && !list.isEmpty()) {
            Element node = list.elementAt(0); 
            if (!node.isEmpty()) { 
                Element child = node.getChildAt(0);
                if (child.isTextElement()) {
                    text = child.getText();
                }
            }            
        }
        
        return text;        
    }   

    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        if (cardData.getAvsData() != null && cardData.getAvsData().equals("R")) {
            return capture("07", signature, config, cardData);
        } else {
            return capture("06", signature, config, cardData);
        }
    }

    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture("02", signature, config, cardData);
    }

    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture("05", signature, config, cardData);
    }    

    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> config, PaymentCardData cardData, PaymentCardData cardDataFrom) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        
        try {
            validate(signature, config);
            String merchant = config.get("HOST_STS_MID");
            String batchId = getBatchId(merchant);

            synchronized(batchId) {

                if(isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }

                int reference = getReferenceNumber(settings, hostName, batchId, merchant);
                // Only the source card's number is decrypted and sent; its tracks and expiry are
                // not used. A null number leaves Old_Card_Number with a null text node.
                String numberFrom = cardDataFrom.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardDataFrom.getNumber().getBytes()));

                Element message = new Element("Request");

                Element field = null;

                field = new Element("Ticket");
                field.addChild(new Element(Integer.toString(reference), true));
                message.addChild(field);

                field = new Element("Action_Code");
                field.addChild(new Element("09", true));
                message.addChild(field);

                field = new Element("Old_Card_Number");
                field.addChild(new Element(numberFrom, true));
                message.addChild(field);                                            

                load(message, config, cardData);

                response = process(batchId, reference, config, message);

                // As in capture, only approved transfers are archived, and a decline is turned
                // into code "1" carrying the host's "Declined: ..." message.
                if(response.getCode().equals("0")) {
                    save(hostName, batchId, merchant, reference, message);
                } else {
                    throw new Exception(response.getMessage());    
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
}
