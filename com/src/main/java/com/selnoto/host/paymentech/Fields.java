/*
 * Holds the integer identifiers of the protocol fields, grouped by message section. The layout
 * classes, Message and Response in this package key their tables and vectors by Integer.toString
 * of a constant, so 23 becomes the key "23". Two constants with equal values therefore address the
 * same entry. The class is abstract and declares only constants.
 */
package com.selnoto.host.paymentech;

public abstract class Fields {
    
    // Message Header
    public final static int SYSTEM_INDICATOR            = 1;
    public final static int ROUTING_INDICATOR           = 2;
    public final static int CLIENT_NUMBER               = 3;
    public final static int MERCHANT_NUMBER             = 4;
    public final static int TERMINAL_NUMBER             = 5;
    public final static int TRANS_SEQUENCE_FLAG         = 6;
    public final static int SEQUENCE_NUMBER             = 8;
    public final static int TRANSACTION_CLASS           = 9;
    public final static int TRANSACTION_CODE            = 10;
    public final static int PIN_CAPABILITY_CODE         = 11;
    /**
     * Message.write reads this key together with TRANSACTION_CODE only when deciding on the extra
     * separator before TOKEN_DATA in a Request.
     */
    public final static int ENTRY_DATA_SOURCE           = 12;
    
    // Initial Processing
    public final static int ACCOUNT_DATA                = 13;
    public final static int ACCOUNT_NUMBER              = 14;
    public final static int EXP_DATE                    = 15;
    
    // Final Transaction Information
    public final static int TRANSACTION_DATE            = 20;
    public final static int TRANSACTION_TIME            = 21;
    public final static int TRANSACTION_STATUS          = 22;
    public final static int TRANSACTION_AMOUNT          = 23;
    /**
     * Separated in the request layouts, but last and unseparated in BatchDeposit.
     */
    public final static int FILLER_LRR                 = 24; 
    /**
     * Response.read stores the text between the character after the card type and the next 0x1c
     * here, and only when that text is not empty.
     */
    public final static int INTERCHANGE_COMPLIANCE      = 25;
    public final static int INDUSTRY_CODE               = 26;
    public final static int INDUSTRY_SPECIFIC           = 27;
     
    // Authorization Response
    public final static int AUTHORIZATION_CODE          = 30;
    public final static int REFERENCE_NUMBER            = 31;
    
    // AVS
    public final static int CARD_STREET_ADDRESS         = 40;
    public final static int CARD_ZIP_CODE               = 41;
    
    // Purchasing Card
    public final static int PURCHASING_CARD             = 50;
    
    // Token Information 
    public final static int TOKEN_INDICATOR             = 60;
    /**
     * Last entry of the Request, DirectMarketingRequest and Archive layouts.
     */
    public final static int TOKEN_DATA                  = 61;
    /**
     * CUSTOMER_DEFINED_DATA, CARD_CONF_RESP_DATA and TOKEN_ERROR_DATA share 62, 63 and 64 with
     * REFERENCE_CODE, CHARGE_DESCRIPTION and TIP_AMOUNT below. Response.read stores "CV"/"CD" data
     * under 63 and "ER" data under 64, so getString(CHARGE_DESCRIPTION) and getString(TIP_AMOUNT)
     * return that same data.
     */
    public final static int CUSTOMER_DEFINED_DATA       = 62;
    public final static int CARD_CONF_RESP_DATA         = 63;
    public final static int TOKEN_ERROR_DATA            = 64;
    
    // Reporting
    public final static int REFERENCE_CODE              = 62;
    public final static int CHARGE_DESCRIPTION          = 63;
    public final static int TIP_AMOUNT                  = 64;
    public final static int SERVER_NUMBER               = 65;        

    // Direct Marketing Indicator
    public final static int ORDER_NUMBER                = 70;
    public final static int TYPE_INDICATOR              = 71;      
        
    // Settlement
    public final static int BATCH_NUMBER                = 80;
    public final static int BATCH_SEQ_NUMBER            = 81;
    public final static int BATCH_OFFSET                = 82;
    public final static int TRANSACTION_COUNT           = 83;
    public final static int NET_AMOUNT                  = 84;
    public final static int SYSTEM_INFORMATION          = 85;
    
    // Trailer Fields
    public final static int ACTION_CODE                 = 90;
    public final static int AVS_RESPONSE_CODE           = 91;
    public final static int AUTH_ERROR_CODE             = 92;
    public final static int RESPONSE_MESSAGE            = 93;
    public final static int DOWNLOAD_FLAG               = 94;
    public final static int MULTI_MESSAGE_FLAG          = 95;
    public final static int BATCH_OPEN_DATE_TIME        = 96;
    public final static int BATCH_CLOSE_DATE_TIME       = 97;
    public final static int CARD_TYPE                   = 98;
    public final static int AUTH_NETWORK_ID             = 99;
    public final static int AUTH_SOURCE                 = 100;
    /**
     * One key serves every filler slot in every layout, so a single value set under it is written
     * at each slot.
     */
    public final static int EMPTY_FILLER                 = 110;
    /**
     * From "Q8" data Response.read splits AUTH_TYPE (characters 0–1), AUTH_CARD_TYPE_PREPAID
     * (character 2) and PARTIAL_AUTH_AMOUNT (the trimmed rest).
     */
    public final static int AUTH_TYPE                 = 111;
    public final static int AUTH_CARD_TYPE_PREPAID    = 112;
    public final static int PARTIAL_AUTH_AMOUNT     = 113;
    public final static int CURRENT_BALANCE_INFO    = 114;
    public final static int PREVIOUS_BALANCE_INFO   = 115;
    public final static int APPROVED_AMOUNT             = 116;
    /**
     * For "B6" and "B7" data the first three characters are dropped and the trimmed rest is kept.
     */
    public final static int AVAILABLE_BALANCE_1     = 117;
    public final static int AVAILABLE_BALANCE_2     = 118;
    /**
     * Filled by Response.read from "PC" data, and also the separated next-to-last field of the
     * Request layout.
     */
    public final static int COMMERCIAL_PURCH_INFO     = 120;
    public final static int MARKET_SPECIFIC_DATA     = 121;

    
}
