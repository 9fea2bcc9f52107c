/*
 * Checked exception for an unavailable store, optionally carrying a message.
 */
package com.selnoto;

public class StoreUnavailableException extends Exception {
    public StoreUnavailableException() {
    }
    public StoreUnavailableException(String message) {
        super(message);
    }
}
