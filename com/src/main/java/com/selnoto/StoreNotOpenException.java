/*
 * Checked exception for a store that is not open, with or without a message.
 */
package com.selnoto;

public class StoreNotOpenException extends Exception {
    public StoreNotOpenException() {
    }
    public StoreNotOpenException(String message) {
        super(message);
    }
}
