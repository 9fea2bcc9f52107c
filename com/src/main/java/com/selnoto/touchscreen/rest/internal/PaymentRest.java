/*
 * Routes REST payment requests whose path gives a numeric payment type and then an operation name
 * to the payment handler chosen for that type, and wraps each handler result in a response
 * message. handleRequest reads the two path tokens and checks the HTTP method. Each private
 * operation method then checks that the request body is a Data object, fetches the handler through
 * getPaymentHandler and passes the result to Application.generateResponseMessage. The static card
 * helpers build PaymentCardData from a Payment, re-encode an existing PaymentCardData under
 * another RSA key, and copy handler card data back onto a Payment.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.GiftHandler;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKey;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.Status;

import java.util.StringTokenizer;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Adds touchscreen routing and card conversion on top of the base payment REST class; every member
 * is static, so no instance state is shared between requests.
 */
public class PaymentRest extends com.selnoto.rest.internal.PaymentRest {
    /**
     * Tokens are consumed in a fixed order, type first and operation second, so a path like
     * "2/sale" gives type "2" and operation "sale". The result stays null when either token is
     * missing, the operation is unknown, or the HTTP method does not match; the caller must handle
     * a null response. The type stays a string here and is only parsed inside getPaymentHandler,
     * so a non-numeric type fails only once a matching operation runs.
     */
    public static ResponseEventMessage handleRequest(final Store store, final Terminal terminal, final RequestEventMessage request, final StringTokenizer urlTokenizer) throws Exception {
        ResponseEventMessage responseMessage = null;
        // For a StringTokenizer, hasMoreElements returns the same answer as hasMoreTokens.
        if (urlTokenizer.hasMoreElements()) {
            String type = urlTokenizer.nextToken();
            if (urlTokenizer.hasMoreTokens()) {
                String operation = urlTokenizer.nextToken();
                // Every operation except publicKey needs a POST, because its arguments arrive in
                // the request body as a Data object. The method returns null if the verb does not
                // match.
                switch (operation) {
                    case "sale":
                        if (request.isPost()) {
                            responseMessage = sale(request, type);
                        }
                        break;
                    case "auth":
                        if (request.isPost()) {
                            responseMessage = auth(request, type);
                        }
                        break;
                    case "adjust":
                        if (request.isPost()) {
                            responseMessage = adjust(request, type);
                        }
                        break;
                    case "refund":
                        if (request.isPost()) {
                            responseMessage = refund(request, type);
                        }
                        break;
                    case "cancel":
                        if (request.isPost()) {
                            responseMessage = cancel(request, type);
                        }
                        break;
                    case "activate":
                        if (request.isPost()) {
                            responseMessage = activate(request, type);
                        }
                        break;
                    case "addBalance":
                        if (request.isPost()) {
                            responseMessage = addBalance(request, type);
                        }
                        break;
                    case "balance":
                        if (request.isPost()) {
                            responseMessage = getBalance(request, type);
                        }
                        break;
                    case "transfer":
                        if (request.isPost()) {
                            responseMessage = transferBalance(request, type);
                        }
                        break;
                    case "folioInfo":
                        if (request.isPost()) {
                            responseMessage = folioInfo(request, type);
                        }
                        break;
                    case "openBatch":
                        if (request.isPost()) {
                            responseMessage = openBatch(request, type);
                        }
                        break;
                    case "closeBatch":
                        if (request.isPost()) {
                            responseMessage = closeBatch(request, type);
                        }
                        break;
                    // Reading the public key takes no body, so it is the one operation served on
                    // GET.
                    case "publicKey":
                        if (request.isGet()) {
                            responseMessage = getPublicKey(request, type);
                        }
                        break;
                }
            }
        }
        return responseMessage;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric type. Any numeric code not
     * listed below leaves the result null. Callers invoke methods on the result without a check,
     * so such a request ends in a NullPointerException that propagates out of handleRequest.
     */
    private static PaymentHandlerAdapter getPaymentHandler(final RequestEventMessage request, final String type) {
        PaymentHandlerAdapter result = null;
        switch(Integer.parseInt(type)) {
            case Payment.PAYMENT_GIFT:
                result = Manager.getGiftPaymentHandler();
                break;

            case Payment.PAYMENT_CREDIT:
            // Full credit and authorize-only credit share one credit handler; which operation runs
            // is decided by the operation token, not the type.
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                result = Manager.getCreditPaymentHandler();
                break;

            case Payment.PAYMENT_ROOM_CHARGE:
                result = Manager.getRoomChargePaymentHandler();
                break;

            case Payment.PAYMENT_PLAY_CARD:
                result = Manager.getPlayCardPaymentHandler();
                break;

            case Payment.PAYMENT_ONLINE_CREDIT:
                result = Manager.getOnlineCreditPaymentHandler();
                break;
        }
        return result;
    }

    /**
     * Same shape as the other card operations. With no Data body the response is null. A
     * PublicKeyMismatchException from the handler is logged and answered with a Status carrying
     * the exception's class name, so the client can tell this case apart. Every other exception
     * propagates to the caller.
     */
    private static ResponseEventMessage sale(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, getPaymentHandler(request, type).sale(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                // The stack trace is logged before it is turned into a Status response.
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Identical to sale except that it calls the handler's authorize method, with the same
     * signature, config and card data from the body.
     */
    private static ResponseEventMessage auth(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, getPaymentHandler(request, type).authorize(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Passes the body's card data to the handler's cancel method. Error handling and the
     * null-on-missing-body rule match sale.
     */
    private static ResponseEventMessage cancel(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, getPaymentHandler(request, type).cancel(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Sends the card data to the handler's adjust method. The amounts in that card data come from
     * getCardData's totals when the client builds it with that helper.
     */
    private static ResponseEventMessage adjust(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, getPaymentHandler(request, type).adjust(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Refund follows the same flow as sale, with the same PublicKeyMismatchException-to-Status
     * conversion.
     */
    private static ResponseEventMessage refund(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, getPaymentHandler(request, type).refund(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Casts the handler to GiftHandler, so a type whose handler is not a GiftHandler fails with
     * ClassCastException, which is not caught here.
     */
    private static ResponseEventMessage activate(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, ((GiftHandler)getPaymentHandler(request, type)).activate(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Gift-only like activate: the cast needs a GiftHandler and the Status conversion covers only
     * a public key mismatch.
     */
    private static ResponseEventMessage addBalance(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, ((GiftHandler)getPaymentHandler(request, type)).addBalance(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Balance inquiry on a gift card; it is still a POST because the card data travels in the
     * body.
     */
    private static ResponseEventMessage getBalance(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, ((GiftHandler)getPaymentHandler(request, type)).getBalance(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * The only operation that takes two cards: getCardData is the destination and getCardDataFrom
     * is the source whose balance is moved.
     */
    private static ResponseEventMessage transferBalance(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
               responseMessage = Application.generateResponseMessage(request, ((GiftHandler)getPaymentHandler(request, type)).transferBalance(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData(),
                    data.getCardDataFrom()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Casts the handler to PMSHandler, so it works only for a type whose handler implements that
     * interface, such as the room-charge handler if it does. Otherwise a ClassCastException
     * propagates.
     */
    private static ResponseEventMessage folioInfo(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
               responseMessage = Application.generateResponseMessage(request, ((PMSHandler)getPaymentHandler(request, type)).folioInfo(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getCardData()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * The handler's openBatch result is not read, and PublicKeyMismatchException is not caught
     * here. A normal return therefore always answers MappableBoolean(true), and any failure
     * propagates as an exception.
     */
    private static ResponseEventMessage openBatch(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            getPaymentHandler(request, type).openBatch(
                data.getSignature(),
                data.getConfig() 
            );
            responseMessage = Application.generateResponseMessage(request, new MappableBoolean(true));
        }
        return responseMessage;
    }

    /**
     * Unlike the card operations, it passes the body's refs list instead of card data, so it can
     * close the batch for those references.
     */
    private static ResponseEventMessage closeBatch(final RequestEventMessage request, final String type) throws Exception {
        ResponseEventMessage responseMessage = null;
        if (request.getMappable() instanceof Data) {
            Data data = (Data)request.getMappable();
            try {
                responseMessage = Application.generateResponseMessage(request, getPaymentHandler(request, type).closeBatch(
                    data.getSignature(),
                    data.getConfig(), 
                    data.getRefs()
                ));
            } catch (PublicKeyMismatchException ex) {
                Log.e(ex);
                responseMessage = Application.generateResponseMessage(request, new Status(true, 0, ex.getClass().getName()));
            }
        }
        return responseMessage;
    }

    /**
     * Needs no Data body. It wraps whatever key the handler reports in a PublicKey so the client
     * can encrypt card data before sending it. An unknown type still leads to the
     * NullPointerException described for getPaymentHandler.
     */
    private static ResponseEventMessage getPublicKey(final RequestEventMessage request, final String type) {
        return Application.generateResponseMessage(request, new PublicKey(getPaymentHandler(request, type).getPublicKey()));
    }

    /**
     * Passes a null key, so sensitive fields come out as plain Base64 of the bytes returned by
     * Security.decrypt rather than being encrypted under a new key.
     */
    public static PaymentCardData getCardData(final Payment payment, final boolean newPayment) throws Exception {
        return getCardData(null, payment, newPayment);
    }

    /**
     * Only a new payment carries card fields. For an existing payment only the amount, approval,
     * reference and AVS fields are filled. Each present field is turned into bytes, then either
     * Base64-encoded directly when rsaKey is null or encrypted with rsaKey and then
     * Base64-encoded.
     */
    public static PaymentCardData getCardData(final RSAKeyParameters rsaKey, final Payment payment, final boolean newPayment) throws Exception {
        // It becomes true once any track is present. The tracks are checked first, so this flag
        // decides how the number and expiry below are read.
        boolean protectData;
        PaymentCardData cardData = new PaymentCardData();
        if (newPayment) {
            protectData = false;
            if (payment.getTrack1() != null) {
                // Track values are always treated as Base64 text and passed through
                // Security.decrypt before re-encoding.
                byte[] data = Security.getInstance().decrypt(Base64.decode(payment.getTrack1()));                        
                cardData.setTrack1(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
                protectData = true;
            }
            if (payment.getTrack2() != null) {
                byte[] data = Security.getInstance().decrypt(Base64.decode(payment.getTrack2()));                        
                cardData.setTrack2(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
                protectData = true;
            }
            if (payment.getTrack3() != null) {
                byte[] data = Security.getInstance().decrypt(Base64.decode(payment.getTrack3()));                        
                cardData.setTrack3(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
                protectData = true;
            }
            if (payment.getNumber() != null) {
                // With a track present, the number is read like the tracks, Base64-decoded and
                // then decrypted. With no track it is taken as raw bytes of the string. For
                // example, a keyed-in card with no track data uses the typed digits directly.
                byte[] data = protectData ? Security.getInstance().decrypt(Base64.decode(payment.getNumber().getBytes())) : payment.getNumber().getBytes();                        
                // Only a keyed-in number is available in clear text here, so only that case gets a
                // masked number computed from it.
                if (!protectData) {
                    cardData.setMaskedNumber(Payment.maskNumber(payment.getNumber()));                        
                }
                cardData.setNumber(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
            }
            if (payment.getExpDate() != null) {
                // Expiry follows the same rule as the number, decrypted when a track was present
                // and raw otherwise.
                byte[] data = protectData ? Security.getInstance().decrypt(Base64.decode(payment.getExpDate().getBytes())) : payment.getExpDate().getBytes();                        
                cardData.setExpDate(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
            }
            if (payment.getCardSecurityCode() != null) {
                // The security code is always taken as raw bytes, whatever protectData says.
                byte[] data = payment.getCardSecurityCode().getBytes();                        
                cardData.setCardSecurityCode(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
            }
        }
        // The amount sent combines subtotal, surcharge and change: values 1000, 50 and 200 give
        // 1250.
        cardData.setSubTotal(payment.getSubTotal() + payment.getSurcharge() + payment.getChange());
        // Tip and gratuity are merged into one tip amount; for example, 150 and 100 give 250.
        cardData.setTip(payment.getTip() + payment.getGratuity());
        cardData.setTax(payment.getTax());
        cardData.setApproval(payment.getApproval());
        // A null or empty security code confirmation is sent as "0".
        cardData.setCardSecurityCodePresence(payment.getCardSecurityCodeConf() != null && !payment.getCardSecurityCodeConf().isEmpty() ? payment.getCardSecurityCodeConf() : "0");
        cardData.setRefNumber(payment.getReferenceNumber());
        cardData.setAvsData(payment.getZipCode());  
        return cardData;
    }

    /**
     * Applies the same field rules as getCardData to card data that already exists, replacing each
     * field in place, so the caller's object is changed. Tracks, and the number and expiry when a
     * track is present, are decrypted from Base64 first. They are then re-encoded under rsaKey, or
     * left as plain Base64 when rsaKey is null.
     */
    public static void switchKey(final RSAKeyParameters rsaKey, final PaymentCardData cardData) throws Exception {
        Log.p("***** switchKey *****");
        // As in getCardData, the number and expiry count as encrypted only when at least one track
        // was present.
        boolean protectData = false;
        if (cardData.getTrack1() != null) {
            byte[] data = Security.getInstance().decrypt(Base64.decode(cardData.getTrack1().getBytes()));                        
            cardData.setTrack1(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
            protectData = true;
        }
        if (cardData.getTrack2() != null) {
            byte[] data = Security.getInstance().decrypt(Base64.decode(cardData.getTrack2().getBytes()));                        
            cardData.setTrack2(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
            protectData = true;
        }
        if (cardData.getTrack3() != null) {
            byte[] data = Security.getInstance().decrypt(Base64.decode(cardData.getTrack3().getBytes()));                        
            cardData.setTrack3(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
            protectData = true;
        }
        if (cardData.getNumber() != null) {
            byte[] data = protectData ? Security.getInstance().decrypt(Base64.decode(cardData.getNumber().getBytes())) : cardData.getNumber().getBytes();
            cardData.setNumber(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
        }
        if (cardData.getExpDate() != null) {
            byte[] data = protectData ? Security.getInstance().decrypt(Base64.decode(cardData.getExpDate().getBytes())) : cardData.getExpDate().getBytes();                        
            cardData.setExpDate(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
        }
        if (cardData.getCardSecurityCode() != null) {
            byte[] data = cardData.getCardSecurityCode().getBytes();                        
            cardData.setCardSecurityCode(Base64.encode(rsaKey == null ? data : Security.encrypt(rsaKey, data)));
        }
    }


    /**
     * Copies handler card data back onto the payment. A null card data leaves the payment
     * unchanged. Track strings are stored as their bytes, and a null track clears that track on
     * the payment.
     */
    public static void setCardData(final Payment payment, PaymentCardData paymentCardData) {
        if (paymentCardData != null) {
            payment.setName(paymentCardData.getName());
            payment.setNumber(paymentCardData.getNumber());
            payment.setExpDate(paymentCardData.getExpDate());
            payment.setCardSecurityCode(paymentCardData.getCardSecurityCode());
            payment.setTrack1(paymentCardData.getTrack1() == null ? null : paymentCardData.getTrack1().getBytes());
            payment.setTrack2(paymentCardData.getTrack2() == null ? null : paymentCardData.getTrack2().getBytes());
            payment.setTrack3(paymentCardData.getTrack3() == null ? null : paymentCardData.getTrack3().getBytes());
            // The card type is derived only for the credit-type payments listed here that have a
            // non-empty number. The stored number is Base64 text, so it is decoded, decrypted and
            // read as UTF-8 before Payment.getCardType inspects it.
            if ((payment.getType() == Payment.PAYMENT_CREDIT || payment.getType() == Payment.PAYMENT_EXT_CREDIT || payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && payment.getNumber() != null && payment.getNumber().length() > 0) {
                try {                        
                    String number = new String(Security.getInstance().decrypt(Base64.decode(payment.getNumber().getBytes())), "UTF8");
                    payment.setCardType(Payment.getCardType(number));
                } catch (Exception ex) {
                    Log.e(ex);
                }
            } 
        }
    } 

}
