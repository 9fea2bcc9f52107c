// Stand-in for com.digitalpersona.uareu.Reader (DigitalPersona U.are.U fingerprint SDK,
// proprietary, not served by any registry). The stand-in finds no readers, so none exists.
package com.digitalpersona.uareu;

/** A fingerprint reader. */
public interface Reader {
}
