/*
 * Fills a PayloadResponse from the split response fields, Base64-decoding field 4 into Payload,
 * and always returns 0.
 */
package com.pax.poslink;

import com.pax.poslink.ssl.Base64;

import java.util.Arrays;

final class PayloadResponseUnpacker {
    public static int unpack(String[] data, PayloadResponse response){

        // Pads to five entries of "" so indexes 2 to 4 always exist; a three-field array yields an
        // empty ResultTxt and any fields past the fifth are dropped.
        String[] strFill = new String[5];
        Arrays.fill(strFill,"");
        int copyLen = Math.min(strFill.length, data.length);
        System.arraycopy(data, 0, strFill, 0, copyLen);
        data = strFill;


        response.ResultCode = data[2];
        response.ResultTxt = data[3];

        String payload = "";

        try {
            payload = Base64.decodeToString(data[4], Base64.DEFAULT);
        } catch (Exception e) {
            // an undecodable payload is left empty
        }

        response.Payload = payload;

        return 0;
    }

}
