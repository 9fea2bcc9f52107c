package com.selnoto.one.util;

import com.codename1.system.NativeInterface;

/**
 * Native network helpers, used through com.selnoto.net.Utils.
 */
public interface NetUtils extends NativeInterface {

    /**
     * @return the IPv4 address by which other terminals on the network reach this one, or null
     *         when the machine has none
     */
    String getLocalHostAddress();

    /**
     * @return the MAC address of the network interface that carries the local host address (or of
     *         the first interface that has one), or null
     */
    byte[] getHardwareAddress();

    /**
     * @return true when the machine has a local host address
     */
    boolean hasValidIP();

    /**
     * @return true when ip is an IPv4 address in dotted-decimal form, each part 0 to 255
     */
    boolean isValidIP(String ip);

    /**
     * @return true when the host answers within timeout milliseconds
     */
    boolean isReachable(String ip, int timeout);
}
