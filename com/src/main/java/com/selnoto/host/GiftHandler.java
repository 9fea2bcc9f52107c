package com.selnoto.host;

import java.io.IOException;
import java.util.Map;

/**
 * Gift card operations layered on PaymentHandler. Each takes a signature and the payment
 * gateway credentials, and each can fail with PublicKeyMismatchException. Only register also
 * declares IOException.
 */
public interface GiftHandler extends PaymentHandler {

    public PaymentCardDataResponse register(Signature signature, Map<String, String> credentials, PaymentCardData cardData) throws IOException, PublicKeyMismatchException;
    
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> credentials, PaymentCardData cardData) throws PublicKeyMismatchException;
    
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> credentials, PaymentCardData cardData) throws PublicKeyMismatchException;

    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> credentials, PaymentCardData cardData) throws PublicKeyMismatchException;
    
    /**
     * Moves value from cardDataFrom to cardDataTo.
     */
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> credentials, PaymentCardData cardDataTo, PaymentCardData cardDataFrom) throws PublicKeyMismatchException;
}
