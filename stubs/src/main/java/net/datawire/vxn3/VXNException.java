// Stand-in for net.datawire.vxn3.VXNException (the Datawire VXN client, proprietary, not served
// by any registry): a transaction could not be carried out.
package net.datawire.vxn3;

public class VXNException extends Exception {
    public VXNException(String message) {
        super(message);
    }

    public VXNException(String message, Throwable cause) {
        super(message, cause);
    }
}
