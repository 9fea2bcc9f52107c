package com.pax.poslink.proxy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Comm types whose cable link can carry the terminal's proxy (P00-P07) commands back to the POS.
 */
public final class ProxyUtil {
    public static final List<String> SUPPORT_COMM_TYPE =
            Collections.unmodifiableList(Arrays.asList("UART", "USB", "BLUETOOTH"));

    private ProxyUtil() {
    }
}
