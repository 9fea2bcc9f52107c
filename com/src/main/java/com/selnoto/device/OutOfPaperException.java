/*
 * An IOException with a fixed out-of-paper message.
 */
package com.selnoto.device;

import java.io.IOException;

public class OutOfPaperException extends IOException {
    
    public OutOfPaperException() {
        super("The printer is out of paper");
    }
}
