/*
 * Common contract for identity kinds: a text suffix and a display label; DEVICE_SUFFIX matches the
 * suffix of Subject.Type.DEVICE.
 */
package com.selnoto.one.push.id;

public interface IdentityType {
    
    public static final String DEVICE_SUFFIX = "dv";    
 
    String getSuffix();
    String getLabel();
    
}
