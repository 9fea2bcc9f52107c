/*
 * Static helpers driven by store parameters: one reads an on/off flag, and the other posts an
 * order id over HTTP and reports whether the reply body parsed as true.
 */
package com.selnoto.touchscreen.opentable;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Store;

public class OpenTable {

    public static boolean useOpenTable(Store store) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a null or any
        // other value reads as false.
        return Boolean.parseBoolean(store.getParam("OPEN_TABLE_ENABLED"));
    }

    public static boolean sendOrderId(Store store, long orderId) {
        boolean sentOrderId = false;
        try {
            // The same connect and read timeouts from Configuration are set on the request builder
            // and are also passed again to fetchAsString.
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.post("https://integration.vendor.example/openTable/order/" + orderId).header("Authorization", "Bearer " + store.getParam("TOKEN_OPENTABLE")).
                    timeout(Configuration.getSocketConnectTimeout()).
                    readTimeout(Configuration.getSocketReadTimeout()).jsonContent(), Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout());
            if (fetchResult.getStatus().isSuccess()) {
                sentOrderId = Boolean.parseBoolean(fetchResult.getResponseData());
            } else {
                // Each failure is turned into an exception so the single catch below logs it; the
                // method then returns false instead of throwing.
                if (fetchResult.getStatus().getException() != null) {
                    throw fetchResult.getStatus().getException();
                } else {
                    throw new Exception(fetchResult.getStatus().getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return sentOrderId;
    }
}
