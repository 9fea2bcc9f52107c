/*
 * Checked exception with an optional message and no extra fields.
 */
package com.selnoto.touchscreen;

public class OrderInUseException extends Exception {

    public OrderInUseException() {
        super();
    }

    public OrderInUseException(String msg) {
        super(msg);
    }
    
}
