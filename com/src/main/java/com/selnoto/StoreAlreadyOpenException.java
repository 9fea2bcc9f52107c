package com.selnoto;

/**
 * The StoreAlreadyOpenException indicates that the store is already open.
 */

public class StoreAlreadyOpenException extends Exception {

    /**
     * Construct an StoreAlreadyOpenException
     */
    public StoreAlreadyOpenException() {
    }

    /**
     * Construct an StoreAlreadyOpenException with a message.
     *
     * @param message the message parameter
     */
    public StoreAlreadyOpenException(String message) {
        // The message is passed to Exception, so getMessage() returns it.
        super(message);
    }
}
