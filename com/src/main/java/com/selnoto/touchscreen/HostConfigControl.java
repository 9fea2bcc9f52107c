/*
 * Constant key names for host configuration: URL, store ID, terminal ID and association code.
 */
package com.selnoto.touchscreen;

public class HostConfigControl {
    public static final String URL = "URL";
    public static final String STORE_ID = "STORE_ID";
    public static final String TERMINAL_ID = "TERMINAL_ID";
    public static final String ASSOCIATION_CODE = "ASSOCIATION_CODE";
}
