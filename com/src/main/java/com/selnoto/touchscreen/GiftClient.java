/*
 * Sends gift-card operations (activation, adding balance, balance lookup and balance transfer) as
 * POST requests to a payment host, then writes the reply back into the Payment and a returned
 * Status. Each public method builds the same request body: the store's config for the payment type
 * with the caller's config map laid over it, a signature, and card data built from the Payment
 * with the host's public key. The config, signature and key come from the inherited helpers.
 * Manager.populateAndSendMessageAndWait carries the request and blocks for the reply, and a null
 * reply is reported as a timeout. When the host answers with a Status naming
 * PublicKeyMismatchException, the stored key for that payment type is removed and the same method
 * calls itself again, so the retry fetches the key anew.
 */
package com.selnoto.touchscreen;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.util.Status;

import java.util.Map;

public class GiftClient extends PaymentClient {
    
    public GiftClient() {
        super();
    }

    /**
     * Activates the card at url + "/payment/" + type + "/activate". Unlike the other operations,
     * it also attaches the payment's zip code as AVS data on the card data. A null or empty url
     * skips the request entirely and returns the freshly created Status with nothing set on it.
     */
    public Status activate(String url, Map<String, String> config, Store store, Payment payment) throws Exception {
        Status status = new Status();
        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/activate", null);
                PaymentRest.Data data = new PaymentRest.Data();
                
                // putAll writes the caller's entries into the map that getConfig returned, so a
                // caller value replaces the store value whenever both use the same key.
                Map<String, String> configParam = getConfig(store, payment.getType());
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(getSignature(url, payment.getType()));

                // The last argument is true in every operation here, and the result is built with
                // the public key that getPublicKey supplies for this url and payment type.
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                data.getCardData().setAvsData(payment.getZipCode());
                requestEventMessage.setMappable(data);
                ResponseEventMessage responseEventMessage = null;
                // Blocks until the host replies. A null result means no reply arrived, and it is
                // reported as a timeout in the else branch below.
                responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        // A processed response records the approval and reference number on the
                        // payment. An unprocessed one marks the Status as failed with the host's
                        // message. In both cases the response code and message are then copied
                        // onto the payment.
                        if (response.isProcessed()) {
                            payment.setApproval(response.getApproval());
                            payment.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        payment.setResponseCode(response.getCode());
                        payment.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status errorMessage = (Status) responseEventMessage.getMappable();
                        // The host signals a key mismatch by putting the exception's class name in
                        // the message. Removing the key forces the recursive call to fetch a fresh
                        // one, and the Status from that call replaces this one.
                        if (errorMessage.getMessage() != null && errorMessage.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(payment.getType());
                            status = activate(url, config, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status) responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    // For example, this yields "GiftClient.activate timeout: " followed by the
                    // host url, so the log shows which operation and host failed.
                    status.setMessage("GiftClient.activate timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }
    
    /**
     * Same flow as activate against "/addBalance", except that no AVS zip code is attached to the
     * card data.
     */
    public Status addBalance(String url, Map<String, String> config, Store store, Payment payment) throws Exception {
        Status status = new Status();
        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/addBalance", null);
                PaymentRest.Data data = new PaymentRest.Data();
                
                Map<String, String> configParam = getConfig(store, payment.getType());
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(getSignature(url, payment.getType()));

                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                requestEventMessage.setMappable(data);
                ResponseEventMessage responseEventMessage = null;
                responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        if (response.isProcessed()) {
                            payment.setApproval(response.getApproval());
                            payment.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        payment.setResponseCode(response.getCode());
                        payment.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status errorMessage = (Status) responseEventMessage.getMappable();
                        if (errorMessage.getMessage() != null && errorMessage.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(payment.getType());
                            status = addBalance(url, config, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status) responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("GiftClient.addBalance timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }
    
    /**
     * Same flow against "/balance". The response is read the same way, so a success sets only the
     * approval, reference number, code and message on the payment.
     */
    public Status getBalance(String url, Map<String, String> config, Store store, Payment payment) throws Exception {
        Status status = new Status();
        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/balance", null);
                PaymentRest.Data data = new PaymentRest.Data();
                
                Map<String, String> configParam = getConfig(store, payment.getType());
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(getSignature(url, payment.getType()));

                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                requestEventMessage.setMappable(data);
                ResponseEventMessage responseEventMessage = null;
                responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        if (response.isProcessed()) {
                            payment.setApproval(response.getApproval());
                            payment.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        payment.setResponseCode(response.getCode());
                        payment.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status errorMessage = (Status) responseEventMessage.getMappable();
                        if (errorMessage.getMessage() != null && errorMessage.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(payment.getType());
                            status = getBalance(url, config, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status) responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("GiftClient.getBalance timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }
    
    /**
     * Same flow against "/transfer". It also sends the source card as cardDataFrom alongside the
     * destination card built from the payment.
     */
    public Status transferBalance(String url, Map<String, String> config, Store store, Payment payment, PaymentCardData cardDataFrom) throws Exception {
        Status status = new Status();
        try {
            if (url != null && url.length() > 0) {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/transfer", null);
                PaymentRest.Data data = new PaymentRest.Data();
                
                Map<String, String> configParam = getConfig(store, payment.getType());
                configParam.putAll(config);
                data.setConfig(configParam);
                data.setSignature(getSignature(url, payment.getType()));

                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                // The source card is passed to switchKey with the host's public key before it is
                // attached. On a key-mismatch retry, the same cardDataFrom object goes through
                // switchKey again with the newly fetched key.
                com.selnoto.touchscreen.rest.internal.PaymentRest.switchKey(getPublicKey(url, payment.getType()), cardDataFrom);
                data.setCardDataFrom(cardDataFrom);
                requestEventMessage.setMappable(data);
                ResponseEventMessage responseEventMessage = null;
                responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        if (response.isProcessed()) {
                            payment.setApproval(response.getApproval());
                            payment.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        payment.setResponseCode(response.getCode());
                        payment.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status errorMessage = (Status) responseEventMessage.getMappable();
                        if (errorMessage.getMessage() != null && errorMessage.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(payment.getType());
                            status = transferBalance(url, config, store, payment, cardDataFrom);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status) responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("GiftClient.transferBalance timeout: " + url);
                }
            }
        } catch (Exception e) {
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }
}
