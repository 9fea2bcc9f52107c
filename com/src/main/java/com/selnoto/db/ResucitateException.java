/*
 * Checked exception type under SerializeException, with optional detail message.
 */
package com.selnoto.db;

public class ResucitateException extends SerializeException {

    public ResucitateException() {
    }

    public ResucitateException(String string) {
        super(string);
    }
    
}
