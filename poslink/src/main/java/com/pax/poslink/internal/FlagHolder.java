package com.pax.poslink.internal;

public final class FlagHolder {

    private static boolean initialized = false;

    /**
     * Resets flag to be uninitialized.
     */
    public static void reset() {
        initialized = false;
    }
}
