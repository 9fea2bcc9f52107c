package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

/**
 * Reply to a PayloadRequest; Payload is the decoded payload.
 */
public class PayloadResponse extends BaseResponse<PayloadResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Payload = "";

    /**
     * The unpacker fills the public fields directly; nothing is copied here.
     */
    @Override
    protected void unpack(PayloadResponse srcResponse) {
    }
}
