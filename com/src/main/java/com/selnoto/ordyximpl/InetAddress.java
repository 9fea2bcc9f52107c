/*
 * Builds host objects without any lookup: getByName wraps the given text, and getLocalHost returns
 * one shared instance.
 */
package com.selnoto.ordyximpl;

import com.selnoto.net.Utils;

public class InetAddress {
    private static final InetAddress localhost = new InetAddress("localhost");
    
    protected String host;
    
    protected InetAddress(String host) {
        this.host = host;
    }
    
    public static InetAddress getLocalHost() throws UnknownHostException {
        return localhost;
    }
    
    public String getHostAddress() {
        // This is an identity test, so only that shared instance asks Utils for the device
        // address; getByName("localhost") still returns the text "localhost".
        if(this == localhost) {
            return Utils.getLocalHostAddress();
        }
        return host;
    }

    public boolean isLoopbackAddress() {
        return false;
    }
    
    public boolean isAnyLocalAddress() {
        return false;
    }
    
    public static InetAddress getByName(String host) throws UnknownHostException {
        return new InetAddress(host);
    }
}
