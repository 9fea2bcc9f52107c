/*
 * The two protocol variants that an ExtDataEntry can be tagged with.
 */
package com.pax.poslink.internal;

public enum ProtocolType {
    PROTOCOL_TYPE_PJ,
    PROTOCOL_TYPE_OLD
}
