/*
 * Holds the XML tag names used to build MAGPIE requests and read their responses. PaymentHandler
 * imports them statically.
 */
package com.selnoto.host.magpie;

public interface Fields {
    /**
     * Root element names. PaymentHandler rejects any reply whose root is not magpieResponse.
     */
    String MAGPIE_REQUEST = "magpieRequest";
    String MAGPIE_RESPONSE = "magpieResponse";
    
    String AUTH = "auth";
    String PROPERTY_ID = "propertyId";
    String USERNAME = "username";
    String PASSWORD = "password";
    
    /**
     * Result children, checked in this order: success, then error, then warning.
     */
    String SUCCESS = "success";
    String ERROR = "error";
    String WARNING = "warning";
    
    /**
     * Operation elements placed under the request root, after the auth block.
     */
    String PING = "ping";
    String GET_ROOM_INFO = "getRoomInfo";
    String POST_ROOM_CHARGE = "postRoomCharge";
    String VOID_ROOM_CHARGE = "voidRoomCharge";
    
    String ROOM_INFO = "roomInfo";
    String FOLIO_INFO = "folioInfo";
    String ROOM_CHARGE = "roomCharge";

    String ROOM_NUMBER = "roomNumber";
    String FOLIO_ID = "folioId";
    String TERMINAL_ID = "terminalId";
    String CUSTOMER_NAME = "customerName";
    
    String SUB_TOTAL = "subTotal";
    String TAX = "tax";
    String TIP = "tip";
    String GRATUITY = "gratuity";

    String APPROVAL_CODE = "approvalCode";        
    
}
