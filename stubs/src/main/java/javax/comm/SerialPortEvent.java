// Stand-in for javax.comm.SerialPortEvent (Java Communications API, not served by any registry).
package javax.comm;

import java.util.EventObject;

/** An event on a SerialPort; only DATA_AVAILABLE is raised. */
public class SerialPortEvent extends EventObject {
    public static final int DATA_AVAILABLE = 1;

    private final int eventType;

    public SerialPortEvent(SerialPort source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
