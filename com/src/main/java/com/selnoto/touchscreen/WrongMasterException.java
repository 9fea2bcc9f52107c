package com.selnoto.touchscreen;

public class WrongMasterException extends java.lang.Exception {

    public WrongMasterException() {
    }

    /**
     * Constructs an instance of <code>WrongMasterException</code> with the
     * specified detail message.
     * @param msg the detail message.
     */
    public WrongMasterException(java.lang.String msg) {
        super(msg);
    }
}
