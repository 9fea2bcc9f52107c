package com.pax.poslink.internal.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson of the library. HTML escaping is off so Base64 data ('=', '+') goes out as is.
 */
public final class PoslinkGson {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private PoslinkGson() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
