/*
 * Element names for the XML exchanged with the WEBREZPRO host. PaymentHandler builds requests from
 * them and finds reply elements by these exact names, since replies are parsed case-sensitively.
 */
package com.selnoto.host.webrezpro;

public interface Fields {
    /**
     * Requests are wrapped in the request root. send's reply is accepted only when its root
     * element carries the response name.
     */
    public static final String WEBREZPRO_REQUEST = "webRezProRequest";
    public static final String WEBREZPRO_RESPONSE = "webRezProResponse";
    public static final String AUTH = "auth";
    public static final String PROPERTY_ID= "propertyId";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * In a reply, success is checked before error and warning, and the first one found decides the
     * outcome.
     */
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String WARNING = "warning";
    public static final String PING = "ping";
    /**
     * getRoomInfo carries the room lookup and postRoomCharge carries sales and cancels. Each is
     * added under the request root after the auth element.
     */
    public static final String GET_ROOM_INFO= "getRoomInfo";
    public static final String POST_ROOM_CHARGE = "postRoomCharge";
    public static final String VOID_ROOM_CHARGE = "voidRoomCharge";
    public static final String ROOM_INFO = "roomInfo";
    public static final String FOLIO_INFO = "folioInfo";
    public static final String ROOM_CHARGE = "roomCharge";
    public static final String ROOM_NUMBER = "roomNumber";
    public static final String FOLIO_ID = "folioId";
    public static final String AREA = "area";
    public static final String ORDER_TYPE = "orderType";
    public static final String ORDER_NAME = "orderName";
    public static final String ORDER_ID = "orderId";
    public static final String ORDER_REMOTE_ID = "orderRemoteId";
    public static final String CUSTOMER_NAME = "customerName";
    public static final String SUB_TOTAL = "subTotal";
    public static final String TAX = "tax";
    public static final String TIP = "tip";
    public static final String GRATUITY = "gratuity";
    public static final String APPROVAL_CODE = "approvalCode";
    /**
     * One item element, holding name, subTotal and tax, is added to postRoomCharge for each group
     * parsed from the GROUPS config.
     */
    public static final String ITEM = "item";
    public static final String NAME = "name";
}
