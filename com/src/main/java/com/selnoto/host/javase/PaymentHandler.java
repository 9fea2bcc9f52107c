/*
 * Declares the native-side contract for card payments. The batch and transaction methods take the
 * signature and configuration as strings and return a string result. The flag queries and setters
 * are keyed by a message string, and the capability checks are keyed by a number string.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeInterface;

public interface PaymentHandler extends NativeInterface {
    
    String openBatch(String signature, String config);

    String sale(String signature, String config, String paymentData);

    String authorize(String signature, String config, String paymentData);

    String adjust(String signature, String config, String paymentData);

    String refund(String signature, String config, String paymentData); 

    String cancel(String signature, String config, String paymentData); 

    /**
     * The adapter passes references as a JSON list built from the reference strings.
     */
    String closeBatch(String signature, String config, String references);

    /**
     * Returns nothing, so an implementation can report a failed validation only by throwing.
     */
    void validate(String signature, String config);

    int getApprovalLength();

    boolean supportsReversal(String number);  

    boolean supportsPartialReversal(String number);  

    boolean isOrphan(String message);

    void setOrphan(String message, boolean orphan);

    boolean isVoided(String message);   

    void setVoided(String message, boolean voided);  

    boolean isPending(String message, boolean deep);   

    void setPending(String message, boolean pending);

    boolean isPartiallyReversed(String message);  

    void setPartiallyReversed(String message, boolean reversed);  

    boolean isPartialAuth(String message);    

    boolean supportsIncrementalAuth();
}
