package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

/**
 * Sends Payload, Base64-encoded, in an X00 message.
 */
public class PayloadRequest extends BaseRequest<PayloadRequest> {
    public String Payload = "";

    /**
     * Returns itself unchanged, so the public field is the request as sent.
     */
    @Override
    protected PayloadRequest pack() {
        return this;
    }
}
