/*
 * Supplies a Serializer for an object, with an overload that also takes a parent object.
 */
package com.selnoto.db;

public interface Factory {
    public Serializer getSerializer(Serializable o);
    public Serializer getSerializer(Serializable o, Serializable parent);
}
