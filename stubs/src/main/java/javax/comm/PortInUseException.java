// Stand-in for javax.comm.PortInUseException (Java Communications API, not served by any registry).
package javax.comm;

public class PortInUseException extends Exception {
    public PortInUseException(String message) {
        super(message);
    }
}
