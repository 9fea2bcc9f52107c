/*
 * Static network helpers backed by a native NetUtils implementation that is looked up once. When
 * the platform does not support it, each method returns a fixed fallback instead: "localhost",
 * null, true, true or false.
 */
package com.selnoto.net;

import com.codename1.system.NativeLookup;
import com.selnoto.one.util.NetUtils;

public class Utils {
        
    private static final NetUtils netUtils = NativeLookup.create(NetUtils.class);
    
    public static String getLocalHostAddress() {
        return netUtils.isSupported() 
                ?  netUtils.getLocalHostAddress() == null 
                    ? "localhost"
                    : netUtils.getLocalHostAddress() 
                : "localhost";
    }
    
    public static byte[] getHardwareAddress() {
        return netUtils.isSupported() ?  netUtils.getHardwareAddress() : null;
    }    
    
    public static boolean hasValidIP() {
        return netUtils.isSupported() ? netUtils.hasValidIP() : true;
    }
    
    public static boolean isValidIP(String ip) {
        return netUtils.isSupported() ? netUtils.isValidIP(ip) : true;
    }
    
    public static boolean isLoopbackOrLocalHostIP(String ip) {
        return ip != null && (ip.startsWith("127.0.0.") || ip.equals("localhost"));
    }
    
    public static boolean isReachable(String ip, int timeout) {
        return netUtils.isSupported() ? netUtils.isReachable(ip, timeout) : false;
    }

}
