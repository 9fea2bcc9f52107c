/*
 * Sends customer card operations for PAYMENT_BILL and deposit operations for PAYMENT_DEPOSIT_ON_TS
 * to the store's server as JSON POSTs, then maps each reply back onto the Payment and a Status.
 * Each operation follows one path. It builds a PaymentRest.Data from the stored config merged with
 * the caller's config and from card data taken from the payment. It posts that with the configured
 * timeouts and store-id/UDID basic auth and lets FetchResult record transport failures on a
 * Status. If that Status is still successful, it maps the body into a PaymentCardDataResponse and
 * hands it to a process helper that writes approval, reference, amounts and response text onto the
 * Payment. Every operation except closeBatch creates its own Status. closeBatch writes into the
 * caller's Status and also uses a StoreClient to read refs and totals.
 */
package com.selnoto.touchscreen;

import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.Signature;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Handles customer card payments (PAYMENT_BILL) and deposit operations (PAYMENT_DEPOSIT_ON_TS)
 * itself by posting JSON to the store's server. Every other payment type is passed to PaymentClient.
 */
public class CustomerClient extends PaymentClient {

    /**
     * The choice depends only on the type. For every type other than PAYMENT_BILL, serverUrl is
     * passed on to the superclass unchanged.
     */
    @Override
    protected Signature getSignature(String serverUrl, int type) throws Exception {
        // PAYMENT_BILL payments carry no signature, so none is fetched.
        if (type == Payment.PAYMENT_BILL) {
            return null;
        } else {
            // Every other type, including PAYMENT_DEPOSIT_ON_TS, falls back to the superclass
            // lookup, and any exception it throws propagates to the caller.
            return super.getSignature(serverUrl, type);
        }
    }
    
    /**
     * Opens a PAYMENT_BILL batch on the store's server. It returns normally after a successful
     * post or when no payment type URL is configured, and throws when the fetch reports an error.
     */
    @Override
    public void openBatch(Store store, int type) throws Exception {

        // Only PAYMENT_BILL is handled here. Unlike the other overrides in this class, other types
        // are never passed to the superclass.
        if (type == Payment.PAYMENT_BILL) {
            String serverUrl = getPaymentTypeUrl(store, type);
            // A null or empty payment type URL makes openBatch return without error and without
            // any network call.
            if (serverUrl != null && serverUrl.length() > 0) {
                ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                // Both timeouts are read from Configuration on every call, so a changed setting
                // takes effect from the next request without rebuilding this client.
                int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                int readTimeoutMillis = Configuration.getSocketReadTimeout();
                // No config, refs or card data are set on this object, so the body holds only the
                // fields of a freshly constructed Data.
                PaymentRest.Data data = new PaymentRest.Data();
                // The request goes to the store's own server URL, not to the payment type URL,
                // which only decides whether a request is sent at all. Basic auth uses the store
                // id as user and the device UDID as password. The timeouts go both to the request
                // and to fetchAsString. Every method below follows the same pattern.
                FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + type + "/openBatch")
                        .timeout(connectTimeoutMillis)
                        .readTimeout(readTimeoutMillis)
                        .body(objectMapper.writeValueAsString(data))
                        .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                        .jsonContent(), connectTimeoutMillis, readTimeoutMillis);
                // A failed open is reported by throwing. The captured exception is rethrown when
                // there is one, otherwise a new Exception carries the status message.
                if (result.getStatus().isError()) {
                    if (result.getStatus().getException() != null) {
                        throw result.getStatus().getException();
                    } else {
                        throw new Exception(result.getStatus().getMessage());
                    }
                }
            }
        } else {
           // Only PAYMENT_BILL batches can be opened through this client; any other type throws.
           throw new RuntimeException("CustomerClient.openBatch"); 
        }
    }

    /**
     * Settles a PAYMENT_BILL batch. It reads the store's payment refs, refuses when orders are
     * open, posts the ref strings with the stored config, and reports the outcome both through the
     * returned flag and through the caller's status. Other types are passed on to the superclass
     * with the same status.
     */
    @Override
    public boolean closeBatch(StoreClient storeClient, Store store, int type, Status   status) throws Exception {
        // Starts false, so every failure path, including a failed fetch or an unprocessed
        // response, returns false unless a branch below sets it.
        boolean success = false;

        if (type == Payment.PAYMENT_BILL) {
            // Loaded up front, but only the open-orders branch reads it.
            ResourceBundle resource = Selnoto.getResourceBundle();
            String serverUrl = getPaymentTypeUrl(store, type);
            if (serverUrl != null && serverUrl.length() > 0) {
                // The refs are read from the store's server URL through StoreClient before the
                // open-orders test, so this call runs even when settlement is then refused.
                StoreRest.PaymentRefs paymentRefs = storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, type);        
                // Holds only the ref strings. The settlement request carries these strings, not
                // the PaymentRef objects.
                ArrayList<String> refs = new ArrayList<>();
                // Stays null when the fetch itself fails. Nothing is then appended below, and the
                // status holds only what fetchAsString recorded.
                String message = null;
                ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                // Settlement is refused while orders are still open. No request is sent, the
                // localized confirmation text becomes the message, and the status is marked as an
                // error.
                if (! paymentRefs.isOpenOrders()) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    // Each ref string is added in the order the server returned it. ArrayList
                    // keeps any duplicates as given.
                    for (StoreRest.PaymentRef paymentRef : paymentRefs.getPaymentRefs()) {
                        refs.add(paymentRef.getRef());
                    }
                    // Unlike capture and the other calls, no caller config is merged here. Only
                    // the stored config for the payment type is sent along with the refs.
                    data.setConfig(getConfig(store, type));
                    data.setRefs(refs);
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    // This overload receives the caller's status, so transport failures are
                    // written straight onto it, and success stays false when they occur.
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + type + "/closeBatch")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    // fetchAsString fills the shared status. When the status reports a failure,
                    // success stays false and this method adds no message of its own.
                    if (status.isSuccess()) {
                        // The current store fills all three constructor arguments. The adapter
                        // then maps the JSON tree parsed from the response text onto a
                        // PaymentCardDataResponse. Every call in this class builds its response
                        // object this way.
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse paymentCardDataResponse  = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (paymentCardDataResponse != null) {
                            // A non-critical error message does not fail the settlement. It is
                            // only mailed to the exception address when an email manager exists,
                            // and the result below is still evaluated.
                            if (paymentCardDataResponse.getNonCriticalErrorMessage() != null && !paymentCardDataResponse.getNonCriticalErrorMessage().isEmpty()) {
                                // Without an email manager the non-critical message is dropped
                                // silently. The settlement result is not affected either way.
                                EmailManager emailManager = Manager.getEmailManager();
                                if (emailManager != null) {
                                    // Empty strings fill the second and third arguments. The
                                    // subject joins the store name, the US-English payment type
                                    // label, the server message and, when a terminal is set, its
                                    // name and id. The body repeats the store name, its id and the
                                    // message.
                                    emailManager.addEmail(
                                            Configuration.getExceptionEmail(), 
                                            "", 
                                            "",
                                            store.getExtendedName() + ": CustomerClient.closeBatch (" + Payment.getLabel(store, type, "US") + ") NonCriticalException: " + paymentCardDataResponse.getNonCriticalErrorMessage() + ". " + ((Manager.getTerminal() != null) ? Manager.getTerminal().getName() + " (ID: "+ Manager.getTerminal().getId() + ")" : ""),
                                            "Store: " + store.getExtendedName() + " (ID: "+ store.getId() + ")\n"+
                                            paymentCardDataResponse.getNonCriticalErrorMessage()
                                    );
                                }
                            }
                            if (paymentCardDataResponse.isProcessed()) {
                                // Settlement succeeds only when the response is processed and its
                                // code is exactly "0". Any other outcome puts the server message
                                // on the status as an error.
                                if (paymentCardDataResponse.getCode().equals("0")) {
                                    // The code is compared as a string. A null code reaches equals
                                    // and raises a NullPointerException, which closeBatch declares
                                    // and lets propagate.
                                    success = true;
                                    // The success message uses the locale-specific label, whereas
                                    // the email subject above always uses the US label.
                                    String locale = Selnoto.getResourceBundleLocale();
                                    // Totals are fetched only after a successful settlement and
                                    // are used only for the status message.
                                    StoreRest.PaymentTotals paymentTotals = storeClient.getPaymentTotals(StoreClient.getServerUrl(store), store, type);
                                    // The dollar sign is a literal prefix and the amounts are
                                    // formatted by Formatter.formatAmount. The time shown is the
                                    // device's current time as rendered by Date.toString.
                                    message = "Transactions settled (Payment Type: " + Payment.getLabel(store, type, locale)+ ") at "+ new Date() +" $" + Formatter.formatAmount(paymentTotals.getSalesTotal()) + " sales and $" + Formatter.formatAmount(paymentTotals.getRefundTotal()) + " refunds!";
                                } else {
                                    message = paymentCardDataResponse.getMessage();
                                    status.setError(true);
                                }
                            } else {
                                message = paymentCardDataResponse.getMessage();
                                status.setError(true);                                        
                            }
                        } else {
                            message =  "CustomerClient.openBatch: " + serverUrl;
                            status.setError(true);
                        }
                    }
                } else {
                    // The localized text is later appended to the caller's status with the error
                    // flag set, and success stays false, so the caller sees a failed close.
                    message = resource.getString("OPEN_ORDERS_CONFIRM");
                    status.setError(true);
                }
                // The message is appended rather than set, so anything already on the caller's
                // status is kept.
                if (message != null) {
                    status.appendMessage(message);
                }
            } else {
                // With no URL configured for this payment type there is nothing to settle, so
                // closing reports success without contacting the server.
                success = true;
            }
        } else {
            // The superclass settles every other type and writes into the same status passed in by
            // the caller.
            success = super.closeBatch(storeClient, store, type, status);
        }

        return success;
    }

    /**
     * Runs the PAYMENT_BILL transaction whose name comes in as the transaction argument, which
     * becomes the last path segment, so one method serves several server endpoints. It always
     * returns a Status and reports problems through it. Other types are passed to the superclass.
     */
    @Override
    public Status capture(String serverUrl, Map<String, String> config, Store store, Payment payment, String transaction) {
        // Created on each call. fetchAsString and the branches below write only into this
        // instance, which is what the caller receives.
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                // A null or empty URL sends nothing, and the fresh, successful status is returned.
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    // putAll below writes into whatever map getConfig returns, and that merged map
                    // is the one sent.
                    Map<String, String> conf = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    // These amounts are snapshotted before the request because
                    // processAuthAndSaleResult may rewrite them, and the partial approval check
                    // below compares against these values.
                    long origSubTotal = payment.getSubTotal();
                    long origSurcharge = payment.getSurcharge();
                    long origChange = payment.getChange();
                    long origGratuity = payment.getGratuity();
                    long origTip = payment.getTip();
                    // Caller-supplied config entries are copied over the stored config for the
                    // payment type, so the caller's value wins on a key clash.
                    conf.putAll(config);
                    data.setConfig(conf);
                    // Passes true here, as do refund, getBalance, addDeposit and transfer, while
                    // cancel, adjust and voidDeposit pass false. What the flag changes is decided
                    // inside getCardData.
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    // The transaction string is inserted as is, so a transaction of "sale" posts
                    // to the store server URL followed by /payment/, the payment type and /sale.
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/" + transaction)
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    // When the fetch fails, the status it filled is returned as is and the payment
                    // is left untouched.
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        // A response that maps to null becomes an error naming the URL.
                        if (response != null) {
                            // Success depends on processAuthAndSaleResult. A false result makes
                            // the payment's response message the error text.
                            boolean processed = processAuthAndSaleResult(store, payment, response);
                            if (processed) {
                                // If processAuthAndSaleResult changed any amount from the
                                // snapshot, the approval is treated as partial. The balance is
                                // zeroed and the message lists what was approved. The status stays
                                // successful, so the caller still records the payment.
                                if (payment.isApproved() && (payment.getSubTotal() != origSubTotal || payment.getSurcharge() != origSurcharge || payment.getChange()!= origChange || payment.getGratuity() != origGratuity || payment.getTip() != origTip)) {
                                    ResourceBundle resource = Selnoto.getResourceBundle();
                                    // Any value other than a case-insensitive "true", including a
                                    // missing param that comes back null, hides the gratuity line.
                                    boolean gratuityModule = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                    // The balance is forced to zero only on this partial path. A
                                    // full approval keeps the balance as it stands after
                                    // processAuthAndSaleResult.
                                    payment.setBalance(0L);
                                    // The approved total shown is subtotal plus change, so a
                                    // subtotal of 1800 with change of 200 shows as 2000. Surcharge
                                    // appears only when positive, and gratuity only when
                                    // MODULE_GRATUITY parses as true. Tip always appears.
                                    status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) +"\n\n"+
                                            (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge())+" " : "") +
                                            (gratuityModule ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity())+" " : "") + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())
                                    );
                                }
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg()); 
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient."+ transaction +" (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including serialization and parsing failures, becomes an error
                // status carrying both message and exception. Nothing is thrown to the caller.
                status.setError(true);
                status.setMessage(e.getMessage());
                status.setException(e);
            }
        } else {
            // Other types return the superclass's Status, which replaces the one created above.
            status = super.capture(serverUrl, config, store, payment, transaction);
        }
        return status;
    }

    /**
     * Uses capture's request pattern against the refund path. It takes no amount snapshot and has
     * no partial-approval handling, and caught exceptions become an error status rather than being
     * thrown.
     */
    @Override
    public Status refund(String serverUrl, Map<String, String> config, Store store, Payment payment) {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> conf = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    conf.putAll(config);
                    data.setConfig(conf);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/refund")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (response != null) {
                            // An error is raised only when processRefundResult returns false and
                            // the payment is still approved. A false result on an unapproved
                            // payment leaves the status successful.
                            if (! processRefundResult(store, payment, response) && payment.isApproved()) {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.refund (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                // Only the message is kept here; the exception is not attached to the status.
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            // Other types get the superclass result in place of the status created here.
            status = super.refund(serverUrl, config, store, payment);
        }
        return status;
    }

    /**
     * Posts a cancel for a PAYMENT_BILL payment with card data built with false. Any false result
     * from processCancelResult is an error, with no approval check unlike refund.
     */
    @Override
    public Status cancel(String serverUrl, Map<String, String> config, Store store, Payment payment) {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> conf = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    conf.putAll(config);
                    data.setConfig(conf);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, false));
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/cancel")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (response != null) {
                            if (! processCancelResult(store, payment, response)) {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.cancel (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                // Only the message is kept, as in refund, so the caller cannot reach the exception
                // object.
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status = super.cancel(serverUrl, config, store, payment);
        }
        return status;
    }

    /**
     * Sends new amounts for an existing PAYMENT_BILL payment. It declares throws Exception, but
     * PAYMENT_BILL failures are caught into the status, so exceptions can leave only through the
     * superclass path.
     */
    @Override
    public Status adjust(String serverUrl, Map<String, String> config, Store store, Payment payment, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> conf = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    // The card data starts from the payment, then its subtotal and tip are
                    // overwritten below, so the payment's own current amounts are not what the
                    // server receives.
                    PaymentCardData cardData = com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, false);
                    // The server gets surcharge and change folded into the subtotal and gratuity
                    // folded into the tip. For example, subTotal 1000, surcharge 50 and change 0
                    // send 1050, while gratuity 200 and tip 100 send 300.
                    cardData.setSubTotal(subTotal + surcharge + change);
                    cardData.setTip(gratuity + tip);
                    conf.putAll(config);
                    data.setConfig(conf);
                    data.setCardData(cardData);
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/adjust")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (response != null) {
                            // The requested amounts go to processAdjustResult unfolded and
                            // separately, not in the folded form sent to the server.
                            if (processAdjustResult(store, payment, response, subTotal, surcharge, change, gratuity, tip)) {
                                // Partial approval is detected only by comparing the combined tip
                                // and gratuity left on the payment with the requested sum (300 in
                                // the example above). Changes to the other amounts do not produce
                                // this message.
                                if (payment.isApproved() && payment.getTip() + payment.getGratuity() != gratuity + tip) {
                                    ResourceBundle resource = Selnoto.getResourceBundle();
                                    boolean gratuityModule = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                    // Uses the same partial-approval message layout as capture,
                                    // built from the amounts left on the payment after
                                    // processAdjustResult.
                                    payment.setBalance(0L);
                                    status.setMessage(resource.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) +"\n\n"+
                                            (payment.getSurcharge() > 0 ? Payment.getSurchargeLabel(store, resource) + ": " + Formatter.formatAmount(payment.getSurcharge()) +" " : "") +
                                            (gratuityModule ? resource.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity())+" " : "") + resource.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())
                                    );
                                }
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.adjust (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            // Delegated types may throw, since this branch is outside the try block.
            status = super.adjust(serverUrl, config, store, payment, subTotal, surcharge, change, gratuity, tip);
        }
        return status;
    }

    /**
     * Posts a deposit for a PAYMENT_DEPOSIT_ON_TS payment and lets processResult copy the outcome
     * onto the payment. Problems are reported through the returned status.
     */
    public Status addDeposit(String serverUrl, Map<String, String> config, Store store, Payment payment) throws Exception {
        Status status = new Status();
        // Deposit operations accept only PAYMENT_DEPOSIT_ON_TS payments but use the PAYMENT_BILL
        // configuration, while the request path carries -1. Any other type gets an error status
        // without a request.
        if (payment.getType() == Payment.PAYMENT_DEPOSIT_ON_TS) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> conf = getConfig(store, Payment.PAYMENT_BILL);
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    conf.putAll(config);
                    data.setConfig(conf);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/deposit")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (response != null) {
                            processResult(store, payment, response);
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.addDeposit (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
                // The exception is attached here as well as the message, unlike voidDeposit and
                // transfer.
                status.setException(e);
            }
        } else {
            // Sends no request and throws nothing. The caller sees only an error status with this
            // fixed text.
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }

        return status;
    }

    /**
     * Cancels a deposit through the deposit/cancel path. It has the same shape as addDeposit,
     * except that the card data is built with false and caught exceptions keep only their message.
     */
    public Status voidDeposit(String serverUrl, Map<String, String> config, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_DEPOSIT_ON_TS) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> conf = getConfig(store, Payment.PAYMENT_BILL);
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    conf.putAll(config);
                    data.setConfig(conf);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, false));
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/deposit/cancel")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (response != null) {
                            processResult(store, payment, response);
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.voidDeposit (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }

        return status;
    }

    /**
     * Posts the deposit payment to the transfer path. It matches addDeposit except for the path
     * and for caught exceptions keeping only their message.
     */
    public Status transfer(String serverUrl, Map<String, String> config, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_DEPOSIT_ON_TS) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> conf = getConfig(store, Payment.PAYMENT_BILL);
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    conf.putAll(config);
                    data.setConfig(conf);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/transfer")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (response != null) {
                            processResult(store, payment, response);
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.transfer (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }

        return status;
    }

    /**
     * Asks the server for the balance of a PAYMENT_BILL payment. Unlike capture, other types get
     * the wrong-request error instead of being passed to the superclass.
     */
    public Status getBalance(String serverUrl, Map<String, String> config, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> conf = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    conf.putAll(config);
                    data.setConfig(conf);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int connectTimeoutMillis = Configuration.getSocketConnectTimeout();
                    int readTimeoutMillis = Configuration.getSocketReadTimeout();
                    // The path ends in balance, and the null-response text below also says
                    // balance.
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/balance")
                            .timeout(connectTimeoutMillis)
                            .readTimeout(readTimeoutMillis)
                            .body(objectMapper.writeValueAsString(data))
                            .basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeoutMillis, readTimeoutMillis, status);
                    if (status.isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        PaymentCardDataResponse response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                        if (response != null) {
                            if (response.isProcessed()) {
                                // The balance is written only for a processed response. An
                                // unprocessed one leaves the payment untouched and the status
                                // successful.
                                payment.setBalance(response.getBalance());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.balance (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }
        return status;
    }

    /**
     * Copies a server response onto the payment and returns whether it was processed. The deposit,
     * void and transfer callers do not read the returned flag, so an unprocessed response leaves
     * their status successful. In that case the outcome is found only in the payment's response
     * code and message.
     */
    protected boolean processResult(Store store, Payment payment, PaymentCardDataResponse response) { 
        if (response.isProcessed()) {
            // The approval is copied before the id is parsed from it, so the approval is already
            // on the payment if that parse throws.
            payment.setApproval(response.getApproval());
            // For customer card payments the approval code carries the payment id
            if (payment.getType() == Payment.PAYMENT_BILL) {
                // The approval must be a decimal number that fits a long, otherwise Long.parseLong
                // throws NumberFormatException. Deposit flows use PAYMENT_DEPOSIT_ON_TS, so they
                // skip this branch.
                payment.setId(Long.parseLong(response.getApproval()));
            }
            // The reference number is copied on every processed response, whatever its value.
            payment.setReferenceNumber(response.getRefNumber());
            // Without an approved amount, the payment amounts stay as they were.
            if (response.getApprovedAmount() != null) {
                // The approved amount is passed on as returned. How it is spread across the
                // payment's amounts is decided in Payment.applyApprovedAmount.
                Payment.applyApprovedAmount(store, payment, response.getApprovedAmount());
            }
            // The balance is written after the approved amount is applied, so the server's balance
            // replaces any balance the previous step may have left.
            payment.setBalance(response.getBalance());
        }
        // Code and message are recorded even when the response is not processed, so callers can
        // read the reason from the payment.
        payment.setResponseCode(response.getCode());
        payment.setResponseMsg(response.getMessage());
        // The returned flag matches the processed branch above, so true means the approval,
        // reference and balance were written.
        return response.isProcessed();
    }
    
}
