/*
 * Defines the string names used to build and read messages that fetch new orders and confirm them.
 * The constants run in order: request credential keys, response header keys, per-ticket order,
 * customer, address, item and money keys, payment keys, and finally confirmation keys and two
 * status values.
 */
package com.selnoto.touchscreen.menudrive;

/**
 * Interface fields are implicitly public, static and final, and these are compile-time constants,
 * so classes that use them get the value copied in and must be recompiled after any value changes.
 */
public interface Fields {
    
    /**
     * Request-side names: the operation name, then the credential and location keys.
     */
    public static final String GET_NEW_ORDERS = "GetNewOrders";
    public static final String API = "API";
    public static final String LOGIN_ID = "LoginID";
    public static final String TRANSACTION_KEY = "TransactionKey";
    public static final String VERSION = "Version";
    public static final String LOCATION_ID = "LocationID";
    /**
     * Response-side names: the reply name, then the status, message, store clock and record count
     * keys.
     */
    public static final String GET_NEW_ORDERS_RESPONSE = "GetNewOrdersResponse";
    public static final String RESULT_CODE = "ResultCode";
    public static final String MESSAGE = "Message";
    public static final String STORE_TIME_GMT = "StoreTimeGMT";
    public static final String TOTAL_RECORDS = "TotalRecords";
    /**
     * These two differ only in case and plural, so a case-sensitive lookup must use each exactly
     * as written.
     */
    public static final String TICKETS = "Tickets";
    public static final String TICKET = "ticket";
    /**
     * Per-ticket keys are lowercase and underscore-separated, unlike the capitalized keys above.
     */
    public static final String ORDER_ID = "order_id";
    public static final String TYPE = "type";
    public static final String COMMENTS = "comments";
    public static final String CUSTOMER = "customer";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String PHONE_ID = "phone_id";
    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String EMAIL = "email";
    public static final String PHONE = "phone";
    public static final String REQUESTED_TIMESTAMP = "requested_timestamp";
    public static final String DELIVERY_ADDRESS = "delivery_address";
    public static final String COMPANY_NAME = "company_name";
    public static final String LOCATION_NAME = "location_name";
    public static final String LINE_1 = "line1";
    public static final String LINE_2 = "line2";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ZIP = "zip";
    public static final String ITEMS = "items";
    public static final String ITEM = "item";
    public static final String NAME = "name";
    public static final String SIZE = "size";
    public static final String QUANTITY = "quantity";
    public static final String PRICE = "price";
    public static final String MODIFIERS = "modifiers";
    public static final String MODIFIER = "modifier";
    public static final String SUB_TOTAL = "subtotal";
    public static final String TAX = "tax";
    public static final String GRATUITY = "gratuity";
    public static final String COUPON_NAME = "coupon_name";
    public static final String DISCOUNT = "discount";
    public static final String DELIVERY_CHARGES = "deliverycharges";
    public static final String TOTAL = "total";
    public static final String POS_ID = "pos_id";
    public static final String POS_NAME = "pos_name";
    public static final String SIZE_OVERRIDE = "size_override";
    public static final String PAYMENT_TYPE = "PaymentType";
    public static final String PAYMENT_STATUS = "PaymentStatus";
    /**
     * OrderID here is spelled differently from the ticket's order_id, so the two keys are not
     * interchangeable.
     */
    public static final String COMFIRM_ORDER = "ConfirmOrder";
    public static final String COMFIRM_ORDER_ORDER_ID = "OrderID";
    public static final String COMFIRM_ORDER_RESPONSE = "ConfirmOrderResponse";
    /**
     * Status values rather than key names.
     */
    public static final String QUEUED = "Queued";
    public static final String CONFIRMED = "Confirmed";
}
