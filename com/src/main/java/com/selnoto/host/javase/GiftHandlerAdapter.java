/*
 * Connects the typed gift card API to a platform GiftHandler found through Codename One's
 * NativeLookup. It reuses the mapper, factory and paymentHandler field that PaymentHandlerAdapter
 * provides. Every operation runs the same steps in order: check isSupported, write each argument
 * as a JSON string, call the native method, hand the raw reply to
 * processResultPublicKeyMismatchException, then build a PaymentCardDataResponse from the parsed
 * reply. The casts to GiftHandler in each method depend on the native object created in the
 * constructor.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

import java.io.IOException;
import java.util.Map;

/**
 * Typed side of the native gift bridge. Each call serialises the signature, config and card data
 * to JSON, passes them to the native GiftHandler and maps the JSON reply back to a
 * PaymentCardDataResponse. The result is null when the native side is unsupported; a reply that
 * cannot be mapped is raised as a RuntimeException.
 */
public class GiftHandlerAdapter extends PaymentHandlerAdapter implements com.selnoto.host.GiftHandler {

    public GiftHandlerAdapter(FileReplicator fileReplicator, Security.TrustedHostNames trustedHostNames, Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(fileReplicator, trustedHostNames, keyStoreManager, emailManager);
        // The field is typed as the general payment handler, so each gift method casts it back to
        // the native GiftHandler interface before calling it.
        paymentHandler = NativeLookup.create(GiftHandler.class);
    }

    @Override
    public PaymentCardDataResponse register(Signature signature, Map<String, String> config, PaymentCardData cardData) throws IOException, PublicKeyMismatchException {
        // Stays null when the native side reports no support, so callers have to handle a null
        // response.
        PaymentCardDataResponse response = null;
        String result = null;
        if (paymentHandler.isSupported()) {
            // Card data is first turned into a mappable structure by write(factory, false) and
            // only then serialised. Signature and config are serialised directly.
            result = ((GiftHandler)paymentHandler).register(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            // This check sits outside the try, so anything it throws, a PublicKeyMismatchException
            // included, propagates unwrapped instead of becoming a RuntimeException.
            processResultPublicKeyMismatchException(result);
            // Any failure while parsing or mapping the reply is raised as a RuntimeException, so the
            // caller does not get null as if unsupported.
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        return response;
    }

    /**
     * activate, addBalance and getBalance follow register step for step: null when unsupported,
     * key mismatch thrown, unmappable reply raised as a RuntimeException.
     */
    @Override
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if (paymentHandler.isSupported()) {
            result = ((GiftHandler)paymentHandler).activate(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if (paymentHandler.isSupported()) {
            // Uses the same sequence as register, calling the native addBalance.
            result = ((GiftHandler)paymentHandler).addBalance(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if (paymentHandler.isSupported()) {
            // Uses the same sequence as register, calling the native getBalance.
            result = ((GiftHandler)paymentHandler).getBalance(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        return response;
    }

    @Override
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> config, PaymentCardData cardDataTo, PaymentCardData cardDataFrom) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if (paymentHandler.isSupported()) {
            // cardDataTo is passed before cardDataFrom, which matches the parameter order of the
            // native transferBalance.
            result = ((GiftHandler)paymentHandler).transferBalance(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardDataTo.write(factory, false)), mapper.writeValueAsString(cardDataFrom.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                // A single PaymentCardDataResponse describes the whole transfer.
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        return response;
    }

    
    
}
