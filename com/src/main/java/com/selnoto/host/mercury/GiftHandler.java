/*
 * Handles prepaid gift-card requests for one host by building an XML request document for each
 * operation, sending it as escaped text inside a SOAP call and turning the parsed XML reply into a
 * PaymentCardDataResponse. Every card operation runs validate, looks up the merchant's open batch
 * id in the inherited batches map and then works inside a block synchronized on that id string,
 * where it draws a reference number, builds the request and sends it. openBatch must run for a
 * merchant before any request, or getBatchId throws. Approved requests that are saved become
 * per-request archive files, which cancel reads back by reference to build its void.
 */
package com.selnoto.host.mercury;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.host.GiftHandlerAdapter;
import com.selnoto.host.NonCriticalException;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Gift (PrePaid) cards on the mercury host, through the same SOAP service as PaymentHandler but
 * its "GiftTransaction" operation. A TStream request names the card in Account/AcctNo (or Track2)
 * and the amount in Amount/Purchase; the RStream reply gives CmdStatus, TextResponse, the host's
 * AuthCode and RefNo and the card Balance. Approved requests are kept in the batch archive, with
 * the host's answer merged in, so a void can name the original. Gift batches need no settlement
 * on the host, so closing one only closes it locally.
 */
public class GiftHandler extends GiftHandlerAdapter {

    /**
     * Every stored request file name is this prefix, then merchant, "_", batch id, "_req_",
     * reference and ".phn". requestFileName and the replicator event in saveMessage each build
     * that name, so the two must stay in step.
     */
    private static final String BATCH_PREFIX = "mercury_gift_batch_";
    /**
     * Used in three places: as the SOAP body element, at the end of the SOAPAction header, and
     * with "Response" appended to find the reply element.
     */
    private static final String TRANSACTION_TYPE = "GiftTransaction";
    /**
     * The first endpoint is tried first. The second is used only after the first throws, and
     * validate does not require it.
     */
    private static final String CONFIG_KEY_URL_1 = "HOST_MERCURY_URL_1";
    private static final String CONFIG_KEY_URL_2 = "HOST_MERCURY_URL_2";
    private static final String CONFIG_KEY_MID = "HOST_MERCURY_MID";
    private static final String CONFIG_KEY_PASSWORD = "HOST_MERCURY_PASSWORD";
    private static final String CONFIG_KEY_MEMO = "HOST_MERCURY_MEMO";

    /**
     * Each parse or new document creates its own DocumentBuilder from this factory. setParams sets
     * it up in both constructors, before any use.
     */
    protected final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    public GiftHandler() {
        // settings and hostName must be set before openBatch and capture pass them to the
        // adapter's batch and reference helpers.
        setParams();
    }

    public GiftHandler(FileReplicator replicator, Security.TrustedHostNames trustedHostNames,
            Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        // The replicator handed to the adapter is what saveMessage notifies, and only when it is
        // not null.
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    private void setParams() {
        // Passed to newBatchId and getReferenceNumber as the settings name.
        settings = "MercuryGiftHandler.phn";
        // Passed to saveBatch, closeBatch and getReferenceNumber as the host name.
        hostName = "mercury_gift";
        // As in PaymentHandler: replies and stored files may not declare a DOCTYPE.
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // A parser that lacks this feature only logs the error, and the factory is then used
            // without it.
            Log.e(e);
        }
        factory.setExpandEntityReferences(false);
    }

    @Override
    public boolean ping() {
        // Reports the host as reachable without any network call.
        return true;
    }

    /**
     * An open batch is reused; otherwise a new one is created, saved and registered.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        // Batches are keyed by merchant ID, so each merchant has at most one open batch. The
        // method is synchronized on the handler, so two concurrent opens for the same merchant
        // cannot both create one.
        String merchant = config.get(CONFIG_KEY_MID);
        String batchId = (String) batches.get(merchant);
        if (batchId == null) {
            try {
                batchId = newBatchId(settings, merchant);
                saveBatch(hostName, batchId, merchant, config);
                batches.put(merchant, batchId);
            } catch (Exception ex) {
                throw new IOException(ex.getMessage());
            }
        }
        return batchId;
    }

    /**
     * Closes and archives the batch locally; the host is not contacted.
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get(CONFIG_KEY_MID);
        try {
            // A PublicKeyMismatchException from validate is rethrown to the caller. Every other
            // failure becomes a code "1" response.
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // Locks the same String instance that capture and cancel lock, so a close waits for
            // any request already in flight on this batch.
            synchronized (batchId) {
                String nonCriticalErrorMsg = "";
                try {
                    closeBatch(hostName, batchId, merchant, true);
                } catch (NonCriticalException e) {
                    nonCriticalErrorMsg = e.getMessage();
                }
                // After this, getBatchId fails for the merchant until openBatch creates a new
                // batch.
                batches.remove(merchant);
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Batch closed");
                response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to close batch (" + e.getMessage() + ")");
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Saved, so a later cancel can find the request by its reference.
        return capture(signature, config, cardData, "NoNSFSale", true);
    }

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, "Return", true);
    }

    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, "Issue", true);
    }

    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return capture(signature, config, cardData, "Reload", true);
    }

    /**
     * A balance inquiry is not kept in the batch.
     */
    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        // Because nothing is saved, a balance inquiry's reference can never be voided: cancel
        // finds no file and reports a failure.
        return capture(signature, config, cardData, "Balance", false);
    }

    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return notSupported("Authorization");
    }

    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        return notSupported("Adjustment");
    }

    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> config, PaymentCardData cardData) throws IOException, PublicKeyMismatchException {
        return notSupported("Registration");
    }

    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> config, PaymentCardData cardData, PaymentCardData cardDataFrom) throws PublicKeyMismatchException {
        return notSupported("Balance transfer");
    }

    /**
     * Answers at once without calling validate or contacting the host.
     */
    private PaymentCardDataResponse notSupported(String what) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        response.setProcessed(false);
        response.setCode("1");
        response.setMessage(what + " is not supported for Mercury gift cards");
        return response;
    }

    /**
     * Voids a stored request: NoNSFSale becomes VoidSale, Return VoidReturn, Issue VoidIssue and
     * Reload VoidReload. The voided request replaces the stored one. A request already voided is
     * answered without contacting the host.
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get(CONFIG_KEY_MID);
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                // getBatchId has already found the id, but closeBatch may have removed it while
                // this thread waited for the lock. That is why the check comes after
                // synchronizing.
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                String reference = cardData.getRefNumber();
                if (reference == null || reference.isEmpty()) {
                    // The refNumber to pass here is the one that send returned in the response,
                    // which is also the archive file key.
                    throw new Exception("Reference number not specified");
                }
                // A reference must be a number, so it cannot name a file outside the archive.
                Long.parseLong(reference);
                // Reading the file also decrypts AcctNo. A reference that was never saved, such as
                // one from a balance inquiry, fails here and is reported as an unprocessed void.
                Document message = load(requestFileName(merchant, batchId, reference));
                Element root = message.getDocumentElement();
                String tranCode = XmlUtils.getValue(root, "TranCode");
                // Voiding twice is answered as success with the same reference, so repeating a
                // cancel is harmless.
                if (tranCode.startsWith("Void")) {
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Transaction was previously voided");
                    response.setRefNumber(reference);
                } else {
                    // For example, Return becomes VoidReturn and Reload becomes VoidReload. The
                    // stored RefNo and TranInfo/AuthCode merged in from the original approval
                    // travel with the void.
                    XmlUtils.setValue(root, "TranCode", tranCode.equals("NoNSFSale") ? "VoidSale" : "Void" + tranCode);
                    // Sends with the same reference and save set, so an approved void overwrites
                    // the original file. A later cancel then sees the Void code.
                    response = send(config, message, batchId, merchant, reference, true);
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
            // A refNumber of "0" marks the failure, matching the decline branch in send.
            response.setRefNumber("0");
        }
        return response;
    }

    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, String tranCode, boolean save) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get(CONFIG_KEY_MID);
            String batchId = getBatchId(merchant);
            synchronized (batchId) {
                if (isClosed(batchId)) {
                    throw new Exception("Batch has been closed, please re-open to process transactions");
                }
                // A new reference is drawn under the batch lock for every request, balance
                // inquiries included. It serves as InvoiceNo, RefNo and the archive file key.
                String reference = Integer.toString(getReferenceNumber(settings, hostName, batchId, merchant));
                Document message = load(config, cardData, tranCode, reference);
                response = send(config, message, batchId, merchant, reference, save);
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (Exception e) {
            Log.e(e);
            response.setProcessed(false);
            response.setCode("1");
            // An exception without a message produces the text "null".
            response.setMessage("" + e.getMessage());
        }
        return response;
    }

    /**
     * Builds the TStream of a gift request. Track 2 is sent when present, else the card number.
     * The amount is subtotal plus tip; a balance inquiry carries none.
     */
    protected Document load(Map<String, String> config, PaymentCardData cardData, String tranCode, String reference) throws Exception {
        // Track 2 and the card number arrive as Base64 text of client-encrypted data, so each is
        // decoded and then decrypted. A null field stays null.
        byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
        String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
        Document doc = factory.newDocumentBuilder().newDocument();
        Element tstream = doc.createElement("TStream");
        Element transaction = doc.createElement("Transaction");
        doc.appendChild(tstream);
        tstream.appendChild(transaction);
        transaction.appendChild(createElement(doc, "MerchantID", config.get(CONFIG_KEY_MID)));
        transaction.appendChild(createElement(doc, "TranType", "PrePaid"));
        transaction.appendChild(createElement(doc, "TranCode", tranCode));
        transaction.appendChild(createElement(doc, "InvoiceNo", reference));
        transaction.appendChild(createElement(doc, "RefNo", reference));
        transaction.appendChild(createElement(doc, "Memo", config.get(CONFIG_KEY_MEMO)));
        Element account = doc.createElement("Account");
        // An empty decrypted track falls back to the card number, the same as a missing one.
        if (track2 != null && track2.length != 0) {
            account.appendChild(createElement(doc, "Track2", new String(track2)));
        } else {
            if (number == null || number.isEmpty()) {
                throw new Exception("Card number not specified");
            }
            account.appendChild(createElement(doc, "AcctNo", number));
        }
        transaction.appendChild(account);
        if (!tranCode.equals("Balance")) {
            Element amount = doc.createElement("Amount");
            // Tip is added to subtotal before formatting. For example, a subtotal of 1500 and a
            // tip of 0 pass 1500 to formatAmount, in the units those getters use.
            amount.appendChild(createElement(doc, "Purchase", Formatter.formatAmount(cardData.getSubTotal() + cardData.getTip(), false)));
            transaction.appendChild(amount);
        }
        // LaneID is sent only when the TERMINAL_ID key is present. A key mapped to null becomes an
        // empty element through createElement.
        if (config.containsKey("TERMINAL_ID")) {
            transaction.appendChild(createElement(doc, "LaneID", config.get("TERMINAL_ID")));
        }
        return doc;
    }

    /**
     * Sends the request and reads the answer. On approval the host's RefNo, AuthCode and card
     * number replace the request's (track data is not kept) and, when save is set, the request is
     * stored under reference. A decline returns code 1 with the host's status and text.
     */
    private PaymentCardDataResponse send(Map<String, String> config, Document message, String batchId, String merchant, String reference, boolean save) throws Exception {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        // One connection serves both attempts and is closed in the finally block, whether a reply
        // arrives or both URLs fail.
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        Document reply;
        try {
            try {
                // Only an exception triggers the second URL. A SOAP fault or an empty reply
                // returns a synthesized Error document without throwing, so it is never retried.
                reply = send(connection, config, message, new URL(config.get(CONFIG_KEY_URL_1)));
            } catch (Exception e) {
                if (config.get(CONFIG_KEY_URL_2) == null) {
                    // The first failure is kept as the cause. A failure on the second URL
                    // propagates unwrapped.
                    throw new Exception("Mercury: Unable to send/receive data.", e);
                }
                reply = send(connection, config, message, new URL(config.get(CONFIG_KEY_URL_2)));
            }
        } finally {
            connection.close();
        }
        Element root = message.getDocumentElement();
        Element respRoot = reply.getDocumentElement();
        String commandStatus = XmlUtils.getValue(respRoot, "CmdStatus");
        String textResponse = XmlUtils.getValue(respRoot, "TextResponse");
        String balance = XmlUtils.getValue(respRoot, "Balance");
        String approval = XmlUtils.getValue(respRoot, "AuthCode");
        String authorize = XmlUtils.getValue(respRoot, "Authorize");
        // Processed means the host was reached, even when it declined. The code field tells
        // approval ("0") from decline ("1").
        response.setProcessed(true);
        // The balance is filled in for declines as well as approvals whenever the reply carries
        // one.
        response.setBalance(balance == null || balance.isEmpty() ? null : Long.valueOf(Formatter.parseAmount(balance)));
        if ("Approved".equalsIgnoreCase(commandStatus)) {
            String refNo = XmlUtils.getValue(respRoot, "RefNo");
            String number = XmlUtils.getValue(respRoot, "AcctNo");
            // Only the stored request takes the host's RefNo. The response keeps the local
            // reference, which is what cancel needs to find the file.
            if (refNo != null && !refNo.isEmpty()) {
                XmlUtils.setValue(root, "RefNo", refNo);
            }
            // A request loaded by cancel already carries the AuthCode from its approval, so the
            // void does not get a second TranInfo.
            if (approval != null && XmlUtils.getElement(root, "AuthCode") == null) {
                Element tranInfo = message.createElement("TranInfo");
                tranInfo.appendChild(createElement(message, "AuthCode", approval));
                XmlUtils.getElement(root, "Transaction").appendChild(tranInfo);
            }
            // With Track2 removed and the reply's AcctNo added, the stored file names the card by
            // number alone. If the host returns no AcctNo, the Account element is left empty.
            Element track2 = XmlUtils.getElement(root, "Track2");
            if (track2 != null) {
                Element account = XmlUtils.getElement(root, "Account");
                account.removeChild(track2);
                if (number != null) {
                    account.appendChild(createElement(message, "AcctNo", number));
                }
            }
            if (save) {
                saveMessage(batchId, merchant, message, reference);
            }
            response.setCode("0");
            // For example, CmdStatus "Approved" with TextResponse "AP" gives "Approved: AP". A
            // TextResponse equal to the status, ignoring case, gives just "Approved".
            response.setMessage(commandStatus + (textResponse != null && !textResponse.equalsIgnoreCase(commandStatus) ? ": " + textResponse : ""));
            response.setApproval(approval == null ? "" : approval);
            response.setRefNumber(reference);
            // Authorize is parsed like Balance. When it is missing or empty, the approved amount
            // stays null.
            response.setApprovedAmount(authorize == null || authorize.isEmpty() ? null : Long.valueOf(Formatter.parseAmount(authorize)));
        } else {
            response.setCode("1");
            // A null TextResponse leaves the status alone. The synthesized fault document yields,
            // for example, "Error: No Response".
            response.setMessage(commandStatus + (textResponse == null ? "" : ": " + textResponse));
            response.setRefNumber("0");
        }
        return response;
    }

    /**
     * The TStream travels as escaped text in "tran" with the password in "pw", inside a
     * GiftTransaction element; the reply's GiftTransactionResult holds the RStream as text. A
     * SOAP fault or a reply without an RStream reads as CmdStatus "Error".
     */
    protected Document send(SOAPConnection connection, Map<String, String> config, Document message, URL url) throws Exception {
        SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
        // The SOAPAction header repeats the operation name appended to the service namespace.
        soapMessage.getMimeHeaders().addHeader("SOAPAction", "http://www.mercurypay.com/" + TRANSACTION_TYPE);
        SOAPElement type = soapMessage.getSOAPPart().getEnvelope().getBody().addChildElement(TRANSACTION_TYPE, "", "http://www.mercurypay.com");
        OutputStream out = new ByteArrayOutputStream();
        // The TStream is serialized to a string here. addTextNode then escapes it as element text
        // rather than nesting it as XML.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(message), new StreamResult(out));
        type.addChildElement("tran").addTextNode(out.toString());
        type.addChildElement("pw").addTextNode(config.get(CONFIG_KEY_PASSWORD));
        // saveChanges must follow the header and body edits so that they are written into the
        // message that call sends.
        soapMessage.saveChanges();
        SOAPMessage soapReply = connection.call(soapMessage, url);
        String data = null;
        String fault = null;
        if (soapReply != null) {
            SOAPBody body = soapReply.getSOAPBody();
            if (body.hasFault()) {
                fault = body.getFault().getFaultString();
            } else {
                Iterator elements = body.getChildElements();
                // The loop takes the value of the first element child of the first
                // GiftTransactionResponse element and stops there.
                while (data == null && elements.hasNext()) {
                    Object child = elements.next();
                    if (child instanceof SOAPElement && ((SOAPElement) child).getElementName().getLocalName().equals(TRANSACTION_TYPE + "Response")) {
                        Iterator results = ((SOAPElement) child).getChildElements();
                        while (data == null && results.hasNext()) {
                            Object result = results.next();
                            if (result instanceof SOAPElement) {
                                data = ((SOAPElement) result).getValue();
                            }
                        }
                    }
                }
            }
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Text that is only whitespace is treated as no reply.
        if (data != null && !data.trim().isEmpty()) {
            return builder.parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
        }
        Document doc = builder.newDocument();
        Element rstream = doc.createElement("RStream");
        Element cmdResponse = doc.createElement("CmdResponse");
        doc.appendChild(rstream);
        rstream.appendChild(cmdResponse);
        // Because "Error" is not "Approved", the private send turns this document into a code "1"
        // response carrying the fault string or "No Response".
        cmdResponse.appendChild(createElement(doc, "CmdStatus", "Error"));
        cmdResponse.appendChild(createElement(doc, "TextResponse", fault == null ? "No Response" : fault));
        return doc;
    }

    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        // The adapter's check runs first, so a signature problem surfaces as
        // PublicKeyMismatchException before the configuration is looked at.
        super.validate(signature, config);
        if (config.get(CONFIG_KEY_URL_1) == null || config.get(CONFIG_KEY_MID) == null || config.get(CONFIG_KEY_PASSWORD) == null || config.get(CONFIG_KEY_MEMO) == null) {
            throw new Exception("Configuration for Mercury gift missing params, contact support");
        }
    }

    private Element createElement(Document doc, String name, String value) {
        Element element = doc.createElement(name);
        // A null value becomes an empty text node, so the element is still present in the request.
        element.appendChild(doc.createTextNode(value == null ? "" : value));
        return element;
    }

    private String requestFileName(String merchant, String batchId, String reference) {
        // For example, merchant "123", batch "7" and reference "42" give the archive path, the
        // platform separator, then the prefix followed by "123_7_req_42.phn".
        return getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn";
    }

    /**
     * The card number is stored encrypted and put back in clear in memory afterwards.
     */
    private void saveMessage(String batchId, String merchant, Document message, String reference) throws Exception {
        Element root = message.getDocumentElement();
        String number = XmlUtils.getValue(root, "AcctNo");
        if (number != null) {
            // encryptData replaces the clear number only for the write. The finally block restores
            // it even if writing fails, because send goes on using the message.
            XmlUtils.setValue(root, "AcctNo", encryptData(number));
        }
        String filename = requestFileName(merchant, batchId, reference);
        // On macOS the canonical file, with links resolved, is opened.
        try (OutputStream out = new FileOutputStream(OS.isMacOS ? new File(filename).getCanonicalFile() : new File(filename))) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(message), new StreamResult(out));
        } finally {
            if (number != null) {
                XmlUtils.setValue(root, "AcctNo", number);
            }
        }
        if (replicator != null) {
            // The replicator is notified only after the write succeeded, since any exception
            // leaves the method before this line.
            replicator.fireEvent(archive + BATCH_PREFIX + merchant + "_" + batchId + "_req_" + reference + ".phn");
        }
    }

    private Document load(String filename) throws Exception {
        Document doc;
        try (FileInputStream in = new FileInputStream(OS.isMacOS ? new File(filename).getCanonicalPath() : filename)) {
            doc = factory.newDocumentBuilder().parse(in);
        }
        // The stored number is decrypted on load, so cancel and send work with the clear value.
        // saveMessage encrypts it again when the void overwrites the file.
        String number = XmlUtils.getValue(doc.getDocumentElement(), "AcctNo");
        if (number != null) {
            XmlUtils.setValue(doc.getDocumentElement(), "AcctNo", decryptDataToString(number));
        }
        return doc;
    }

    private String getBatchId(String merchant) throws BatchNotFoundException {
        // A missing merchant key means openBatch was never called or the batch was closed. Callers
        // report this as code "1".
        if (!batches.containsKey(merchant)) {
            throw new BatchNotFoundException("Batch has been closed, please re-open to process transactions");
        }
        return (String) batches.get(merchant);
    }

    private boolean isClosed(String batchId) {
        // Checks whether batches still holds this id. It can differ from the earlier lookup once
        // closeBatch has removed the merchant's entry.
        return !batches.contains(batchId);
    }
}
