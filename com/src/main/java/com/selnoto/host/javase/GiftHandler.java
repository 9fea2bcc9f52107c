/*
 * Defines the native-bridge contract for gift card operations on top of the inherited payment
 * operations. Every argument and every reply is a string, and signature, config and card data
 * travel as JSON text.
 */
package com.selnoto.host.javase;

import com.codename1.system.NativeInterface;

public interface GiftHandler extends NativeInterface, PaymentHandler {

    public String register(String signature, String config, String cardData);
    
    public String activate(String signature, String config, String cardData);
    
    public String addBalance(String signature, String config, String cardData);
    
    public String getBalance(String signature, String config, String cardData);
    
    /**
     * The adapter passes the destination card as cardData and the source card as cardDataFrom.
     */
    public String transferBalance(String signature, String config, String cardData, String cardDataFrom);
    
}
