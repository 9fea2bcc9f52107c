// Stand-in for com.digitalpersona.uareu.UareUException (DigitalPersona U.are.U fingerprint SDK,
// proprietary, not served by any registry).
package com.digitalpersona.uareu;

public class UareUException extends Exception {
    public UareUException(String message) {
        super(message);
    }
}
