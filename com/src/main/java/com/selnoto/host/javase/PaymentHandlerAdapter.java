/*
 * Adapts the host-level payment API to a platform-native PaymentHandler by serializing operation
 * arguments to JSON strings and parsing results back into objects. Each card operation returns
 * null when the native side is unsupported, calls the native method with mapper-written JSON,
 * rejects results that begin with EXCEPTION_PREFIX, and parses the rest into a
 * PaymentCardDataResponse through the factory. openBatch instead validates first, returns the raw
 * string and reports native errors as IOException.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.MappableList;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.EmailManager;
import com.selnoto.util.FileReplicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class PaymentHandlerAdapter extends com.selnoto.host.PaymentHandlerAdapter {

    /**
     * A native result counts as an error when it starts with exactly this text, and the rest of
     * the string becomes the exception message. It is a mutable static, so changing it changes
     * error detection for every adapter instance.
     */
    public static String EXCEPTION_PREFIX = "PAYMENT-HANDLER-EXECPTION: ";

    protected PaymentHandler paymentHandler;
    /**
     * Shared by every operation to turn the signature, the config and the already-written card
     * data into the JSON strings the native interface takes.
     */
    protected final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    /**
     * Converts PaymentCardData and reference lists into mappable form before serialization, and
     * builds PaymentCardDataResponse from parsed JSON.
     */
    protected MappingFactoryAdapter factory;

    public PaymentHandlerAdapter(FileReplicator replicator, Security.TrustedHostNames trustedHostNames,
            Security.KeyStoreManager keyStoreManager, EmailManager emailManager) {
        super(replicator, trustedHostNames, keyStoreManager, emailManager);
        // Resolves the platform implementation once per adapter. The card operations check
        // isSupported() on it before each call.
        paymentHandler = NativeLookup.create(PaymentHandler.class);
        factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    }

    /**
     * Synchronized, so concurrent batch opens on one adapter run one at a time. Returns the native
     * result string unparsed, or null when no native handler is supported.
     */
    @Override
    public synchronized String openBatch(Signature signature, Map<String, String> config) throws IOException {
        String result = null;
        // Any validation failure is wrapped in IOException and thrown before the native handler is
        // touched.
        try {
            validate(signature, config);
        } catch (Exception e) {
            //didn't validate
            throw new IOException(e);
        }
        if(paymentHandler.isSupported()) {
            result = paymentHandler.openBatch(mapper.writeValueAsString(signature), mapper.writeValueAsString(config));
            // Uses the IOException form of error checking, so a key mismatch here is not reported
            // as PublicKeyMismatchException.
            processResult(result);
        }
        return result;
    }
    
    /**
     * Wraps the reference strings in a MappableList written through the factory, so the native
     * side receives them as a JSON list. Returns null when unsupported.
     */
    @Override
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> config, ArrayList<String> references) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if(paymentHandler.isSupported()) {
            result = paymentHandler.closeBatch(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(new MappableList(references).write(factory, false)));
            // Checking for the error prefix first keeps error strings away from the JSON parser
            // below.
            processResultPublicKeyMismatchException(result);
            // Any parse or mapping failure is raised as a RuntimeException, so the caller does not
            // receive null as if no native handler were supported.
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return response;
    }    

    @Override
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if(paymentHandler.isSupported()) {
            result = paymentHandler.refund(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return response;
    }  

    /**
     * cardData is written through the factory before the native call, so it must be non-null
     * whenever the native side is supported.
     */
    @Override
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if(paymentHandler.isSupported()) {
            result = paymentHandler.cancel(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return response;
    }   

    /**
     * A prefixed result becomes an exception. Any other result must parse as a
     * PaymentCardDataResponse, or a RuntimeException wraps the parse failure.
     */
    @Override
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> config, PaymentCardData cardData) throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if(paymentHandler.isSupported()) {
            result = paymentHandler.sale(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return response;
    }   

    /**
     * Follows the same steps as sale, with the native authorize call.
     */
    @Override
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> config, PaymentCardData cardData)  throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if(paymentHandler.isSupported()) {
            result = paymentHandler.authorize(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return response;
    }   

    /**
     * Follows the same steps as sale, with the native adjust call.
     */
    @Override
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> config, PaymentCardData cardData)  throws PublicKeyMismatchException {
        PaymentCardDataResponse response = null;
        String result = null;
        if(paymentHandler.isSupported()) {
            result = paymentHandler.adjust(mapper.writeValueAsString(signature), mapper.writeValueAsString(config), mapper.writeValueAsString(cardData.write(factory, false)));
            processResultPublicKeyMismatchException(result);
            try {
                response = factory.create(PaymentCardDataResponse.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result)));
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return response;
    }  

    /**
     * For "PAYMENT-HANDLER-EXECPTION: com.selnoto.host.PublicKeyMismatchException" the class name
     * is found anywhere after the prefix, and a bare PublicKeyMismatchException is thrown without
     * the text. For "PAYMENT-HANDLER-EXECPTION: timeout" a RuntimeException with message "timeout"
     * is thrown.
     */
    protected void processResultPublicKeyMismatchException(String result) throws PublicKeyMismatchException {
        if(result.startsWith(EXCEPTION_PREFIX)){
            if(result.indexOf(PublicKeyMismatchException.class.getName()) != -1) {
                throw new PublicKeyMismatchException();
            }
            throw new RuntimeException(result.substring(EXCEPTION_PREFIX.length()));
        }
    } 

    /**
     * Called only by openBatch. Any prefixed result becomes an IOException carrying the text after
     * the prefix, with no special case for key mismatches.
     */
    protected void processResult(String result) throws IOException {
        if(result.startsWith(EXCEPTION_PREFIX)){
            throw new IOException(result.substring(EXCEPTION_PREFIX.length()));
        }
    }
    
    /**
     * This query and the two below are forwarded to the native handler unchanged, without the
     * isSupported check the card operations use.
     */
    @Override
    public boolean supportsIncrementalAuth() {
        return paymentHandler.supportsIncrementalAuth();
    }

    @Override
    public boolean supportsPartialReversal(String number) {
        return paymentHandler.supportsPartialReversal(number);
    }

    @Override
    public boolean supportsReversal(String number) {
        return paymentHandler.supportsReversal(number);
    }
}
