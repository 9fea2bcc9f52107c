/*
 * Checked exception whose message grows: each append adds a newline and the text, and getMessage
 * returns the original message followed by every appended line.
 */
package com.selnoto.host;

public class NonCriticalException extends Exception {

    StringBuffer additionalMsg = null;
    
    public NonCriticalException(String message) {
        super(message);
    }
    
    public void append(String message) {
        if(additionalMsg == null) {
            additionalMsg = new StringBuffer();
        }
        additionalMsg.append("\n");
        additionalMsg.append(message);
    }

    @Override
    public String getMessage() {
        return super.getMessage() + (additionalMsg == null ? "" : additionalMsg.toString());
    }

}
