package com.pax.poslink.internal;

public interface PacketWriter<T> {

    /**
     * Encodes the body portion of the packet.
     */
    int write(T entity, StringBuilder body);
}
