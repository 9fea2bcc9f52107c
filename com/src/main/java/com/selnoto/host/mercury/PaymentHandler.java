/*
 * Runs card sales, pre-authorizations, refunds, voids, tip adjustments and batch settlement
 * against a SOAP payment host, and returns each result as a PaymentCardDataResponse. Requests are
 * built as TStream XML from decrypted card data, wrapped in a SOAP body by send, posted to a
 * primary URL with an optional backup, and turned back into a Document by getResponse. Each
 * approved or offline-approved transaction is kept as an XML file in the archive directory, keyed
 * by merchant, batch id and reference, and later void, adjust and close calls reload and rewrite
 * that file. openBatch must put the merchant's batch into the inherited batches map before sale,
 * authorize, refund, cancel or adjust can go ahead.
 */
package com.selnoto.host.mercury;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.host.CreditCard;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Sets the adapter's settings and hostName fields and keeps per-transaction state inside the
 * stored XML through the marker elements Pending, OrigTranCode, PARTIAL_AUTH_TOTAL and ORPHAN.
 * sendTransactions, cancel and adjust remove these markers before a stored request goes back to
 * the host, and ORPHAN files are never sent at all.
 */
public class PaymentHandler extends PaymentHandlerAdapter {
    
    /**
     * First part of every archive file name, which is built as BATCH_PREFIX + merchant + "_" +
     * batchId + "_req_" + reference + ".phn". For merchant M1, batch 7 and reference 42 that is
     * BATCH_PREFIX + "M1_7_req_42.phn". The "_req_" that follows the batch id means a prefix match
     * for batch 7 can't also pick up files of batch 70.
     */
    protected String BATCH_PREFIX = "mercury_batch_";
    /**
     * Primary endpoint, always tried first by send(connection, config, message, type).
     * CONFIG_KEY_URL_2 is the backup, and it is only tried when the config map actually contains
     * that key.
     */
    protected String CONFIG_KEY_URL_1 = "HOST_MERCURY_URL_1";
    protected String CONFIG_KEY_URL_2 = "HOST_MERCURY_URL_2";
    /**
     * The merchant id is the key of the batches map and also goes into every MerchantID element
     * and every archive file name.
     */
    protected String CONFIG_KEY_MID = "HOST_MERCURY_MID";
    /**
     * Sent as the pw element next to each SOAP request. The debug log replaces it with asterisks
     * before printing the request.
     */
    protected String CONFIG_KEY_PASSWORD = "HOST_MERCURY_PASSWORD";
    /**
     * Copied into the Memo element of each transaction and admin request. validate rejects a
     * config that lacks it.
     */
    protected String CONFIG_KEY_MEMO = "HOST_MERCURY_MEMO";
    protected String CONFIG_KEY_CONNECT_TIMEOUT = "HOST_MERCURY_CONNECT_TIMEOUT";
    protected String CONFIG_KEY_READ_TIMEOUT = "HOST_MERCURY_READ_TIMEOUT";
    /**
     * When this is "true", cancel and adjust turn failures that name a socket-level exception into
     * an offline approval and mark the stored request Pending, so that it can be sent later.
     */
    protected String CONFIG_KEY_CACHE_OFFLINE = "HOST_MERCURY_CACHE_OFFLINE";
    /**
     * The value "HOST" (any case) makes sale send Sale instead of PreAuth. It also makes
     * closeBatch stop with an error when the host's totals don't match, instead of clearing and
     * resending the batch.
     */
    protected String CONFIG_KEY_SETTLE_MODE = "HOST_MERCURY_SETTLE_MODE";
    /**
     * When this is "true", getBatchClose marks unlisted payments as ORPHAN instead of failing the
     * close, and it tolerates archived references that can't be loaded.
     */
    protected String CONFIG_KEY_IGNORE_ORPHAN_PAYMENTS = "HOST_MERCURY_IGNORE_ORPHAN_PAYMENTS";
    protected String CONFIG_KEY_IGNORE_REVERSALS = "HOST_MERCURY_IGNORE_REVERSALS";
    
    /**
     * A single factory is shared by every parse and every new Document in this class, so the
     * DOCTYPE and entity settings from setParams apply both to replies from the host and to files
     * read from the archive.
     */
    protected final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    
    /**
     * Both constructors end in setParams, so the parser factory is configured whichever
     * constructor is used.
     */
    public PaymentHandler() {
        super();
        setParams();
    }
    
    public PaymentHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames,
            Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }
    
    /**
     * settings names the file that newBatchId and getReferenceNumber work with. hostName is passed
     * to the adapter's batch and archive calls.
     */
    private void setParams() {
        settings = "MercuryPaymentHandler.phn";
        hostName = "mercury";
        // reject DOCTYPE declarations so parsed responses and files cannot pull in external entities
        try {
            // If the parser doesn't support this feature, the error is only logged, and entity
            // expansion is still switched off on the next line.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.e(e);
        }
        factory.setExpandEntityReferences(false);
    }
    
    /**
     * Returns the batch already open for the merchant if there is one. Only a
     * BatchNotFoundException leads to a new id being created, saved and registered. The method is
     * synchronized so that two callers can't each create a batch for the same merchant. Any other
     * failure is logged and rethrown as an IOException that keeps only the message.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        String merchant = config.get(CONFIG_KEY_MID);
        try {
            if (debug) {
                Log.p("Merchant: " + merchant + " opening Batch:");
            }
            batchId = getBatchId(merchant);
            if (debug) {
                Log.p(batchId);
            }
        } catch (BatchNotFoundException e) {
            try {
                // A new id comes from the settings file. It is saved through the adapter before it
                // goes into the map, so a failed save leaves the merchant without an open batch.
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch (Exception ex) {
                throw new IOException(ex.getMessage());
            }
            if (debug) {
                Log.p(batchId);
            }
        } catch (Exception ex) {
            Log.p("failure");
            Log.e(ex);
            throw new IOException(ex.getMessage());
        }
        return batchId;
    } 

    /**
     * Finishes a settlement on this side: the adapter's closeBatch does the bookkeeping, with a
     * last argument that is true only when no requested reference had to be found in an earlier
     * batch's archive. A NonCriticalException does not stop the close. Its text is returned as the
     * non-critical message next to code "0".
     */
    protected PaymentCardDataResponse closeBatch(String batchId, String merchant, ArrayList<String> previousRefs, String message) throws Exception {
    	PaymentCardDataResponse response = new PaymentCardDataResponse();
        String nonCriticalErrorMsg = "";
        try{
            closeBatch(hostName, batchId, merchant, previousRefs.isEmpty());
        }catch(NonCriticalException e){
            nonCriticalErrorMsg = e.getMessage();
        }
        // The merchant's entry is removed even after a non-critical error, so later calls get the
        // closed-batch error until openBatch runs again.
        batches.remove(merchant);
        response.setProcessed(true);
        response.setCode("0");
        response.setMessage(message);
        response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
        return response;
    }
    
    /**
     * Settles the merchant's open batch. getBatchClose totals the stored files. Pending and
     * uncaptured items are sent, and then BatchClose is sent with the host's own batch number. If
     * the host reports a mismatch and the mode isn't HOST, the batch is cleared on the host, sent
     * again in full and closed once more. references is the caller's list of transactions it
     * expects in the batch. Any other error is returned as processed false with code "1" instead
     * of being thrown.
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        SOAPConnection connection;
        String merchant = config.get(CONFIG_KEY_MID);
    	try { 
            if (debug) {
                Log.p("Closing Batch");
            }
            // Checks the signature and the required config keys before anything is read or sent,
            // so a bad key stops the close before any host traffic.
            validate(signature, config);
            // Throws BatchNotFoundException when no batch is open. The handler at the end treats
            // that as a close that may already have happened.
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                	throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                ArrayList<String> previousRefs = new ArrayList<String>();
                ArrayList<String> voidRefs = new ArrayList<String>();
                // Fills previousRefs with requested references that exist only in an earlier
                // batch's archive, and voidRefs with references whose files are empty. It returns
                // null when nothing counted is left to settle.
                Document msgClose = getBatchClose(config, batchId, references, previousRefs, voidRefs);
                // Unreadable empty files block settlement. Their references go back to the caller
                // in the result map under "void", with processed false, so that those transactions
                // can be voided first.
                if(voidRefs.isEmpty()){
                    String mode = config.get(CONFIG_KEY_SETTLE_MODE);
                    // With no counted sales, returns or pending voids, the batch is closed on this
                    // side only, without opening a connection.
                    if (msgClose == null) {
                    	response = closeBatch(batchId, merchant, previousRefs, "Batch auto settled (empty batch)");
                    } else {	
                        SOAPConnectionFactory soapConnFactory = SOAPConnectionFactory.newInstance();
                        connection = soapConnFactory.createConnection();
                        try {
                            // The BatchSummary reply supplies the host's BatchNo, which then
                            // overwrites the local batch id in each BatchClose request.
                            Document msgSummary = getBatchSummary(config);
                            Document resp = send(connection, config, msgSummary, "CreditTransaction");
                            // The values below are read from inside the host's reply. getValue
                            // returns null when an element is missing, which the status checks
                            // allow for.
                            String mercuryBatchId = XmlUtils.getValue(resp.getDocumentElement(), "BatchNo");
                        
                            // send unsettled transactions first
                            sendTransactions(config, connection, batchId, false);
                            
                            // rebuild close request
                            msgClose = getBatchClose(config, batchId, references, previousRefs, voidRefs);
                            // Can be null when the only counted items were pending voids that were
                            // just sent and are no longer pending.
                            if (msgClose == null) {
                                response = closeBatch(batchId, merchant, previousRefs, "Batch auto settled (voids sent)");	
                            } else {
                                XmlUtils.setValue(msgClose.getDocumentElement(), "BatchNo", mercuryBatchId);
                                resp = send(connection, config, msgClose, "CreditTransaction");
                                Element root = msgClose.getDocumentElement();
                                // NetBatchTotal is taken from the request before resp is read, so
                                // an error message can show what was sent next to what the host
                                // reports.
                                String totalSent = XmlUtils.getValue(root, "NetBatchTotal");
                                root = resp.getDocumentElement();
                                XmlUtils.getValue(root, "DSIXReturnCode");
                                String commandStatus = XmlUtils.getValue(root, "CmdStatus");
                                String textResponse = XmlUtils.getValue(root, "TextResponse");
                                // Only the host status "Success" closes the batch. Any other
                                // status, including null, goes to the mismatch handling.
                                if (commandStatus != null && commandStatus.equalsIgnoreCase("Success")) {
                                    response = closeBatch(batchId, merchant, previousRefs, commandStatus + ": " + textResponse);
                                } else {
                                    // In HOST mode the host holds the sales itself, so a mismatch
                                    // is thrown. The handler at the end turns it into processed
                                    // false, and the batch stays open.
                                    if (mode != null && mode.equalsIgnoreCase("HOST")) {
                                          String totalReceived = XmlUtils.getValue(root, "NetBatchTotal");
                                          throw new Exception("Total of " + totalSent + " was sent, received " + totalReceived + ". Contact Mercury to settle batch 800-846-4472.");
                                    } else {
                                        if (debug) {
                                            Log.p("Batch close totals did not match, clear batch and send details");
                                        }
                                        // Otherwise the host's copy of the batch is cleared and
                                        // every non-void stored transaction is sent again, so that
                                        // the host's totals are rebuilt from this side's files.
                                        Document msgClear = getBatchClear(config);
                                        resp = send(connection, config, msgClear, "CreditTransaction");
                                        root = resp.getDocumentElement();
                                        commandStatus = XmlUtils.getValue(root, "CmdStatus");
                                        textResponse = XmlUtils.getValue(root, "TextResponse");
                                        // Any status other than "Fault" counts as a successful
                                        // clear. A null status falls to the empty Exception below,
                                        // whose message becomes "Unable to process settlement
                                        // (null)".
                                        if (commandStatus != null && !commandStatus.equalsIgnoreCase("Fault")) {
                                            // Send transactions again
                                            sendTransactions(config, connection, batchId, true);
                                            // Rebuild close request
                                            msgClose = getBatchClose(config, batchId, references, previousRefs, voidRefs);
                                            // Since && binds tighter than ||, this reads msgClose
                                            // == null || (mode is HOST).
                                            if (msgClose == null || mode != null && mode.equalsIgnoreCase("HOST")) {
                                                response = closeBatch(batchId, merchant, previousRefs, "Batch auto settled");	
                                            } else {
                                                XmlUtils.setValue(msgClose.getDocumentElement(), "BatchNo", mercuryBatchId);
                                                resp = send(connection, config, msgClose, "CreditTransaction");
                                                root = resp.getDocumentElement();
                                                commandStatus = XmlUtils.getValue(root, "CmdStatus");
                                                textResponse = XmlUtils.getValue(root, "TextResponse");
                                                if (commandStatus != null && commandStatus.equalsIgnoreCase("Success")) {
                                                   response = closeBatch(batchId, merchant, previousRefs, commandStatus + ": " + textResponse);
                                                } else {
                                                    // A second failed close is reported as processed
                                                    // with code "1". The merchant's batch stays in the
                                                    // map so that the close can be tried again.
                                                    response.setProcessed(true);
                                                    response.setCode("1");
                                                    response.setMessage(commandStatus+"("+textResponse+")");
                                                    response.setNonCriticalErrorMessage(XmlUtils.getValue(root, "CmdStatus") + " :" + XmlUtils.getValue(root, "TextResponse"));
                                                }  
                                            }
                                        } else {
                                            throw new Exception();
                                        }
                                    }
                                }
                            }
                        } finally {
                            // The connection opened for this close is closed on every path out of
                            // the try block, including thrown mismatches.
                            connection.close();
                        }
                    }
                }else{
                	// Result layout for the void case: key "void" maps to the list of references
                	// that still need voiding.
                	Map map = new HashMap<String, Object>();
                	map.put("void", voidRefs); 
                	response.setProcessed(false);
                	response.setCode("1");
                    response.setResult(map); 
                }
            }
            if (debug) {
                Log.p("Closing Done");
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (BatchNotFoundException bnfe) {
            // With no open batch, the result is code "0" when the caller's references equal the
            // archived references for this merchant, so a repeated close of an already closed
            // batch reads as success.
            response.setProcessed(true);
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
        
    /**
     * Sends the stored requests of one batch that the host hasn't settled yet. With resendBatch
     * false it sends pending items, PreAuths (as captures) and VoiceAuths. With resendBatch true
     * it also sends every non-void item again after a BatchClear. Each approval is merged back
     * into its file through saveResponse. Any decline throws, which stops the rest of the batch.
     */
    protected void sendTransactions(Map<String, String> config, SOAPConnection connection, String batchId, boolean resendBatch) throws Exception {
        String merchant = config.get(CONFIG_KEY_MID);
        String prefix = BATCH_PREFIX + merchant + "_" + batchId + "_req_";
        // On macOS the archive path is made canonical first. The same is done in getBatchClose,
        // archiveBatch, load and saveMessage.
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        // list is null when the archive path isn't a readable directory, and then nothing is sent.
        String[] list = file.list(new RequestFilter(prefix));
        String reqDelimiter = "_req_";
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                Document transaction = load(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                Element root = transaction.getDocumentElement();
                String tranCode = XmlUtils.getValue(root, "TranCode");
                String originalTranCode = XmlUtils.getValue(root, "OrigTranCode");
                boolean pending = Boolean.parseBoolean(XmlUtils.getValue(root, "Pending"));
                boolean orphan = Boolean.parseBoolean(XmlUtils.getValue(root, "ORPHAN"));
                // The reference is whatever sits between the prefix and ".phn". For BATCH_PREFIX +
                // "M1_7_req_42.phn" it is "42".
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                if (debug) {
                    Log.p("Transaction: " + reference + " for batch: " + batchId);
                }
                // Orphans are never sent. Neither is a VoidSale whose original was a VoiceAuth,
                // since that offline approval never reached the host. Everything else is sent when
                // it is pending, a PreAuth or a VoiceAuth, or when resending and it is not a void.
                if (!orphan && !(tranCode.equals("VoidSale") && originalTranCode != null && originalTranCode.equals("VoiceAuth")) && 
                        (pending || tranCode.equals("PreAuth") || tranCode.equals("VoiceAuth") || resendBatch && !tranCode.equals("VoidSale") && !tranCode.equals("VoidReturn")) ) {
                    if (debug) {
                        if (resendBatch) {
                            Log.p(" sent as part of resending batch");
                        } else {
                            Log.p(" sent as pending");
                        }
                    }
                    // Pending, PARTIAL_AUTH_TOTAL and OrigTranCode exist only in the stored file,
                    // so they are removed from the document before it is sent.
                    if (pending) {
                        root.removeChild(XmlUtils.getElement(root, "Pending"));
                    }
                    if (XmlUtils.getElement(root, "PARTIAL_AUTH_TOTAL") != null) {
                        root.removeChild(XmlUtils.getElement(root, "PARTIAL_AUTH_TOTAL"));
                    }
                    if (originalTranCode != null) {
                        root.removeChild(XmlUtils.getElement(root, "OrigTranCode"));
                        // On a resend the request goes out under its first code. For example, a
                        // Sale later tip-adjusted is stored as Adjust with OrigTranCode Sale, and
                        // it is sent again as Sale with the amounts it now has.
                        if (resendBatch) {
                            XmlUtils.setValue(root, "TranCode", originalTranCode);
                            tranCode = originalTranCode;
                        }
                    }
                    // A stored PreAuth is captured at settlement by sending it as PreAuthCapture
                    // with its current amounts.
                    if (tranCode.equals("PreAuth")) {
                        XmlUtils.setValue(root, "TranCode", "PreAuthCapture");  
                    }
                    Document response = send(connection, config, transaction, "CreditTransaction");
                    Element respRoot = response.getDocumentElement();
                    String commandStatus = XmlUtils.getValue(respRoot, "CmdStatus");
                    // saveResponse gets the code from before the rewrite as OrigTranCode, so the
                    // file keeps a record of what the transaction started as.
                    if (commandStatus != null && commandStatus.equalsIgnoreCase("Approved")) {
                        saveResponse(transaction, root, batchId, merchant, reference, originalTranCode, response);
                    } else {
                        // This is a void that cancel left pending because the pre-auth could not
                        // be voided or captured at the time. Here the pre-auth is captured and
                        // then the capture is voided.
                        if (tranCode.equals("VoidSale") && originalTranCode != null && originalTranCode.equals("PreAuth")) {
                            // void sale for a pre-auth was declined, capture the pre-auth first
                            XmlUtils.setValue(root, "TranCode", "PreAuthCapture");
                            response = send(connection, config, transaction, "CreditTransaction");
                            respRoot = response.getDocumentElement();
                            commandStatus = XmlUtils.getValue(respRoot, "CmdStatus");
                            if (commandStatus != null && commandStatus.equalsIgnoreCase("Approved")) {
                                // void the captured amount (may differ from the original)
                                XmlUtils.setValue(root, "TranCode", "VoidSale");
                                // The file is saved as a pending VoidSale before the void is
                                // tried. If the void fails, the next close still finds it pending
                                // and tries again.
                                root.appendChild(createElement(transaction, "Pending", "true"));
                                saveResponse(transaction, root, batchId, merchant, reference, "PreAuthCapture", response);
                                try {
                                    // try and void the sale
                                    root.removeChild(XmlUtils.getElement(root, "Pending"));
                                    root.removeChild(XmlUtils.getElement(root, "OrigTranCode"));
                                    response = send(connection, config, transaction, "CreditTransaction");
                                    respRoot = response.getDocumentElement();
                                    commandStatus = XmlUtils.getValue(respRoot, "CmdStatus");
                                    if (commandStatus != null && commandStatus.equalsIgnoreCase("Approved")) {
                                        saveResponse(transaction, root, batchId, merchant, reference, "PreAuthCapture", response);
                                    } else {    
                                        String textResponse = XmlUtils.getValue(respRoot, "TextResponse");
                                        throw new Exception("Unable to send pending void transaction: " + reference + ", response: " + textResponse);
                                    }
                                } catch (Exception e) {
                                    throw new Exception("Unable to send pending void transaction: " + reference);
                                }   
                            } else {
                                String textResponse = XmlUtils.getValue(respRoot, "TextResponse");
                                throw new Exception("Unable to send pending pre-auth void transaction: " + reference + ", response: " + textResponse);
                            }
                        } else {    
                            String textResponse = XmlUtils.getValue(respRoot, "TextResponse");
                            throw new Exception("Unable to send pending transaction: " + reference + ", response: " + textResponse);
                        }
                    }
                    
                } else {
                    if (debug) {
                        Log.p(", no need to send");
                    }
                }
            }
        }
    }
    
    /**
     * Sends a PreAuth by default, or a Sale when the settle mode is HOST, so that without HOST the
     * tip can still be adjusted before settlement captures the amount.
     */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException { 
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {  
            validate(signature, config);
            Document message = null;
            String mode = config.get(CONFIG_KEY_SETTLE_MODE);
            if (mode != null && mode.equalsIgnoreCase("HOST")) {
              message = load(config, cardData, "Sale");
            } else {  
              message = load(config, cardData, "PreAuth");
            }  
            Element root = message.getDocumentElement();   
            // An AuthCode in the built request comes from cardData's approval. Such a sale is
            // stored as an offline VoiceAuth and answered with "Offline Approval", without
            // contacting the host.
            String auth = XmlUtils.getValue(root, "AuthCode");
            if (auth != null && auth.length() > 0) {
                String merchant = config.get(CONFIG_KEY_MID);
                // Throws BatchNotFoundException when no batch is open. The catch below turns it
                // into code "1", although load would normally have failed first.
                String batchId = getBatchId(merchant);
                String referenceNumber = XmlUtils.getValue(root, "InvoiceNo");
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Offline Approval");
                response.setApproval(auth);
                response.setRefNumber(referenceNumber);
                saveOffline(message, batchId, merchant, cardData);
            } else {
                response = capture(signature, config, cardData, message, "CreditTransaction");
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
     * Same flow as sale, but it always sends PreAuth whatever the settle mode.
     */
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
    	PaymentCardDataResponse response = new PaymentCardDataResponse(); 
        try {
            validate(signature, config);
            Document message = load(config, cardData, "PreAuth");
            Element root = message.getDocumentElement();   
            String auth = XmlUtils.getValue(root, "AuthCode");
            if (auth != null && auth.length() > 0) {
                String merchant = config.get(CONFIG_KEY_MID);
                String batchId = getBatchId(merchant);
                String referenceNumber = XmlUtils.getValue(root, "InvoiceNo");
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Offline Approval");
                response.setApproval(auth);
                response.setRefNumber(referenceNumber);
                saveOffline(message, batchId, merchant, cardData);
            } else {
                response = capture(signature, config, cardData, message, "CreditTransaction");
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
     * Refunds are sent as Return and always go to the host. A supplied approval code has no
     * offline shortcut here.
     */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
    	PaymentCardDataResponse response = new PaymentCardDataResponse(); 
        try {
            validate(signature, config);
            Document message = load(config, cardData, "Return");
            response = capture(signature, config, cardData, message, "CreditTransaction");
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
     * Voids a stored transaction by reference. The file is reloaded, turned into a void and sent.
     * If that fails, the file is kept as a pending void. Either way it is saved under the same
     * name, so that settlement sees the void. Unless an exception escapes first, the caller gets
     * code "0", because the void has either been done or is queued for the next close.
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
    	PaymentCardDataResponse response = new PaymentCardDataResponse();
    	try { 
            validate(signature, config);
            String merchant = config.get(CONFIG_KEY_MID);
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }                
                // The reference becomes part of a file name, so an empty reference is rejected
                // before any file is touched.
                if (cardData.getRefNumber() == null || cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }
                String reference = cardData.getRefNumber();
                // archiveFilename throws when the reference would point outside the archive
                // directory.
                Document message = load(archiveFilename(BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn"));
                Element root = message.getDocumentElement();   
                String tranCode = XmlUtils.getValue(root, "TranCode");
                // Voiding an already voided transaction returns success without contacting the
                // host.
                if (tranCode.equals("VoidSale") || tranCode.equals("VoidReturn")) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Transaction was previously voided");
                    response.setRefNumber(reference);
                } else {    
                    try {
                        // The private overload rewrites the loaded document into a VoidSale or
                        // VoidReturn and sends it. The document stays changed afterwards, and the
                        // code below keeps working on the same root.
                        response = cancel(signature, config, cardData, message, reference);
                        // A PreAuth that cannot be voided directly is captured first and then
                        // voided. If the capture is declined or either step throws, the file is
                        // kept as a pending VoidSale, and sendTransactions retries it at close.
                        if (!response.getCode().equals("0") && tranCode.equals("PreAuth")) {
                            try {
                                // void failed for the pre-auth, capture it and then void the capture
                                XmlUtils.setValue(root, "TranCode", "PreAuthCapture");
                                response = capture(signature, config, cardData, message, "CreditTransaction");
                                if (response.getCode().equals("0")) {
                                    try {
                                        response = cancel(signature, config, cardData, message, reference);
                                    } catch (Exception e) {
                                        // voiding the capture failed, keep the void pending
                                        XmlUtils.setValue(root, "TranCode", "VoidSale");
                                        if (XmlUtils.getValue(root, "OrigTranCode") == null) {
                                            root.appendChild(createElement(message, "OrigTranCode", "PreAuthCapture"));
                                        }
                                        root.appendChild(createElement(message, "Pending", "true"));
                                    }
                                } else {
                                    throw new Exception(response.getMessage());
                                }
                            } catch (Exception e) {
                                // capturing the pre-auth failed, keep the void pending
                                XmlUtils.setValue(root, "TranCode", "VoidSale");
                                root.appendChild(createElement(message, "OrigTranCode", "PreAuth")); 
                                root.appendChild(createElement(message, "Pending", "true"));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the void steps marks the document Pending, so that
                        // sendTransactions or a later cancel picks it up.
                        root.appendChild(createElement(message, "Pending", "true"));
                    }
                    // The file is saved whatever happened above, with the checksum attribute, and
                    // replaces the stored original under the same reference.
                    saveMessage(hostName, batchId, merchant, message, reference, true);
                    // A failed or queued void is still reported to the caller as "Cancelled" with
                    // code "0" and the reference it was given.
                    if (!response.getCode().equals("0")) {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Cancelled");
                        response.setRefNumber(reference);
                    }
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            // A failure reaching here, such as a closed batch, a missing reference or an
            // unreadable file, returns reference "0" and processed false.
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process void (" + e.getMessage() + ")");
            response.setRefNumber("0");
        }
        return response;
    }
 
    /**
     * Rewrites a stored request into its void, sends it through capture and returns the host's
     * answer. Returns become VoidReturn, and every other code becomes VoidSale. When the original
     * never reached the host (Pending), the amount is cut back to the authorized value. For
     * example, Purchase 10.00, Authorize 12.00 and Gratuity 2.00 turn into a void with Purchase
     * 12.00 and neither of the other two.
     */
    private PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData, Document message, String reference) throws PublicKeyMismatchException, Exception {
        Element root = message.getDocumentElement();   
        String tranCode = XmlUtils.getValue(root, "TranCode");
        boolean pending = Boolean.parseBoolean(XmlUtils.getValue(root, "Pending"));
        boolean cacheOffline = Boolean.parseBoolean(config.get(CONFIG_KEY_CACHE_OFFLINE));

        if (tranCode.equals("Return")) {
            XmlUtils.setValue(root, "TranCode", "VoidReturn");
        } else {
            XmlUtils.setValue(root, "TranCode", "VoidSale");
        }
        if (pending) {
            root.removeChild(XmlUtils.getElement(root, "Pending"));
            String authorize = XmlUtils.getValue(root, "Authorize");
            Element xmlAmount = XmlUtils.getElement(root, "Amount");
            Element xmlPurchase = XmlUtils.getElement(root, "Purchase");
            Element xmlAuthorize = XmlUtils.getElement(root, "Authorize");
            Element xmlGratuity = XmlUtils.getElement(root, "Gratuity");
            if (xmlPurchase != null && authorize != null) {
                xmlAmount.replaceChild(createElement(message, "Purchase", authorize), xmlPurchase);
            }
            if (xmlAuthorize != null) {
                xmlAmount.removeChild(xmlAuthorize);
            }
            if (xmlGratuity != null) {
                xmlAmount.removeChild(xmlGratuity);
            }
        }
        // PARTIAL_AUTH_TOTAL exists only in the stored file and is removed before the void goes
        // out.
        if (isPartialAuth(message)) {
            root.removeChild(XmlUtils.getElement(message.getDocumentElement(), "PARTIAL_AUTH_TOTAL"));
        }
        // capture validates again and checks that the batch is still open, and on approval it
        // saves the void over the stored file.
        PaymentCardDataResponse response = capture(signature, config, cardData, message, "CreditTransaction");
        // With offline caching on, a result whose message names a connection failure is turned
        // into an offline approval. Pending is added to the document, and the public cancel then
        // saves it so that the void is sent at the next close.
        if (!response.getCode().equals("0") && cacheOffline) {
            String resp = response.getMessage();
            if (resp.contains("UnknownHostException") || resp.contains("PortUnreachableException") || resp.contains("ConnectException") || resp.contains("BindException") || resp.contains("SocketException") || resp.contains("NoRouteToHostException")) {
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Offline Approval (no connection)");
                response.setRefNumber(reference);
                root.appendChild(createElement(message, "Pending", "true"));
            }
        }
        return response;
    }  
   
    /**
     * Replaces the tip and subtotal of a stored transaction and sends the change. A PreAuth
     * becomes a PreAuthCapture with the new amounts, a Sale, capture or Return already at the host
     * becomes an Adjust, and a pending item is sent again under its own code. With offline
     * caching, a connection failure saves the change as pending and is reported as an offline
     * approval.
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {  
            validate(signature, config);
            String merchant = config.get(CONFIG_KEY_MID);
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                
                if (cardData.getRefNumber() == null || cardData.getRefNumber().isEmpty()) {
                    throw new Exception("Reference number not specified");
                }
                String reference = cardData.getRefNumber();
                Document message = load(archiveFilename(BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn"));
                Element root = message.getDocumentElement();   
                Element amount = XmlUtils.getElement(root, "Amount");
                Element purchase = XmlUtils.getElement(root, "Purchase");
                Element gratuity = XmlUtils.getElement(root, "Gratuity");
                String tranCode = XmlUtils.getValue(root, "TranCode");
                String originalTranCode = XmlUtils.getValue(root, "OrigTranCode");
                boolean cacheOffline = Boolean.parseBoolean(config.get(CONFIG_KEY_CACHE_OFFLINE));
                boolean pending = Boolean.parseBoolean(XmlUtils.getValue(root, "Pending"));
                // Both amounts are whole numbers in the units that Formatter parses and formats,
                // and the new total is their sum.
                long tip = cardData.getTip();
                long subTotal = cardData.getSubTotal();
                long total = tip + subTotal;
                if (tranCode.equals("VoidSale") || tranCode.equals("VoidReturn")) {
                    throw new Exception("Transaction is already voided and cannot be adjusted");
                } 
                // A partial approval caps later adjustments. For example, with PARTIAL_AUTH_TOTAL
                // 8.00, a new subtotal of 7.00 plus a 2.00 tip (total 9.00) is rejected.
                if (isPartialAuth(message) && total > Formatter.parseAmount(XmlUtils.getValue(root, "PARTIAL_AUTH_TOTAL"))) {
                    throw new Exception("Unable to adjust transaction above " + XmlUtils.getValue(root, "PARTIAL_AUTH_TOTAL"));
                }    
                // A zero tip removes the Gratuity element instead of sending a zero gratuity.
                if (tip != 0) {   
                    if (gratuity == null) {
                        amount.appendChild(createElement(message, "Gratuity", Formatter.formatAmount(tip, false)));
                    } else {
                        amount.replaceChild(createElement(message, "Gratuity", Formatter.formatAmount(tip, false)), gratuity);
                    }
                } else {    
                    if (gratuity != null) {
                        amount.removeChild(gratuity);
                    }     
                }
                if (purchase == null) {
                    amount.appendChild(createElement(message, "Purchase", Formatter.formatAmount(subTotal, false)));
                } else {
                    amount.replaceChild(createElement(message, "Purchase", Formatter.formatAmount(subTotal, false)), purchase);
                }
                // The request is about to be sent, so the stored-only Pending marker is removed
                // here. The offline branch below adds it back if sending fails.
                if (pending) {
                    root.removeChild(XmlUtils.getElement(root, "Pending"));
                }
                // Which code goes out: PreAuth becomes PreAuthCapture. Sale or PreAuthCapture that
                // reached the host, and any Return, becomes Adjust. A pending Sale, VoiceAuth,
                // Adjust or other code is sent again unchanged with the new amounts.
                if (tranCode.equals("PreAuth")) {
                   XmlUtils.setValue(root, "TranCode", "PreAuthCapture");
                } else {
                    if ((tranCode.equals("Sale") || tranCode.equals("PreAuthCapture")) && !pending) {
                        XmlUtils.setValue(root, "TranCode", "Adjust");
                    } else {
                        if (tranCode.equals("Return")) {
                            XmlUtils.setValue(root, "TranCode", "Adjust");
                        }
                    }
                }
                // An exception from capture is held here instead of going straight to the outer
                // handler, so that the offline check can still look at its text first.
                Exception failure = null;
                try {
                    response = capture(signature, config, cardData, message, "CreditTransaction");
                } catch (Exception e) {
                    failure = e;
                    response.setCode("1");
                    // describeFailure includes the class names of the whole cause chain, so the
                    // socket-exception names below can match. For example, "java.lang.Exception:
                    // Mercury: Unable to send/receive data. java.net.ConnectException: Connection
                    // refused " contains "ConnectException".
                    response.setMessage(describeFailure(e));
                }
                if (!response.getCode().equals("0") && cacheOffline) {
                    String resp = response.getMessage();
                    if (resp.contains("UnknownHostException") || resp.contains("PortUnreachableException") || resp.contains("ConnectException") || resp.contains("BindException") || resp.contains("SocketException") || resp.contains("NoRouteToHostException")) {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Offline Approval (no connection)");
                        response.setRefNumber(reference);
                        root.appendChild(createElement(message, "Pending", "true"));
                        // capture removed OrigTranCode before sending, so it is added back here
                        // for the pending copy. sendTransactions needs it to send the item again
                        // under its first code.
                        root.appendChild(createElement(message, "OrigTranCode", originalTranCode));
                        saveMessage(hostName, batchId, merchant, message, reference, true);
                    }
                } 
                // The held exception is thrown only when the offline branch didn't turn the result
                // into an approval. A plain decline returns its response without throwing.
                if (failure != null && !response.getCode().equals("0")) {
                    throw failure;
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
     * The default capture also saves the approved request back to the archive.
     */
    protected PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, Document message, String type) throws Exception {
        return capture(signature, config, cardData, message, type, true); 
    }
    
    /**
     * Sends one request on a fresh connection and returns either getResults for an approval or a
     * code "1" decline. The batch is checked again here because callers may reach it after a long
     * build. OrigTranCode is removed from the request before sending and passed to saveResponse,
     * which writes it back into the stored copy. When saveMessage is false, the merged document is
     * only changed in memory.
     */
    protected PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, Document message, String type, boolean saveMessage) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        validate(signature, config);
        String merchant = config.get(CONFIG_KEY_MID);
        String batchId = getBatchId(merchant);
        synchronized (batchId) {
            if (isClosed(batchId)) {
                throw new Exception("Batch has been closed, please re-open to process transactions");
            }
            Element root = message.getDocumentElement();
            String reference = XmlUtils.getValue(root, "InvoiceNo");
            String approval = XmlUtils.getValue(root, "AuthCode");
            String origTranCode = XmlUtils.getValue(root, "OrigTranCode");
            SOAPConnectionFactory soapConnFactory = SOAPConnectionFactory.newInstance();
            // Each capture opens its own connection and closes it in the finally block below,
            // whatever the outcome.
            SOAPConnection connection = soapConnFactory.createConnection();
            if (origTranCode != null) {
                root.removeChild(XmlUtils.getElement(root, "OrigTranCode"));
            }
            try {
                Document resp = send(connection, config, message, type);
                Element respRoot = resp.getDocumentElement();
                String commandStatus = XmlUtils.getValue(respRoot, "CmdStatus");
                // Only "Approved" counts as success. Declined, Fault or a missing status all take
                // the decline path.
                if (commandStatus != null && commandStatus.equalsIgnoreCase("Approved")) {
                    saveResponse(message, root, batchId, merchant, reference, origTranCode, resp, saveMessage);
                    response = getResults(config, cardData, root, respRoot, type);
                } else {
                    // The decline message includes the balance when the host sends one. For
                    // example, status "Declined" with text "DECLINED" and balance 5.00 gives
                    // "Declined: DECLINED, balance: 5.00".
                    String textResponse = XmlUtils.getValue(respRoot, "TextResponse");
                    String balance = XmlUtils.getValue(respRoot, "Balance");
                    if (balance != null) {
                        if (textResponse == null) {
                            textResponse = "Balance: " + balance;
                        } else {
                            textResponse = textResponse + ", balance: " + balance;
                        }
                    }
                    response.setProcessed(true);
                    response.setCode("1");
                    response.setMessage(commandStatus + (textResponse == null ? "" :  ": " + textResponse));
                    // A decline has no reference, so "0" is returned and the decline is not saved
                    // to the archive.
                    response.setRefNumber("0");
                    response.setBalance(balance == null ? null : Long.valueOf(Formatter.parseAmount(balance)));
                }
            } finally {
                connection.close();
            }
        }
        return response;
    }
    
    /**
     * Stores an offline-approved request without sending it. CVV and AVS data are dropped. Any
     * swipe track is replaced by the keyed number and expiry, decrypted from cardData (Base64
     * first, then decryption). TranCode and OrigTranCode are both set to VoiceAuth, so settlement
     * sends it as a voice authorization and a resend restores that code.
     */
    protected void saveOffline(Document message, String batchId, String merchant, PaymentCardData cardData) throws Exception {
        Element root = message.getDocumentElement();
        String referenceNumber = XmlUtils.getValue(root, "InvoiceNo");
        String purchase = XmlUtils.getValue(root, "Purchase");
        Element xmlTransaction = XmlUtils.getElement(root, "Transaction");
        Element xmlAccount = XmlUtils.getElement(root, "Account");
        Element xmlTrack1 = XmlUtils.getElement(root, "Track1");
        Element xmlTrack2 = XmlUtils.getElement(root, "Track2");
        Element xmlCVV = XmlUtils.getElement(root, "CVVData");
        Element xmlAVS = XmlUtils.getElement(root, "AVS");
        if (xmlCVV != null) {
            xmlTransaction.removeChild(xmlCVV);
        } 
        if (xmlAVS != null) {
            xmlTransaction.removeChild(xmlAVS);
        }
        if (xmlTrack1 != null) {
            String number = cardData.getNumber() == null ? null: decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
            xmlAccount.removeChild(xmlTrack1);
            xmlAccount.appendChild(createElement(message, "AcctNo", number));
            if (expDate != null && expDate.length() > 0) {
                xmlAccount.appendChild(createElement(message, "ExpDate", expDate));
            }
        } else {
            if (xmlTrack2 != null) {
                String number = cardData.getNumber() == null ? null: decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
                xmlAccount.removeChild(xmlTrack2);
                xmlAccount.appendChild(createElement(message, "AcctNo", number));
                if (expDate != null && expDate.length() > 0) {
                    xmlAccount.appendChild(createElement(message, "ExpDate", expDate));
                }
            }
        }
        // setValue changes the existing TranCode, while OrigTranCode is appended as a new element
        // next to it.
        XmlUtils.setValue(root, "TranCode", "VoiceAuth");  
        root.appendChild(createElement(message, "OrigTranCode", "VoiceAuth"));
        saveMessage(hostName, batchId, merchant, message, referenceNumber, true);         
    }
    
    /**
     * Builds the approval response from the reply. For an approved PreAuth (text "AP") that
     * carries a gratuity, the approved amount is the authorized amount plus the gratuity, limited
     * by any positive balance. For example, Authorize 10.00, Gratuity 2.00 and Balance 1.50 give
     * 11.50 approved and balance 0.00. With a balance of 5.00 they give 12.00 and balance 3.00.
     * With no balance at all they give 12.00.
     */
    protected PaymentCardDataResponse getResults(Map<String, String> config, PaymentCardData cardData, Element root, Element respRoot, String type) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String commandStatus = XmlUtils.getValue(respRoot, "CmdStatus");
        String textResponse = XmlUtils.getValue(respRoot, "TextResponse");
        String invoiceNo = XmlUtils.getValue(respRoot, "InvoiceNo");
        String approval = XmlUtils.getValue(respRoot, "AuthCode");
        String cvvResult = XmlUtils.getValue(respRoot,  "CVVResult");
        String balance = XmlUtils.getValue(respRoot, "Balance");
        String authorize = XmlUtils.getValue(respRoot, "Authorize");
        String gratuity = XmlUtils.getValue(respRoot, "Gratuity");
        String tranCode = XmlUtils.getValue(root, "TranCode");
        if (type.equals("CreditTransaction") && tranCode.equals("PreAuth") && textResponse != null && textResponse.equalsIgnoreCase("AP") && gratuity != null) {
            long approvedAmount = Formatter.parseAmount(authorize);
            long gratuityAmount = Formatter.parseAmount(gratuity);   
            // A balance of zero or less leaves the approved amount unchanged. Only an empty or
            // missing balance adds the whole gratuity.
            if (balance != null && balance.length() > 0) {
                long balanceAmount = Formatter.parseAmount(balance);
                if (balanceAmount > 0) {
                    if (gratuityAmount < balanceAmount) {
                        approvedAmount += gratuityAmount;
                        balance = Formatter.formatAmount(balanceAmount - gratuityAmount, false);
                    } else {
                        approvedAmount += balanceAmount;
                        balance = Formatter.formatAmount(0, false);
                    }
                }
            } else {
                approvedAmount += gratuityAmount;
            }
            authorize = Formatter.formatAmount(approvedAmount, false);
        }
        // A text equal to the status is dropped, so the message never reads "Approved: Approved".
        if (textResponse != null && textResponse.equals(commandStatus)) {
            textResponse = null;
        }    
        if (balance != null && balance.length() > 0) {
            textResponse = (textResponse == null ? "" : textResponse + ", ") + "balance: " + balance;
        }
        response.setProcessed(true);
        response.setCode("0");
        response.setMessage(commandStatus + (textResponse != null && !textResponse.equals(commandStatus) ? ": " + textResponse : ""));
        response.setApproval(approval == null ? "" : approval);
        response.setRefNumber(invoiceNo);
        // Only the first character of the CVV result is mapped. An unknown code gives the generic
        // "Card verification unknown".
        if (cvvResult != null && !cvvResult.equals("")) {
            response.setCardConf(getCVResponse(cvvResult));
        }
        if (balance != null && balance.length() > 0) {
            response.setNonCriticalErrorMessage("Balance: " + balance);
        }
        // Amounts that are missing or empty come back as null instead of zero.
        response.setApprovedAmount(authorize == null || authorize.length() == 0 ? null : Long.valueOf(Formatter.parseAmount(authorize)));
        response.setBalance(balance == null || balance.length() == 0 ? null : Long.valueOf(Formatter.parseAmount(balance)));
        return response;
    }
    
    /**
     * The default saveResponse writes the merged request to the archive.
     */
    protected void saveResponse(Document message, Element root, String batchId, String merchant, String reference, String origTranCode, Document response) throws Exception {
        saveResponse(message, root, batchId, merchant, reference, origTranCode, response, true); 
    }
    
    /**
     * Merges an approved reply into the stored request and keeps it for later voids, adjusts and
     * settlement. The host's RefNo, AuthCode, AcqRefData, ProcessData and Authorize are copied in.
     * A swiped track is replaced by the account number and expiry that the host returned. CVV and
     * AVS are dropped. A partial approval rewrites the amounts. OrigTranCode records what the
     * transaction started as.
     */
    protected void saveResponse(Document message, Element root, String batchId, String merchant, String reference, String origTranCode, Document response, boolean saveMessage) throws Exception {
        Element respRoot = response.getDocumentElement();
        String tranCode = XmlUtils.getValue(root, "TranCode");
        Element xmlTransaction = XmlUtils.getElement(root, "Transaction");
        Element xmlAccount = XmlUtils.getElement(root, "Account");
        Element xmlTranInfo = XmlUtils.getElement(root, "TranInfo");
        Element xmlTrack1 = XmlUtils.getElement(root, "Track1");
        Element xmlTrack2 = XmlUtils.getElement(root, "Track2");
        Element xmlCVV = XmlUtils.getElement(root, "CVVData");
        Element xmlAVS = XmlUtils.getElement(root, "AVS");
        String origApproval = XmlUtils.getValue(root, "AuthCode");
        String refNo = XmlUtils.getValue(respRoot, "RefNo");
        String invoiceNo = XmlUtils.getValue(respRoot, "InvoiceNo");
        String approval = XmlUtils.getValue(respRoot, "AuthCode");
        String acqRefData = XmlUtils.getValue(respRoot, "AcqRefData");
        String processData = XmlUtils.getValue(respRoot, "ProcessData");
        String avsResult = XmlUtils.getValue(respRoot, "AVSResponse");
        String cvvResult = XmlUtils.getValue(respRoot,  "CVVResult");
        String purchase = XmlUtils.getValue(respRoot,  "Purchase");
        String authorize = XmlUtils.getValue(respRoot,  "Authorize");
        String gratuity = XmlUtils.getValue(respRoot,  "Gratuity");
        String textResponse = XmlUtils.getValue(respRoot,  "TextResponse");
        
        // The host's RefNo replaces the local one only when the reply carries a non-empty value.
        if (refNo != null && refNo.length() > 0) {
            XmlUtils.setValue(root, "RefNo", refNo);
        }
        // TranInfo is created when the request had none, since the AuthCode and acquirer data go
        // inside it.
        if (xmlTranInfo == null) { 
            xmlTranInfo = message.createElement("TranInfo");
            xmlTransaction.appendChild(xmlTranInfo);
        }
        // A request that already carried an AuthCode (an offline or voice approval) keeps that
        // code, and the host's code is not added.
        if (origApproval == null && approval != null) {
            xmlTranInfo.appendChild(createElement(message, "AuthCode", approval));
        }
        // After approval the track element is replaced by AcctNo and ExpDate from the reply, and
        // saveMessage encrypts those two values before writing the file.
        if (xmlTrack1 != null) {
            String cardNumber = XmlUtils.getValue(respRoot,  "AcctNo");
            String expiration = XmlUtils.getValue(respRoot, "ExpDate");
            xmlAccount.removeChild(xmlTrack1);
            xmlAccount.appendChild(createElement(message, "AcctNo", cardNumber));
            if (expiration != null && expiration.length() > 0) {
                xmlAccount.appendChild(createElement(message, "ExpDate", expiration));
            }
        } else {
            if (xmlTrack2 != null) {
                String cardNumber = XmlUtils.getValue(respRoot,  "AcctNo");
                String expiration = XmlUtils.getValue(respRoot, "ExpDate");
                xmlAccount.removeChild(xmlTrack2);
                xmlAccount.appendChild(createElement(message, "AcctNo", cardNumber));
                if (expiration != null && expiration.length() > 0) {
                    xmlAccount.appendChild(createElement(message, "ExpDate", expiration));
                }
            }
        }
        if (xmlCVV != null) {
            xmlTransaction.removeChild(xmlCVV);
        } 
        if (xmlAVS != null) {
            xmlTransaction.removeChild(xmlAVS);
        }
        if (acqRefData != null) {
            Element xmlAcqRefData = XmlUtils.getElement(root, "AcqRefData");
            if (xmlAcqRefData == null) {
                xmlTranInfo.appendChild(createElement(message, "AcqRefData", acqRefData));
            } else {
                xmlTranInfo.replaceChild(createElement(message, "AcqRefData", acqRefData), xmlAcqRefData);
            }
        }
        if (processData != null) {
            Element xmlProcessData = XmlUtils.getElement(root, "ProcessData");
            if (xmlProcessData == null) {
                xmlTranInfo.appendChild(createElement(message, "ProcessData", processData));
            } else {
                xmlTranInfo.replaceChild(createElement(message, "ProcessData", processData), xmlProcessData);
            }
        }
        // With no code passed in, the current TranCode is recorded. For example, a first Sale
        // approval stores OrigTranCode Sale.
        if (origTranCode == null) {
            origTranCode = tranCode;
        }
        // A VoiceAuth that the host accepted is stored as Adjust, so that later tip changes go out
        // as adjustments. Its OrigTranCode still says VoiceAuth.
        if (tranCode.equals("VoiceAuth")) {
            XmlUtils.setValue(root, "TranCode", "Adjust");  
        }
        if (authorize != null) {
            Element xmlAmount = XmlUtils.getElement(root, "Amount");
            if (purchase != null || gratuity != null) {
                long authorizedAmount = Formatter.parseAmount(authorize);
                long purchaseAmount = purchase == null ? 0 : Formatter.parseAmount(purchase);   
                long gratuityAmount = gratuity == null ? 0 : Formatter.parseAmount(gratuity);
                long originalPurchase = XmlUtils.getValue(root, "Purchase") == null ? 0 : Formatter.parseAmount(XmlUtils.getValue(root, "Purchase"));
                long originalGratuity = XmlUtils.getValue(root, "Gratuity") == null ? 0 : Formatter.parseAmount(XmlUtils.getValue(root, "Gratuity"));
                // On a partial approval the amounts are cut back to what was authorized, purchase
                // first. For example, purchase 10.00 and gratuity 2.00 with 8.00 authorized give
                // purchase 8.00 and gratuity 0.00. With 11.00 authorized they give purchase 10.00
                // and gratuity 1.00. The authorized total is kept in PARTIAL_AUTH_TOTAL.
                if (isPartialPayment(textResponse, originalPurchase, originalGratuity, authorizedAmount, purchaseAmount, gratuityAmount)) {
                    if (authorizedAmount < purchaseAmount) {
                        purchaseAmount = authorizedAmount;
                        gratuityAmount = 0;
                    } else {
                        gratuityAmount = authorizedAmount - purchaseAmount;
                    }
                    Element xmlPurchase = XmlUtils.getElement(root, "Purchase");
                    Element xmlGratuity = XmlUtils.getElement(root, "Gratuity");
                    if (xmlPurchase != null) {
                        xmlAmount.replaceChild(createElement(message, "Purchase", Formatter.formatAmount(purchaseAmount, false)), xmlPurchase);
                    }
                    if (xmlGratuity != null) {
                        xmlAmount.replaceChild(createElement(message, "Gratuity", Formatter.formatAmount(gratuityAmount, false)), xmlGratuity);
                    }
                    // This marker caps later adjustments in adjust. cancel and sendTransactions
                    // remove it before sending.
                    root.appendChild(createElement(message, "PARTIAL_AUTH_TOTAL", Formatter.formatAmount(authorizedAmount, false)));
                } 
            }
            // Authorize always takes the host's authorized amount, which getBatchClose later adds
            // into the settlement totals.
            Element xmlAutorize = XmlUtils.getElement(root, "Authorize");
            if (xmlAutorize != null) {
                xmlAmount.replaceChild(createElement(message, "Authorize", authorize), xmlAutorize);
            } else {
                xmlAmount.appendChild(createElement(message, "Authorize", authorize));
            }
        }
        // Appended every time. Each send path removes the previous OrigTranCode before sending, so
        // the stored copy normally holds the latest one.
        root.appendChild(createElement(message, "OrigTranCode", origTranCode));
        if (saveMessage) {
            saveMessage(hostName, batchId, merchant, message, reference, true);
        }
    }

    /**
     * True only for the text "PARTIAL AP" when the authorized amount differs from purchase plus
     * gratuity. For example, 8.00 authorized against 10.00 + 0.00 is true, while 10.00 against
     * 10.00 + 0.00 is false.
     */
    protected boolean isPartialPayment(String textResponse, long origPurchase, long origGratuity, long authorize, long purchase, long gratuity) {
        return (textResponse != null && textResponse.equalsIgnoreCase("PARTIAL AP") && authorize != purchase + gratuity);
    }
    
    
    /**
     * Sends to the primary URL and falls back to the backup URL. A transport exception, a missing
     * CmdStatus or a "Fault" status all count as the primary being down. Without a backup key, the
     * failure is rethrown wrapped with its cause. The backup's reply is returned whatever its
     * status, and its exceptions are not wrapped.
     */
    protected Document send(SOAPConnection connection, Map<String, String> config, Document message, String type) throws Exception {
        Document response = null; 
        try {
            if (debug) {
                Log.p("Sending to:" + config.get(CONFIG_KEY_URL_1));
            }
            response = send(connection, config, message, new URL(config.get(CONFIG_KEY_URL_1)), type);
            Element root = response.getDocumentElement();
            String status = XmlUtils.getValue(root, "CmdStatus");
            // A decline is a valid answer and is returned without trying the backup. Only a fault
            // or an unreadable reply moves on to the second URL.
            if (status == null || status.equalsIgnoreCase("Fault")) {
                String textResponse = XmlUtils.getValue(root, "TextResponse"); 
                throw new Exception(textResponse == null ? "" : textResponse); 
            }
        } catch (Exception e) {
            if (debug) {
                Log.p("URL Down:" + config.get(CONFIG_KEY_URL_1));
                Log.p(e.getMessage());
                Log.p("");
            }
            if (!config.containsKey(CONFIG_KEY_URL_2)) {
                throw new Exception("Mercury: Unable to send/receive data.", e);
            } 
            if (debug) {
                Log.p("Trying Backup URL:" + config.get(CONFIG_KEY_URL_2));
                Log.p("");
            }
            response = send(connection, config, message, new URL(config.get(CONFIG_KEY_URL_2)), type);
        }
        return response;
    }
    
    /**
     * Wraps the transaction XML in a SOAP request and posts it to one URL. The body element is
     * named after the transaction type in the host's namespace. Its tran child holds the request
     * serialized as text, so the SOAP layer escapes it, and its pw child holds the password. The
     * SOAPAction header is the namespace followed by the type, for example
     * ".../CreditTransaction".
     */
    protected  Document send(SOAPConnection connection, Map<String, String> config, Document message, URL url, String transType) throws IOException, 
            TransformerException, ParserConfigurationException, SOAPException, SAXException {
        
        SOAPFactory soapFactory = SOAPFactory.newInstance();
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        SOAPPart soapPart = soapMessage.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody soapBody = soapEnvelope.getBody();

        MimeHeaders hd = soapMessage.getMimeHeaders(); 
        hd.addHeader("SOAPAction", "http://www.mercurypay.com/" + transType);
        SOAPElement type = soapBody.addChildElement(transType, "", "http://www.mercurypay.com");
        SOAPElement tran = type.addChildElement("tran");
        Transformer transformer =  TransformerFactory.newInstance().newTransformer();
        OutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(message), new StreamResult(out));
        // The request goes in as one text node, not as child elements, so the host receives the
        // whole TStream document as an escaped string.
        tran.addTextNode(out.toString());
        type.addChildElement("pw").addTextNode(config.get(CONFIG_KEY_PASSWORD));
        // saveChanges fixes the headers and content before the message is logged or sent.
        soapMessage.saveChanges();
            
        if (debug) {
            MimeHeaders headers = soapMessage.getMimeHeaders();
            Iterator iter = headers.getAllHeaders();
            OutputStream log = new ByteArrayOutputStream();
            Log.p("REQUEST");
            Log.p("HEADERS:");
            while (iter.hasNext()) {
                MimeHeader mimeHeader = (MimeHeader) iter.next();
                Log.p(mimeHeader.getName() + " = " + mimeHeader.getValue());
            }
            Log.p("SOAP MESSAGE:");
            // The whole message is written to a buffer first, so that the password can be replaced
            // before anything is logged.
            soapMessage.writeTo(log);
            // mask the merchant password before logging the request
            String password = config.get(CONFIG_KEY_PASSWORD);
            String logText = log.toString();
            if (password != null && !password.isEmpty()) {
                logText = logText.replace(password, "****");
            }
            Log.p(logText);
            Log.p("");
        }
        
        // Blocks until the host answers. Any transport error comes out of here as a SOAPException,
        // which the failover in the other send catches.
        SOAPMessage soapReply = connection.call(soapMessage, url);
        if (debug) {
            OutputStream log = new ByteArrayOutputStream();
            Log.p("REPLY:");
            soapReply.writeTo(log);
            Log.p(log.toString());
            Log.p("");
        }
        
        return getResponse(soapReply, transType);
    }
    
    /**
     * Turns a SOAP reply into a response document with the same element names as the host's. A
     * SOAP fault becomes a built document with CmdStatus "Fault" and the fault string. A normal
     * reply is parsed from the text of the first child of the first body element whose name
     * contains the type plus "Response", for example CreditTransactionResponse. Anything else,
     * including a null reply, becomes a built document with CmdStatus "Declined" and TextResponse
     * "No Response".
     */
    protected Document getResponse(SOAPMessage soapReply, String type) throws SOAPException, ParserConfigurationException, SAXException, IOException {
        Document response = null;
        if (soapReply != null){
            SOAPBody replyBody = soapReply.getSOAPBody();
            // A fault is reported as a Fault status instead of an exception, so send(connection,
            // config, message, type) can notice it and try the backup URL.
            if (replyBody.hasFault()){
                SOAPFault replyFault = replyBody.getFault();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.newDocument();
                Element rstream = doc.createElement("RStream");
                Element cmdResponse = doc.createElement("CmdResponse");
                doc.appendChild(rstream);
                rstream.appendChild(cmdResponse);
                Element field = doc.createElement("ResponseOrigin");
                field.appendChild(doc.createTextNode("Selnoto"));
                cmdResponse.appendChild(field);
                field = doc.createElement("DSIXReturnCode");
                field.appendChild(doc.createTextNode("9999"));
                cmdResponse.appendChild(field);
                field = doc.createElement("CmdStatus");
                field.appendChild(doc.createTextNode("Fault"));
                cmdResponse.appendChild(field);
                field = doc.createElement("TextResponse");
                field.appendChild(doc.createTextNode(replyFault.getFaultString() == null ? "" : replyFault.getFaultString()));
                cmdResponse.appendChild(field);
                response = doc;
            } else {
                SOAPPart sp =  soapReply.getSOAPPart();  
                Iterator elements =  replyBody.getChildElements();
                if (elements.hasNext()) {
                    SOAPElement child = (SOAPElement)elements.next();
                    // Only the first body child is examined. A reply whose first element has
                    // another name falls through to the built "No Response" document.
                    if (child.getElementName().getLocalName().contains(type + "Response")) {
                        Iterator respElements = child.getChildElements();
                        if (respElements.hasNext()) {
                           child = (SOAPElement)respElements.next();
                           String data =  child.getValue();
                           if (data != null) {
                               ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
                               DocumentBuilder builder = factory.newDocumentBuilder(); 
                               // The reply text is parsed by the shared factory, so DOCTYPE
                               // declarations in it are rejected.
                               response = builder.parse(in);
                           }
                        }
                    }
                }
            }
        } 
        // The built document means callers always get CmdStatus and TextResponse elements to read,
        // even when the host sent nothing usable.
        if (response == null) {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element rstream = doc.createElement("RStream");
            Element cmdResponse = doc.createElement("CmdResponse");
            doc.appendChild(rstream);
            rstream.appendChild(cmdResponse);
            Element field = doc.createElement("ResponseOrigin");
            field.appendChild(doc.createTextNode("Selnoto"));
            cmdResponse.appendChild(field);
            field = doc.createElement("DSIXReturnCode");
            field.appendChild(doc.createTextNode("9999"));
            cmdResponse.appendChild(field);
            field = doc.createElement("CmdStatus");
            field.appendChild(doc.createTextNode("Declined"));
           cmdResponse.appendChild(field);
            field = doc.createElement("TextResponse");
            field.appendChild(doc.createTextNode("No Response"));
            cmdResponse.appendChild(field);
            response = doc;
        }
        
        return response;
    }
  
    /**
     * Adds the host-specific keys to the adapter's checks. URL_1, memo, merchant id and password
     * must all be present, while URL_2 is optional.
     */
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if (config.get(CONFIG_KEY_URL_1) == null || config.get(CONFIG_KEY_MEMO) == null || config.get(CONFIG_KEY_MID) == null || config.get(CONFIG_KEY_PASSWORD) == null) {
            throw new Exception("Configuration for Mercury missing params, contact support");
        }
    }
    
    /**
     * Every element this class builds holds a single text node.
     */
    protected Element createElement(Document doc, String name, String value) {
        Element element = doc.createElement(name);
        element.appendChild(doc.createTextNode(value));
        return element;
    }
    
    /**
     * Joins the toString of the exception and of every cause, each followed by a space, so that
     * both the exception class names and their messages can be searched.
     */
    private String describeFailure(Throwable e) {
        StringBuilder text = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            text.append(t).append(' ');
        }
        return text.toString();
    }
    
    /**
     * Builds a new TStream transaction request from the caller's card data. Card fields arrive
     * Base64-encoded and encrypted, and they are decrypted through the adapter. The reference
     * comes from cardData when it is given, and otherwise from the next number that
     * getReferenceNumber hands out for this batch. The same value fills InvoiceNo and RefNo.
     */
    protected Document load(Map<String, String> config, PaymentCardData cardData, String tranCode) throws IOException, ProtocolException {
        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
            Element tstream = doc.createElement("TStream");
            Element transaction = doc.createElement("Transaction");
            
            String merchant = config.get(CONFIG_KEY_MID);
            // Throws BatchNotFoundException without an open batch. The catch at the end turns it
            // into an IOException, which callers report as code "1".
            String batchId = getBatchId(merchant);
            
            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number = cardData.getNumber() == null ? null: decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
            String cardConf = cardData.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(cardData.getCardSecurityCode().getBytes()));
            String referenceNumber = null;
            if (cardData.getRefNumber() != null && !cardData.getRefNumber().isEmpty()) {
                referenceNumber = cardData.getRefNumber();
            } else {
                referenceNumber = Integer.toString((getReferenceNumber(settings, hostName, batchId, merchant)));
            }

            doc.appendChild(tstream);
            tstream.appendChild(transaction);
            
            transaction.appendChild(createElement(doc, "MerchantID", merchant));
            transaction.appendChild(createElement(doc, "TranType", "Credit"));
            transaction.appendChild(createElement(doc, "TranCode", tranCode));
            transaction.appendChild(createElement(doc, "InvoiceNo", referenceNumber));
            transaction.appendChild(createElement(doc, "RefNo", referenceNumber));
            transaction.appendChild(createElement(doc, "Memo", config.get(CONFIG_KEY_MEMO)));
            transaction.appendChild(createElement(doc, "PartialAuth", "Allow")); 
                          
            Element account = null;
            // The decrypted number must pass CreditCard.isValid even when track data is what gets
            // sent.
            if (!CreditCard.isValid(number)) {
                throw new ProtocolException("Invalid card number");
            }
            account = doc.createElement("Account");
            // Account data is chosen in this order: Track1 if present, then Track2, and only
            // without either of those the keyed number with its optional expiry.
            if (track1 != null && track1.length != 0) {
                account.appendChild(createElement(doc, "Track1", new String(track1)));
                account.appendChild(createElement(doc, "Name", ""));
            } else {
                if (track2 != null && track2.length != 0) {
                    account.appendChild(createElement(doc, "Track2", new String(track2)));
                    account.appendChild(createElement(doc, "Name", ""));
                } else {
                    account.appendChild(createElement(doc, "AcctNo", number));
                    if (expDate != null) {
                        account.appendChild(createElement(doc, "ExpDate", expDate));
                    }
                }
            }
            transaction.appendChild(account);
            
            long tip = cardData.getTip();
            long subTotal = cardData.getSubTotal();
                
            Element amount = doc.createElement("Amount");
            amount.appendChild(createElement(doc, "Purchase", Formatter.formatAmount(subTotal, false)));
            // Authorize, holding the subtotal, is added only for codes containing "PreAuth". The
            // host's reply later replaces it in saveResponse.
            if (tranCode.contains("PreAuth")) {
                amount.appendChild(createElement(doc, "Authorize", Formatter.formatAmount(subTotal, false)));
            }
            // Gratuity is always sent, even when the tip is zero.
            amount.appendChild(createElement(doc, "Gratuity", Formatter.formatAmount(tip, false)));
            transaction.appendChild(amount);
            
            if (config.containsKey("TERMINAL_ID")) {
                transaction.appendChild(createElement(doc, "LaneID", config.get("TERMINAL_ID")));
            }
            if (config.get("HOST_MERCURY_OPERATOR_ID") != null) {
                transaction.appendChild(createElement(doc, "OperatorID", config.get("HOST_MERCURY_OPERATOR_ID")));
            }
            
            // A caller-supplied approval code goes into TranInfo/AuthCode. sale and authorize take
            // its presence as an offline approval and skip the host.
            if (cardData.getApproval() != null && !cardData.getApproval().isEmpty()) {
                Element tranInfo = doc.createElement("TranInfo");
                tranInfo.appendChild(createElement(doc, "AuthCode", cardData.getApproval()));
                transaction.appendChild(tranInfo);
             }
            if (cardData.getAvsData() != null && !cardData.getAvsData().isEmpty()) {
                Element avs = doc.createElement("AVS");
                avs.appendChild(createElement(doc, "Zip", cardData.getAvsData()));
                transaction.appendChild(avs);
            }
            // CVV data is sent only when the presence flag is exactly "1" and a code was supplied.
            if (cardData.getCardSecurityCodePresence() != null && "1".equals(cardData.getCardSecurityCodePresence())) {
                if (cardConf != null) {
                    transaction.appendChild(createElement(doc, "CVVData", cardConf));
                }
            }
        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
        return doc;
    }
    
    /**
     * Reads a stored request back. A file that carries the checksum attribute must match
     * encryptData(getSynchronousKey()) or IOException is thrown. A file without the attribute,
     * such as one rewritten by archiveBatch, is accepted. The attribute is removed from the loaded
     * document, and AcctNo and ExpDate are decrypted in place, undoing what saveMessage did.
     */
    protected Document load(String filename) throws Exception {
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new FileInputStream(OS.isMacOS ? new File(filename).getCanonicalPath() : filename));
        Element root = doc.getDocumentElement();

        String selnotoChecksum = encryptData(getSynchronousKey());
        if (root.getAttribute("selnotoChecksum").length() != 0 && !selnotoChecksum.equals(root.getAttribute("selnotoChecksum"))) {
            throw new IOException("selnotoChecksum mismatch.");
        }
        root.removeAttribute("selnotoChecksum");
       
        String number = XmlUtils.getValue(root, "AcctNo");
        String expDate = XmlUtils.getValue(root, "ExpDate");
        if (number != null) {
            XmlUtils.setValue(root, "AcctNo", decryptDataToString(number));
        }
        if (expDate != null) {
            XmlUtils.setValue(root, "ExpDate", decryptDataToString(expDate));
        }
        
        return doc;
    }

    /**
     * Totals a batch from its stored files and builds the BatchClose request, or returns null when
     * nothing counted remains. Only references on the caller's list count toward the totals. Each
     * uses its stored Authorize amount, with returns subtracted from the net total. For example, a
     * Sale of 10.00 and a Return of 4.00 give BatchItemCount 2, CreditPurchaseAmount 10.00,
     * CreditReturnAmount 4.00 and NetBatchTotal 6.00. Voids count only while pending.
     */
    protected Document getBatchClose(Map<String, String> config, String batchId, ArrayList<String> references, ArrayList<String> previousReferences, ArrayList<String> voidRefs) throws Exception {
        
        long voidCount = 0;
        long batchCount = 0;
        long batchTotal = 0;
        long saleCount = 0;
        long saleTotal = 0;
        long refundCount = 0;
        long refundTotal = 0;

        String merchant = config.get(CONFIG_KEY_MID);
        String prefix = BATCH_PREFIX + merchant + "_" + batchId + "_req_";
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String[] list = file.list(new RequestFilter(prefix));
        // This copy of the caller's references is used up as files are matched. Whatever is left
        // afterwards has no file in the current batch.
        ArrayList<String> refs = new ArrayList<String>(references);
        StringBuffer incomplete = new StringBuffer();
        Document doc = null;

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                Document message = null;
                try {
                    message = load(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                } catch (Exception e) {
                    Log.p("Load payment file failed: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                    Log.e(e);
                    // An unreadable file is tolerated when it is empty, or when restoreObject
                    // gives an empty map. Its reference then goes to voidRefs, and the caller
                    // hands that list back to be voided instead of settling. An unlisted file is
                    // skipped while orphans are ignored. Any other load failure on a listed
                    // reference, or on any file while orphans are not ignored, aborts the close.
                    if (refs.contains(reference) || !Boolean.parseBoolean(config.get(CONFIG_KEY_IGNORE_ORPHAN_PAYMENTS))) {
                        File f = new File(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                        Log.p("Payment file exists: " + f.exists());
                        Log.p("Payment file length: " + f.length());
                        if (f.exists() && (f.length() == 0 || restoreObject(Map.class, archive + list[i]).isEmpty())) {
                            Log.p("Empty payment file: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                            voidRefs.add(reference);
                        } else {
                            throw e;
                        }
                    } else {
                        continue;
                    }
                }
                // A reference with an empty file is taken off the list so that it isn't later
                // reported as missing from the archive.
                if(voidRefs.contains(reference)) {
                    refs.remove(reference);
                }else{    
                    Element root = message.getDocumentElement();
                    String tranCode = XmlUtils.getValue(root, "TranCode");
                    String origTranCode = XmlUtils.getValue(root, "OrigTranCode");
                    String authorizeValue = XmlUtils.getValue(root, "Authorize");
                    boolean pending = Boolean.parseBoolean(XmlUtils.getValue(root, "Pending"));
                    long amount = 0;
                    // A file without an Authorize amount counts as zero toward the totals but
                    // still adds one to the counts.
                    if (authorizeValue != null && authorizeValue.length() > 0) {
                        amount = amount + Formatter.parseAmount(authorizeValue);
                    }
                    if (refs.contains(reference)) {
                        refs.remove(reference);
                        // A void that has already been sent adds nothing. A pending void isn't
                        // counted as a sale, but it still makes a close request necessary.
                        if (tranCode.equals("VoidSale") || tranCode.equals("VoidReturn")) {
                            if (pending) {
                                voidCount++;
                            }
                        } else {
                            batchCount++;
                            // OrigTranCode decides the sign, so a Return that was adjusted later,
                            // and is stored as Adjust, is still counted as a refund.
                            if (origTranCode.equals("Return")) {
                                refundCount++;
                                refundTotal += amount;
                                batchTotal -= amount;
                            } else {
                                saleCount++;
                                saleTotal += amount;
                                batchTotal += amount;
                            }
                        }
                    } else {    
                        // Balance, Issue and Reload files neither count toward the totals nor
                        // block the close.
                        if(tranCode.equals("Balance") || tranCode.equals("Issue") || tranCode.equals("Reload") ){
                            // balance, issue and reload transactions are not counted
                        } else {
                            if (tranCode.equals("VoidSale") || tranCode.equals("VoidReturn") || tranCode.equals("VoidIssue") || tranCode.equals("VoidReload")) {
                                if (pending) {
                                    voidCount++;
                                }
                            } else {
                                // A payment that isn't on the caller's list either fails the
                                // close, with all such payments listed together, or, when orphans
                                // are ignored, gets an ORPHAN element saved into its file once so
                                // that sendTransactions skips it.
                                if (!Boolean.parseBoolean(config.get(CONFIG_KEY_IGNORE_ORPHAN_PAYMENTS))) {
                                    if (incomplete.length() == 0) {
                                        incomplete.append("Following payments were not accounted for: ");
                                    }
                                    incomplete.append(Formatter.formatAmount(amount, false) + " (Ref:" + reference + ") ");
                                } else {
                                    try {
                                        Document orphan = load(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                                        Element r = orphan.getDocumentElement();
                                        if (r.getElementsByTagName("ORPHAN").getLength() == 0) {
                                            r.appendChild(createElement(orphan, "ORPHAN", "true"));
                                            saveMessage(hostName, getBatchId(merchant), merchant, orphan, reference, true);
                                        }
                                    } catch (Exception e) {
                                        Log.e(e);
                                    }
                                }
                            }     
                        }
                    }  
                }
            }
        }

        // Every unaccounted payment found in the loop is reported in one ProtocolException.
        if (incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        }
        
        // Requested references without a current file must exist in the merchant's archive. Those
        // that do go into previousReferences, and any that don't fail the close.
        if (!refs.isEmpty()) {
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);
            for (String reference : refs) {
                if (archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
		            previousReferences.add(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }
            // Archived references the caller didn't ask for must belong to orphan files in the
            // previous batch. With orphans ignored, every failure in this check, including the
            // thrown ProtocolException, is logged nowhere and skipped.
            if (!archiveRefs.isEmpty()) {
                for (String reference : archiveRefs) {
                    String prevBatchId = prevBatchId(batchId);
                    try {
                        Document transaction = load(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + BATCH_PREFIX + merchant + "_" + prevBatchId + "_req_" + reference + ".phn");
                        Element root = transaction.getDocumentElement();
                        if (!Boolean.parseBoolean(XmlUtils.getValue(root, "ORPHAN"))) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(archiveRefs.toArray()));
                        }
                    } catch(Exception ex) {
			            if (!Boolean.parseBoolean(config.get(CONFIG_KEY_IGNORE_ORPHAN_PAYMENTS))) {
                            throw ex;
                        }
		            }
                }
            }
        }

        // When nothing was counted and no void is pending, null is returned. closeBatch then
        // closes the batch on this side without contacting the host.
        if (batchCount > 0 || voidCount > 0) {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
            Element tstream = doc.createElement("TStream");
            Element root = doc.createElement("Admin");
            doc.appendChild(tstream);
            tstream.appendChild(root);      
            Element field = doc.createElement("MerchantID");
            field.appendChild(doc.createTextNode(merchant));
            root.appendChild(field);
            field = doc.createElement("TranCode");
            field.appendChild(doc.createTextNode("BatchClose"));
            root.appendChild(field);
            field = doc.createElement("Memo");
            field.appendChild(doc.createTextNode(config.get(CONFIG_KEY_MEMO)));
            root.appendChild(field);
            field = doc.createElement("BatchNo");
            field.appendChild(doc.createTextNode(batchId));
            root.appendChild(field);
            field = doc.createElement("BatchItemCount");
            field.appendChild(doc.createTextNode(Long.toString(batchCount)));
            root.appendChild(field);
            field = doc.createElement("NetBatchTotal");
            field.appendChild(doc.createTextNode(Formatter.formatAmount(batchTotal, false)));
            root.appendChild(field);
            field = doc.createElement("CreditPurchaseCount");
            field.appendChild(doc.createTextNode(Long.toString(saleCount)));
            root.appendChild(field);
            field = doc.createElement("CreditPurchaseAmount");
            field.appendChild(doc.createTextNode(Formatter.formatAmount(saleTotal, false)));
            root.appendChild(field);
            field = doc.createElement("CreditReturnCount");
            field.appendChild(doc.createTextNode(Long.toString(refundCount)));
            root.appendChild(field);
            field = doc.createElement("CreditReturnAmount");
            field.appendChild(doc.createTextNode(Formatter.formatAmount(refundTotal, false)));
            root.appendChild(field);
            // Debit counts and amounts are always sent as zero, because only credit transactions
            // are totalled here.
            field = doc.createElement("DebitPurchaseCount");
            field.appendChild(doc.createTextNode("0"));
            root.appendChild(field);
            field = doc.createElement("DebitPurchaseAmount");
            field.appendChild(doc.createTextNode("0.00"));
            root.appendChild(field);
            field = doc.createElement("DebitReturnCount");
            field.appendChild(doc.createTextNode("0"));
            root.appendChild(field);
            field = doc.createElement("DebitReturnAmount");
            field.appendChild(doc.createTextNode("0.00"));
            root.appendChild(field);
        }
       
        return doc;
    }

    /**
     * Builds the admin request that empties the host's copy of the batch before closeBatch sends
     * everything again.
     */
    private Document getBatchClear(Map<String, String> config) throws TransformerException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element stream = doc.createElement("TStream");
        Element admin = doc.createElement("Admin");
        doc.appendChild(stream);
        stream.appendChild(admin);      
        Element field = doc.createElement("MerchantID");
        field.appendChild(doc.createTextNode(config.get(CONFIG_KEY_MID)));
        admin.appendChild(field);
        field = doc.createElement("TranCode");
        field.appendChild(doc.createTextNode("BatchClear"));
        admin.appendChild(field);
        field = doc.createElement("Memo");
        field.appendChild(doc.createTextNode(config.get(CONFIG_KEY_MEMO)));
        admin.appendChild(field);
        return doc;
    }

    /**
     * Builds the admin request whose reply supplies the host's own BatchNo for the following
     * BatchClose.
     */
    private Document getBatchSummary(Map<String, String> config) throws TransformerException, ParserConfigurationException, SAXException {
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        Element stream = doc.createElement("TStream");
        Element admin = doc.createElement("Admin");
        doc.appendChild(stream);
        stream.appendChild(admin);      
        Element field = doc.createElement("MerchantID");
        field.appendChild(doc.createTextNode(config.get(CONFIG_KEY_MID)));
        admin.appendChild(field);
	field = doc.createElement("TranCode");
	field.appendChild(doc.createTextNode("BatchSummary"));
	admin.appendChild(field);
	field = doc.createElement("Memo");
	field.appendChild(doc.createTextNode(config.get(CONFIG_KEY_MEMO)));
	admin.appendChild(field);
        return doc;
    }
    
    /**
     * Looks the merchant up in the inherited batches map. A missing entry means no batch is open,
     * which is reported as BatchNotFoundException with the closed-batch message.
     */
    protected String getBatchId(String merchant) throws BatchNotFoundException {
        String batchId = null;
        if (batches.containsKey(merchant)) {
            batchId = (String) batches.get(merchant);
        } else {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return batchId;
    }
    
    /**
     * A batch id counts as open only while batches.contains reports it. Every send path checks
     * this inside its lock on the batch id.
     */
    protected boolean isClosed(String batchId) {
        return !(batches.contains(batchId));
     }
    
    /**
     * Maps the first character of an AVS result to a description. An empty or unknown code returns
     * "AVS response unknown: " followed by the raw value.
     */
    private String getAVSResponse(String data) {
        String response = "AVS response unknown: " + data;
        if (data.length() > 0) {
            switch(data.charAt(0)) {
                case 'A':
                    response = "Address: Address matches, ZIP code does not match";
                    break;
                case 'B':
                    response = "IncompatiBle formats (postal code): Street addresses match. Postal code not verified due to incompatible formats. (Acquirer sent both street address and postal code)"; 
                    break;
                case 'C':
                    response = "InCompatible formats (all information): Street address and postal code not verified due to incompatible formats. (Acquirer sent both street address and postal code.";
                    break;
                case 'D': 
                    response = "Street aDdresses and postal codes match";
                    break;
                case 'E':
                    response = "Edit error: For example, AVS not allowed for this transaction";
                    break;
                case 'G':
                    response = "Global non-AVS participant.";
                    break;
                case 'I':
                    response = "* International Transaction: Address information not verified for international transaction.";
                    break;
                case 'M':
                    response = "* Match: Street addresses and postal codes match.";
                    break;
                case 'N':
                    response = "No: Address and ZIP code do not match";
                    break;
                case 'P':
                    response = "Postal codes match. Street address not verified due to incompatible formats (Acquirer sent both street address and postal code)"; 
                    break;
                case 'R':
                    response = "Retry: System unavailable or timed out";
                    break;
                case 'S':
                    response = "Service not Supported: Issuer does not support AVS at Visa, INAS, or the issuer processing center";
                    break;
                case 'U':
                    response = "Unavailable: Address information not verified for domestic transactions";
                    break;
                case 'W':
                    response = "Whole ZIP: Nine-digit ZIP code matches, address does not match";
                    break;
                case 'X':
                    response = "EXact: Address and nine-digit ZIP code match";
                    break;
                case 'Y':
                    response = "Yes: Address and five-digit ZIP code match";
                    break;
                case 'Z':
                    response = "ZIP: Five-digit ZIP code matches, address does not match";
                    break;
            }
        }
        return response;
    }
    
    /**
     * Maps the first character of a CVV result to a description. An empty or unknown code gives
     * "Card verification unknown".
     */
    private String getCVResponse(String data) {
        String response = "Card verification unknown";
        if (data.length() > 0) {
            switch(data.charAt(0)) {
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
    
    /**
     * Writes a request to its archive file, overwriting any earlier version. AcctNo and ExpDate
     * are encrypted only for the write and then restored, so the caller can keep using the
     * in-memory document in plain form. The checksum attribute that load checks is set when
     * requested, and it stays on the in-memory root afterwards. The replicator, when present, is
     * told which file changed.
     */
    protected void saveMessage(String host, String batchId, String merchant, Document message, String reference, boolean addSelnotoChecksum) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Element root = message.getDocumentElement();
        OutputStream out = null;
        String filename = archiveFilename(BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn");
        try {
            if (debug) {
                Log.p("Saving: " + filename);
            }

            if (addSelnotoChecksum) {
                root.setAttribute("selnotoChecksum", encryptData(getSynchronousKey()));
            }
            
            String number = XmlUtils.getValue(root, "AcctNo");
            String expDate = XmlUtils.getValue(root, "ExpDate");
            if (number != null) {
                XmlUtils.setValue(root, "AcctNo", encryptData(number));
            }
            if (expDate != null) {
                XmlUtils.setValue(root, "ExpDate", encryptData(expDate));
            }
            
            // The same file name is reused for every state of a transaction, so each save replaces
            // the previous version.
            out = new FileOutputStream(OS.isMacOS ? new File(filename).getCanonicalFile() : new File(filename));
            transformer.transform(new DOMSource( message ), new StreamResult(out)); 

            if (number != null) {
                XmlUtils.setValue(root, "AcctNo", number);
            }
            if (expDate != null) {
                XmlUtils.setValue(root, "ExpDate", expDate);
            }
            
        } finally {
            // A failure while closing the stream is only logged, so it never hides an exception
            // from the write itself.
            try {
                if (out != null) {
                    out.close();
                }
            }catch(Exception ex) {
                Log.e(ex);
            }
        }
        
        if (replicator != null) {
            replicator.fireEvent(archive + BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn");
        }
    }

    /**
     * Rewrites each file of a closed batch without its Account, AVS and CVVData elements and
     * without a checksum. load accepts files that lack the checksum. A file that fails to load or
     * save is logged and left as it is, and the rest are still processed.
     */
    @Override
    protected void archiveBatch(String host, String batchId, String merchant) throws IOException {
        String prefix = BATCH_PREFIX + merchant + "_" + batchId + "_req_";
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String[] list = file.list(new RequestFilter(prefix));
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                try {
                    String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                    Document message = load(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                    Element root = message.getDocumentElement();
                    Element transaction = XmlUtils.getElement(root, "Transaction");
                    Element child = XmlUtils.getElement(root, "Account");
                    if (child != null) {
                        transaction.removeChild(child);
                    }
                    child = XmlUtils.getElement(root, "AVS");
                    if (child != null) {
                        transaction.removeChild(child);
                    }
                    child = XmlUtils.getElement(root, "CVVData");
                    if (child != null) {
                        transaction.removeChild(child);
                    }
                    saveMessage(hostName, batchId, merchant, message, reference, false);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        }
    }
    
    /**
     * True when the stored request carries a PARTIAL_AUTH_TOTAL element, which saveResponse adds
     * on a partial approval.
     */
    public boolean isPartialAuth(Document message) {
        return (XmlUtils.getElement(message.getDocumentElement(), "PARTIAL_AUTH_TOTAL") != null);
    }
    
    /**
     * Builds an archive path for a name that contains a caller-given reference, and rejects it
     * unless its canonical parent is the archive directory itself. For example, a reference of
     * "x/y" resolves into a subdirectory and is refused with "Invalid reference number".
     */
    private String archiveFilename(String name) throws IOException {
        String separator = FileSystemStorage.getInstance().getFileSystemSeparator() + "";
        String filename = getArchivePath() + separator + name;
        File base = new File(getArchivePath() + separator).getCanonicalFile();
        File parent = new File(filename).getCanonicalFile().getParentFile();
        if (parent == null || !base.equals(parent)) {
            throw new IOException("Invalid reference number: " + name);
        }
        return filename;
    }
    
    /**
     * Accepts archive file names that start with the given prefix. The directory argument is
     * ignored, and callers build the prefix from merchant, batch id and "_req_".
     */
    protected class RequestFilter implements FilenameFilter{
        private final String filter;
        public RequestFilter(String filter){
            this.filter = filter;
        }
        
        @Override
        public boolean accept(File dir, String name) {
            return name.startsWith(filter);
        }
    }
}
