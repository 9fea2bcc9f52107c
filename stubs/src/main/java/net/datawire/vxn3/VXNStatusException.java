// Stand-in for net.datawire.vxn3.VXNStatusException (the Datawire VXN client, proprietary, not
// served by any registry): the service answered with a failure status.
package net.datawire.vxn3;

public class VXNStatusException extends VXNException {
    private final int statusCode;
    private final String statusText;

    public VXNStatusException(int statusCode, String statusText) {
        super("Status " + statusCode + ": " + statusText);
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }
}
