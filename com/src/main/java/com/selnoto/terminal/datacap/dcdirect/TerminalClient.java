/*
 * Drives a card reader over HTTP by posting XML requests built in TStream objects to the reader's
 * ProcessEMVTransaction endpoint and parsing the XML replies into RStream objects. Every reader
 * operation goes through fetchResult, which stamps the shared static sequence number on the
 * request and takes the reply's number for the next call. Most operations first send an
 * EMVPadReset and go ahead only when it succeeds. Sales, pre-authorizations and refunds store the
 * reply's RecordNo, RefNo, ProcessData and AcqRefData on the Payment, and later voids, captures,
 * adjustments and incremental authorizations send those values back to act on the same record.
 * Batch close compares the reader's batch summary with the local payments before sending
 * BatchClose.
 */
package com.selnoto.terminal.datacap.dcdirect;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Response;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.net.Security;
import com.selnoto.one.util.android.AppUtils;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Reports;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {
    /**
     * Native helper looked up once for the whole class; each use checks isSupported first, so
     * platforms without a native implementation skip the reorder call.
     */
    private static final AppUtils appUtils = NativeLookup.create(AppUtils.class);
    /**
     * Sequence number shared by every instance: fetchResult sends the current value with each
     * request and replaces it with the one in the reader's reply, so each instance sees the number
     * from the most recent reply of any reader.
     */
    private static String sequenceNo = "0010010010";

    /**
     * The payment terminal given here becomes the inherited paymentTerminal, which supplies the
     * reader's address, port, timeouts, lane id, report name and debug flag.
     */
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal){
        super(trustedHostNames, paymentTerminal);
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return false; // DC Direct does not support adjust
    }

    @Override
    public boolean supportsPrint() {
        return false; // DC Direct does not support print
    }

    @Override
    public boolean supportsReprint() {
        return false; // DC Direct does not support reprint
    }

    @Override
    public boolean supportsReprintLast() {
        return false; // DC Direct does not support reprint last
    }

    /**
     * No session, connection or batch state is kept, because each request is a standalone HTTP
     * post, so these lifecycle calls just report success.
     */
    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        return true;
    }

    /**
     * Reconciles and then closes the reader's open batch. After a pad reset it reads BatchSummary
     * and, unless forceClose is set, compares the reader's item count and net total with the given
     * payments. When they match it sends BatchClose with the summary's figures. Failures come back
     * as an error Status, with a message only for mismatches.
     */
    private Status closeBatch(TreeMap<String, Payment> payments, boolean forceClose) throws Exception {
        try {
            Status status = new Status();

            // When the store parameter DATACAP_AUTO_CLOSE parses as true, nothing is sent to the
            // reader and the new Status is returned as created; a missing parameter parses as
            // false, so the manual close runs.
            if (!Boolean.parseBoolean(Manager.getStore().getParam("DATACAP_AUTO_CLOSE"))) {

                // A failed pad reset marks the status as an error with no message, and no summary
                // is requested.
                if (padReset()) {
                    RStream rStream = batchSummary();
                    // A missing reply or any CmdStatus other than Success from BatchSummary is an
                    // error; a summary with zero items falls through without closing anything and
                    // leaves the status unchanged.
                    if (rStream == null || !rStream.getCmdStatus().equals("Success")) {
                        status.setError(true);
                    } else if (rStream.getBatchItemCount() > 0) {
                        int batchItemCount = 0;
                        int netBatchTotal = 0;

                        // Every payment counts toward the item count, voided or not, but only
                        // non-void payments add total plus change to the net total; e.g. a payment
                        // of 1000 with 200 change plus a voided 500 gives count 2 and net total
                        // 1200.
                        for (Payment payment : payments.values()) {
                            batchItemCount++;
                            if (!payment.isVoid()) {
                                netBatchTotal += payment.getTotal() + payment.getChange();
                            }
                        }

                        // A forced close skips both comparisons; otherwise the total is checked
                        // first, so when both differ only the total mismatch is reported.
                        if (!forceClose) {
                            if (rStream.getNetBatchTotal() != netBatchTotal) {
                                status.setError(true);
                                status.setMessage("DCDirect net batch total (" + Formatter.formatAmount(rStream.getNetBatchTotal()) + ") does not match Selnoto net batch total (" + Formatter.formatAmount(netBatchTotal) + ").");
                            } else if (rStream.getBatchItemCount() != batchItemCount) {
                                status.setError(true);
                                status.setMessage("DCDirect batch item count (" + rStream.getBatchItemCount() + ") does not match Selnoto batch item count (" + batchItemCount + ").");
                            }
                        }

                        Log.p("DCDirect NetBatchTotal : " + Formatter.formatAmount(rStream.getNetBatchTotal()));
                        Log.p("DCDirect BatchItemCount: " + rStream.getBatchItemCount());
                        Log.p("Selnoto    NetBatchTotal : " + Formatter.formatAmount(netBatchTotal));
                        Log.p("Selnoto    BatchItemCount: " + batchItemCount);

                        // BatchClose echoes back the batch number and every count and amount the
                        // reader reported, not the locally computed figures.
                        if (status.isSuccess()) {
                            TStream tStream = new TStream("Admin");
                            tStream.setTranType("Administrative");
                            tStream.setTranCode("BatchClose");
                            tStream.setBatchNo(rStream.getBatchNo());
                            tStream.setBatchItemCount(rStream.getBatchItemCount());
                            tStream.setNetBatchTotal(rStream.getNetBatchTotal());
                            tStream.setCreditPurchaseCount(rStream.getCreditPurchaseCount());
                            tStream.setCreditPurchaseAmount(rStream.getCreditPurchaseAmount());
                            tStream.setCreditReturnCount(rStream.getCreditReturnCount());
                            tStream.setCreditReturnAmount(rStream.getCreditReturnAmount());
                            tStream.setDebitPurchaseCount(rStream.getDebitPurchaseCount());
                            tStream.setDebitPurchaseAmount(rStream.getDebitPurchaseAmount());
                            tStream.setDebitReturnCount(rStream.getDebitReturnCount());
                            tStream.setDebitReturnAmount(rStream.getDebitReturnAmount());
                            // The close reply replaces the summary in rStream, and only its
                            // CmdStatus is checked.
                            rStream = fetchResult(tStream);
                            if (rStream == null || !rStream.getCmdStatus().equals("Success")) {
                                status.setError(true);
                            }
                        }
                    }
                } else {
                    status.setError(true);
                }
            }

            return status;
        } finally {
            // Runs on every exit, so the reorder happens whether the close succeeded, failed or
            // threw.
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        return closeBatch(payments, false);
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> payments) throws Exception {
        return closeBatch(payments, true);
    }

    /**
     * Maps the reader's card type text to a CreditCard constant, ignoring case; DEBIT is reported
     * as VISA, and UNDETERMINED or any unlisted text stays OTHER. A null argument would throw on
     * toUpperCase, so callers check for null and empty first.
     */
    private int getCardType(String cardType) {
        int type = CreditCard.OTHER;

        switch(cardType.toUpperCase()) {
            case "VISA"         : type = CreditCard.VISA; break;
            case "M/C"          : type = CreditCard.MASTER_CARD; break;
            case "AMEX"         : type = CreditCard.AMEX; break;
            case "DCVR"         : type = CreditCard.DISCOVER; break;
            case "DCLB"         : type = CreditCard.DINERS; break;
            case "JCB"          : type = CreditCard.JCB; break;
            case "DEBIT"        : type = CreditCard.VISA; break;
            case "UNDETERMINED" : type = CreditCard.OTHER; break;
        }

        return type;
    }

    /**
     * Maps the reader's entry method to a payment entry mode. Matching is case-sensitive, and KEY
     * or any unlisted value, lower-case variants included, falls back to manual entry.
     */
    private int getCardEntryMode(String cardEntryMode) {
        int entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;

        switch(cardEntryMode) {
            case "SWIPED"       : entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE; break;
            case "KEY"          : entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL; break;
            case "CHIP"         : entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP; break;
            case "CONTACTLESS"  : entryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP; break;
        }

        return entryMode;
    }

    /**
     * Posts one request and parses the reply. It returns null when the response or its data is
     * missing or is not a String, logging the reason only in debug mode, so callers treat null as
     * a failed exchange.
     */
    public RStream fetchResult(TStream tStream) throws Exception {
        // The sequence number is stamped before toString so that the serialized request carries
        // it.
        tStream.setSequenceNo(sequenceNo);
        RStream rStream = null;
        String request = tStream.toString();
        String url = "http://" + paymentTerminal.getIp() + ((paymentTerminal.getPort() == null || paymentTerminal.getPort() == 80) ? "" : ":" + paymentTerminal.getPort()) + "/ProcessEMVTransaction";
        if (paymentTerminal.isDebug()) {
            Log.p("DCDIRECT URL: " + url);
            Log.p("DCDIRECT REQUEST (" + tStream.getTranCode() + "):\n" + request);
        }
        RequestBuilder requestBuilder = Rest.post(url).
                contentType("application/xml").body(request);

        // Timeouts are applied to the builder only when configured, and are also passed to
        // fetchAsString, with 0 for the connect timeout and -1 for the read timeout when they are
        // absent.
        Integer connectTimeout = paymentTerminal.getConnectTimeout();
        Integer readTimeout = paymentTerminal.getReadTimeout();

        if (connectTimeout != null) {
            requestBuilder.timeout(connectTimeout);
        }

        if (readTimeout != null) {
            requestBuilder.readTimeout(readTimeout);
        }

        FetchResult result = FetchResult.fetchAsString(requestBuilder,
                                                    connectTimeout == null ? 0 : connectTimeout,
                                                    readTimeout == null ? -1 : readTimeout
                                                    );
        Response response = result.getResponse();
        if (response != null) {
            Object data = response.getResponseData();
            if (data instanceof String) {
                XMLParser xmlParser = new XMLParser();
                StringReader stringReader = new StringReader((String) data);
                if (paymentTerminal.isDebug()) {
                    Log.p("DCDIRECT RESPONSE (" + tStream.getTranCode() + "):\n" + data);
                }
                // Case-sensitive parsing keeps tag names exactly as the reader sent them when
                // RStream reads the element.
                xmlParser.setCaseSensitive(true);
                Element element = xmlParser.parse(stringReader);
                rStream = new RStream(element);
                // When the reply asks for an EMV parameter download, it is sent at once through a
                // nested fetchResult call; its result is ignored and the original reply is still
                // returned.
                if (rStream.getPostProcess() != null && rStream.getPostProcess().equals("EMVParamDownloadRequired")) {
                    paramDownload();
                }

                // The reply's sequence number, when present and different, becomes the one sent
                // next; this runs after any nested parameter download, so this reply's number
                // replaces the one the download left.
                if (rStream.getSequenceNo() != null && !sequenceNo.equals(rStream.getSequenceNo())) {
                    sequenceNo = rStream.getSequenceNo();
                }
            } else {
                if (paymentTerminal.isDebug()) {
                    if (data != null) {
                        Log.p("DCDIRECT ERROR (" + tStream.getTranCode() + "): Response data is " + data.getClass().getName() + ", expected String.");
                    } else {
                        Log.p("DCDIRECT ERROR (" + tStream.getTranCode() + "): Response data is null.");
                    }
                }
            }
        } else {
            if (paymentTerminal.isDebug()) {
                Log.p("DCDIRECT ERROR (" + tStream.getTranCode() + "): Response returned null.");
            }
        }

        return rStream;
    }

    /**
     * Sends EMVPadReset and reports whether the reader answered Success, with a null reply
     * counting as failure. Callers run it before each card or batch operation and drop the
     * operation when it returns false.
     */
    public boolean padReset() throws Exception {
        boolean padReset = false;

        TStream tStream = new TStream("Transaction");
        tStream.setTranCode("EMVPadReset");
        RStream rStream = fetchResult(tStream);
        if (rStream != null && rStream.getCmdStatus().equals("Success")) {
            padReset = true;
        }

        return padReset;
    }

    /**
     * Sends the EMVParamDownload admin request; fetchResult triggers it on demand and ignores the
     * returned flag.
     */
    public boolean paramDownload() throws Exception {
        boolean success = false;

        TStream tStream = new TStream("Admin");
        tStream.setTranCode("EMVParamDownload");
        RStream rStream = fetchResult(tStream);
        if (rStream != null && rStream.getCmdStatus().equals("Success")) {
            success = true;
        }

        return success;
    }

    /**
     * Returns the raw BatchSummary reply, or null, for batch close and the batch report to read
     * counts and totals from.
     */
    public RStream batchSummary() throws Exception {
        TStream tStream = new TStream("Admin");
        tStream.setTranType("Administrative");
        tStream.setTranCode("BatchSummary");
        return fetchResult(tStream);
    }

    /**
     * Fetches a signature from the reader after an approval that calls for one, and stores it on
     * the payment as PNG captured data. A second pad reset runs first; if it or the GetSignature
     * request fails, the payment simply has no signature.
     */
    private void getSignature(RStream rStream, Payment payment) throws Exception {
        String CVM = rStream.getCVM();
        // Only these two cardholder verification results lead to a signature request; any other
        // CVM, or none, leaves the payment untouched.
        if (CVM != null && (CVM.equals("SIGN") || CVM.equals("PIN VERIFIED AND SIGN"))) {
            if (padReset()) {
                TStream tStream = new TStream("Transaction");
                tStream.setTranCode("GetSignature");
                // Reassigning the parameter only changes the local reference; the caller's
                // approval reply is unaffected.
                rStream = fetchResult(tStream);
                if (rStream != null && rStream.getCmdStatus().equals("Success")) {
                    String signatureStr = rStream.getSignature();
                    if (signatureStr != null) {
                        // Only the part before the first ':#' is passed on, to be split by ':' and
                        // '#'; without that marker no signature is stored.
                        int index = signatureStr.indexOf(":#");
                        if (index != -1) {
                            payment.setCaptured(TerminalClientAdapter.getSignature(
                                    signatureStr.substring(0, index),
                                    ":",
                                    "#"
                            ));
                            payment.setMimeType("image/png");
                        }
                    }
                }
            }
        }
    }

    /**
     * Sale and pre-authorization share authorizeCapture and differ only in the transaction code
     * sent.
     */
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return authorizeCapture(store, terminal, payment, contact, false);
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return authorizeCapture(store, terminal, payment, contact, true);
    }

    /**
     * Base for one tip suggestion: the amount less its share of comps and discounts when
     * isTipAndGratuityBeforeCompAndDisc is true, and less its tax share unless
     * isTipAndGratuityAfterTax is true. E.g. with purchase 10000 on a 10000 order, tax 800, no
     * comps and neither flag set, the base is 9200.
     */
    private long getTipAmount(CustomerOrder order, long amount, int percent) {

        amount = amount -
                (order.isTipAndGratuityBeforeCompAndDisc() ? getPaymentCompAndDiscountAmount(order, amount) : 0) -
                (order.isTipAndGratuityAfterTax() ? 0 : getPaymentTaxAmount(order, amount));

        // amount * percent is computed in long arithmetic before the division by 100.0 and then
        // rounded; e.g. base 9200 at 18% gives 165600 / 100.0 = 1656.
        return Math.round((amount * percent / 100.0));
    }

    /**
     * This payment's share of the order's comps and discounts: the full sum when the amount equals
     * the order total, otherwise prorated by amount over total and rounded. E.g. comps plus
     * discounts of 300 on a 10000 order with a 2500 payment give 75. A zero order total with a
     * nonzero amount yields 0.
     */
    private long getPaymentCompAndDiscountAmount(CustomerOrder order, long amount) {
        long paymentCompAndDiscountAmount = 0;
        if (amount == order.getTotal()) {
            paymentCompAndDiscountAmount = order.getCompTotal() + order.getDiscountTotal();
        } else if (order.getTotal() != 0) {
            paymentCompAndDiscountAmount = Math.round((order.getCompTotal() + order.getDiscountTotal()) * (((double) amount)/order.getTotal()));
        }
        return paymentCompAndDiscountAmount;
    }

    /**
     * Tax share prorated the same way; e.g. tax 800 on a 10000 order with a 5000 payment gives
     * 400.
     */
    private long getPaymentTaxAmount(CustomerOrder order, long amount) {
        long paymentTaxAmount = 0;
        if (amount == order.getTotal()) {
            paymentTaxAmount = order.getTax();
        } else if (order.getTotal() != 0) {
            paymentTaxAmount = Math.round(order.getTax() * (((double) amount)/order.getTotal()));
        }
        return paymentTaxAmount;
    }

    /**
     * Runs an EMV sale or pre-authorization on the reader after a pad reset, optionally offering
     * tip suggestions. It copies the approval details onto the payment or records the decline. It
     * returns true only for an Approved reply; a failed reset or a null reply returns false
     * without touching the payment.
     */
    private boolean authorizeCapture(Store store, Terminal terminal, Payment payment, Contact contact, boolean preAuth) throws Exception {
        try {
            boolean approved = false;

            if (padReset()) {
                TStream tStream = new TStream("Transaction");
                Amount amount = new Amount();
                // Change is folded into the purchase amount, and tax goes in its own field; e.g.
                // subtotal 5000, surcharge 100 and change 2000 send a purchase of 7100.
                long purchase = payment.getSubTotal() + payment.getSurcharge() + payment.getChange();

                tStream.setTranCode(preAuth ? "EMVPreAuth" : "EMVSale");
                tStream.setCollectData("CardholderName");
                // The payment's remote id serves as both invoice and reference number, and becomes
                // the payment's reference number on approval.
                tStream.setInvoiceNo(payment.getRemoteId());
                tStream.setRefNo(payment.getRemoteId());
                tStream.setLaneID(Long.toString(paymentTerminal.getId()));
                tStream.setDuplicate("Override");
                tStream.setAmount(amount);
                // Requesting a record number makes the reply carry the RecordNo that later
                // by-record-number calls need; partial authorization is allowed, so the approved
                // amount can be below the request.
                tStream.setRecordNo("RecordNumberRequested");
                tStream.setFrequency("OneTime");
                tStream.setOkAmount(false);
                tStream.setPartialAuth(true);
                // Manual payments ask the reader to prompt for the account number instead of
                // reading a card.
                if (payment.isManual()) {
                    tStream.setAcctNo("Prompt");
                }

                amount.setPurchase(purchase);
                amount.setTax(payment.getTax());

                // A preset tip or gratuity is sent as the gratuity and no suggestions are shown;
                // only when both are zero and PROMPT_FOR_TIP is set are suggestions built.
                if (payment.getTip() + payment.getGratuity() == 0) {
                    if (paymentTerminal.getBooleanParam("PROMPT_FOR_TIP")) {

                        CustomerOrder order = payment.getOrder();
                        int percent1 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_1", 15);
                        int percent2 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_2", 18);
                        int percent3 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_3", 20);
                        // The fourth percentage defaults to the third plus the gap between the
                        // second and third; with the defaults 15, 18 and 20 it is 20 + 2 = 22.
                        int percent4 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_4", percent3 + Math.abs(percent3-percent2));
                        // Each suggestion is computed on the purchase amount, change included,
                        // after getTipAmount removes comps and tax as the order's flags require.
                        long amount1 = getTipAmount(order, purchase, percent1);
                        long amount2 = getTipAmount(order, purchase, percent2);
                        long amount3 = getTipAmount(order, purchase, percent3);
                        long amount4 = getTipAmount(order, purchase, percent4);

                        // Entries are joined by commas, each made of the percent, '%:' and the
                        // amount from Formatter.formatAmount(amount, false).
                        amount.setGratuitySuggestions(percent1 + "%:" + Formatter.formatAmount(amount1, false) + ","
                                + percent2 + "%:" + Formatter.formatAmount(amount2, false) + ","
                                + percent3 + "%:" + Formatter.formatAmount(amount3, false)+ ","
                                + percent4 + "%:" + Formatter.formatAmount(amount4, false));
                    }
                } else {
                    amount.setGratuity(payment.getTip() + payment.getGratuity());
                }

                RStream rStream = fetchResult(tStream);
                if (rStream != null) {
                    // Only the CmdStatus Approved counts as approval; any other reply is recorded
                    // as a decline.
                    if (rStream.getCmdStatus().equals("Approved")) {
                        String cardType = rStream.getCardType();
                        final String entryMethod = rStream.getEntryMethod();
                        String acctNo = rStream.getAcctNo();
                        String cardholderName = rStream.getCardholderName();
                        Long cashBack = rStream.getCashBack();
                        String aid = rStream.getAID();
                        String appLabel = rStream.getApplicationLabel();

                        // Response code 0 marks approval for callers; the four stored values are
                        // what cancel, capture, adjust and incrementalAuth send back to reference
                        // this transaction.
                        payment.setResponseCode("0");
                        payment.setReferenceNumber(payment.getRemoteId());
                        payment.setApproval(rStream.getAuthCode());
                        payment.setValue("RecordNo", rStream.getRecordNo());
                        payment.setValue("RefNo", rStream.getRefNo());
                        payment.setValue("ProcessData", rStream.getProcessData());
                        payment.setValue("AcqRefData", rStream.getAcqRefData());

                        if (cardType != null && !cardType.isEmpty()) {
                            payment.setCardType(getCardType(cardType));
                        }

                        if (entryMethod != null && !entryMethod.isEmpty()) {
                            payment.setCardEntryMode(getCardEntryMode(entryMethod));
                        }

                        // Only the last four characters are kept; shorter account values are
                        // ignored.
                        if (acctNo != null && acctNo.length() >= 4) {
                            payment.setNumber(acctNo.substring(acctNo.length() - 4));
                        }

                        if (cardholderName != null && !cardholderName.isEmpty()) {
                            payment.setName(cardholderName);
                        }

                        // A cashback amount from the reader replaces the payment's change.
                        if (cashBack != null) {
                            payment.setChange(cashBack);
                        }

                        if (aid != null && !aid.isEmpty()) {
                            payment.setValue("emvAid", aid);
                        }

                        if (appLabel != null && !appLabel.isEmpty()) {
                            payment.setValue("emvApplab", appLabel);
                        }

                        // The reader's authorized amount takes precedence over the purchase echo,
                        // which matters for partial approvals; the signature is requested only
                        // after this, based on the approval reply's CVM.
                        Payment.applyApprovedAmount(store, payment, (rStream.getAuthorize() != null) ? rStream.getAuthorize() : rStream.getPurchase());
                        getSignature(rStream, payment);

                        approved = true;
                    } else {
                        // The DSIX return code becomes the response code, except that a null or
                        // zero code maps to 1 so a failure never reads as the approval code 0;
                        // e.g. status Declined from origin Processor with text DECLINE and code
                        // 1001 gives the message 'Declined by Processor: DECLINE (Code 1001)'.
                        payment.setResponseCode((rStream.getDsixReturnCode() == null || rStream.getDsixReturnCode() == 0) ? "1" : rStream.getDsixReturnCode().toString());
                        payment.setResponseMsg(rStream.getCmdStatus() + " by " + rStream.getResponseOrigin() + ": " + rStream.getTextResponse() + " (Code " + rStream.getDsixReturnCode() + ")");
                    }
                }
            }

            return approved;
        } finally {
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    /**
     * Sends EMVReturn for subtotal plus surcharge, without change, tip or gratuity. Approval
     * details are recorded as for a sale, except cardholder name and cashback; declines follow the
     * same response code rules.
     */
    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        try {
            boolean refund = false;

            if (padReset()) {
                TStream tStream = new TStream("Transaction");
                Amount amount = new Amount();

                tStream.setTranCode("EMVReturn");
                tStream.setInvoiceNo(payment.getRemoteId());
                tStream.setRefNo(payment.getRemoteId());
                tStream.setLaneID(Long.toString(paymentTerminal.getId()));
                tStream.setDuplicate("Override");
                tStream.setAmount(amount);
                tStream.setRecordNo("RecordNumberRequested");
                tStream.setFrequency("OneTime");

                amount.setPurchase(payment.getSubTotal() + payment.getSurcharge());

                RStream rStream = fetchResult(tStream);
                if (rStream != null) {
                    if (rStream.getCmdStatus().equals("Approved")) {
                        final String cardType = rStream.getCardType();
                        final String entryMethod = rStream.getEntryMethod();
                        final String acctNo = rStream.getAcctNo();
                        final String aid = rStream.getAID();
                        final String appLabel = rStream.getApplicationLabel();

                        payment.setResponseCode("0");
                        payment.setReferenceNumber(payment.getRemoteId());
                        payment.setApproval(rStream.getAuthCode());
                        payment.setValue("RecordNo", rStream.getRecordNo());
                        payment.setValue("RefNo", rStream.getRefNo());
                        payment.setValue("ProcessData", rStream.getProcessData());
                        payment.setValue("AcqRefData", rStream.getAcqRefData());
                        if (cardType != null && !cardType.isEmpty()) {
                            payment.setCardType(getCardType(cardType));
                        }

                        if (entryMethod != null && !entryMethod.isEmpty()) {
                            payment.setCardEntryMode(getCardEntryMode(entryMethod));
                        }

                        if (acctNo != null && acctNo.length() >= 4) {
                            payment.setNumber(acctNo.substring(acctNo.length() - 4));
                        }

                        if (aid != null && !aid.isEmpty()) {
                            payment.setValue("emvAid", aid);
                        }

                        if (appLabel != null && !appLabel.isEmpty()) {
                            payment.setValue("emvApplab", appLabel);
                        }

                        Payment.applyApprovedAmount(store, payment, (rStream.getAuthorize() != null) ? rStream.getAuthorize() : rStream.getPurchase());
                        getSignature(rStream, payment);

                        refund = true;
                    } else {
                        payment.setResponseCode((rStream.getDsixReturnCode() == null || rStream.getDsixReturnCode() == 0) ? "1" : rStream.getDsixReturnCode().toString());
                        payment.setResponseMsg(rStream.getCmdStatus() + " by " + rStream.getResponseOrigin() + ": " + rStream.getTextResponse() + " (Code " + rStream.getDsixReturnCode() + ")");
                    }
                }
            }

            return refund;
        } finally {
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    /**
     * Runs an ordinary EMV sale, the same path as sale.
     */
    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return authorizeCapture(store, terminal, payment, contact, false);
    }

    /**
     * Voids an earlier sale or return by record number, choosing VoidReturnByRecordNo when the
     * order is a refund order. It needs the approval code and the RecordNo, RefNo, ProcessData and
     * AcqRefData stored at approval, and the payment's order must be present.
     */
    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        try {
            boolean cancel = false;

            if (padReset()) {
                TStream tStream = new TStream("Transaction");
                Amount amount = new Amount();

                tStream.setTranType("Credit");
                tStream.setTranCode(payment.getOrder().getType() == CustomerOrder.TYPE_REFUND ? "VoidReturnByRecordNo" : "VoidSaleByRecordNo");
                tStream.setInvoiceNo(payment.getRemoteId());
                tStream.setRefNo(payment.getValue("RefNo"));
                tStream.setLaneID(Long.toString(paymentTerminal.getId()));
                tStream.setAuthCode(payment.getApproval());
                tStream.setAmount(amount);
                tStream.setRecordNo(payment.getValue("RecordNo"));
                tStream.setFrequency("OneTime");
                tStream.setProcessData(payment.getValue("ProcessData"));
                tStream.setAcqRefData(payment.getValue("AcqRefData"));

                // Unlike the sale request, change goes in the cashback field and tip plus gratuity
                // in the gratuity field, with purchase limited to subtotal plus surcharge.
                amount.setPurchase(payment.getSubTotal() + payment.getSurcharge());
                amount.setCashBack(payment.getChange());
                amount.setGratuity(payment.getTip() + payment.getGratuity());

                RStream rStream = fetchResult(tStream);
                if (rStream != null) {
                    // An approved void only sets the response code; amounts and stored record
                    // values are left as they were.
                    if (rStream.getCmdStatus().equals("Approved")) {
                        payment.setResponseCode("0");
                        cancel = true;
                    } else {
                        payment.setResponseCode((rStream.getDsixReturnCode() == null || rStream.getDsixReturnCode() == 0) ? "1" : rStream.getDsixReturnCode().toString());
                        payment.setResponseMsg(rStream.getCmdStatus() + " by " + rStream.getResponseOrigin() + ": " + rStream.getTextResponse() + " (Code " + rStream.getDsixReturnCode() + ")");
                    }
                }
            }

            return cancel;
        } finally {
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    private void log(String data) throws Exception {
        FileSystemStorage fss = FileSystemStorage.getInstance();
        String url = fss.getAppHomePath() + "dcdirect.txt";
        OutputStream outputStream = fss.exists(url) ? fss.openOutputStream(url, (int) fss.getLength(url)) : fss.openOutputStream(url);
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        writer.write(data);
        writer.write("\n\n");
        writer.close();
    }

    /**
     * Completes a pre-authorization by record number for new amounts. It runs no pad reset or
     * reorder itself, since adjust does both before and after calling it, and writes the new
     * amounts to the payment only after approval.
     */
    public boolean capture(Store store, Terminal terminal, Payment payment, Contact contact,
                              long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean capture = false;
        TStream tStream = new TStream("Transaction");
        Amount amount = new Amount();

        tStream.setTranType("Credit");
        tStream.setTranCode("PreAuthCaptureByRecordNo");
        tStream.setInvoiceNo(payment.getRemoteId());
        tStream.setRefNo(payment.getValue("RefNo"));
        tStream.setLaneID(Long.toString(paymentTerminal.getId()));
        tStream.setAuthCode(payment.getApproval());
        tStream.setAmount(amount);
        tStream.setRecordNo(payment.getValue("RecordNo"));
        tStream.setFrequency("OneTime");
        tStream.setProcessData(payment.getValue("ProcessData"));
        tStream.setAcqRefData(payment.getValue("AcqRefData"));
        // Change is included in the purchase and tip is merged with gratuity; e.g. subtotal 4000,
        // surcharge 0, change 0, gratuity 0 and tip 800 send purchase 4000 and gratuity 800.
        amount.setPurchase(subTotal + surcharge + change);
        amount.setGratuity(gratuity + tip);

        RStream rStream = fetchResult(tStream);
        if (rStream != null) {
            if (rStream.getCmdStatus().equals("Approved")) {
                payment.setResponseCode("0");
                payment.setApproval(rStream.getAuthCode());

                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                Payment.applyApprovedAmount(store, payment, (rStream.getAuthorize() != null) ? rStream.getAuthorize() : rStream.getPurchase());

                capture = true;
            } else {
                payment.setResponseCode((rStream.getDsixReturnCode() == null || rStream.getDsixReturnCode() == 0) ? "1" : rStream.getDsixReturnCode().toString());
                payment.setResponseMsg(rStream.getCmdStatus() + " by " + rStream.getResponseOrigin() + ": " + rStream.getTextResponse() + " (Code " + rStream.getDsixReturnCode() + ")");
            }
        }

        return capture;
    }

    /**
     * Requests a fresh pre-authorization, by record number, for the new amounts; on approval it
     * voids the earlier one and moves the payment's record values and amounts to the new
     * authorization. It is reached through adjust, which handles the pad reset and the reorder.
     */
    public boolean incrementalAuth(Store store, Terminal terminal, Payment payment, Contact contact,
                               long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        boolean auth = false;
        TStream tStream = new TStream("Transaction");
        Amount amount = new Amount();

        tStream.setTranType("Credit");
        tStream.setTranCode("PreAuthByRecordNo");
        tStream.setInvoiceNo(payment.getRemoteId());
        tStream.setRefNo(payment.getValue("RefNo"));
        tStream.setLaneID(Long.toString(paymentTerminal.getId()));
        tStream.setAuthCode(payment.getApproval());
        tStream.setAmount(amount);
        tStream.setRecordNo(payment.getValue("RecordNo"));
        tStream.setFrequency("OneTime");
        amount.setPurchase(subTotal + surcharge + change);
        amount.setGratuity(gratuity + tip);

        RStream rStream = fetchResult(tStream);
        if (rStream != null) {
            if (rStream.getCmdStatus().equals("Approved")) {
                // The void runs before the new record values are stored, so cancel still reads the
                // old RecordNo, RefNo, ProcessData and AcqRefData and voids the earlier
                // authorization; if the void fails, false is returned and the payment keeps its
                // old record values and amounts.
                if (!cancel(store, terminal, payment, contact)) {
                    return false;
                }
                payment.setResponseCode("0");
                payment.setApproval(rStream.getAuthCode());
                payment.setValue("RecordNo", rStream.getRecordNo());
                payment.setValue("RefNo", rStream.getRefNo());
                payment.setValue("ProcessData", rStream.getProcessData());
                payment.setValue("AcqRefData", rStream.getAcqRefData());

                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);

                auth = true;
            } else {
                payment.setResponseCode((rStream.getDsixReturnCode() == null || rStream.getDsixReturnCode() == 0) ? "1" : rStream.getDsixReturnCode().toString());
                payment.setResponseMsg(rStream.getCmdStatus() + " by " + rStream.getResponseOrigin() + ": " + rStream.getTextResponse() + " (Code " + rStream.getDsixReturnCode() + ")");
            }
        }

        return auth;
    }

    /**
     * Chooses a path after a pad reset. Authorization-only payments either get a fresh
     * authorization, when the INCREMENTAL_AUTH value parses as true, or a capture. Every other
     * type gets AdjustByRecordNo. Amounts are written to the payment only on approval.
     */
    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact,
                              long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        try {
            boolean adjust = false;

            if (padReset()) {
                if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    if (Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH"))) {
                        adjust = incrementalAuth(store, terminal, payment, contact, subTotal, surcharge, change, gratuity, tip);
                    } else {
                        adjust = capture(store, terminal, payment, contact, subTotal, surcharge, change, gratuity, tip);
                    }
                } else {
                    TStream tStream = new TStream("Transaction");
                    Amount amount = new Amount();

                    tStream.setTranType("Credit");
                    tStream.setTranCode("AdjustByRecordNo");
                    tStream.setInvoiceNo(payment.getRemoteId());
                    tStream.setRefNo(payment.getValue("RefNo"));
                    tStream.setLaneID(Long.toString(paymentTerminal.getId()));
                    tStream.setAuthCode(payment.getApproval());
                    tStream.setAmount(amount);
                    tStream.setRecordNo(payment.getValue("RecordNo"));
                    tStream.setFrequency("OneTime");
                    tStream.setProcessData(payment.getValue("ProcessData"));
                    tStream.setAcqRefData(payment.getValue("AcqRefData"));
                    amount.setPurchase(subTotal + surcharge + change);
                    amount.setGratuity(gratuity + tip);

                    RStream rStream = fetchResult(tStream);
                    if (rStream != null) {
                        if (rStream.getCmdStatus().equals("Approved")) {
                            payment.setResponseCode("0");
                            payment.setApproval(rStream.getAuthCode());
                            // Only ProcessData and AcqRefData are refreshed; RecordNo and RefNo
                            // stay as stored, so later calls keep addressing the same record.
                            payment.setValue("ProcessData", rStream.getProcessData());
                            payment.setValue("AcqRefData", rStream.getAcqRefData());

                            payment.setSubTotal(subTotal);
                            payment.setSurcharge(surcharge);
                            payment.setChange(change);
                            payment.setGratuity(gratuity);
                            payment.setTip(tip);
                            Payment.applyApprovedAmount(store, payment, (rStream.getAuthorize() != null) ? rStream.getAuthorize() : rStream.getPurchase());

                            adjust = true;
                        } else {
                            payment.setResponseCode((rStream.getDsixReturnCode() == null || rStream.getDsixReturnCode() == 0) ? "1" : rStream.getDsixReturnCode().toString());
                            payment.setResponseMsg(rStream.getCmdStatus() + " by " + rStream.getResponseOrigin() + ": " + rStream.getTextResponse() + " (Code " + rStream.getDsixReturnCode() + ")");
                        }
                    }
                }
            }

            return adjust;
        } finally {
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean result = false;
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return result;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean result = false;
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return result;
    }

    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        boolean result = false;
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return result;
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean result = false;
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return result;
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        boolean result = false;
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return result;
    }

    @Override
    public boolean supportsLogBatch() {
        return true;
    }

    /**
     * Builds the batch report as text lines sized to the given widths, from a fresh BatchSummary
     * request.
     */
    @Override
    public ArrayList<String> logBatch(int charsPerLine, int charsPerLineSmall) throws Exception {

        RStream rStream = batchSummary();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> result = new ArrayList<>();
        String title = " DCDIRECT BATCH REPORT (" + paymentTerminal.getName() + ") ";

        // The title is framed with '-' at its own length plus two via Reports.addTitle, which
        // receives both line widths.
        Reports.addTitle(result, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
        result.add("");
        result.add("DATE: " + formatter.format(new Date()));
        result.add("");
        result.add(Formatter.rpad("", '-', charsPerLineSmall));
        // A null summary prints NO RESPONSE. A reply that is not Success prints only its status
        // and text. The batch figures appear only for Success, each optional count or amount line
        // only when the reader sent it.
        if (rStream != null) {
            result.add(Formatter.rpad("STATUS       : " + rStream.getCmdStatus(), ' ', charsPerLineSmall));
            result.add(Formatter.rpad("TEXT RESPONSE: " + rStream.getTextResponse(), ' ', charsPerLineSmall));

            if (rStream.getCmdStatus().equals("Success")) {
                result.add(Formatter.rpad("", '-', charsPerLineSmall));
                result.add(Formatter.rpad("BATCH NO        : " + rStream.getBatchNo(), ' ', charsPerLineSmall));
                result.add(Formatter.rpad("BATCH ITEM COUNT: " + rStream.getBatchItemCount(), ' ', charsPerLineSmall));
                result.add(Formatter.rpad("NET BATCH TOTAL : " + Formatter.formatAmount(rStream.getNetBatchTotal()), ' ', charsPerLineSmall));
                result.add(Formatter.rpad("", '-', charsPerLineSmall));
                if (rStream.getCreditPurchaseCount() != null) {
                    result.add(Formatter.rpad("CREDIT PURCHASE COUNT : " + rStream.getCreditPurchaseCount(), ' ', charsPerLineSmall));
                }
                if (rStream.getCreditPurchaseAmount() != null) {
                    result.add(Formatter.rpad("CREDIT PURCHASE AMOUNT: " + Formatter.formatAmount(rStream.getCreditPurchaseAmount()), ' ', charsPerLineSmall));
                }
                if (rStream.getCreditReturnCount() != null) {
                    result.add(Formatter.rpad("CREDIT RETURN COUNT   : " + rStream.getCreditReturnCount(), ' ', charsPerLineSmall));
                }
                if (rStream.getCreditReturnAmount() != null) {
                    result.add(Formatter.rpad("CREDIT RETURN AMOUNT  : " + Formatter.formatAmount(rStream.getCreditReturnAmount()), ' ', charsPerLineSmall));
                }
                if (rStream.getDebitPurchaseCount() != null) {
                    result.add(Formatter.rpad("DEBIT PURCHASE COUNT  : " + rStream.getDebitPurchaseCount(), ' ', charsPerLineSmall));
                }
                if (rStream.getDebitPurchaseAmount() != null) {
                    result.add(Formatter.rpad("DEBIT PURCHASE AMOUNT : " + Formatter.formatAmount(rStream.getDebitPurchaseAmount()), ' ', charsPerLineSmall));
                }
                if (rStream.getDebitReturnCount() != null) {
                    result.add(Formatter.rpad("DEBIT RETURN COUNT    : " + rStream.getDebitReturnCount(), ' ', charsPerLineSmall));
                }
                if (rStream.getDebitReturnAmount() != null) {
                    result.add(Formatter.rpad("DEBIT RETURN AMOUNT   : " + Formatter.formatAmount(rStream.getDebitReturnAmount()), ' ', charsPerLineSmall));
                }
            }

        } else {
            result.add("NO RESPONSE");
        }

        result.add("");
        result.add("------ END OF REPORT ------");

        return result;
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder order) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String title, byte[] bitmap) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception{
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder order, MainSelection selection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal)throws Exception {
        throw new Exception("Not supported yet.");
    }

}
