package com.selnoto.host.javase;

import com.codename1.system.NativeInterface;

/**
 * Native bridge looked up through Codename One. Signature, config and payment data arrive as JSON
 * strings, and a returned string that starts with the adapter's EXCEPTION_PREFIX reports a failure
 * instead of a result.
 */
public interface PaymentHandler extends NativeInterface {
    
    String openBatch(String signature, String config);

    String sale(String signature, String config, String paymentData);

    String authorize(String signature, String config, String paymentData);

    String adjust(String signature, String config, String paymentData);

    String refund(String signature, String config, String paymentData); 

    String cancel(String signature, String config, String paymentData); 

    String closeBatch(String signature, String config, String references);

    void validate(String signature, String config);

    int getApprovalLength();

    boolean supportsReversal(String number);  

    boolean supportsPartialReversal(String number);  

    boolean isOrphan(String number);

    void setOrphan(String number, boolean value);

    boolean isVoided(String number);   

    void setVoided(String number, boolean value);  

    boolean isPending(String number, boolean reference);   

    void setPending(String number, boolean value);

    boolean isPartiallyReversed(String number);  

    void setPartiallyReversed(String number, boolean value);  

    boolean isPartialAuth(String number);    

    boolean supportsIncrementalAuth();
}
