/*
 * Runs card payments for one host over the VXN client. sale, authorize, refund, cancel and adjust
 * build a Message from decrypted card data or from a stored request, send it through a retrying
 * send, and save the result as a request file in the archive named by merchant, batch id and
 * reference. The inherited batches map holds the open batch id for each merchant: openBatch fills
 * it, each transaction looks its id up, checks it and locks on it, and closeBatch removes it after
 * settlement. closeBatch rereads the stored request files through getTransactions, retries pending
 * voids, and sends a balance request followed by the detail records in chunks. writeMessage and
 * readMessage encrypt and decrypt the card number and expiry around the base class's storage.
 */
package com.selnoto.host.gps.east;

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

import net.datawire.vxn3.VXN;
import net.datawire.vxn3.VXNException;
import net.datawire.vxn3.VXNReturnCodeException;
import net.datawire.vxn3.VXNStatusException;

public class PaymentHandler extends PaymentHandlerAdapter {

    /**
     * Sent as field 63 on the administrative and balance requests built here.
     */
    private static final String APPLICATION_INFORMATION = "SELNOTO 3.1";
    /**
     * Sent as field 03 on every request this class assembles, including those that load and adjust
     * build.
     */
    private static final String TERMINAL_TYPE = "OO2";
    private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    /**
     * Both constructors end with setParams, so the inherited settings file, serial parameter and
     * host name are set before any payment call.
     */
    public PaymentHandler() {
        setParams();
    }

    public PaymentHandler(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        setParams();
    }

    /**
     * settings is the file name handed to newBatchId and getReferenceNumber. hostName is the key
     * given to saveBatch, saveMessage, closeBatch and the archive reference lookups. The request
     * files themselves are named with the literal gps_batch_ prefix instead.
     */
    private void setParams(){
        this.settings   = "GPSPaymentHandler.phn";
        this.serialParam = "HOST_GPS_BANK_ID";
        this.hostName = "gps";
    }

    @Override
    public boolean supportsReversal(String cardNumber) {
        // Decided by card brand alone, from the number; a card that none of the five CreditCard
        // checks accepts is reported as not reversible.
        return CreditCard.isVisa(cardNumber) ||
               CreditCard.isMasterCard(cardNumber) ||
               CreditCard.isDiscover(cardNumber) ||
               CreditCard.isDiners(cardNumber) ||
               CreditCard.isJCB(cardNumber);
    }

    @Override
    public boolean supportsPartialReversal(String cardNumber) {
        // Uses the same brand set as supportsReversal; adjust checks it before sending a partial
        // reversal for a pre-auth lowered below its authorized total.
        return CreditCard.isVisa(cardNumber) ||
                CreditCard.isMasterCard(cardNumber) ||
                CreditCard.isDiscover(cardNumber) ||
                CreditCard.isDiners(cardNumber) ||
                CreditCard.isJCB(cardNumber);
    }

    @Override
    public boolean ping() {
        // Reports the host as reachable without sending anything over the VXN client.
        return true;
    }

    /**
     * Returns the open batch id for the config's HOST_GPS_MID and creates one only when getBatchId
     * finds none. The method is synchronized, so two concurrent openBatch calls can't both see no
     * batch and create two ids for one merchant.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String batchId = null;
        String merchant = config.get("HOST_GPS_MID");
        try {
            batchId = getBatchId(merchant);
        } catch (BatchNotFoundException e) {
            try {
                // The new id is saved first and put into batches last, so when newBatchId or
                // saveBatch throws, the merchant still has no open batch. The caller then gets an
                // IOException carrying only the message.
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

    // Send Administrative Request to clear the host.
    private void clearBatch(VXN host, Map<String, String> config) throws Exception {
        // The three administrative requests share this header and differ only in field 08 and the
        // response format. The reference comes from the five-argument getReferenceNumber with
        // false, the same call closeBatch uses for its balance request. getBatchId throws
        // BatchNotFoundException when the merchant has no open batch.
        String merchant = config.get("HOST_GPS_MID");
        String batchId = getBatchId(merchant);
        int reference = getReferenceNumber(settings, hostName, batchId, merchant, false);
        Message message = new Message(new AdministrativeRequest());

        // Field 00 is the reference passed through lPad with '0' and width 6, the same form every
        // other request here uses.
        message.setString("00", lPad(Integer.toString(reference), '0', 6));
        message.setString("01", config.get("HOST_GPS_BANK_ID"));
        message.setString("02", merchant);
        message.setString("03", TERMINAL_TYPE);
        message.setString("08", "A63000");
        message.setString("62", getSystemMarketId(config));
        message.setString("63", APPLICATION_INFORMATION);
        message.setString("64", "0BA0A00000000");

        // Sent on the VXN instance the caller supplies, so the request goes through the retrying
        // send without building a new instance.
        Response response = send(host, config, message, new ClearHostResponse(), reference);

        // Any field 40 other than 000 counts as a failure and is reported with the text from field
        // 45.
        if (!response.getString("40").equals("000")) {
            throw new Exception("Unable to clear host: " + response.getString("45"));
        }

    }


    // Send Administrative Request to return the totals.
    private Response getTotals(VXN host, Map<String, String> config) throws Exception {
        // Uses the same header as clearBatch with a different field 08. The response is returned
        // unchecked, so the caller must inspect field 40 itself.
        String merchant = config.get("HOST_GPS_MID");
        String batchId = getBatchId(merchant);
        int reference = getReferenceNumber(settings, hostName, batchId, merchant, false);
        Message message = new Message(new AdministrativeRequest());

        message.setString("00", lPad(Integer.toString(reference), '0', 6));
        message.setString("01", config.get("HOST_GPS_BANK_ID"));
        message.setString("02", merchant);
        message.setString("03", TERMINAL_TYPE);
        message.setString("08", "A33000");
        message.setString("62", getSystemMarketId(config));
        message.setString("63", APPLICATION_INFORMATION);
        message.setString("64", "0BA0A00000000");

        return send(host, config, message, new AdminTotalsResponse(), reference);
    }


    // Send Administrative Request to return the item details.
    private Response getDetails(VXN host, Map<String, String> config) throws Exception {

        // Uses the same header again; the reply is parsed with the ItemReviewResponse layout and
        // returned without checking field 40.
        String merchant = config.get("HOST_GPS_MID");
        String batchId = getBatchId(merchant);
        int reference = getReferenceNumber(settings, hostName, batchId, merchant, false);
        Message message = new Message(new AdministrativeRequest());

        message.setString("00", lPad(Integer.toString(reference), '0', 6));
        message.setString("01", config.get("HOST_GPS_BANK_ID"));
        message.setString("02", merchant);
        message.setString("03", TERMINAL_TYPE);
        message.setString("08", "A23000");
        message.setString("62", getSystemMarketId(config));
        message.setString("63", APPLICATION_INFORMATION);
        message.setString("64", "0BA0A00000000");

        return send(host, config, message, new ItemReviewResponse(), reference);
    }

    /**
     * Settles the merchant's open batch and reports the outcome in the response instead of
     * throwing; only PublicKeyMismatchException escapes. Code 0 means the batch was closed
     * locally. Code 1 means the host refused or a step failed, and the batch stays open. processed
     * false with a void list means some stored request files were empty. references are the
     * reference numbers the caller expects the batch to hold.
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        String merchant = config.get("HOST_GPS_MID");
        String nonCriticalErrorMsg;
        try {
            // Validation runs before the batch lookup, so a missing HOST_GPS_ setting fails as a
            // generic exception even when no batch is open.
            validate(signature, config);
            String batchId = getBatchId(merchant);
            // getBatchId returns the string object stored in batches. This lock and the ones taken
            // by sale, authorize, refund, cancel and adjust are therefore on the same object, and
            // settlement can't run between the steps of a transaction in the same batch.
            synchronized(batchId) {
                if (isClosed(batchId)) throw new Exception("Batch has been closed, please re-open to process transactions");
                
                // Demo mode closes the batch locally without contacting the host. A
                // NonCriticalException from the local close becomes the non-critical message
                // instead of failing the close.
                if (Boolean.parseBoolean(config.get("HOST_GPS_DEMO_MODE"))) {
                    nonCriticalErrorMsg = "";
                    try {
                        closeBatch(hostName, batchId, merchant, true);
                    } catch (NonCriticalException e) {
                        nonCriticalErrorMsg = e.getMessage();
                    }
                    batches.remove(merchant);
                    response.setProcessed(true);
                    response.setCode("0");
                    // The reference returned in demo mode is read after the local close, using the
                    // same getReferenceNumber call as the live balance request.
                    response.setRefNumber(Integer.toString(getReferenceNumber(settings, hostName, batchId, merchant, false)));
                    response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                    
                } else {
                    // getTransactions fills both collections. previousReferences gets the
                    // requested references found only in the archive, and voidRefs gets the
                    // references whose stored files are empty.
                    Vector previousReferences = new Vector();
                    ArrayList<String> voidRefs = new ArrayList<String>();
                    // getTransactions throws ProtocolException when the stored files and the
                    // requested references disagree; that ends in the generic catch with code 1.
                    Vector transactions = getTransactions(config, batchId, merchant, references, previousReferences, voidRefs);
                    
                    // Empty request files stop settlement before any host contact, and their
                    // references go back under the key void.
                    if (voidRefs.isEmpty()) {
                        Response resp = null;
                        int batchSize = 0;
                        int countSales = 0;
                        int countReturns = 0;
                        long totalSales = 0;
                        long totalReturns = 0;
                        Message message = new Message(new BalanceRequest());
                        String gpsBatchId = null;
                        nonCriticalErrorMsg = "";
                        // -1 means no HOST_GPS_CONNECT_TIMEOUT is configured. A non-numeric value
                        // throws NumberFormatException before any connection is made.
                        int connectTimeout = config.get("HOST_GPS_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_GPS_CONNECT_TIMEOUT"));
        
                        // One VXN instance serves the balance request and every settlement chunk,
                        // unlike the config-only send, which builds a new instance per call.
                        VXN host = VXN.getInstance(getDiscoveryList(config),
                            config.get("HOST_GPS_DID"),
                            merchant,
                            config.get("HOST_GPS_BANK_ID"),
                            config.get("HOST_GPS_SVCID"),
                            config.get("HOST_GPS_APPLICATION"));

                        if (connectTimeout != -1) host.setTimeout(connectTimeout);
        
                        int reference = getReferenceNumber(settings, hostName, batchId, merchant, false);
        
                        // Balance totals cover non-voided messages only. Processing codes starting
                        // 00, 15, 17, 18 or 02 count as sales and 20 as returns, and both sum
                        // field 14 as stored. Code 14 aborts settlement. Any other code only adds
                        // to batchSize. The detail records are sent from the messages kept here,
                        // so a voided message at the end does not hide which record is the last.
                        Vector settled = new Vector();
                        for (Enumeration e = transactions.elements(); e.hasMoreElements();) {
                            Message current = (Message) e.nextElement();
                            String procCode = current.getValue("08").toString();
                            if (!isVoided(current)) {
                                settled.addElement(current);
                                // Only the first non-voided message that carries field 35 supplies
                                // the id sent with the balance request; later values are ignored.
                                if (gpsBatchId == null && current.contains("35")) gpsBatchId = current.getValue("35").toString();
                                if (procCode.startsWith("00") || procCode.startsWith("15") || procCode.startsWith("17") || procCode.startsWith("18") || procCode.startsWith("02")) {
                                    totalSales += Long.parseLong(current.getValue("14").toString());
                                    countSales++;
                                } else if (procCode.startsWith("20")) {
                                    totalReturns += Long.parseLong(current.getValue("14").toString());
                                    countReturns++;
                                } else if (procCode.startsWith("14")) {
                                    // Throwing here aborts before the balance request, so a batch
                                    // holding an unadjusted pre-auth causes no host traffic.
                                    throw new ProtocolException(current.getValue("00") + " has not been adjusted, adjust or void the transaction in order to settle");
                                }
                                // Counts every non-voided message, so codes outside the sale and
                                // return groups raise field 52 without touching either total.
                                batchSize++;
                            }
                        }
        
                        message.setString("00", lPad(Integer.toString(reference), '0', 6));
                        message.setString("01", config.get("HOST_GPS_BANK_ID"));
                        message.setString("02", config.get("HOST_GPS_MID"));
                        message.setString("03", TERMINAL_TYPE);
                        message.setString("08", "A73001");
                        message.setString("62", getSystemMarketId(config));
                        message.setString("63", APPLICATION_INFORMATION);
                        // Example: two sales of 1000 and 2500 and one return of 400 give 53=2,
                        // 54=3500, 55=1, 56=400 and 52=3.
                        message.setInt("53", countSales);
                        message.setLong("54", totalSales);
                        message.setInt("55", countReturns);
                        message.setLong("56", totalReturns);
                        message.setInt("52", batchSize);
                        if (gpsBatchId != null) message.setString("35", gpsBatchId);
        
                        // The balance request uses the same reference as the settlement chunks
                        // that follow it.
                        resp = send(host, config, message, new BalanceResponse(), reference);
        
                        // Only an accepted balance leads on to the detail records. Any other code
                        // ends in the else branch, with the batch left open.
                        if ("000".equalsIgnoreCase(resp.getString("40"))) {
        
                            // sequence numbers the chunks starting at 1, and count holds the
                            // number of records in the chunk being built, at most three.
                            int sequence = 0;
                            int count = 0;
                            Message settlement = new Message(new SettlementRequest());
                            // data gathers the pending records of one chunk, separated by byte 28,
                            // and is replaced with a fresh stream after each send.
                            ByteArrayOutputStream data = new ByteArrayOutputStream(512);
        
                            settlement.setString("00", lPad(Integer.toString(reference), '0', 6));
                            settlement.setString("01", config.get("HOST_GPS_BANK_ID"));
                            settlement.setString("02", config.get("HOST_GPS_MID"));
                            settlement.setString("03", TERMINAL_TYPE);
                            settlement.setString("08", "A83001");
                            // TERMINAL_ID is optional; without it, field 31 is left out of every
                            // chunk.
                            if (config.containsKey("TERMINAL_ID")) settlement.setString("31", config.get("TERMINAL_ID"));
        
                            for (Enumeration e = settled.elements(); e.hasMoreElements(); ) {
        
                                Message current = (Message) e.nextElement();
        
                                if (!isVoided(current)) {
                                    String record = getCreditCardDetailRecord(current);
                                    // Size check for the record about to be added: request length,
                                    // the record itself, 4 more bytes and one separator byte. With
                                    // a 300-byte request and a 150-byte record this is 455, so the
                                    // record is appended. A 220-byte record gives 525, so it is
                                    // not appended, the pending data is sent and the record starts
                                    // the next chunk. A chunk's first record is always appended.
                                    int length = settlement.length() + record.length() + 4 + 1;
                                    // carried means this record did not fit and data already holds
                                    // records. The pending chunk is sent first, and this record
                                    // opens the next one.
                                    boolean carried = length > 512 && data.size() > 0;
        
                                    if (data.size() > 0 && !carried) {
                                        // Record separator (FS)
                                        data.write(28);
                                    }
        
                                    if (!carried) {
                                        data.write(record.getBytes());
                                        count++;
                                    }
        
                                    // A chunk is sent once it holds three records or once this
                                    // record's size check reaches 512.
                                    if (count == 3 || length >= 512) {
                                        sequence++;
                                        settlement.setString("61", lPad(Integer.toString(sequence), '0', 4));
                                        settlement.setBytes("50", data.toByteArray());
        
                                        // A83001 goes out while records remain or while the
                                        // current record is being carried over; A83000 marks the
                                        // last chunk. Seven records are sent as chunks of 3, 3 and
                                        // 1: sequences 0001 and 0002 with A83001 here, and 0003
                                        // with A83000 from the flush below. With six records, the
                                        // second chunk is already the last one here and count
                                        // returns to 0, so the flush sends nothing.
                                        if (e.hasMoreElements() || carried) {
                                            resp = send(host, config, settlement, new SettlementResponse(), reference);
                                        } else {
                                            settlement.setString("08", "A83000");
                                            resp = send(host, config, settlement, new SettlementResponse(), reference);
                                        }
        
                                        // A refused chunk throws with the text of field 45. Chunks
                                        // already accepted are not undone, and the batch stays
                                        // open.
                                        if (!resp.getString("40").equals("000")) {
                                            throw new Exception(resp.getString("45"));
                                        }
        
                                        count = 0;
                                        data = new ByteArrayOutputStream(512);
        
                                        // Fields 50 and 61 are cleared so the next size check
                                        // measures only the fixed header, not the data just sent.
                                        settlement.clear("50");
                                        settlement.clear("61");

                                        // The carried record becomes the first record of the new
                                        // chunk, with count 1 and no leading separator.
                                        if (carried) {
                                            data.write(record.getBytes());
                                            count++;
                                        }
                                    }
                                    // Flushes what remains after the last record; this happens
                                    // when the last record was carried or when the final chunk
                                    // holds one or two records.
                                    if (count > 0 && !e.hasMoreElements()) {
                                        settlement.setString("08", "A83000");
                                        sequence++;
                                        settlement.setString("61", lPad(Integer.toString(sequence), '0', 4));
                                        settlement.setBytes("50", data.toByteArray());
        
                                        resp = send(host, config, settlement, new SettlementResponse(), reference);
        
                                        if (!resp.getString("40").equals("000")) {
                                            throw new Exception(resp.getString("45"));
                                        }
                                    }
                                }
                            }
        
                            try {
                                // The batch is closed locally only after every chunk is accepted.
                                // The flag passed is whether getTransactions found every requested
                                // reference among this batch's own files.
                                closeBatch(hostName, batchId, merchant, previousReferences.isEmpty());
                            } catch (NonCriticalException e) {
                                nonCriticalErrorMsg = e.getMessage();
                            }
                            // Once the merchant's entry is removed, later transactions fail in
                            // getBatchId until openBatch runs again.
                            batches.remove(merchant);
        
                            response.setProcessed(true);
                            response.setCode("0");
                            // resp here is the last settlement reply, or the balance reply when no
                            // record was settled, so field 51 comes from whichever was sent last.
                            response.setMessage(resp.getString("45"));
                            response.setRefNumber(resp.getString("51"));
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
        
                        } else {
                            // A refused balance still counts as processed, with code 1 and the
                            // host's field 45 text.
                            response.setProcessed(true);
                            response.setCode("1");
                            response.setMessage(resp.getString("45"));
                            response.setNonCriticalErrorMessage(nonCriticalErrorMsg);
                        }
                    } else {
                        Map map = new HashMap();
                        map.put("void", voidRefs);
                        // Nothing was sent; the references with empty files go back in the result
                        // map under the key void.
                        response.setProcessed(false);
                        response.setCode("1");
                        response.setResult(map);
                    }
                }
            }
        } catch (PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch (BatchNotFoundException bnfe) {
            // With no open batch the close counts as processed. Code 0 is returned only when
            // equalsArchiveReferences matches the requested references against this merchant's
            // archive; otherwise the code is 1.
            response.setProcessed(true);
            response.setCode(equalsArchiveReferences(hostName, merchant, references) ? "0" : "1");
            response.setMessage(bnfe.getMessage());
        } catch (VXNStatusException ve) {
            Log.e(ve);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ve.getStatusCode() + ": " + ve.getStatusText() + ")");
        } catch (VXNReturnCodeException ve) {
            Log.e(ve);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + ve.getReturnCode() + ")");
        } catch (VXNException ve) {
            // This case is not logged; the cause's message is used when there is one.
            Throwable throwable = ve.getCause();
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process settlement (" + (throwable == null ? ve.getMessage() : throwable.getMessage()) + ")");
        } catch (Exception e) {
            Log.e(e);
            Throwable throwable = e.getCause();
            response.setProcessed(false);
            response.setCode("1");
            // The cause's message is used only when the cause is a VXNException; otherwise the
            // exception's own message is shown.
            response.setMessage("Unable to process settlement (" + (throwable != null && throwable instanceof VXNException ? throwable.getMessage() : e.getMessage()) + ")");
        }
        return response;
    }

    /**
     * Runs a sale in the merchant's open batch. If the card data carries an approval code, the
     * sale is stored as an offline approval without host contact; otherwise capture sends it and
     * saves the approved result. Failures other than PublicKeyMismatchException come back as code
     * 1 with the exception message.
     */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            validate(signature, config);
            String merchant = config.get("HOST_GPS_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                // Checked inside the lock, so a closed batch is refused before a reference number
                // is taken.
                if (isClosed(batchId)) throw new Exception("Batch has been closed, please re-open to process transactions");
                Message message = new Message(new CreditSale());
                // New transactions use the four-argument getReferenceNumber, while the settlement
                // and administrative requests use the five-argument form with false.
                int reference = getReferenceNumber(settings, hostName, batchId, merchant);
                // Card data arrives Base64 encoded and encrypted. Each value is decoded and
                // decrypted here, and a null field stays null.
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
                // getMarketData always returns at least two characters, so field 19 is always set.
                // getAcquirerReferenceData is empty except for cards that CreditCard.isVisa
                // accepts.
                String marketData = getMarketData(config, number, reference);
                String refData = getAcquirerReferenceData(number);

                // load fills the card fields and amounts. It throws ProtocolException for an
                // invalid number or an expired manual card, before any host traffic.
                load(message, config, cardData);


                if (!marketData.isEmpty()) message.setString("19", marketData);
                if (!refData.isEmpty()) message.setString("17", refData);

                // load sets field 18 only when AVS data was supplied, and that field decides
                // between 173000 and 003000.
                if (message.contains("18")) {
                    message.setString("08", "173000");
                } else {
                    message.setString("08", "003000");
                }
                message.setString("00", lPad(Integer.toString(reference), '0', 6));
                // Field 42 comes from the approval code in the card data; a non-empty code turns
                // the sale into an offline approval.
                if (message.getValue("42") != null && !message.getValue("42").toString().isEmpty()) {
                    // Exactly six characters are required; "12345" fails with a message reporting
                    // length 5.
                    if (message.getValue("42").toString().length() != 6)
                        throw new Exception("Approval Code should be 6 characters long. Approval Code entered was " + message.getValue("42").toString().length() + " characters long. Please reenter.");
                    SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");
                    SimpleDateFormat expDateOut = new SimpleDateFormat("yyMM");
                    SimpleDateFormat tranDate = new SimpleDateFormat("yyMMdd");
                    SimpleDateFormat tranTime = new SimpleDateFormat("HHmmss");
                    Date now = new Date();
                    message.setString("11", number);
                    // The expiry is rewritten from MMyy to yyMM, so "0927" becomes "2709". A null
                    // or malformed expiry makes parse throw, and the sale fails.
                    message.setString("12", expDateOut.format(expDateIn.parse(expDate)));
                    message.setString("38", tranDate.format(now));
                    message.setString("39", tranTime.format(now));
                    message.setString("08", "183000");
                    // Field -1 set to "true" marks the stored message as approved offline; cancel
                    // and adjust read it to choose their offline paths.
                    message.setString("-1", "true");
                    // Field 17 is emptied here, so an offline sale carries no acquirer reference
                    // data even when getAcquirerReferenceData returned some.
                    message.setString("17", "");
                    // AUTHORIZED_TOTAL starts equal to the requested total, since there is no host
                    // reply to lower it.
                    message.setString("AUTHORIZED_TOTAL", message.getValue("14").toString());
                    // Fields 10 and 23 hold the track or account data and the security code data
                    // that load set. Both are dropped before the message is saved.
                    message.clear("10");
                    message.clear("23");
                    saveMessage(hostName, batchId, merchant, message, reference, true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Offline Approval");
                    response.setApproval(message.getValue("42").toString());
                    response.setRefNumber(Integer.toString(reference));
                } else {
                    // The locally built response is replaced by the one capture returns, which
                    // also covers demo mode.
                    response = capture(signature, config, cardData, message, reference, batchId, merchant);
                }
            }
        } catch(PublicKeyMismatchException pkme) {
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

    /**
     * Follows the same flow as sale, with a pre-auth message and code 143000. An offline pre-auth
     * is saved without AUTHORIZED_TOTAL and keeps 143000, so adjust later treats it as a pre-auth
     * that never reached the host. closeBatch refuses to settle until that pre-auth is adjusted or
     * voided.
     */
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            String merchant = config.get("HOST_GPS_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) throw new Exception("Batch has been closed, please re-open to process transactions");
                Message message = new Message(new CreditPreAuth());
                int reference = getReferenceNumber(settings, hostName, batchId, merchant);
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
                String marketData = getMarketData(config, number, reference);
                String refData = getAcquirerReferenceData(number);

                load(message, config, cardData);

                if (!marketData.isEmpty()) message.setString("19", marketData);
                if (!refData.isEmpty()) message.setString("17", refData);

                // Set before the approval check and left unchanged on the offline path, unlike
                // sale, which switches its offline copy to 183000.
                message.setString("08", "143000");
                message.setString("00", lPad(Integer.toString(reference), '0', 6));
                if (message.getValue("42") != null && !message.getValue("42").toString().isEmpty()) {
                    if (message.getValue("42").toString().length() != 6)
                        throw new Exception("Approval Code should be 6 characters long. Approval Code entered was " + message.getValue("42").toString().length() + " characters long. Please reenter.");
                    SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");
                    SimpleDateFormat expDateOut = new SimpleDateFormat("yyMM");
                    SimpleDateFormat tranDate = new SimpleDateFormat("yyMMdd");
                    SimpleDateFormat tranTime = new SimpleDateFormat("HHmmss");
                    Date now = new Date();
                    message.setString("11", number);
                    message.setString("12", expDateOut.format(expDateIn.parse(expDate)));
                    message.setString("38", tranDate.format(now));
                    message.setString("39", tranTime.format(now));
                    message.setString("-1", "true");
                    message.clear("10");
                    message.clear("23");
                    saveMessage(hostName, batchId, merchant, message, reference, true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Offline Approval");
                    response.setApproval(message.getValue("42").toString());
                    response.setRefNumber(Integer.toString(reference));
                } else {
                    response = capture(signature, config, cardData, message, reference, batchId, merchant);
                }
            }
        } catch(PublicKeyMismatchException pkme) {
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

    /**
     * Refunds go straight to capture with code 203000. There is no offline path and no acquirer
     * reference data, and the expiry is not decrypted here because load and capture read it from
     * the card data themselves.
     */
    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            String merchant = config.get("HOST_GPS_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) throw new Exception("Batch has been closed, please re-open to process transactions");
                Message message = new Message(new CreditReturn());
                int reference = getReferenceNumber(settings, hostName, batchId, merchant);
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                String marketData = getMarketData(config, number, reference);

                load(message, config, cardData);
                // Market data is set after load, as in sale; load itself never writes field 19.
                if (!marketData.isEmpty()) message.setString("19", marketData);

                message.setString("08", "203000");
                message.setString("00", lPad(Integer.toString(reference), '0', 6));
                response = capture(signature, config, cardData, message, reference, batchId, merchant);
            }

        } catch(PublicKeyMismatchException pkme) {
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

    /**
     * Voids the stored request whose reference is given in the card data. Offline approvals are
     * only flagged locally. Online ones are first reversed; if the host does not answer the
     * reversal with 006, they are voided with an A43000 request. When the host can't be reached,
     * the void is saved as pending so settlement can retry it.
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        Message message = null;
        // reference stays 0 until the card data's reference parses; the catch below uses it only
        // after message has been loaded.
        int reference = 0;
        String merchant = config.get("HOST_GPS_MID");
        MetaData metaData = null;

        try {
            validate(signature, config);
            // A null or non-numeric reference throws NumberFormatException, which is reported
            // through the generic catch as "Unable to process void".
            reference = Integer.parseInt(cardData.getRefNumber());
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) throw new Exception("Batch has been closed, please re-open to process transactions");

                message = new Message(new CreditVoid());
                // The saved request is read into a message carrying CreditVoid metadata, from the
                // file named by merchant, batch id and reference.
                load(message, archive + "gps_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn", true);

                // A second cancel of the same reference fails here, before any host contact.
                if (isVoided(message)) throw new Exception("Transaction has already been voided");

                // An offline approval never reached the host, so marking it voided and saving it
                // is enough.
                if (message.contains("-1") && Boolean.parseBoolean(message.getValue("-1").toString())) {
                    setVoided(message, true);
                    saveMessage(hostName, batchId, merchant, message, reference, true);
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Offline Approval");
                    response.setApproval("Voided");
                    response.setRefNumber(Integer.toString(reference));
                } else {
                    // DEMO MODE
                    if (Boolean.parseBoolean(config.get("HOST_GPS_DEMO_MODE"))) {
                        response.setProcessed(true);
                        response.setCode("0");
                        response.setMessage("Demo Mode Approval");
                        response.setApproval("111111");
                        response.setRefNumber(Integer.toString(reference));
                        // END DEMO MODE

                    } else {
                        // WAS A PARTIAL AUTH?
                        long authorizedTotal = Long.parseLong((String)message.getValue("AUTHORIZED_TOTAL"));
                        // Field 14 is reset to AUTHORIZED_TOTAL so the reversal names the amount
                        // the host approved; after an adjust, the stored field 14 holds the
                        // adjusted total instead.
                        message.setString("14", Long.toString(authorizedTotal));

                        // REVERSAL
                        metaData = message.getMetaData();
                        message.setMetaData(new CreditReversal());
                        // Field 25 and the emptied field 15 apply only to this reversal; field 15
                        // is refilled from field 65 before the fallback void.
                        message.setString("25", "4000");
                        message.setString("15", "");

                        // reversal rewrites field 08 in place with '3' at index 4. It throws
                        // without sending if that index already holds '3'.
                        Response resp = reversal(config, message, reference);

                        // Host code 006 accepts the reversal. The message is saved voided with
                        // AUTHORIZED_TOTAL 0, so a later adjust or cancel sees it as voided.
                        if (resp.getString("40").equals("006")) {
                            setVoided(message, true);
                            message.setString("AUTHORIZED_TOTAL", "0");
                            saveMessage(hostName, batchId, merchant, message, reference, true);

                            response.setProcessed(true);
                            response.setCode("0");
                            response.setMessage("AP".equals(resp.getString("45")) ? "APPROVED" : resp.getString("45"));
                            response.setApproval(message.getValue("42").toString());
                            response.setRefNumber(Integer.toString(reference));
                            if (!message.getValue("14").toString().isEmpty()) {
                                // The approved amount reported is the field 14 set from
                                // AUTHORIZED_TOTAL above.
                                response.setApprovedAmount(new Long(message.getValue("14").toString()));
                            }
                        } else {
                            // When the reversal is refused, the original metadata is restored and
                            // a void request is sent instead.
                            message.setMetaData(metaData);

                            if (message.contains("65")) {
                                // Field 65 holds the tip of the request that adjust replaced; it
                                // becomes field 15 of the void.
                                message.setString("15", message.getValue("65").toString());
                            }

                            message.setString("08", "A43000");

                            // The config overload of send opens its own VXN instance for this
                            // request.
                            resp = send(config, message, new CreditResponse(), reference);

                            response.setProcessed(true);

                            // Only 000 accepts the void. On any other code the stored message
                            // stays unvoided, and the host's text and field 42 are returned.
                            if (resp.getString("40").equals("000")) {
                                setVoided(message, true);
                                message.setString("AUTHORIZED_TOTAL", "0");
                                saveMessage(hostName, batchId, merchant, message, reference, true);

                                response.setCode("0");
                                response.setMessage("AP".equals(resp.getString("45")) ? "APPROVED" : resp.getString("45"));
                                response.setApproval(message.getValue("42").toString());
                                response.setRefNumber(Integer.toString(reference));
                                if (!resp.getString("14").toString().isEmpty()) {
                                    response.setApprovedAmount(new Long(message.getValue("14").toString()));
                                }
                            } else {
                                response.setCode("1");
                                response.setMessage(resp.getString("45"));
                                response.setApproval(resp.getString("42"));
                                response.setRefNumber(Integer.toString(reference));
                            }
                        }

                    }
                }
            }
        } catch(PublicKeyMismatchException pkme) {
            Log.e(pkme);
            throw pkme;
        } catch(Exception e) {
            boolean markPending = false;

            // Connection failures, thrown directly or wrapped by another exception, become a
            // pending void only when the stored message was already loaded.
            if (message != null && (e instanceof VXNException || e.getCause() instanceof VXNException)) {
                try {

                    // The message is rebuilt as the same A43000 void as the fallback above, so
                    // handlePending during settlement can resend it as stored.
                    if (metaData != null) message.setMetaData(metaData);
                    if (message.contains("65")) message.setString("15", message.getValue("65").toString());
                    message.setString("08", "A43000");
                    setVoided(message, true);
                    setPending(message, true);
                    // getBatchId is called again here. If the batch has been closed in the
                    // meantime, the save throws, the inner catch drops the error, and the failure
                    // response below is returned.
                    saveMessage(hostName, getBatchId(merchant), merchant, message, reference, true);
                    // markPending is set only after the save succeeds, so the caller never gets
                    // "Cancelled" for a void that was not stored.
                    markPending = true;
                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Cancelled");
                    response.setRefNumber(Integer.toString(reference));

                } catch(Exception pe) {
                    // Do nothing
                }
            }

            // Every other failure is logged and reported with code 1.
            if (!markPending) {
                Log.e(e);
                response.setProcessed(false);
                response.setCode("1");
                response.setMessage("Unable to process void (" + e.getMessage() + ")");
            }
        }
        return response;
    }

    /**
     * Replaces the stored request for a reference with an adjusted one carrying the new subtotal
     * and tip. A tip-only change is saved locally without host contact; any other change goes
     * through capture. Pre-auths become post-auths, preceded by a partial reversal when the new
     * total is lower, and offline approvals become forced sales.
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {

        PaymentCardDataResponse response = new PaymentCardDataResponse();

        try {
            validate(signature, config);
            String merchant = config.get("HOST_GPS_MID");
            String batchId = getBatchId(merchant);
            synchronized(batchId) {
                if (isClosed(batchId)) throw new Exception("Batch has been closed, please re-open to process transactions");

                // A null reference number throws NullPointerException, which the catch reports
                // like any other failure.
                if (cardData.getRefNumber().isEmpty()) throw new Exception("Reference number not found");

                int reference = Integer.parseInt(cardData.getRefNumber());
                Message original = load(archive + "gps_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn");
                Message message = null;
                boolean tipAdjustOnly = false;
                // A missing field 15 in the original counts as a tip of 0. Amounts are in
                // hundredths, as the orphan report in getTransactions shows by dividing them by
                // 100.
                long currentTotalAmount = Long.parseLong(original.getValue("14").toString());
                long currentExtraAmount = original.contains("15") ? Long.parseLong(original.getValue("15").toString()) : 0;
                long tip = cardData.getTip();
                long subTotal = cardData.getSubTotal();
                long total = subTotal + tip;
                // Without AUTHORIZED_TOTAL, as for an offline pre-auth, the current total serves
                // as the authorized amount.
                long authorizedTotal = original.contains("AUTHORIZED_TOTAL") ? Long.parseLong((String)original.getValue("AUTHORIZED_TOTAL")) : currentTotalAmount;

                // The adjust is tip-only when the original total minus its tip equals the new
                // subtotal. Example: an original of 1200 with a tip of 200, adjusted to a subtotal
                // of 1000 with a tip of 300, gives total 1300 and counts as tip-only.
                if (currentTotalAmount - currentExtraAmount == subTotal) {
                    tipAdjustOnly = true;
                }

                if (isVoided(original)) throw new Exception("Cannot adjust, transaction has already been voided");
                // After a partial approval, the new total can't exceed PARTIAL_AUTH_TOTAL; with
                // 800 approved, an adjust to 900 is refused.
                if (isPartialAuth(original) && total > Long.parseLong((String)original.getValue("PARTIAL_AUTH_TOTAL"))) throw new Exception("Unable to adjust transaction above " + Formatter.formatAmount(Long.parseLong((String)original.getValue("PARTIAL_AUTH_TOTAL"))));

                // Code 14 marks a pre-auth, whether it was approved online or offline; it is
                // turned into a post-auth with code 153000.
                if (original.getValue("08").toString().startsWith("14")) {
                    String accountNumber = original.getValue("11").toString();
                    String expDate = original.getValue("12").toString();
                    // The account data is the account number, byte 28 and the stored yyMM expiry,
                    // the same layout load builds for manual entry.
                    byte[] card = new byte[accountNumber.length() + expDate.length() + 1];

                    // PARTIAL REVERSAL UPON PARTIAL ADJUST (not for an offline pre-auth, which has
                    // no AUTHORIZED_TOTAL because it never reached the host)
                    if (total < authorizedTotal && original.contains("AUTHORIZED_TOTAL") && !isPartiallyReversed(original) && supportsPartialReversal(accountNumber) && !Boolean.parseBoolean(config.get("HOST_GPS_IGNORE_REVERSALS"))) {

                        // A fresh copy is read so the reversal's changes to fields 08, 14, 15 and
                        // 31 do not touch original, whose values are still read below.
                        Message reversal = load(archive + "gps_batch_" + merchant + "_" + batchId + "_req_" + reference + ".phn");
                        // Field 14 carries the new total and field 15 the authorized one. A
                        // pre-auth authorized for 5000 and adjusted to 4000 sends 14=4000 and
                        // 15=5000.
                        reversal.setString("14", Long.toString(total));
                        reversal.setString("15", Long.toString(authorizedTotal));
                        reversal.setMetaData(new CreditPartialReversal());
                        // The reply is not inspected. Only an exception stops the adjust, such as
                        // a failed send or a code that already holds '6'.
                        partialReversal(config, reversal, reference);
                    }

                    message = new Message(new CreditPostAuth());

                    System.arraycopy(accountNumber.getBytes(), 0, card, 0, accountNumber.length());
                    card[accountNumber.length()] = 28;
                    System.arraycopy(expDate.getBytes(), 0, card, accountNumber.length() + 1, expDate.length());
                    message.setString("08", "153000");
                    message.setString("42", original.getValue("42").toString());
                    message.setBytes("10", card);
                    message.setString("11", accountNumber);
                    message.setString("12", expDate);
                    if (config.containsKey("TERMINAL_ID")) message.setString("31", config.get("TERMINAL_ID"));

                } else if (original.contains("-1") && Boolean.parseBoolean(original.getValue("-1").toString())) {

                    // An offline sale becomes a forced sale with code 183040, carrying the offline
                    // approval code.
                    String accountNumber = original.getValue("11").toString();
                    String expDate = original.getValue("12").toString();
                    byte[] card = new byte[accountNumber.length() + expDate.length() + 1];

                    System.arraycopy(accountNumber.getBytes(), 0, card, 0, accountNumber.length());
                    card[accountNumber.length()] = 28;
                    System.arraycopy(expDate.getBytes(), 0, card, accountNumber.length() + 1, expDate.length());
                    message = new Message(new CreditForce());
                    message.setString("08", "183040");
                    message.setString("42", original.getValue("42").toString());
                    message.setBytes("10", card);
                    message.setString("11", accountNumber);
                    message.setString("12", expDate);
                    // Field -1 is set to "false" only when the amount changes, because that adjust
                    // goes to the host through capture. A tip-only adjust is saved without any -1
                    // field.
                    if (!tipAdjustOnly) message.setString("-1", "false");
                    if (config.containsKey("TERMINAL_ID")) message.setString("31", config.get("TERMINAL_ID"));
                } else {
                    // Any other stored request is adjusted in place. A tip-only change keeps the
                    // original code; any other change uses 023000, which closeBatch counts as a
                    // sale.
                    message = new Message(new CreditAdjust());
                    if (tipAdjustOnly) {
                        message.setString("08", original.getValue("08").toString());
                    } else {
                        message.setString("08", "023000");
                    }
                    if (original.getValue("36") != null) message.setString("36", original.getValue("36").toString());
                    message.setString("11", original.getValue("11").toString());
                    message.setString("12", original.getValue("12").toString());
                }

                message.setString("01", config.get("HOST_GPS_BANK_ID"));
                message.setString("02", merchant);
                message.setString("03", TERMINAL_TYPE);
                message.setString("00", lPad(Integer.toString(reference), '0', 6));
                // Field 49 keeps the original total; getCreditCardDetailRecord writes it only when
                // it differs from the new field 14.
                message.setString("49", original.getValue("14").toString());
                // The original tip moves to field 65, where cancel picks it up for a later void.
                if (original.contains("15")) message.setString("65", original.getValue("15").toString());
                message.setString("09", (String)original.getValue("09"));
                // AUTHORIZED_TOTAL is carried forward unchanged, so a later cancel reverses the
                // amount the host approved, not the adjusted total.
                message.setString("AUTHORIZED_TOTAL", Long.toString(authorizedTotal));
                message.setString("14", Long.toString(total));
                // A zero tip removes field 15 instead of storing "0".
                if (cardData.getTip() != 0)
                    message.setString("15", Long.toString(cardData.getTip()));
                else
                    message.clear("15");
                // The original date and time move to fields 47 and 48. Field 38 stays unset on the
                // path that is not tip-only, so capture stamps the current date and time.
                if (original.contains("38")) message.setString("47", original.getValue("38").toString());
                if (original.contains("39")) message.setString("48", original.getValue("39").toString());
                if (original.contains("19")) message.setString("19", original.getValue("19").toString());
                if (original.contains("17")) message.setString("17", original.getValue("17").toString());
                if (original.contains("41")) message.setString("41", original.getValue("41").toString());
                if (original.contains("43")) message.setString("43", original.getValue("43").toString());

                // A tip-only adjust is stored locally with the host data copied from the original
                // and a fresh date and time. It is reported as approved with the original approval
                // code.
                if (tipAdjustOnly) {
                    if (original.getValue("36") != null) message.setString("36", original.getValue("36").toString());
                    if (original.getValue("35") != null) message.setString("35", original.getValue("35").toString());
                    if (message.getValue("42") == null && original.getValue("42") != null ) message.setString("42", original.getValue("42").toString());
                    if (message.getValue("40") == null && original.getValue("40") != null ) message.setString("40", original.getValue("40").toString());
                    SimpleDateFormat tranDate = new SimpleDateFormat("yyMMdd");
                    SimpleDateFormat tranTime = new SimpleDateFormat("HHmmss");
                    Date now = new Date();
                    message.setString("38", tranDate.format(now));
                    message.setString("39", tranTime.format(now));
                    message.clear("10");
                    message.clear("23");
                    saveMessage(hostName, batchId, merchant, message, reference, true);

                    response.setProcessed(true);
                    response.setCode("0");
                    response.setMessage("Approved");
                    response.setApproval(message.getValue("42").toString());
                    response.setRefNumber(Integer.toString(reference));
                } else {
                    // Every adjust that is not tip-only is sent by capture, which overwrites the
                    // stored request when the host approves.
                    response = capture(signature, config, cardData, message, reference, batchId, merchant);
                }
            }
        } catch(PublicKeyMismatchException pkme) {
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

    /**
     * Sends a prepared request, or in demo mode saves it as approved. On host approval it merges
     * the reply into the message and saves it under the reference. Any exception, including one
     * thrown while saving after an approval, triggers reversalOnCommError before code 1 is
     * returned.
     */
    private PaymentCardDataResponse capture(Signature signature, Map<String, String> config, PaymentCardData cardData, Message message, int reference, String batchId, String merchant) {
        PaymentCardDataResponse response = new PaymentCardDataResponse();
        try {
            // DEMO MODE
            if (Boolean.parseBoolean(config.get("HOST_GPS_DEMO_MODE"))) {
                response.setProcessed(true);
                response.setCode("0");
                response.setMessage("Demo Mode Approval");
                response.setApproval("111111");
                response.setRefNumber(Integer.toString(reference));
                saveMessage(hostName, batchId, merchant, message, reference, true);
                // END DEMO MODE
            } else {
                Response resp = send(config, message, new CreditResponse(), reference);

                response.setProcessed(true);

                // Testing
                if (resp.getString("40").equals("094")
                        && config.containsKey("HOST_GPS_FORCE_DUPLICATES")
                        && Boolean.parseBoolean(config.get("HOST_GPS_FORCE_DUPLICATES").toString())) {
                    // When HOST_GPS_FORCE_DUPLICATES is set and the host returns 094, index 4 of
                    // the code becomes '1' and the request is resent once; "003000" becomes
                    // "003010".
                    String procCode = message.getValue("08").toString();
                    procCode = procCode.substring(0, 4) + "1" + procCode.charAt(5);
                    if (debug) Log.p("Forcing GPS duplicate!");
                    message.setString("08", procCode);
                    resp = send(config, message, new CreditResponse(), reference);
                }
                // Testing ends

                if (resp.getString("40").equals("000") || resp.getString("40").equals("010")) {
                    // Host codes 000 and 010 both count as approval; the card number and expiry
                    // are decrypted again from the card data.
                    String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                    String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
                    // A reply without field 14 makes parseLong throw, which leads to the reversal
                    // path.
                    long requestedTotal = Long.parseLong((String)message.getValue("14"));
                    long requestedExtra = message.contains("15") ? Long.parseLong((String)message.getValue("15")) : 0;
                    long approvedTotal = Long.parseLong(resp.getString("14"));

                    // PARTIAL AUTH
                    if (requestedTotal != approvedTotal) {
                        // A partial approval takes the shortfall from the tip first. With 1200
                        // requested including a 200 tip, an approval of 1100 keeps a tip of 100,
                        // while 800 leaves the tip at 0. PARTIAL_AUTH_TOTAL records the approved
                        // total for adjust to check.
                        if (requestedTotal - requestedExtra > approvedTotal)
                            message.setString("15", "0");
                        else
                            message.setString("15", Long.toString(approvedTotal-(requestedTotal-requestedExtra)));
                        message.setString("PARTIAL_AUTH_TOTAL", resp.getString("14"));
                    }

                    message.setString("14", resp.getString("14"));

                    // The card number is filled in only when missing, while a supplied expiry
                    // always replaces field 12 in yyMM form.
                    if (message.getValue("11") == null && number != null && !number.isEmpty()) message.setString("11", number);
                    if (expDate != null && !expDate.isEmpty()) {
                        SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");
                        SimpleDateFormat expDateOut = new SimpleDateFormat("yyMM");
                        message.setString("12", expDateOut.format(expDateIn.parse(expDate)));
                    }
                    // Reply fields 36, 35, 17, 41 and 43 replace the request's values only when
                    // present; closeBatch and the detail record read them at settlement.
                    if (resp.getString("36") != null) message.setString("36", resp.getString("36"));
                    if (resp.getString("35") != null) message.setString("35", resp.getString("35"));
                    if (resp.getString("17") != null) message.setString("17", resp.getString("17"));
                    if (resp.getString("41") != null) message.setString("41", resp.getString("41"));
                    if (resp.getString("43") != null) message.setString("43", resp.getString("43"));
                    // An approval code already in field 42, such as the one adjust copies from the
                    // original, is kept instead of being replaced by the reply's.
                    if (message.getValue("42") == null) message.setString("42", resp.getString("42"));
                    message.setString("40", resp.getString("40"));
                    // The date and time are stamped only when field 38 is missing, so a message
                    // that already has a date keeps both its date and time.
                    if (message.getValue("38") == null) {
                        SimpleDateFormat tranDate = new SimpleDateFormat("yyMMdd");
                        SimpleDateFormat tranTime = new SimpleDateFormat("HHmmss");
                        Date now = new Date();
                        message.setString("38", tranDate.format(now));
                        message.setString("39", tranTime.format(now));
                    }
                    // AUTHORIZED_TOTAL records the approved amount; cancel reverses this amount,
                    // and adjust uses it to decide on a partial reversal.
                    message.setString("AUTHORIZED_TOTAL", resp.getString("14"));
                    // The track or account data and the security code data are dropped before the
                    // save, so neither is stored with the request.
                    message.clear("10");
                    message.clear("23");
                    saveMessage(hostName, batchId, merchant, message, reference, true);

                    response.setCode("0");
                    response.setMessage("AP".equals(resp.getString("45")) ? "APPROVED" : resp.getString("45"));
                    response.setApproval(resp.getString("42"));
                    response.setRefNumber(Integer.toString(reference));
                    if (!resp.getString("14").isEmpty()) response.setApprovedAmount(new Long(resp.getString("14")));
                } else {
                    response.setCode("1");
                    response.setMessage(resp.getString("45"));
                    response.setApproval(resp.getString("42"));
                    response.setRefNumber(Integer.toString(reference));
                }

            }
        } catch (VXNStatusException ve) {
            // Connection failures are logged and followed by an automatic reversal attempt; the
            // response is marked not processed.
            Log.e(ve);
            reversalOnCommError(config, cardData, message, reference);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + ve.getStatusCode() + ": " + ve.getStatusText() + ")");
        } catch (VXNReturnCodeException ve) {
            Log.e(ve);
            reversalOnCommError(config, cardData, message, reference);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + ve.getReturnCode() + ")");

        } catch (VXNException ve) {
            // A VXNException is not logged; the cause's message is shown when there is one.
            Throwable throwable = ve.getCause();
            reversalOnCommError(config, cardData, message, reference);
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + (throwable == null ? ve.getMessage() : throwable.getMessage()) + ")");
        } catch (Exception e) {
            Log.e(e);
            // Failures outside the VXN client also trigger a reversal, so a parse or save error
            // after the host approved still reverses the approval.
            reversalOnCommError(config, cardData, message, reference);
            Throwable throwable = e.getCause();
            response.setProcessed(false);
            response.setCode("1");
            response.setMessage("Unable to process payment (" + (throwable != null && throwable instanceof VXNException ? throwable.getMessage() : e.getMessage() ) + ")");
        }
        return response;
    }

    /**
     * Builds a VXN instance from the configured URLs and identifiers for this one request and
     * hands it to the retrying send.
     */
    private Response send(Map<String, String> config, com.selnoto.host.Message message, MetaData responseFormat, int reference) throws Exception {

        int connectTimeout = config.get("HOST_GPS_CONNECT_TIMEOUT") == null ? -1 : Integer.parseInt(config.get("HOST_GPS_CONNECT_TIMEOUT"));

        VXN host = VXN.getInstance(getDiscoveryList(config),
                                   config.get("HOST_GPS_DID"),
                                   config.get("HOST_GPS_MID"),
                                   config.get("HOST_GPS_BANK_ID"),
                                   config.get("HOST_GPS_SVCID"),
                                   config.get("HOST_GPS_APPLICATION"));

        // A configured timeout replaces the client's default; without one, the default stays.
        if (connectTimeout != -1) host.setTimeout(connectTimeout);

        return send(host, config, message, responseFormat, reference);

    }

    /**
     * Writes the request once and sends it up to HOST_GPS_RETRY_MAX times in total, default 3,
     * with the same bytes and client reference on each try.
     */
    private Response send(VXN host, Map<String, String> config, com.selnoto.host.Message message, MetaData responseFormat, int reference) throws Exception {
        int retryMax = config.containsKey("HOST_GPS_RETRY_MAX") ? Integer.parseInt(config.get("HOST_GPS_RETRY_MAX")) : 3;
        Response response = new Response(responseFormat);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        // Serialized once, outside the loop, so retries never read the message again.
        message.write(out, 0);
        if (debug) Log.p("sending (" + reference + "):" + new String(out.toByteArray()));
        int tries = 0;
        while (true) {
            try {
                // The client reference comes from getClientRef, so every try, and every settlement
                // chunk with the same reference, shares it.
                char[] payload = host.simpleTransaction(getClientRef(reference), toCharArray(out.toByteArray()));
                if (debug) Log.p("Received:" + new String(payload));
                in = new ByteArrayInputStream(toByteArray(payload));
                response.read(in);
                break;
            } catch (Exception e) {
                // A reply that fails to parse counts as a failed try too. With a maximum of 3, the
                // third failure rethrows that attempt's exception; 0 or 1 allow a single attempt.
                if (++tries >= retryMax) throw e;
            }
        }
        return response;
    }


    /**
     * Adds the required host settings to the base check. HOST_GPS_URL_SECONDARY, the timeout, the
     * retry count and the mode flags stay optional.
     */
    @Override
    public void validate(Signature signature, Map<String, String> config) throws Exception {
        super.validate(signature, config);
        if (
           config.get("HOST_GPS_URL_PRIMARY") == null ||
           config.get("HOST_GPS_DID") == null ||
           config.get("HOST_GPS_MID") == null ||
           config.get("HOST_GPS_BANK_ID") == null ||
           config.get("HOST_GPS_SVCID") == null ||
           config.get("HOST_GPS_APPLICATION") == null ) throw new Exception("Configuration for GPS missing params, contact support");
    }

    /**
     * Fills a new request from the card data: identity fields, approval code, AVS data, swiped
     * track data or manual account data after an expiry check, the amounts, the security code
     * field and the terminal id. ProtocolException passes through unchanged. Any other failure,
     * such as a decryption or parse error, becomes an IOException with the same message.
     */
    private void load(Message message, Map<String, String> config, PaymentCardData cardData) throws IOException, ProtocolException {

        try {
            // Track data stays as bytes because it goes into field 10 as it is.
            byte[] track1 = cardData.getTrack1() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack1().getBytes()));
            byte[] track2 = cardData.getTrack2() == null ? null : decryptClientDataToBytes(Base64.decode(cardData.getTrack2().getBytes()));
            String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
            String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
            String cardConf = cardData.getCardSecurityCode() == null ? null : decryptClientDataToString(Base64.decode(cardData.getCardSecurityCode().getBytes()));
            message.setString("01", config.get("HOST_GPS_BANK_ID"));
            message.setString("02", config.get("HOST_GPS_MID"));
            message.setString("03", TERMINAL_TYPE);


            // Checked before any further field is set, so an invalid number leaves only fields 01
            // to 03 in the message.
            if (!CreditCard.isValid(number)) throw new ProtocolException("Invalid card number");

            if (cardData.getApproval() != null && !cardData.getApproval().isEmpty()) message.setString("42", cardData.getApproval());

            if (cardData.getAvsData() != null && !cardData.getAvsData().isEmpty()) {
                String zipCode = cardData.getAvsData();
                // AVS data shorter than 9 characters is right-padded with spaces to 9 by
                // Formatter.rpad. Data longer than 29 is cut to 29, and lengths from 9 to 29 are
                // used as they are.
                if (zipCode.length() < 9) {
                    message.setString("18", Formatter.rpad(zipCode, ' ', 9));
                } else {
                    message.setString("18", zipCode.length() > 29 ? zipCode.substring(0, 29) : zipCode);
                }
            }

            // SWIPED
            if (track1 != null && track1.length != 0) {
                // Track 1 wins over track 2 when both are present, and swiped entries skip the
                // expiry check.
                message.setBytes("10", track1);
                message.setString("09", "200100201000");

            } else if (track2 != null && track2.length != 0) {
                message.setBytes("10", track2);
                message.setString("09", "200100201000");

            } else {

                // Manual entry needs an expiry; a null value makes parse throw, which surfaces as
                // IOException.
                SimpleDateFormat expDateIn  = new SimpleDateFormat("MMyy");
                Date date = expDateIn.parse(expDate);
                Calendar exp = Calendar.getInstance();
                exp.setTime(date);
                // The card stays valid through its expiry month. The date moves to the first day
                // of the next month, and the card is refused from that moment on, so expiry month
                // 09 is accepted until the first of month 10.
                exp.add(Calendar.MONTH, 1);
                exp.set(Calendar.DAY_OF_MONTH, 1);
                if (!Calendar.getInstance().getTime().before(exp.getTime())) {
                    throw new ProtocolException("Expired card");
                }

                SimpleDateFormat expDateOut = new SimpleDateFormat("yyMM");

                // The buffer holds the number, one separator and four expiry characters. Four is
                // the length of the "MMyy" pattern, which matches the "yyMM" output that fills
                // those bytes.
                byte[] accountData = new byte[number.length() + expDateIn.toPattern().length() + 1];

                System.arraycopy(number.getBytes(),  0, accountData, 0, number.length());
                accountData[number.length()] = 28;
                System.arraycopy(expDateOut.format(date).getBytes(), 0, accountData, number.length() + 1, expDateOut.format(date).length());

                message.setBytes("10", accountData);

                // Manual Entry with visa account type
                if (CreditCard.isVisa(number) &&
                        config.containsKey("HOST_GPS_INDUSTRY") &&
                        config.get("HOST_GPS_INDUSTRY").equalsIgnoreCase("RETAIL")) {
                    // Manual entry uses 200100701000 for cards that CreditCard.isVisa accepts when
                    // HOST_GPS_INDUSTRY is RETAIL, and 200100601000 otherwise.
                    message.setString("09", "200100701000");
                } else {
                    message.setString("09", "200100601000");
                }
            }

            // Field 14 is the subtotal plus the tip, and field 15 is the tip, set even when it is
            // 0; a subtotal of 1000 with a tip of 150 gives 14=1150 and 15=150.
            long total = cardData.getTip() + cardData.getSubTotal();
            message.setString("14", Long.toString(total));
            message.setString("15", Long.toString(cardData.getTip()));

            // With presence "1" and a code, field 23 is a two-character prefix chosen by brand,
            // followed by the code passed through lPad with spaces and width 4.
            if (cardData.getCardSecurityCodePresence() != null && "1".equals(cardData.getCardSecurityCodePresence()) && cardConf != null) {
                if (CreditCard.isVisa(number)) {
                    message.setString("23", "11" + lPad(cardConf, ' ', 4));
                } else if (CreditCard.isDiscover(number) || CreditCard.isDiners(number) || CreditCard.isJCB(number)) {
                    message.setString("23","1 " + lPad(cardConf, ' ', 4));
                } else {
                    message.setString("23", "  " + lPad(cardConf, ' ', 4));
                }
            } else if (track1 == null || track1.length == 0 ) {
                if (track2 == null || track2.length == 0 ) {
                    // Without a code and without track data, only the brands handled here get
                    // field 23, built from the presence value with "0" as the default; the first
                    // branch also appends a "0".
                    if (CreditCard.isVisa(number)) {
                        message.setString("23", (cardData.getCardSecurityCodePresence() == null ? "0" : cardData.getCardSecurityCodePresence()) + "0");
                    } else if (CreditCard.isDiscover(number) || CreditCard.isDiners(number) || CreditCard.isJCB(number)) {
                        message.setString("23", cardData.getCardSecurityCodePresence() == null ? "0" : cardData.getCardSecurityCodePresence());
                    }
                }
            }

            // The same optional TERMINAL_ID supplies field 31 elsewhere in this class.
            if (config.containsKey("TERMINAL_ID")) message.setString("31", config.get("TERMINAL_ID"));

        } catch (ProtocolException e) {
            throw e;
        } catch (Exception e) {
            Log.e(e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * After the base class reads the stored map, the card number and expiry are decrypted in
     * place; writeMessage does the reverse.
     */
    @Override
    protected void readMessage(Map map, com.selnoto.host.Message message) throws Exception {
        super.readMessage(map, message);
        String number = (String)message.getValue("11");
        String expDate = (String)message.getValue("12");
        if (number != null) message.setString("11", decryptDataToString(number));
        if (expDate != null) message.setString("12", decryptDataToString(expDate));
    }

    /**
     * Reads a saved request file into a message made with the no-argument constructor;
     * getTransactions, adjust and archiveBatch use it.
     */
    protected Message load(String filename) throws Exception {
        Message message = new Message();
        load(message, filename, true);
        return message;
    }

    /**
     * Loads the stored requests of the batch and checks them against the references the caller
     * expects. Expected requests are returned, with pending voids retried first. Empty files go to
     * voidRefs, and expected references found only in the archive go to previousReferences.
     * Unexpected files raise a ProtocolException or, when HOST_GPS_IGNORE_ORPHAN_PAYMENTS is set,
     * are marked as orphans and kept.
     */
    private Vector getTransactions(Map<String, String> config, String batchId, String merchant, ArrayList<String> references, Vector previousReferences, ArrayList<String> voidRefs) throws Exception {

        // The prefix ends in _req_, so merchant 12 with batch 3 does not match the files of batch
        // 34.
        String prefix = "gps_batch_" + merchant + "_" + batchId + "_req_";
        // On macOS the archive path is made canonical before listing.
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String list[] = file.list(new RequestFilter(prefix));

        // refs is a working copy. Each reference found is removed from it, so whatever remains at
        // the end was not found in this batch's files.
        ArrayList<String> refs = new ArrayList(references);
        StringBuffer incomplete = new StringBuffer();
        Vector transactions = new Vector();

        if (list != null) {
            for(int i = 0; i < list.length; i++) {
                Message message = null;
                // The reference is the text between the prefix and ".phn"; the prefix followed by
                // "17.phn" yields "17".
                String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());

                try {
                    message = load(archive + list[i]);
                } catch (Exception e) {
                    Log.p("Load payment file failed: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                    Log.e(e);
                    // A file that fails to load and is expected, or any such file when orphans are
                    // not ignored, counts as void if it is empty or restores to an empty map;
                    // otherwise the load error ends settlement. An unexpected file that fails to
                    // load while orphans are ignored is passed over.
                    if (refs.contains(reference) ||
                            !Boolean.parseBoolean(config.get("HOST_GPS_IGNORE_ORPHAN_PAYMENTS"))) {
                        File f = new File(getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                        Log.p("Payment file exists: " + f.exists());
                        Log.p("Payment file length: " + f.length());
                        if (f.exists() && (f.length() == 0 || restoreObject(Map.class, archive + list[i]).isEmpty())) {
                            Log.p("Empty payment file: " + getArchivePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + list[i]);
                            voidRefs.add(reference);
                        } else {
                            throw e;
                        }
                    }
                }

                // A reference whose file was empty is removed from refs so it does not count as
                // missing.
                if (voidRefs.contains(reference)) {
                    refs.remove(reference);
                } else if (refs.contains(reference)) {
                    transactions.addElement(message);
                    // Pending entries are retried unless HOST_GPS_IGNORE_REVERSALS is set. The
                    // file is rewritten only when handlePending cleared at least one pending flag.
                    if (isPending(message, true) && !Boolean.parseBoolean(config.get("HOST_GPS_IGNORE_REVERSALS")) && handlePending(config, message, Integer.parseInt(reference))) {
                        saveMessage(hostName, batchId, merchant, message, Integer.parseInt(reference), true);
                    }
                    refs.remove(reference);
                } else if (!Boolean.parseBoolean(config.get("HOST_GPS_IGNORE_ORPHAN_PAYMENTS"))) {
                    message.getValue("08").toString();
                    // An unexpected non-voided request blocks settlement. Its amount is divided by
                    // 100 and shown with at least two decimals in the default locale's format, so
                    // 1234 appears as 12.34, followed by its reference.
                    if (!isVoided(message)) {
                        long amount = Long.parseLong(message.getValue("14").toString());
                        NumberFormat formatter = NumberFormat.getInstance();
                        formatter.setMinimumFractionDigits(2);
                        if (incomplete.length() == 0) {
                            incomplete.append("Following payments were not accounted for: ");
                        }
                        incomplete.append(formatter.format(amount / 100.0) + " (Ref:" +reference + ") ");
                    }
                } else {
                    // With orphans ignored, the unexpected file is reloaded, flagged as an orphan
                    // and saved back; a failure here is only logged.
                    try {
                        Message orphan = load(archive + list[i]);
                        setOrphan(orphan, true);
                        saveMessage(hostName, getBatchId(merchant), merchant, orphan, Long.parseLong(reference), true);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
        // All unexpected amounts are reported together in one ProtocolException.
        if (incomplete.length() > 0) {
            incomplete.append("Refresh all terminals and try again. If the problem persists, contact support personnel.");
            throw new ProtocolException(incomplete.toString());
        } else if (!refs.isEmpty()) {
            // Expected references missing from this batch's files must appear among the batch's
            // archive references. Each one found there moves to previousReferences, and any other
            // ends settlement.
            ArrayList<String> archiveRefs = getArchiveReferences(hostName, batchId, merchant);

            for (String reference : refs) {
                if (archiveRefs.contains(reference)) {
                    archiveRefs.remove(reference);
                    previousReferences.addElement(reference);
                } else {
                    throw new ProtocolException("Could not find information for transaction " + reference);
                }
            }

            // Archive references that were not requested are looked up in the previous batch's
            // files, where each must be marked as an orphan.
            if (!archiveRefs.isEmpty()) {
                for (String reference : archiveRefs) {
                    String prevBatchId = prevBatchId(batchId);
                    // The ProtocolException for a request that is not an orphan is thrown inside
                    // this try, so it is dropped as well when orphans are ignored.
                    try {
                        Message message = load(archive + "gps_batch_" + merchant + "_" + prevBatchId + "_req_" + reference + ".phn");
                        if (!isOrphan(message)) {
                            throw new ProtocolException("Could not find information for archived transactions: " + Arrays.toString(archiveRefs.toArray()));
                        }
                    } catch (Exception ex) {
                        // When orphan payments are ignored, a valid archive isn't required
                        if (!Boolean.parseBoolean(config.get("HOST_GPS_IGNORE_ORPHAN_PAYMENTS"))) {
                            throw ex;
                        }
                    }
                }
            }
        }
        return transactions;
    }

    /**
     * Builds one comma-separated detail record for settlement; absent optional fields leave empty
     * slots, so every value keeps its position.
     */
    private String getCreditCardDetailRecord(Message message) {

        StringBuffer record = new StringBuffer();

        record.append(message.getValue("08"));                     //TRANSACTION CODE
        record.append(',');
        record.append(message.getValue("09"));                     //POINT OF SALE DATA
        record.append(',');
        record.append(message.getValue("11"));                     //CARD NUMBER
        record.append(',');
        if (message.contains("12"))
            record.append(message.getValue("12"));                 //EXPIRATION DATE
        record.append(',');
        record.append(message.getValue("14"));                     //TOTAL AMOUNT
        record.append(',');
        if (message.contains("15"))
            record.append(message.getValue("15"));                 //TIP AMOUNT
        record.append(',');
        // Field 49 is written only when it differs from field 14, so only an adjusted request
        // reports an original amount; 1000 adjusted to 1300 writes 1000.
        if (message.contains("49"))
            if (!message.getValue("49").toString().equals(message.getValue("14").toString()))
                record.append(message.getValue("49"));             //ORIGINAL AMOUNT
        record.append(',');
        // A missing field 36 is written as 0000.
        if (message.contains("36"))
            record.append(message.getValue("36"));
        else
            record.append("0000");
        record.append(',');
        if (message.contains("35"))
            record.append(message.getValue("35"));                 //BATCH ID
        record.append(',');
        if (message.contains("40"))
            record.append(message.getValue("40"));                 //RESPONSE CODE
        record.append(',');
        if (message.contains("42"))
            record.append(message.getValue("42"));                 //AUTHORIZATION NUMBER
        record.append(',');
        // Field 38 is required, and a message without it makes toString throw. Field 39 defaults
        // to 000000, and the two are written with no comma between them.
        record.append(message.getValue("38").toString());          //TRANSACTION DATE
        if (message.contains("39"))
            record.append(message.getValue("39").toString());      //TRANSACTION TIME
        else
            record.append("000000");
        record.append(',');
        if (message.contains("47"))
            record.append(message.getValue("47").toString());      //ORIGINAL TRANSACTION DATE
        record.append(',');
        if (message.contains("17"))
            record.append(message.getValue("17").toString());      //ACQUIRER REFERENCE DATA
        record.append(',');
        if (message.contains("19"))
            record.append(message.getValue("19").toString());      //MARKET-SPECIFIC DATA
        record.append(',');
        if (message.contains("41"))
            record.append(message.getValue("41").toString());      //MASTERCARD BANK NET ROUTING AUTHORIZATION NUMBER
        record.append(',');
        if (message.contains("00"))
            record.append(message.getValue("00").toString());      //TRANSACTION REFERENCE NUMBER
        // These commas leave empty slots for the values named beside them.
        record.append(',');                                        //MASTERCARD BANK NET ROUTING TRANSACTION (MCI)
        record.append(',');                                        //MASTERCARD BANK NET ROUTING REJECT COLLECTION IDENTIFIER
        record.append(',');                                        //MASTERCARD BANK NET ROUTING BANK NET DATE
        record.append(',');                                        //CHARGE BACK REFERENCE NUMBER
        if (message.contains("43"))                                //PAYMENT CHANNEL INDICATOR
            record.append(message.getValue("43").toString());
        record.append(',');
        if (message.contains("44")) {                              //AUTHORIZATION AGENT INSTITUTION ID - MASTERCARD ONLY
            record.append(',');
            record.append(message.getValue("44").toString());
        }
        record.append(',');
        record.append(',');

        return record.toString();
    }

    /**
     * Returns "aY" for cards that CreditCard.isVisa accepts and an empty string otherwise; sale
     * and authorize skip field 17 when it is empty.
     */
    private String getAcquirerReferenceData(String cardNumber) {
        StringBuffer refData = new StringBuffer();

        if (CreditCard.isVisa(cardNumber)) {
            refData.append("aY"); // Only visa has ref data
        } else if (CreditCard.isMasterCard(cardNumber)) {
            // Does Master Card also have ref data?
        }

        return refData.toString();
    }

    /**
     * Returns the RETAIL value when HOST_GPS_INDUSTRY equals RETAIL in any letter case, and the
     * default otherwise; the result goes into field 62 of the administrative and balance requests.
     */
    private String getSystemMarketId(Map<String, String> config) {
        String applicationId = "6F******";
        if (config.containsKey("HOST_GPS_INDUSTRY") &&
                config.get("HOST_GPS_INDUSTRY").equalsIgnoreCase("RETAIL")) {
            applicationId = "6R******";
        }
        return applicationId;
    }

    /**
     * Builds "a", then "R" for RETAIL or "F" otherwise, then, for cards that CreditCard.isAMEX
     * accepts, "d" followed by the reference. A RETAIL card of that brand with reference 42 gives
     * "aRd42", and another card outside RETAIL gives "aF".
     */
    private String getMarketData(Map<String, String> config, String cardNumber, long reference) {
        StringBuffer marketData = new StringBuffer();

        marketData.append("a");

        if (config.containsKey("HOST_GPS_INDUSTRY") &&
                config.get("HOST_GPS_INDUSTRY").equalsIgnoreCase("RETAIL")) {
            marketData.append("R");
        } else {
            marketData.append("F");
        }

        if (CreditCard.isAMEX(cardNumber)) {
            marketData.append("d" + reference);
        }

        return marketData.toString();
    }

    /**
     * Looks the batch up by merchant in the inherited batches map. No entry means the batch was
     * closed or never opened, which is reported as BatchNotFoundException.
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
     * Asks batches.contains with the batch id itself, whereas getBatchId looks up by merchant;
     * every transaction method calls it inside the lock, right after getBatchId.
     */
    private boolean isClosed(String batchId) {
        return !batches.contains(batchId);
    }

    /**
     * The primary URL comes first, then the secondary; each is added only when its key is present,
     * so the list holds 0 to 2 entries.
     */
    private List getDiscoveryList(Map<String, String> config) {
        Vector urls = new Vector(2);
        String key = "HOST_GPS_URL_PRIMARY";
        if (config.containsKey(key)) urls.addElement(config.get(key));
        key = "HOST_GPS_URL_SECONDARY";
        if (config.containsKey(key)) urls.addElement(config.get(key));
        return urls;
    }


    /**
     * Builds the client reference for the VXN call: the reference passed through lPad with '0' and
     * width 7, followed by a fixed suffix.
     */
    private String getClientRef(int reference) {
        return lPad(Integer.toString(reference), '0', 7) + "V000306";
    }

    /**
     * For each request file of the batch, strips the card number, the track or account data and
     * the expiry, then saves the file through saveMessage with false. A file that fails is logged
     * and skipped.
     */
    @Override
    protected void archiveBatch(String host, String batchId, String merchant) throws IOException {
        String prefix = "gps_batch_" + merchant + "_" + batchId + "_req_";
        File file = OS.isMacOS ? new File(getArchivePath()).getCanonicalFile() : new File(getArchivePath());
        String list[] = file.list(new RequestFilter(prefix));

        if (list != null) {
            for(int i = 0; i < list.length; i++) {
                try {
                    // The reference is cut out as in getTransactions; a non-numeric one throws in
                    // parseLong, and that file is skipped.
                    String reference = list[i].substring(prefix.length(), list[i].length() - ".phn".length());
                    Message message = load(archive + list[i]);
                    message.clear("11");
                    message.clear("10");
                    message.clear("12");
                    saveMessage(hostName, batchId, merchant, message, Long.parseLong(reference), false);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Encrypts the card number and expiry for the base class's map and then puts the plain values
     * back, so the caller's message is unchanged after saving.
     */
    @Override
    public Map writeMessage(com.selnoto.host.Message message) throws Exception {
        String number = (String)message.getValue("11");
        String expDate = (String)message.getValue("12");
        if (number != null) message.setString("11", encryptData(number));
        if (expDate != null) message.setString("12", encryptData(expDate));

        Map map = super.writeMessage(message);

        // Without this restore, a message still in use after a save would hold ciphertext in
        // fields 11 and 12.
        if (number != null) message.setString("11", number);
        if (expDate != null) message.setString("12", expDate);

        return map;

    }

    /**
     * Attempts an automatic reversal after capture fails. Every error here, including a failed
     * reversal, is only logged, so the caller's failure response stays intact.
     */
    private void reversalOnCommError(Map<String, String> config, PaymentCardData cardData, Message message, int reference) {
        try {
            Message reversalMessage = new Message(new CreditReversal());

            // Each field is copied in its string form into a new message with reversal metadata,
            // which leaves the failed request itself unchanged.
            for (Enumeration e = message.getFields(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = message.getValue(key).toString();
                reversalMessage.setString(key,value);
            }

            // The card number and expiry are filled from the card data only when the request
            // lacked them, with the expiry converted from MMyy to yyMM.
            if (reversalMessage.getValue("11") == null) {
                String number = cardData.getNumber() == null ? null : decryptClientDataToString(Base64.decode(cardData.getNumber().getBytes()));
                if (number != null && !number.isEmpty()) reversalMessage.setString("11", number);
            }

            if (reversalMessage.getValue("12") == null) {
                String expDate = cardData.getExpDate() == null ? null : decryptClientDataToString(Base64.decode(cardData.getExpDate().getBytes()));
                if (expDate != null && !expDate.isEmpty()) {
                    SimpleDateFormat expDateIn = new SimpleDateFormat("MMyy");
                    SimpleDateFormat expDateOut = new SimpleDateFormat("yyMM");
                    reversalMessage.setString("12", expDateOut.format(expDateIn.parse(expDate)));
                }
            }

            String entryMode = reversalMessage.getValue("09").toString();
            reversalMessage.setString("15", "");
            // Index 8 of field 09 is set to '0', so "200100601000" becomes "200100600000".
            reversalMessage.setString("09", entryMode.substring(0, 8) + "0" + entryMode.substring(9)); // change from manual for auto reversals
            reversalMessage.setString("25", "4021"); // Timeout

            String processingCode = (String) reversalMessage.getValue("08");
            // Only codes starting with 00, 14, 17 or 20 are reversed; failed requests with codes
            // 18, 15 or 02, as adjust builds them, are not.
            if (processingCode.startsWith("00") || processingCode.startsWith("14") || processingCode.startsWith("17") || processingCode.startsWith("20")) {
                reversal(config, reversalMessage, reference);
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Sets index 4 of field 08 to '3' on the given message, e.g. "003000" becomes "003030". It
     * refuses when the code already has '3' there.
     */
    private Response reversal(Map<String, String> config, Message message, int reference) throws Exception {

        String processingCode = (String) message.getValue("08");

        // Processing code already marks a reversal
        if (processingCode.charAt(4) == '3') throw new Exception("Transaction has already been reversed");

        // The change is made on the caller's message, so after this call its field 08 holds the
        // reversal code.
        processingCode = processingCode.substring(0, 4) + "3" + processingCode.substring(5);

        message.setString("08", processingCode);

        // Sent through the config overload of send, which opens a new VXN instance.
        return send(config, message, new CreditReversalResponse(), reference);
    }

    /**
     * Sets index 4 to '6', e.g. "143000" becomes "143060". It refuses when the code already has
     * '6' there.
     */
    private Response partialReversal(Map<String, String> config, Message message, int reference) throws Exception {
        String processingCode = (String) message.getValue("08");

        // Processing code already marks a partial reversal
        if (processingCode.charAt(4) == '6') throw new Exception("Transaction has already been partially reversed");

        processingCode = processingCode.substring(0, 4) + "6" + processingCode.substring(5);

        message.setString("08", processingCode);
        // TERMINAL_ID is added as field 31 when configured, as it is on the post-auth that adjust
        // builds.
        if (config.containsKey("TERMINAL_ID")) message.setString("31", config.get("TERMINAL_ID"));

        return send(config, message, new CreditPartialReversalResponse(), reference);
    }

    /**
     * Resends each pending message in the tree as it is stored and clears its pending flag on 000
     * or 010. Returns true when any message in the tree was cleared, which tells getTransactions
     * to save the file.
     */
    private boolean handlePending(Map<String, String> config, com.selnoto.host.Message message, int reference) {
        boolean handledPending = false;

        // A failed resend is logged and leaves the message pending for the next settlement
        // attempt.
        if (isPending(message)) {
            try {
                Response response = send(config, message, new CreditResponse(), reference);
                if (response.getString("40").equals("000") || response.getString("40").equals("010")) {
                    setPending(message, false);
                    handledPending = true;
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }

        // Child messages from getMessages are handled recursively with the same reference, and
        // each is tried even when the parent failed.
        for (com.selnoto.host.Message m : message.getMessages()) {
            if (handlePending(config, m, reference)) {
                handledPending = true;
            }
        }
        return handledPending;

    }

    /**
     * Accepts file names that start with the given prefix; getTransactions and archiveBatch pass
     * the batch's _req_ prefix.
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

}
