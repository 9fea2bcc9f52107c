/*
 * Adds one folio lookup to PaymentHandler, taking signature, credentials and card data.
 */
package com.selnoto.host;

import java.util.Map;

public interface PMSHandler extends PaymentHandler {

    public PaymentCardDataResponse folioInfo(Signature signature, Map<String, String> credentials, PaymentCardData cardData) throws PublicKeyMismatchException;
}
