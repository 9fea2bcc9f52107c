/*
 * String constants naming each protocol field: the request meta data classes list them in write
 * order and in required sets, Message writes them as name=value pairs joined by '&', and Response
 * lookups such as getString take the same names.
 */
package com.selnoto.host.lynk;

/** 
 * This interface defines all the fields names used by the protocol.
 */ 
public interface Fields {
    /**
     * Message fills this key from the meta data transaction code in its constructor and in
     * setMetaData, so callers do not set it; each request class lists it first and marks it
     * required.
     */
    String SVC_TYPE                     = "SvcType";
    String APP_TYPE                     = "AppType";
    String STORE_ID                     = "StoreId";
    String MERCHANT_ID                  = "MerchantId";
    String TERMINAL_ID                  = "TerminalId";
    /**
     * The Settle and CreditOrder requests require this instead of the card number and expiration
     * date.
     */
    String ORDER_ID                     = "OrderId";
    String OLD_ORDER_ID                 = "OldOrderId";
    String TRACK                        = "Track";
    String CUST_ORDER_ID                = "CustOrderId";
    String FIRST_NAME                   = "FirstName";
    String MIDDLE_NAME                  = "MiddleName";
    String LAST_NAME                    = "LastName";
    String BUSINESS_NAME                = "BusinessName";
    String ADDRESS_STREET               = "StreetAddress";
    String ADDRESS_CITY                 = "City";
    String ADDRESS_STATE                = "State";
    String ADDRESS_ZIP_CODE             = "Zip";
    String ADDRESS_COUNTRY              = "Country";
    String EMAIL                        = "Email";
    String PHONE                        = "Phone";
    /**
     * Message throws ProtocolException at write time when a required name like this one has no
     * value.
     */
    String CARD_NUMBER                  = "CardNumber";
    String EXPIRATION_DATE               = "ExpirationDate";
    String CVV2                         = "CVV2";
    String ENTRY_MODE                   = "EntryMode";
    String SIGNATURE                    = "Signature";
    String SHIP_FIRST_NAME              = "ShipToFirstName";
    String SHIP_MIDDLE_NAME             = "ShipToMiddleName";
    String SHIP_LAST_NAME               = "ShipToLastName";
    String SHIP_ADDRESS_STREET          = "ShipToStreetAddress";
    String SHIP_ADDRESS_CITY            = "ShipToCity";
    String SHIP_ADDRESS_STATE           = "ShipToState";
    String SHIP_ADDRESS_ZIP_CODE        = "ShipToZipCode";
    String SHIP_ADDRESS_COUNTRY         = "ShipToCountry";
    String SHIP_EMAIL                   = "ShipToEmail";
    String SHIP_PHONE                   = "ShipToPhone";
    String ORDER_DESCRIPTION            = "OrderDesc";
    /**
     * Every request class marks this required and reports precision zero, so the caller supplies
     * the amount already formatted as text.
     */
    String AMOUNT                       = "Amount";
    String TIP_AMOUNT                   = "TipAmount";
    String SELLER_ID                    = "SellerId";
    String PASSWORD                     = "Password";
    String SHIPPER_NAME                 = "ShipperName";
    String TRACKING_NUMBER              = "TrackingNumber";
    String APPROVAL_CODE                = "ApprovalCode";
    String TRANSACTION_STATUS           = "TransactionStatus";
    String AVS_RESPONSE                 = "AVSResponse";
    String CVV2_RESPONSE                = "CVV2Response";
    String ERROR_MESSAGE                = "ErrorMsg";
    String ERROR_CODE                   = "ErrorCode";
    String PARTIAL_AUTH_SUPPORT         = "PartialAuthSupport";
    String PARTIAL_AUTH_INDICATOR       = "PartialAuthIndicator";
    String ORIGINAL_AMOUNT              = "OriginalAmount";
    String AUTH_AMOUNT                  = "AuthAmount";
    /**
     * Message writes names without form encoding and Response splits its input on '=' and '&', so
     * a new name must avoid those characters.
     */
    String DEVICE_ID                    = "DeviceId";
}
