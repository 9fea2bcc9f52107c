/*
 * Maps a communication setting to a Proxy; here create always returns null.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

public class ProxyFactory {
    public Proxy create(CommSetting commSetting) {
        return null;
    }
}
