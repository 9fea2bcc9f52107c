package com.selnoto.touchscreen.hotschedules;

import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;

/**
 * Asks the HotSchedules bridge of the integration server whether a user is scheduled to work now,
 * the same way SevenShifts does for 7shifts.
 */
public class HotSchedules {

    /**
     * Off unless the param is "true" (any letter case).
     */
    public static boolean useHotSchedules(Store store) {
        return Boolean.parseBoolean(store.getParam("HOT_SCHEDULES_ENABLED"));
    }

    /**
     * True when the bridge answers "true"; any other body means not scheduled. A given role is
     * sent by name, so only a shift in that job counts. A failed call throws, and the caller then
     * refuses the clock-in with HOT_SCHEDULES_COMM_ERROR.
     */
    public static boolean isScheduled(Store store, User user, Role role) throws Exception {
        String url = "https://integration.pos.example/hotSchedules/isScheduled/" + user.getId()
                + (role == null ? "" : "?role=" + Util.encodeUrl(role.getName()));
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(url)
                .header("Authorization", "Bearer " + store.getParam("TOKEN_HOT_SCHEDULES"))
                .timeout(Configuration.getSocketConnectTimeout())
                .readTimeout(Configuration.getSocketReadTimeout())
                .jsonContent(), Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout());
        if (!fetchResult.getStatus().isSuccess()) {
            if (fetchResult.getStatus().getException() != null) {
                throw fetchResult.getStatus().getException();
            }
            throw new Exception(fetchResult.getStatus().getMessage());
        }
        return Boolean.parseBoolean(fetchResult.getResponseData());
    }
}
