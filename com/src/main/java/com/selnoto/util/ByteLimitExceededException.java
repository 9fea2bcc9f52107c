/*
 * An IOException subtype that carries only the given message text.
 */
package com.selnoto.util;

import java.io.IOException;

public class ByteLimitExceededException extends IOException {
    public ByteLimitExceededException(String s) {
        super(s);
    }
}
