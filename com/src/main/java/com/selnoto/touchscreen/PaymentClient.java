/*
 * Sends payment operations from the terminal to a payment host and turns each reply into a Status
 * result or into updates on the Payment. The operations are opening and closing batches, sale,
 * authorization, refund, cancel, adjust and folio lookup. Every request is built the same way: the
 * caller or getPaymentTypeUrl supplies the host URL, getConfig gathers host settings plus the
 * terminal id, getSignature wraps the RSA public key from getPublicKey, and the card data is built
 * with that same key before Manager.populateAndSendMessageAndWait sends the message and blocks for
 * a reply. Public keys are cached per payment type in one static table shared by every instance.
 * When a host replies with a Status naming PublicKeyMismatchException, the cached key is dropped
 * and the same call is repeated, which fetches a new key; getOrderDetailsByParentGroup separately
 * sums an order's selections per group into JSON.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKey;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class PaymentClient {
    /**
     * Keyed by payment type and static, so every PaymentClient in the process sees the same keys.
     * getPublicKey adds entries, and removePublicKey drops them before each mismatch retry.
     */
    private static final Hashtable<Integer, RSAKeyParameters> publicKeys = new Hashtable<Integer, RSAKeyParameters>();

    /**
     * Returns the cached key, or fetches it with a GET to url + "/payment/{type}/publicKey" and
     * caches it. For the bill type with nothing cached it returns null without sending a request.
     * A missing reply, a Status reply and any other reply type each throw a RuntimeException, so
     * nothing is cached on failure and the next call tries again.
     */
    public RSAKeyParameters getPublicKey(String url, int paymentType)throws Exception {
        RSAKeyParameters publicKey = publicKeys.get(paymentType);
        // Bill payments (type 7) do not use a public key
        if (publicKey == null && paymentType != Payment.PAYMENT_BILL) {
            RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/payment/" + paymentType + "/publicKey", (Object)null);
            // Blocks until the host answers; a null result is reported as a timeout.
            ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
            if (responseEventMessage == null) {
                throw new RuntimeException("PaymentClient.getDataRest timeout: " + url);
            } else if (responseEventMessage.getMappable() instanceof PublicKey) {
                publicKey = ((PublicKey)responseEventMessage.getMappable()).getPublicKey();
                // Caching only happens here, after a PublicKey reply, so every later request of
                // this type reuses the key until removePublicKey clears it.
                publicKeys.put(paymentType, publicKey);
            } else if (responseEventMessage.getMappable() instanceof Status) {
                throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
            } else {
                // The unexpected reply is serialized to JSON so its content appears in the
                // exception text.
                ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                throw new RuntimeException("PaymentClient.getPublicKey: " + url + " (" + mapper.writeValueAsString(responseEventMessage.getMappable()) + ")");
            }
        }

        return publicKey;
    }

    /**
     * Returns true only if a key was cached for the type. Clearing it makes the next getPublicKey
     * or getSignature call fetch a fresh key from the host, which is how every mismatch retry in
     * this class refreshes both the signature and the card data key.
     */
    public boolean removePublicKey(int paymentType) {
        return publicKeys.remove(paymentType) != null;
    }

    /**
     * Chooses the host name configured for the payment type, then copies every configuration
     * parameter whose key starts with "HOST_<host>_" into a new map. The store argument is not
     * read. Each request method later layers the caller's config on top of this map.
     */
    protected Map<String, String> getConfig(Store store, int paymentType) {
        Hashtable config = new Hashtable();
        String host = "";
        switch(paymentType) {
            // Plain credit and auth-only credit share the same host setting, so both send the same
            // host parameters.
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                host = Configuration.getParam("PAYMENT_CREDIT_HOST");
                break;
            case Payment.PAYMENT_GIFT:
                host = Configuration.getParam("PAYMENT_GIFT_HOST");
                break;
            case Payment.PAYMENT_COUPON:
                host = Configuration.getParam("PAYMENT_COUPON_HOST");
                break;
            case Payment.PAYMENT_BILL:
                host = Configuration.getParam("PAYMENT_BILL_HOST");
                break;
            case Payment.PAYMENT_ROOM_CHARGE:
                host = Configuration.getParam("PAYMENT_ROOM_CHARGE_HOST");
                break;
            case Payment.PAYMENT_ONLINE_CREDIT:
                host = Configuration.getParam("PAYMENT_ONLINE_CREDIT_HOST");
                break;
            case Payment.PAYMENT_PLAY_CARD:
                host = Configuration.getParam("PAYMENT_PLAY_CARD_HOST");
        }

        // Keys keep their full prefixed names in the map, so the host receives names like
        // HOST_<host>_<name> rather than the bare name.
        Enumeration keys = Configuration.getParamKeys("HOST_" + host + "_");

        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = Configuration.getParam(key);
            config.put(key, value);
        }

        // Written after the host parameters, so it replaces any host parameter called TERMINAL_ID;
        // callers that putAll their own config afterwards can replace it again.
        config.put("TERMINAL_ID", Long.toString(Manager.getTerminal().getId()));
        return config;
    }

    /**
     * Built from the same cached key as the card data, so clearing the cache before a retry
     * changes both together.
     */
    protected Signature getSignature(String url, int paymentType) throws Exception {
        return new Signature(this.getPublicKey(url, paymentType));
    }

    /**
     * Tries credit, gift and room charge in that order and attempts all three even when an earlier
     * one fails. Afterwards it rethrows a single captured exception, credit before gift before
     * room charge, so only the first failure in that order reaches the caller.
     */
    public void openBatch(Store store) throws Exception {
        Exception creditException = null;
        Exception couponException = null;
        Exception giftException = null;
        Exception roomChargeException = null;
        Exception onlineCreditException = null;
        Exception playCardException = null;

        try {
            this.openBatch(store, Payment.PAYMENT_CREDIT);
        } catch (Exception e) {
            creditException = e;
        }

        try {
            this.openBatch(store, Payment.PAYMENT_GIFT);
        } catch (Exception e) {
            giftException = e;
        }

        try {
            this.openBatch(store, Payment.PAYMENT_ROOM_CHARGE);
        } catch (Exception e) {
            roomChargeException = e;
        }

        if (creditException != null) {
            throw creditException;
        } else if (couponException != null) {
            throw couponException;
        } else if (giftException != null) {
            throw giftException;
        } else if (roomChargeException != null) {
            throw roomChargeException;
        } else if (onlineCreditException != null) {
            throw onlineCreditException;
        } else if (playCardException != null) {
            throw playCardException;
        }

    }

    /**
     * Opens a batch on the host for one payment type and returns quietly when no URL is configured
     * for it. A reply that is not a Status counts as success. A Status naming
     * PublicKeyMismatchException clears the key and runs the whole call again. Any other Status
     * becomes a RuntimeException carrying its message.
     */
    public void openBatch(Store store, int paymentType) throws Exception {
        String url = getPaymentTypeUrl(store, paymentType);
        if (url != null && url.length() > 0) {
            RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + paymentType + "/openBatch", (Object)null);

            // Only UnknownHostException is logged before being rethrown; other exceptions from
            // building the config or fetching the key propagate without logging.
            try {
                PaymentRest.Data data = new PaymentRest.Data();
                data.setConfig(this.getConfig(store, paymentType));
                data.setSignature(this.getSignature(url, paymentType));
                requestEventMessage.setMappable(data);
                // Timeout in milliseconds, 30000 unless PAYMENT_TRANSACTION_TIMEOUT is configured.
                requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
            } catch (UnknownHostException e) {
                Log.e(e);
                throw e;
            }

            ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
            if (responseEventMessage == null) {
                throw new RuntimeException("PaymentClient.openBatch timeout: " + url);
            } else if (responseEventMessage.getMappable() instanceof Status) {
                Status error = (Status)responseEventMessage.getMappable();
                if (error.getMessage() != null && error.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                    this.removePublicKey(paymentType);
                    // The retry fetches a new key through getSignature, and any exception it
                    // raises propagates to this method's caller.
                    this.openBatch(store, paymentType);
                } else {
                    throw new RuntimeException(((Status)responseEventMessage.getMappable()).getMessage());
                }
            }
        }

    }

    /**
     * Closes bill batches through CustomerClient, then credit, gift and room charge. The && chain
     * short-circuits, so once one type returns false the later types are not attempted. Messages
     * from every attempted type accumulate in the shared status.
     */
    public boolean closeBatch(StoreClient storeClient, Store store, Status status) throws Exception {
        boolean success = true;
        CustomerClient customerClient = new CustomerClient();
        success = success && customerClient.closeBatch(storeClient, store, Payment.PAYMENT_BILL, status);
        success = success && this.closeBatch(storeClient, store, Payment.PAYMENT_CREDIT, status);
        success = success && this.closeBatch(storeClient, store, Payment.PAYMENT_GIFT, status);
        success = success && this.closeBatch(storeClient, store, Payment.PAYMENT_ROOM_CHARGE, status);
        return success;
    }

    /**
     * Settles one payment type and reports failures through status rather than by throwing,
     * although exceptions from the reference or total lookups still propagate. It returns true
     * when no URL is configured, since there is nothing to settle, or when the host replies
     * processed with code "0". While the store reports open orders it sends nothing and appends
     * the OPEN_ORDERS_CONFIRM text.
     */
    public boolean closeBatch(StoreClient storeClient, Store store, int paymentType, Status status) throws Exception {
        boolean success = false;
        ResourceBundle resource = Selnoto.getResourceBundle();
        String message = null;
        String url = getPaymentTypeUrl(store, paymentType);
        if (url != null && url.length() > 0) {
            // Asks the store server for this type's payment references and whether any orders are
            // still open; the open flag decides whether settlement is attempted at all.
            StoreRest.PaymentRefs paymentRefs = storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, paymentType);
            ArrayList refs = new ArrayList();
            if (!paymentRefs.isOpenOrders()) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + paymentType + "/closeBatch", (Object)null);
                PaymentRest.Data data = new PaymentRest.Data();
                // Only the reference strings are sent, in the order the server returned them.
                for (StoreRest.PaymentRef paymentRef : paymentRefs.getPaymentRefs()) {
                    refs.add(paymentRef.getRef());
                }

                data.setConfig(this.getConfig(store, paymentType));
                data.setSignature(this.getSignature(url, paymentType));
                data.setRefs(refs);
                requestEventMessage.setMappable(data);
                // Settlement timeout defaults to 300000 ms, ten times the 30000 ms default used
                // for single transactions.
                requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000));
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse cardDataResponse = (PaymentCardDataResponse)responseEventMessage.getMappable();
                        // A non-critical error does not fail the settlement. It is only emailed to
                        // the exception address when an email manager exists, and processing then
                        // continues.
                        if (cardDataResponse.getNonCriticalErrorMessage() != null && !cardDataResponse.getNonCriticalErrorMessage().isEmpty()) {
                            EmailManager emailManager = Manager.getEmailManager();
                            if (emailManager != null) {
                                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": PaymentClient.closeBatch (" + Payment.getLabel(store, paymentType, "US") + ") NonCriticalException: " + cardDataResponse.getNonCriticalErrorMessage() + ". " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "Store: " + store.getExtendedName() + " (ID: " + store.getId() + ")\n" + cardDataResponse.getNonCriticalErrorMessage());
                            }
                        }

                        if (cardDataResponse.isProcessed()) {
                            // The code is compared as a string, and "0" is the only value treated
                            // as a successful settlement; any other code keeps success false and
                            // puts the host's message into status.
                            if (cardDataResponse.getCode().equals("0")) {
                                success = true;
                                String locale = Selnoto.getResourceBundleLocale();
                                // Totals are fetched after settlement only to build the
                                // confirmation message, for example "... $120.00 sales and $15.00
                                // refunds!" when Formatter.formatAmount renders them that way.
                                StoreRest.PaymentTotals paymentTotals = storeClient.getPaymentTotals(StoreClient.getServerUrl(store), store, paymentType);
                                message = "Transactions settled (Payment Type: " + Payment.getLabel(store, paymentType, locale) + ") at " + new Date() + " $" + Formatter.formatAmount(paymentTotals.getSalesTotal()) + " sales and $" + Formatter.formatAmount(paymentTotals.getRefundTotal()) + " refunds!";
                            } else {
                                message = cardDataResponse.getMessage();
                                status.setError(true);
                            }
                        } else {
                            message = cardDataResponse.getMessage();
                            status.setError(true);
                        }
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status error = (Status)responseEventMessage.getMappable();
                        if (error.getMessage() != null && error.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            this.removePublicKey(paymentType);
                            // The retry's result becomes this call's result. The retry appends its
                            // own message, and message stays null here, so nothing is appended
                            // twice.
                            success = this.closeBatch(storeClient, store, paymentType, status);
                        } else {
                            message = error.getMessage();
                            status.setError(true);
                        }
                    }
                } else {
                    message = "PaymentClient.closeBatch timeout: " + url;
                    status.setError(true);
                }
            } else {
                message = resource.getString("OPEN_ORDERS_CONFIRM");
                status.setError(true);
            }

            if (message != null) {
                // Appended rather than set, so the all-types closeBatch ends up with one message
                // per attempted type in the same status.
                status.appendMessage(message);
            }
        } else {
            success = true;
        }

        return success;
    }

    public Status sale(String url, Map<String, String> config, Store store, Payment payment) {
        // Same flow as authorize except for the transaction path segment.
        return this.capture(url, config, store, payment, "sale");
    }

    public Status authorize(String url, Map<String, String> config, Store store, Payment payment) {
        // Sends the same data as sale to the "auth" endpoint.
        return this.capture(url, config, store, payment, "auth");
    }

    /**
     * Sends a sale or authorization and returns a Status without throwing, because any exception
     * becomes an error status carrying the exception's message. A null or empty URL returns a
     * Status with no error and contacts no host. The payment is updated in place through
     * processAuthAndSaleResult.
     */
    public Status capture(String url, Map<String, String> config, Store store, Payment payment, String transaction) {
        Status status = new Status();

        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/" + transaction, (Object)null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> configParam = this.getConfig(store, payment.getType());
                // The five amounts are captured before sending, because processAuthAndSaleResult
                // may rewrite them through Payment.applyApprovedAmount; comparing against these
                // copies is how a partial approval is detected.
                long origSubTotal = payment.getSubTotal();
                long origSurcharge = payment.getSurcharge();
                long origChange = payment.getChange();
                long origGratuity = payment.getGratuity();
                long origTip = payment.getTip();
                // Caller-supplied entries replace host parameters and TERMINAL_ID that share the
                // same key.
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(this.getSignature(url, payment.getType()));
                // The third argument to getCardData is true here and in refund and folioInfo, and
                // false in cancel and adjust.
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(this.getPublicKey(url, payment.getType()), payment, true));
                requestEventMessage.setMappable(data);
                requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse)responseEventMessage.getMappable();
                        boolean processed = this.processAuthAndSaleResult(store, payment, response);
                        if (processed) {
                            // On an approved payment, any change among the five amounts is treated
                            // as a partial approval. Balance is zeroed and a message lists the
                            // approved amounts, but error stays false, so the caller sees success
                            // with a message. For example, if 500 of tip was sent and
                            // applyApprovedAmount left tip at 0, the tip no longer equals origTip
                            // and this branch runs.
                            if (payment.isApproved() && (payment.getSubTotal() != origSubTotal || payment.getSurcharge() != origSurcharge || payment.getChange() != origChange || payment.getGratuity() != origGratuity || payment.getTip() != origTip)) {
                                ResourceBundle resource = Selnoto.getResourceBundle();
                                boolean gratuityModule = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                payment.setBalance(0L);
                                // Surcharge appears only when positive and gratuity only when the
                                // store's MODULE_GRATUITY parses as true; tip always appears. The
                                // first amount shown is sub total plus change.
                                status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" + (payment.getSurcharge() > 0L ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " " : "") + (gratuityModule ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " " : "") + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()));
                            }
                        } else {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status error = (Status)responseEventMessage.getMappable();
                        if (error.getMessage() != null && error.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            this.removePublicKey(payment.getType());
                            // The retry's status replaces the fresh one, and the payment is resent
                            // with the same caller config.
                            status = this.capture(url, config, store, payment, transaction);
                        } else {
                            status.setError(true);
                            status.setMessage(error.getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient." + transaction + " timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }

        return status;
    }

    /**
     * Copies approval, reference number, approved amount and balance onto the payment only when
     * the host processed the request. Response code and message are always copied, so an
     * unprocessed reply still records its reason. The returned value is the host's processed flag,
     * not whether the payment was approved.
     */
    protected boolean processAuthAndSaleResult(Store store, Payment payment, PaymentCardDataResponse response) {
        if (response.isProcessed()) {
            payment.setApproval(response.getApproval());
            if (payment.getType() == Payment.PAYMENT_BILL) {
                // For bill payments the approval string is the payment id. A non-numeric value
                // throws NumberFormatException, which capture turns into an error status.
                payment.setId(Long.parseLong(response.getApproval()));
            }

            payment.setReferenceNumber(response.getRefNumber());
            if (response.getApprovedAmount() != null) {
                // Without an approved amount from the host, the amounts stay as they were sent.
                Payment.applyApprovedAmount(store, payment, response.getApprovedAmount());
            }

            payment.setBalance(response.getBalance());
        }

        payment.setResponseCode(response.getCode());
        payment.setResponseMsg(response.getMessage());
        return response.isProcessed();
    }

    /**
     * Sends a refund with the same config, signature and card data steps as capture, returning a
     * Status and never throwing. The host's result is applied through processRefundResult, and a
     * mismatch reply repeats the whole refund with a fresh key.
     */
    public Status refund(String url, Map<String, String> config, Store store, Payment payment) {
        Status status = new Status();

        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/refund", (Object)null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> configParam = this.getConfig(store, payment.getType());
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(this.getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(this.getPublicKey(url, payment.getType()), payment, true));
                requestEventMessage.setMappable(data);
                requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse)responseEventMessage.getMappable();
                        // An error is reported only when the host did not process the refund and
                        // the payment counts as approved; an unprocessed reply on a payment not
                        // marked approved returns a Status with no error.
                        if (!this.processRefundResult(store, payment, response) && payment.isApproved()) {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status error = (Status)responseEventMessage.getMappable();
                        if (error.getMessage() != null && error.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            this.removePublicKey(payment.getType());
                            status = this.refund(url, config, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(error.getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.refund timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }

        return status;
    }

    /**
     * Only approval and reference number change on a processed refund; amounts and balance are
     * left as they are. Code and message are always recorded.
     */
    protected boolean processRefundResult(Store store, Payment payment, PaymentCardDataResponse response) {
        if (response.isProcessed()) {
            payment.setApproval(response.getApproval());
            payment.setReferenceNumber(response.getRefNumber());
        }

        payment.setResponseCode(response.getCode());
        payment.setResponseMsg(response.getMessage());
        return response.isProcessed();
    }

    /**
     * Sends a cancel for the payment and returns a Status without throwing. Unlike refund, any
     * unprocessed reply is an error regardless of the payment's approval state.
     */
    public Status cancel(String url, Map<String, String> config, Store store, Payment payment) {
        Status status = new Status();

        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/cancel", (Object)null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> configParam = this.getConfig(store, payment.getType());
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(this.getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(this.getPublicKey(url, payment.getType()), payment, false));
                requestEventMessage.setMappable(data);
                requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse)responseEventMessage.getMappable();
                        if (!this.processCancelResult(store, payment, response)) {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status error = (Status)responseEventMessage.getMappable();
                        if (error.getMessage() != null && error.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            this.removePublicKey(payment.getType());
                            status = this.cancel(url, config, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(error.getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.cancel timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }

        return status;
    }

    /**
     * Balance changes only when the host processed the cancel and supplied a balance; approval and
     * reference number are never touched here.
     */
    protected boolean processCancelResult(Store store, Payment payment, PaymentCardDataResponse response) {
        if (response.isProcessed() && response.getBalance() != null) {
            payment.setBalance(response.getBalance());
        }

        payment.setResponseCode(response.getCode());
        payment.setResponseMsg(response.getMessage());
        return response.isProcessed();
    }

    /**
     * Requests new amounts for an existing payment. The host sees two totals only: the card data
     * sub total is subTotal + surcharge + change, and its tip is gratuity + tip. For example,
     * 1000, 50, 0, 100 and 200 are sent as sub total 1050 and tip 300. Every exception is caught
     * and becomes an error status.
     */
    public Status adjust(String url, Map<String, String> config, Store store, Payment payment, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        Status status = new Status();

        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/adjust", (Object)null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> configParam = this.getConfig(store, payment.getType());
                PaymentCardData cardData = com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(this.getPublicKey(url, payment.getType()), payment, false);
                cardData.setSubTotal(subTotal + surcharge + change);
                cardData.setTip(gratuity + tip);
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(this.getSignature(url, payment.getType()));
                data.setCardData(cardData);
                requestEventMessage.setMappable(data);
                requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse)responseEventMessage.getMappable();
                        // Fails when the host did not process the request or when the payment is
                        // not approved after the result has been applied.
                        if (!this.processAdjustResult(store, payment, response, subTotal, surcharge, change, gratuity, tip) || !payment.isApproved()) {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        } else if (payment.getTip() + payment.getGratuity() != gratuity + tip) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            boolean gratuityModule = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                            payment.setBalance(0L);
                            status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" + (payment.getSurcharge() > 0L ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " " : "") + (gratuityModule ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " " : "") + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip()));
                        }
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status error = (Status)responseEventMessage.getMappable();
                        if (error.getMessage() != null && error.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            this.removePublicKey(payment.getType());
                            status = this.adjust(url, config, store, payment, subTotal, surcharge, change, gratuity, tip);
                        } else {
                            status.setError(true);
                            status.setMessage(error.getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.adjust timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }

        return status;
    }

    /**
     * Applies an adjust reply. Approval and reference number are overwritten only with non-empty
     * values, so earlier ones survive an empty reply. The five amounts are written only when the
     * payment is approved after the approval update.
     */
    protected boolean processAdjustResult(Store store, Payment payment, PaymentCardDataResponse response, long subTotal, long surcharge, long change, long gratuity, long tip) {
        if (response.isProcessed()) {
            if (response.getApproval() != null && !response.getApproval().isEmpty()) {
                payment.setApproval(response.getApproval());
            }

            if (response.getBalance() != null) {
                payment.setBalance(response.getBalance());
            }

            if (payment.isApproved()) {
                if (response.getRefNumber() != null && !response.getRefNumber().isEmpty()) {
                    payment.setReferenceNumber(response.getRefNumber());
                }

                // Without an approved amount from the host, the full requested sum is assumed:
                // 1000 + 50 + 0 + 100 + 200 = 1350 in the earlier example.
                long approvedAmount = subTotal + surcharge + change + gratuity + tip;
                if (response.getApprovedAmount() != null) {
                    approvedAmount = response.getApprovedAmount();
                }

                // The requested amounts are stored first so that applyApprovedAmount reconciles
                // the approved total against them rather than against the old values.
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                Payment.applyApprovedAmount(store, payment, approvedAmount);
            }
        }

        payment.setResponseCode(response.getCode());
        payment.setResponseMsg(response.getMessage());
        return response.isProcessed();
    }

    /**
     * Requests folio information and returns the host's result as a Map, or null on any failure.
     * Errors are written into the caller's status instead of being thrown. A processed reply with
     * a null or empty result is still treated as an error.
     */
    public Map folioInfo(String url, Map<String, String> config, Store store, Payment payment, Status status) throws Exception {
        Object info = null;

        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/folioInfo", (Object)null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> configParam = this.getConfig(store, payment.getType());
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(this.getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(this.getPublicKey(url, payment.getType()), payment, true));
                requestEventMessage.setMappable(data);
                requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000));
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse)responseEventMessage.getMappable();
                        if (!response.isProcessed() || response.getResult() == null || response.getResult().isEmpty()) {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        } else {
                            info = response.getResult();
                        }
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status error = (Status)responseEventMessage.getMappable();
                        if (error.getMessage() != null && error.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            this.removePublicKey(payment.getType());
                            // The retry writes into the same caller status, and its return value
                            // replaces info.
                            info = this.folioInfo(url, config, store, payment, status);
                        } else {
                            status.setError(true);
                            status.setMessage(error.getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.folioInfo timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }

        // The result object is cast to Map; info stays null on every error path.
        return (Map)info;
    }

    /**
     * Finds the host URL for a payment type. Bill payments use the main REST server URL. Other
     * types look up a configured terminal id and build the URL from that store terminal's network
     * name. Unlisted types return null, and callers treat null or empty as nothing to send.
     */
    public static String getPaymentTypeUrl(Store store, int paymentType) throws Exception {
        String url = null;
        if (paymentType == Payment.PAYMENT_BILL) {
            url = RestClient.getServerUrl();
        } else {
            String id = null;
            String classname = null;
            boolean needsId = true;
            switch(paymentType) {
                case Payment.PAYMENT_CREDIT:
                case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                    id = Configuration.getParam("PAYMENT_CREDIT_TERMINAL_ID");
                    classname = store.getParam("PAYMENT_CREDIT_CLASSNAME");
                    break;
                case Payment.PAYMENT_GIFT:
                    id = Configuration.getParam("PAYMENT_GIFT_TERMINAL_ID");
                    classname = store.getParam("PAYMENT_GIFT_CLASSNAME");
                    break;
                case Payment.PAYMENT_COUPON:
                    id = Configuration.getParam("PAYMENT_COUPON_TERMINAL_ID");
                    classname = store.getParam("PAYMENT_COUPON_CLASSNAME");
                    // Coupons never raise the missing-URL exception below, even when the store
                    // supports them.
                    needsId = false;
                    break;
                case Payment.PAYMENT_ROOM_CHARGE:
                    id = Configuration.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID");
                    classname = store.getParam("PAYMENT_ROOM_CHARGE_CLASSNAME");
                    break;
                case Payment.PAYMENT_ONLINE_CREDIT:
                    id = Configuration.getParam("PAYMENT_ONLINE_CREDIT_TERMINAL_ID");
                    classname = store.getParam("PAYMENT_ONLINE_CREDIT_CLASSNAME");
                    break;
                case Payment.PAYMENT_PLAY_CARD:
                    id = Configuration.getParam("PAYMENT_PLAY_CARD_TERMINAL_ID");
                    classname = store.getParam("PAYMENT_PLAY_CARD_CLASSNAME");
                    break;
                default:
                    needsId = false;
            }

            if (id != null) {
                try {
                    // A non-numeric id or a failed terminal lookup is caught and logged, and the
                    // URL stays null, so callers skip the request instead of failing.
                    url = RestClient.getUrl(store.getTerminal(Long.parseLong(id)).getNetworkName());
                } catch (Exception e) {
                    Log.e(e);
                }
            } else if (needsId && store.isPaymentTypeSupported(paymentType) && classname != null && !classname.isEmpty()) {
                throw new Exception("URL required for payment type: " + Payment.getLabel(store, paymentType));
            }
        }

        return url;
    }

    /**
     * Groups the order's active selections by recipe group name, falling back to
     * CustomerOrder.getGroupName, and returns a JSON list with each group's summed sub total and
     * tax. Each selection adds charge minus complimentary amount minus discount, with all three
     * negated for refund orders. For example, a refund selection with charge 1000, complimentary
     * 100 and discount 0 adds -1000 + 100 - 0 = -900.
     */
    public static String getOrderDetailsByParentGroup(Store store, CustomerOrder order) {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        HashMap groups = new HashMap();

        for (com.selnoto.MainSelection selection : order.getActiveSelections()) {
            // Selections with no recipe, or whose recipe has no group, take the fallback name.
            RecipeGroup group = selection.getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(selection.getRecipe());
            long charge = order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getCharge() : selection.getCharge();
            long compTotal = order.getType() == CustomerOrder.TYPE_REFUND ? -selection.getComplimentaryAmount() : selection.getComplimentaryAmount();
            long discountTotal = order.getType() == CustomerOrder.TYPE_REFUND ? -order.getSelectionDiscount(selection) : order.getSelectionDiscount(selection);
            String name;
            if (group != null) {
                name = group.getGroup();
            } else {
                name = CustomerOrder.getGroupName(store, selection);
            }

            // Groups are keyed by name alone, so distinct groups that share a name are merged into
            // one entry.
            PaymentHandlerAdapter.ParentGroupItem pgi = (PaymentHandlerAdapter.ParentGroupItem)groups.get(name);
            if (pgi == null) {
                pgi = new PaymentHandlerAdapter.ParentGroupItem();
                pgi.setName(name);
                groups.put(name, pgi);
            }

            pgi.setSubTotal(pgi.getSubTotal() + charge - compTotal - discountTotal);
            // Tax is added as given, without the sign change that refund orders apply to the
            // amounts above.
            pgi.setTax(pgi.getTax() + selection.getTax());
        }

        // HashMap values have no defined order, so the order of groups in the JSON can vary
        // between calls.
        return mapper.writeValueAsString(new MappableList(ObjectMapper.generate(new ArrayList(groups.values()))));
    }
}
