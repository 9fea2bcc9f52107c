// Stand-in for net.datawire.vxn3.VXNReturnCodeException (the Datawire VXN client, proprietary,
// not served by any registry): the service refused the transaction with a return code. The
// plain HTTP stand-in has no return codes, so it never raises this one.
package net.datawire.vxn3;

public class VXNReturnCodeException extends VXNException {
    private final String returnCode;

    public VXNReturnCodeException(String returnCode) {
        super("Return code " + returnCode);
        this.returnCode = returnCode;
    }

    public String getReturnCode() {
        return returnCode;
    }
}
