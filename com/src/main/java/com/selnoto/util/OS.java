/*
 * Detects the host operating system once, at class load, by comparing the os.name system property
 * case-insensitively against three fixed names; the methods only return those cached flags.
 */
package com.selnoto.util;

public class OS {
    public static final String MacOS = "Mac OS X"; 
    public static final String SunOS = "SunOS";
    public static final String LinuxOS = "Linux";
    public static final boolean isMacOS = System.getProperty("os.name").equalsIgnoreCase(MacOS);
    public static final boolean isSunOS = System.getProperty("os.name").equalsIgnoreCase(SunOS);
    public static final boolean isLinuxOS = System.getProperty("os.name").equalsIgnoreCase(LinuxOS);
    
    public static boolean isMacOS() {
        return isMacOS;
    }    
    
    public static boolean isSunOS() {
        return isSunOS;
    }    

    public static boolean isLinuxOS() {
        return isLinuxOS;
    }    
    
}
