/*
 * Point operations that each take a Hashtable of data and a Vector of line items and return a
 * Vector. The six int constants 0 to 5 are shared codes for callers and implementers.
 */
package com.selnoto.host;

import java.util.Hashtable;
import java.util.Vector;

public interface LoyaltyHandler {

    public static final int REFERENCE = 0;
    public static final int NUMBER = 1;
    public static final int SECURITY_CODE = 2;
    public static final int AMOUNT = 3;
    public static final int MERCHANT = 4;
    public static final int PASSWORD = 5;
    
    public Vector addPoints(Hashtable data, Vector lineItems);
    public Vector redeemPoints(Hashtable data, Vector lineItems);
    public Vector cancelPoints(Hashtable data, Vector lineItems);
}
