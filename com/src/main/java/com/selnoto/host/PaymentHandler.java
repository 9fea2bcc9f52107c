package com.selnoto.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * <b>PaymentHandler</b> an interface that provides information on what 
 * data is encrypted and how to handle payment messages.
 */
public interface PaymentHandler {
    public static final String CARD_CONF_VALUE_NOT_PROVIDED = "0";
    public static final String CARD_CONF_VALUE_PRESENT = "1";
    public static final String CARD_CONF_VALUE_ILLEGIBLE = "2";
    public static final String CARD_CONF_VALUE_NOT_ON_CARD = "9"; 
    
    // Payment Message Fields
    public static final int TRACK1 = 0;
    public static final int TRACK2 = 1;
    public static final int TRACK3 = 2; 
    public static final int NUMBER = 3;
    public static final int EXP_DATE = 4; 
    public static final int SUB_TOTAL = 5;
    public static final int TIP = 6;
    public static final int APPROVAL = 7;
    public static final int CARD_CONF = 8;
    public static final int REF_NUMBER = 9;
    public static final int ORIG_REF_NUMBER = 10;
    public static final int CARD_CONF_PRESENCE = 11;
    public static final int AVS_DATA = 12;
    public static final int TAX = 13;
    
    // HOST Signature Fields
    public static final int SIGNATURE_ENCODED = 0;
    public static final int SIGNATURE_PUBLIC_KEY = 1;
    public static final int SIGNATURE_HOST_NAME = 2;
    public static final int SIGNATURE_KEY_PAIR_PUBLIC_KEY = 3;
    
    // HOST Response Fields
    public static final int RESP_PROCESSED = 0;
    public static final int RESP_CODE = 1;
    public static final int RESP_MSG = 2;
    public static final int RESP_AUTH = 3;
    public static final int RESP_REF_NUMBER = 4;
    public static final int RESP_CARD_CONF = 5;
    public static final int RESP_NON_CRITICAL_ERROR_MSG = 6;
    public static final int RESP_APPROVED_AMOUNT = 7;
    public static final int RESP_BALANCE = 8;
    public static final int RESP_RESULT_HASHTABLE = 9;
    
    /**
     * Opens one or more batches
     * 
     * @param signature
     * @param credentials
     * @return An error message or null if successfully opened batch(s)
     * @throws IOException 
     */
    public String openBatch(Signature signature, Map<String, String> credentials) throws IOException;
            
    /**
     * Completes a sale transaction
     * 
     * @param signature
     * @param credentials Payment Gateway credentials
     * @param data Card information
     * @return A response 
     * @throws PublicKeyMismatchException 
     */
    public PaymentCardDataResponse sale(Signature signature, Map<String, String> credentials, PaymentCardData data) throws PublicKeyMismatchException;
    
    /**
     * Authorizes payment (for later processing using an adjustment)
     * 
     * @param signature
     * @param credentials Payment Gateway credentials
     * @param data Card information
     * @return A response
     * @throws PublicKeyMismatchException
     */
    public PaymentCardDataResponse authorize(Signature signature, Map<String, String> credentials, PaymentCardData data) throws PublicKeyMismatchException;
    
    /**
     * Adjusts a previously authorized payment
     * 
     * @param signature
     * @param credentials Payment Gateway credentials
     * @param data Card information
     * @return A response
     * @throws PublicKeyMismatchException 
     */
    public PaymentCardDataResponse adjust(Signature signature, Map<String, String> credentials, PaymentCardData data) throws PublicKeyMismatchException;
    
    /**
     * Refunds a payment
     * 
     * @param signature
     * @param credentials Payment Gateway credentials
     * @param data Card information
     * @return A response
     * @throws PublicKeyMismatchException 
     */
    public PaymentCardDataResponse refund(Signature signature, Map<String, String> credentials, PaymentCardData data) throws PublicKeyMismatchException;

    /**
     * Cancels a payment
     * 
     * @param signature
     * @param credentials Payment Gateway credentials
     * @param data Card information
     * @return A response
     * @throws PublicKeyMismatchException 
     */
    public PaymentCardDataResponse cancel(Signature signature, Map<String, String> credentials, PaymentCardData data) throws PublicKeyMismatchException;
    
    /**
     * Closes one or more batches
     * 
     * @param signature
     * @param credentials Payment Gateway credentials
     * @param references References of the payments in the batch
     * @return A response
     * @throws PublicKeyMismatchException 
     */
    public PaymentCardDataResponse closeBatch(Signature signature, Map<String, String> credentials, ArrayList<String> references) throws PublicKeyMismatchException;
    
    /**
     * Validates payment credentials
     * 
     * @param signature
     * @param credentials Payment Gateway credentials
     * @throws Exception 
     * @throws PublicKeyMismatchException 
     */
    public void validate(Signature signature, Map<String, String> credentials) throws Exception, PublicKeyMismatchException;

    public int getApprovalLength();
    
    public boolean supportsReversal(String number);

    public boolean supportsPartialReversal(String number);
    
    public boolean isOrphan(Message payment);

    public void setOrphan(Message payment, boolean orphan) throws ProtocolException;
    
    public boolean isVoided(Message payment);

    public void setVoided(Message payment, boolean voided) throws ProtocolException;
    
    public boolean isPending(Message payment);

    public boolean isPending(Message payment, boolean deep);
    
    public void setPending(Message payment, boolean pending) throws ProtocolException;
    
    public boolean isPartiallyReversed(Message payment);

    public void setPartiallyReversed(Message payment, boolean reversed) throws ProtocolException;

    public boolean isPartialAuth(Message paymentMessage);

    public boolean supportsIncrementalAuth();
}
