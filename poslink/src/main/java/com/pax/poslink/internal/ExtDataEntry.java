/*
 * Mutable holder pairing one string key and value with a ProtocolType.
 */
package com.pax.poslink.internal;

public final class ExtDataEntry {

    public String key;
    public String value;
    public ProtocolType type;
}
