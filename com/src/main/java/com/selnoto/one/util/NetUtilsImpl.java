/*
 * Finds this machine's LAN address and network card id, and checks IPv4 text and whether a host
 * answers. getLocalInterface picks the first interface that is up, not loopback and has a usable
 * IPv4 address, preferring a site-local one. getLocalHostAddress and getHardwareAddress both start
 * from that choice, and hasValidIP builds on getLocalHostAddress. Failures are logged or turned
 * into null or false rather than thrown.
 */
package com.selnoto.one.util;

import com.codename1.io.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Desktop implementation on java.net.NetworkInterface. Interfaces are looked at in index order,
 * so the same machine always gives the same address and hardware address.
 */
public class NetUtilsImpl implements NetUtils {

    @Override
    public String getLocalHostAddress() {
        NetworkInterface networkInterface = getLocalInterface();
        // getInet4Address runs again on the chosen interface and returns the same first usable
        // IPv4 address that getLocalInterface checked.
        Inet4Address address = networkInterface == null ? null : getInet4Address(networkInterface);
        return address == null ? null : address.getHostAddress();
    }

    @Override
    public byte[] getHardwareAddress() {
        try {
            // The interface of the local host address comes first, so the id follows the network
            // card in use.
            NetworkInterface networkInterface = getLocalInterface();
            if (networkInterface != null) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    return mac;
                }
            }
            // Fallback: the first interface, by index, that is neither loopback nor virtual and
            // has a non-empty MAC, even if it is down or has no IPv4 address.
            for (NetworkInterface ni : getInterfaces()) {
                if (!ni.isLoopback() && !ni.isVirtual()) {
                    byte[] mac = ni.getHardwareAddress();
                    if (mac != null && mac.length > 0) {
                        return mac;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return null;
    }

    @Override
    public boolean hasValidIP() {
        String address = getLocalHostAddress();
        // isValidIP checks the dotted text that getHostAddress produced.
        return address != null && isValidIP(address);
    }

    @Override
    public boolean isValidIP(String ip) {
        if (ip == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected.
        // Without the limit the empty part would be dropped and the text would pass.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // At most three characters, all digits, so parseInt below cannot fail or overflow.
            // Leading zeros pass, so "010" counts as 10.
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isReachable(String ip, int timeout) {
        try {
            // getByName may look up a host name. Any failure, including an unknown host, gives
            // false.
            return InetAddress.getByName(ip).isReachable(timeout);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * The first interface that is up, not loopback and has an IPv4 address; site-local (LAN)
     * addresses are preferred over others.
     */
    private NetworkInterface getLocalInterface() {
        NetworkInterface other = null;
        try {
            for (NetworkInterface ni : getInterfaces()) {
                if (ni.isUp() && !ni.isLoopback()) {
                    Inet4Address address = getInet4Address(ni);
                    if (address != null) {
                        // A site-local address ends the search at once. Otherwise the first
                        // interface with any other usable IPv4 address is kept as the fallback.
                        if (address.isSiteLocalAddress()) {
                            return ni;
                        }
                        if (other == null) {
                            other = ni;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return other;
    }

    private static Inet4Address getInet4Address(NetworkInterface networkInterface) {
        for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
            // Loopback and link-local addresses are skipped, so an interface with only an
            // auto-assigned address counts as having none.
            if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                return (Inet4Address) address;
            }
        }
        return null;
    }

    private static List<NetworkInterface> getInterfaces() throws Exception {
        List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>(Collections.list(NetworkInterface.getNetworkInterfaces()));
        // Sorting by index gives a repeatable order, so every call scans the interfaces the same
        // way.
        Collections.sort(interfaces, Comparator.comparingInt(NetworkInterface::getIndex));
        return interfaces;
    }
}
