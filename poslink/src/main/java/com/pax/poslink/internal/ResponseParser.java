/*
 * Contract for filling a result object from response fields, returning an int code.
 */
package com.pax.poslink.internal;

public interface ResponseParser<T> {
    int parse(String[] response, T result);
}
