/*
 * Reads the store's 7shifts settings and asks a remote integration endpoint whether a given user
 * is scheduled. Both checks reduce their input to a boolean, so a missing setting, an error status
 * or an unreadable reply all come out as false rather than as an exception.
 */
package com.selnoto.touchscreen.sevenshifts;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;

public class SevenShifts {

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so an absent (null) or any
     * other value turns the integration off.
     */
    public static boolean useSevenShifts(Store store) {
        return Boolean.parseBoolean(store.getParam("7SHIFTS_ENABLED"));
    }

    public static boolean isScheduled(Store store, User user) {
        boolean isScheduled = false;
        try {
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.get("https://integration.pos.example/sevenShifts/isScheduled/" + user.getId())
                    .header("Authorization", "Bearer " + store.getParam("TOKEN_7SHIFTS"))
                    .timeout(Configuration.getSocketConnectTimeout())
                    .readTimeout(Configuration.getSocketReadTimeout())
                    .jsonContent(), Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout());
            // A failed fetch is turned into an exception, using the one the fetch captured if
            // there is one, so the catch below logs it and false is returned.
            if (!fetchResult.getStatus().isSuccess()) {
                if (fetchResult.getStatus().getException() != null) {
                    throw fetchResult.getStatus().getException();
                } else {
                    throw new Exception(fetchResult.getStatus().getMessage());
                }
            }
            // The response body must be the text "true" (any case) for the user to count as
            // scheduled.
            isScheduled = Boolean.parseBoolean(fetchResult.getResponseData());
        } catch (Exception e) {
            Log.e(e);
        }
        return isScheduled;
    }

}
