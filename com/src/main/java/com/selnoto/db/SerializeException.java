package com.selnoto.db;

import com.selnoto.ordyximpl.SQLException;

/**
 * SQLException subtype used by this package's serialization layer.
 */
public class SerializeException extends SQLException {

    public SerializeException() {
    }

    /**
     * Constructs an instance of <code>SerializeException</code> with the specified
     * detail message.
     *
     * @param string the detail message.
     */
    public SerializeException(String string) {
        super(string);
    }
    
}
