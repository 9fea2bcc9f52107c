/*
 * Defines string constants naming request and response wrappers, login fields, status words, a
 * ping, and room-charge operations with their fields, so every class that uses them shares one
 * spelling.
 */
package com.selnoto.host.frontdeskanywhere;

public interface Fields {
    /**
     * Interface fields are implicitly public, static and final, so the modifiers here change
     * nothing. The values are case-sensitive.
     */
    public final static String FRONTDESK_ANYWHERE_REQUEST  = "frontdeskAnywhereRequest";
    public final static String FRONTDESK_ANYWHERE_RESPONSE  = "frontdeskAnywhereResponse";
    
    public final static String AUTH = "auth";
    public final static String PROPERTY_ID = "propertyId";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    public final static String SUCCESS = "success";
    public final static String ERROR = "error";
    public final static String WARNING = "warning";
    public final static String PING = "ping";
    
    /**
     * The three operation names come first. The names after them are fields for room lookup,
     * folios, orders and amounts.
     */
    public final static String GET_ROOM_INFO = "getRoomInfo";
    public final static String POST_ROOM_CHARGE = "postRoomCharge";
    public final static String VOID_ROOM_CHARGE = "voidRoomCharge";
    public final static String ROOM_INFO = "roomInfo";
    public final static String FOLIO_INFO = "folioInfo";
    public final static String ROOM_CHARGE = "roomCharge";
    public final static String ROOM_NUMBER = "roomNumber";
    public final static String FOLIO_ID = "folioId";
    public final static String CUSTOMER_NAME = "customerName";
    public final static String ORDER_NAME = "orderName";
    public final static String ORDER_ID = "orderId";
    /**
     * orderRemoteId is a separate key from orderId.
     */
    public final static String ORDER_REMOTE_ID = "orderRemoteId";
    public final static String SUB_TOTAL = "subTotal";
    public final static String TIP = "tip";
    public final static String GRATUITY = "gratuity";
    public final static String APPROVAL_CODE = "approvalCode";
    
}
