package com.selnoto.host;

import java.io.IOException;
import java.util.Map;

/**
 * Gift card operations layered on PaymentHandler. Each takes a signature and the supported
 * tenders, and each can fail with PublicKeyMismatchException. Only register also declares
 * IOException.
 */
public interface GiftHandler extends PaymentHandler {

    public PaymentCardDataResponse register(Signature signature, Map<String, String> supportedTenders, PaymentCardData cardData) throws IOException, PublicKeyMismatchException;
    
    public PaymentCardDataResponse activate(Signature signature, Map<String, String> supportedTenders, PaymentCardData cardData) throws PublicKeyMismatchException;
    
    public PaymentCardDataResponse addBalance(Signature signature, Map<String, String> supportedTenders, PaymentCardData cardData) throws PublicKeyMismatchException;

    public PaymentCardDataResponse getBalance(Signature signature, Map<String, String> supportedTenders, PaymentCardData cardData) throws PublicKeyMismatchException;
    
    /**
     * Moves value from the first card to the second.
     */
    public PaymentCardDataResponse transferBalance(Signature signature, Map<String, String> supportedTenders, PaymentCardData fromCardData, PaymentCardData toCardData) throws PublicKeyMismatchException;
}
